/*
 * Plays the Unity game's side under Robolectric, running three jobs in turn on one activity:
 * picking an image, requesting the highest refresh rate, and the licence check. For the image,
 * pickImage is called with the target game object and method, the chooser is answered with a file
 * or a cancel, and the first message UnityPlayer records is printed. An optional modes property
 * replaces the display modes before the refresh-rate request. The licence check's worker looper
 * and then the main looper are idled before the toast text and the activity's finishing state are
 * printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;

import com.privevia.gunsaw.HGAndroidHelper;
import com.unity3d.player.UnityPlayer;

import io.avm.licensecheck.LicenseVerifier;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the Unity game's part: calls the plug-in's jobs with the game's activity as the game's C#
 * does, plays the chooser, and prints what comes back. Run with
 * mvn -q test -Dtest=UnityExample [-Dimage=...] [-Ddir=...] [-DmaxSide=...] [-DmaxBytes=...] [-Dmodes=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {
    @Test
    public void play() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        String image = System.getProperty("image");
        HGAndroidHelper.pickImage(activity, System.getProperty("dir", "target/photos"), "Receiver",
                "OnImagePicked", Integer.getInteger("maxSide", 1024), Integer.getInteger("maxBytes", 1000000));
        // Runs the work queued on the main thread, so the chooser's start is recorded before
        // getNextStartedActivityForResult reads it; if nothing was started, reading .intent fails.
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With no image property the chooser is cancelled with no data; otherwise it returns
        // RESULT_OK with a file URI as its data.
        if (image == null) {
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        } else {
            Intent picked = new Intent().setData(Uri.fromFile(new File(image)));
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        }
        ShadowLooper.idleMainLooper();
        // poll gives null when no message arrives within 30 seconds, so answer becomes "(no
        // message)"; that names no file, and the size step below is skipped.
        String[] message = UnityPlayer.messages.poll(30, TimeUnit.SECONDS);
        String answer = message == null ? "(no message)" : message[2];
        System.out.println("Unity got: " + answer);
        File saved = new File(answer);
        if (saved.isFile()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Decodes only the header, filling outWidth and outHeight without building the bitmap.
            o.inJustDecodeBounds = true;
            byte[] bytes = Files.readAllBytes(saved.toPath());
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            System.out.println("saved: " + saved.length() + " bytes, " + o.outWidth + "x" + o.outHeight);
        }

        String modes = System.getProperty("modes");
        if (modes != null) {
            List<Display.Mode> list = new ArrayList<Display.Mode>();
            // Mode ids start at 1 and rise by one for each entry, in the order given.
            int id = 1;
            for (String m : modes.split(",")) {
                // Splitting on x or @ turns "1080x2400@120" into 1080, 2400 and 120; an entry
                // missing a part or a number throws.
                String[] p = m.trim().split("[x@]");
                list.add(ShadowDisplayManager.ModeBuilder.modeBuilder(id++)
                        .setWidth(Integer.parseInt(p[0])).setHeight(Integer.parseInt(p[1]))
                        .setRefreshRate(Float.parseFloat(p[2])).build());
            }
            ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, list.toArray(new Display.Mode[0]));
        }
        float rate = HGAndroidHelper.requestHighestRefreshRate(activity);
        ShadowLooper.idleMainLooper();
        System.out.println("refresh rate: " + rate + " Hz, preferredDisplayModeId "
                + activity.getWindow().getAttributes().preferredDisplayModeId);

        LicenseVerifier.startCheck(activity);
        // The worker is found by thread name, because AppHost names its HandlerThread with logTag.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(LicenseVerifier.logTag)) shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
        System.out.println("licence check told the user: " + ShadowToast.getTextOfLatestToast()
                + ", activity finishing: " + activity.isFinishing());
    }
}
