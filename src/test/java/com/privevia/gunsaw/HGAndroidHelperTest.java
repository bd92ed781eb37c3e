/*
 * Tests the plug-in's image picking and refresh-rate request under Robolectric with native
 * graphics. pick plays Unity and the chooser, and returns the text that UnityPlayer records. image
 * writes a 1200x800 source file, either a smooth gradient or seeded noise. The tests check
 * scaling, the size cap, EXIF rotation, cancel and error answers, and which display mode is
 * chosen.
 */
package com.privevia.gunsaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HGAndroidHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The queue is static, so a message left over from an earlier test would otherwise be read
        // as this test's answer.
        UnityPlayer.messages.clear();
    }

    /** Plays Unity and the chooser: picks the file (or cancels with null) and returns Unity's message. */
    private String pick(File image, int maxSide, int maxBytes) throws Exception {
        HGAndroidHelper.pickImage(activity, tmp.getRoot().getPath() + "/out", "Receiver", "OnImagePicked",
                maxSide, maxBytes);
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (image == null) {
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        }
        ShadowLooper.idleMainLooper();
        // On a timeout message is null, and the next line fails the test with a
        // NullPointerException.
        String[] message = UnityPlayer.messages.poll(60, TimeUnit.SECONDS);
        assertEquals("Receiver", message[0]);
        assertEquals("OnImagePicked", message[1]);
        return message[2];
    }

    private File image(String format, boolean noise) throws Exception {
        BufferedImage b = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
        // Seed 1 makes the noise the same on every run, so the size-cap result can be reproduced.
        Random random = new Random(1);
        for (int y = 0; y < 800; y++) {
            // Noise compresses poorly, unlike the gradient x * 200 + y, which makes the noisy
            // image useful for the size cap.
            for (int x = 0; x < 1200; x++) b.setRGB(x, y, noise ? random.nextInt() : x * 200 + y);
        }
        File f = tmp.newFile("in." + format);
        ImageIO.write(b, format, f);
        return f;
    }

    @Test
    public void pickedImageIsFitToMaxSideAndSaved() throws Exception {
        File saved = new File(pick(image("png", false), 256, 1000000));
        assertTrue(saved.getName().matches("photo_\\d+\\.png"));
        BufferedImage out = ImageIO.read(saved);
        // Fitting 1200x800 to a side of 256 gives 256 wide and 800 * 256 / 1200 = 170.67, expected
        // as 171.
        assertEquals(256, out.getWidth());
        assertEquals(171, out.getHeight());
    }

    @Test
    public void pickerBranches() throws Exception {
        // A noisy PNG under a 40000-byte cap is expected back as a .jpg no larger than the cap.
        File jpg = new File(pick(image("png", true), 512, 40000));
        assertTrue(jpg.getName().endsWith(".jpg"));
        assertTrue(jpg.length() <= 40000);

        File turned = image("jpg", false);
        ExifInterface exif = new ExifInterface(turned.getPath());
        // EXIF orientation 6 means the image is turned 90 degrees, so the fitted result is
        // expected as 171 wide and 256 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        BufferedImage out = ImageIO.read(new File(pick(turned, 256, 1000000)));
        assertEquals(171, out.getWidth());
        assertEquals(256, out.getHeight());

        // A cancelled chooser is expected to give the literal answer CANCEL.
        assertEquals("CANCEL", pick(null, 256, 1000000));

        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
        // A file that is not an image gives ERR: followed by the reason.
        assertEquals("ERR:not an image", pick(text, 256, 1000000));
    }

    @Test
    public void highestRefreshRateAtTheCurrentResolutionIsRequested() {
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        // Modes 1 to 4 share the current resolution; mode 5 doubles it at 144 Hz. The test expects
        // mode 3 at 120 Hz, not mode 4 at 120.3 Hz or mode 5.
        float[] rates = {60f, 90f, 120f, 120.3f};
        Display.Mode[] modes = new Display.Mode[5];
        for (int i = 0; i < 4; i++) {
            modes[i] = ShadowDisplayManager.ModeBuilder.modeBuilder(i + 1).setWidth(w).setHeight(h)
                    .setRefreshRate(rates[i]).build();
        }
        modes[4] = ShadowDisplayManager.ModeBuilder.modeBuilder(5).setWidth(w * 2).setHeight(h * 2)
                .setRefreshRate(144f).build();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);

        assertEquals(120f, HGAndroidHelper.requestHighestRefreshRate(activity), 0f);
        // The window attribute is read only after the queued main-thread work has run.
        ShadowLooper.idleMainLooper();
        assertEquals(3, activity.getWindow().getAttributes().preferredDisplayModeId);
    }
}
