package io.avm.licensecheck;

import android.app.Activity;
import android.widget.Toast;

/** Tells the user of a failed check on the main thread and closes the latest check's activity. */
final class ReportTask implements Runnable {
    public void run() {
        Activity activity = AppHost.instance.activity;
        if (activity == null) return;
        Toast.makeText(activity, Strings.get(284), Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
