/*
 * Lets a Unity caller pick an image, shrink it to pixel and byte limits, save it and get the
 * outcome back by name through UnitySendMessage, and also lets it raise the window's display
 * refresh rate. pickImage stores the target and limits in static fields and adds a headless
 * PickerFragment on the UI thread. The fragment launches the chooser, removes itself once a result
 * arrives and runs process on a new thread. send, process and encode read those static fields, so
 * they see whatever the latest pickImage call set.
 */
package com.privevia.gunsaw;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Image picker and downsizer for the Unity build.
 *
 * Flow:
 *   Unity -> HGAndroidHelper.pickImage(...)
 *         -> adds a headless PickerFragment to the given activity, which
 *            opens a GET_CONTENT chooser for PNG / JPEG / WebP images
 *         -> onActivityResult decodes the chosen image with
 *            inSampleSize-based two-pass decoding, applies its EXIF
 *            rotation, scales its long side to <= maxSide, encodes it as
 *            PNG (JPEG and then fewer pixels while it is over maxBytes),
 *            saves it into destFolder and reports the absolute path via
 *            UnitySendMessage to callbackObject / callbackMethod.
 *   Cancelled / error reports "CANCEL" / "ERR:<message>".
 */
public final class HGAndroidHelper {
    /**
     * Written by each pickImage call and read later by send and process, including from the worker
     * thread.
     */
    static String destFolder, callbackObject, callbackMethod;
    /**
     * These defaults apply only until pickImage runs, which clamps the limits to at least 64
     * pixels and 32768 bytes.
     */
    static int maxSide = 1024;
    static int maxBytes = 1000000;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private HGAndroidHelper() {}

    /**
     * Public and static so the framework can re-create it with its implicit no-argument
     * constructor; each instance serves one chooser round trip.
     */
    public static final class PickerFragment extends Fragment {
        private static final int REQUEST = 18503;

        @Override public void onCreate(Bundle b) {
            super.onCreate(b);
            if (b != null) return; // recreated from saved state: the chooser was already launched
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"image/png", "image/jpeg", "image/webp"});
            try {
                startActivityForResult(Intent.createChooser(pick, "Graffiti"), REQUEST);
            } catch (Throwable t) {
                // When launching fails, the caller gets the exception message and the fragment
                // removes itself instead of waiting for a result that will never arrive.
                send("ERR:" + t.getMessage());
                close();
            }
        }

        @Override public void onActivityResult(int req, int res, Intent data) {
            if (req != REQUEST) return;
            // A cancelled chooser, a missing Intent or an Intent without data all give a null uri
            // and end as "CANCEL".
            final Uri uri = (res == Activity.RESULT_OK && data != null) ? data.getData() : null;
            // Taken before close() so the worker thread keeps its own reference for the
            // ContentResolver, whenever the removal transaction actually runs.
            final Activity a = getActivity();
            close();
            if (uri == null || a == null) { send("CANCEL"); return; }
            // Decoding and encoding run off the UI thread; a thrown error becomes "ERR:" plus its
            // message, and process's own "ERR:..." results pass through unchanged.
            new Thread(new Runnable() {
                public void run() {
                    try { send(process(a, uri)); }
                    catch (Throwable t) { send("ERR:" + t.getMessage()); }
                }
            }).start();
        }

        private void close() {
            try {
                // commitAllowingStateLoss lets removal go ahead even after the activity has saved
                // its state.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Throwable t) {}
        }
    }

    /**
     * Requests the supported display mode with the current resolution and
     * the highest refresh rate for the activity's window. Returns that rate,
     * the current rate below API 23, or 60 if anything fails.
     */
    public static float requestHighestRefreshRate(final Activity activity) {
        try {
            final Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
            final float defaultRate = display.getRefreshRate();
            // Display.Mode and getMode only exist from API 23 onward.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return defaultRate;
            final Display.Mode cur = display.getMode();
            Display.Mode best = cur;
            // Only modes with the current physical size qualify, and each must beat the best so
            // far by more than 0.5 Hz; with 60, 60.3 and 120 Hz modes at that size, 60.3 is
            // skipped and 120 wins.
            for (Display.Mode m : display.getSupportedModes()) {
                if (m.getPhysicalWidth()  == cur.getPhysicalWidth() &&
                    m.getPhysicalHeight() == cur.getPhysicalHeight() &&
                    m.getRefreshRate() > best.getRefreshRate() + 0.5f) {
                    best = m;
                }
            }
            // If no mode qualifies, best is still cur, so the current mode and rate are used.
            final int   modeId = best.getModeId();
            final float rate   = best.getRefreshRate();
            // Window attributes are changed on the UI thread, so the rate is returned before the
            // request takes effect.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        if (lp.preferredDisplayModeId != modeId) {
                            lp.preferredDisplayModeId = modeId;
                            // preferredRefreshRate is set alongside the mode id only on API 30 and
                            // above.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) lp.preferredRefreshRate = rate;
                            activity.getWindow().setAttributes(lp);
                        }
                    } catch (Throwable t) {}
                }
            });
            return rate;
        } catch (Throwable t) {
            // Any failure, such as a null activity or window, falls back to 60.
            return 60f;
        }
    }

    /**
     * Returns at once; the result arrives later through send. For example, limits of 0 and 0
     * become 64 pixels and 32768 bytes.
     */
    public static void pickImage(final Activity act, String dir, String objName, String method,
                                 int maxPixelSide, int maxFileBytes) {
        destFolder = dir; callbackObject = objName; callbackMethod = method;
        maxSide = Math.max(64, maxPixelSide);
        maxBytes = Math.max(32 * 1024, maxFileBytes);
        act.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // add rather than replace, so every call attaches a new fragment under the
                    // same tag.
                    act.getFragmentManager().beginTransaction()
                            .add(new PickerFragment(), "hg_image_picker").commitAllowingStateLoss();
                } catch (Throwable t) {
                    send("ERR:" + t.getMessage());
                }
            }
        });
    }

    static void send(String msg) {
        try {
            // Reflection keeps this class loadable without the Unity classes; if the class is
            // absent or the call fails, the message is dropped.
            Class<?> up = Class.forName("com.unity3d.player.UnityPlayer");
            Method m = up.getMethod("UnitySendMessage", String.class, String.class, String.class);
            m.invoke(null, callbackObject, callbackMethod, msg);
        } catch (Throwable ignored) {}
    }

    /** Two-pass decode + resize + save. Returns the saved path (or ERR:...). */
    static String process(Activity ctx, Uri uri) throws Exception {
        // pass 1: bounds only
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        bounds.inJustDecodeBounds = true;
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, bounds);
        in.close();
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return "ERR:not an image";

        // The sample doubles only while the halved long side stays at least maxSide; for 4000x3000
        // with maxSide 1024, 4000/2=2000 gives sample 2 and 4000/4=1000 stops, so the decode is
        // about 2000x1500.
        int sample = 1;
        while ((Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2)) >= maxSide) sample *= 2;
        BitmapFactory.Options dec = new BitmapFactory.Options();
        dec.inSampleSize = sample;
        in = ctx.getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(in, null, dec);
        in.close();
        if (bmp == null) return "ERR:decode failed";

        // honor EXIF orientation (camera shots), then fit to maxSide
        int rotation = exifRotation(ctx, uri);
        float scale = 1f;
        float longSide = Math.max(bmp.getWidth(), bmp.getHeight());
        // Only shrinks; for a long side of 2000 the scale is 1024/2000=0.512, and smaller images
        // keep their size.
        if (longSide > maxSide) scale = maxSide / longSide;
        if (rotation != 0 || scale < 1f) {
            Matrix m = new Matrix();
            // A uniform scale followed by a rotation keeps the long side within maxSide even when
            // 90 or 270 swaps width and height.
            m.postScale(scale, scale);
            if (rotation != 0) m.postRotate(rotation);
            Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap can return its source, so recycling only a distinct source keeps the
            // bitmap in use alive.
            if (out != bmp) bmp.recycle();
            bmp = out;
        }

        // PNG comes first and ignores the quality value; the file stays .png only if it already
        // fits.
        byte[] bytes = encode(bmp, Bitmap.CompressFormat.PNG, 100);
        String ext = ".png";
        int jpegQuality = 92;
        // JPEG quality steps through 92, 84, 76, 68 and 60; after that the pixels shrink to 80%,
        // at least 16 per side, and quality restarts at 84, repeating until a JPEG fits.
        while (bytes.length > maxBytes) {
            if (jpegQuality >= 60) {
                bytes = encode(bmp, Bitmap.CompressFormat.JPEG, jpegQuality);
                ext = ".jpg";
                jpegQuality -= 8;
            } else {
                // still too big even at 60%: shrink pixels and restart
                Bitmap smaller = Bitmap.createScaledBitmap(bmp,
                        Math.max(16, (int) (bmp.getWidth() * 0.8f)),
                        Math.max(16, (int) (bmp.getHeight() * 0.8f)), true);
                bmp.recycle();
                bmp = smaller;
                jpegQuality = 84;
            }
        }
        bmp.recycle();

        File dir = new File(destFolder);
        // If the folder cannot be created, FileOutputStream throws and the worker reports "ERR:".
        if (!dir.exists()) dir.mkdirs();
        File out = new File(dir, "photo_" + System.currentTimeMillis() + ext);
        try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(bytes); }
        return out.getAbsolutePath();
    }

    /**
     * Compresses into memory so the size can be compared with maxBytes before anything is written.
     */
    static byte[] encode(Bitmap bmp, Bitmap.CompressFormat fmt, int q) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        bmp.compress(fmt, q, bs);
        return bs.toByteArray();
    }

    static int exifRotation(Activity ctx, Uri uri) {
        // The InputStream constructor of android.media.ExifInterface needs API 24, so older
        // devices get no rotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return 0;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(in);
            // A missing tag, mirrored orientations and read failures all end as 0.
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (o == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (o == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Throwable t) {}
        return 0;
    }
}
