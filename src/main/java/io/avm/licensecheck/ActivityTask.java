/*
 * Makes one licence attempt on the check's worker: downloads from the primary host when hostsLeft
 * is 2, otherwise from the fallback, and verifies the body against the package name. Any Throwable
 * posts another attempt with one host fewer while hostsLeft is above 1; otherwise the failure is
 * reported.
 */
package io.avm.licensecheck;

import android.app.Activity;

/** Downloads and verifies the licence on the worker, from the primary host and then the fallback. */
final class ActivityTask implements Runnable {
    private final Activity activity;
    private final int hostsLeft;

    ActivityTask(Activity activity, int hostsLeft) {
        this.activity = activity;
        this.hostsLeft = hostsLeft;
    }

    public void run() {
        // Set before the download, so ReportTask finishes this activity if the check fails.
        AppHost.instance.activity = activity;
        String host = hostsLeft == 2 ? LicenseVerifier.primaryHost : LicenseVerifier.fallbackHost;
        try {
            String body = LicenseVerifier.download(Strings.get(313) + "://" + host + "/");
            LicenseVerifier.verifySignedPayload(body, activity.getPackageName());
        } catch (Throwable t) {
            if (hostsLeft > 1) {
                AppHost.instance.handler.post(new ActivityTask(activity, hostsLeft - 1));
            } else {
                LicenseVerifier.reportFailure();
            }
        }
    }
}
