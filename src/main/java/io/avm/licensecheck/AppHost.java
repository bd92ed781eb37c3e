package io.avm.licensecheck;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

/** Holds the licence check's worker thread, started when this class is initialized. */
final class AppHost {
    static final AppHost instance = new AppHost();

    final Handler handler;
    /** The activity of the latest check, read by ReportTask. */
    volatile Activity activity;

    private AppHost() {
        HandlerThread thread = new HandlerThread(LicenseVerifier.logTag);
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
