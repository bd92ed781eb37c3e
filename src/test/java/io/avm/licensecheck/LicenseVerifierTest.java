/*
 * Tests the licence check's steps one by one, each time matching a refusal by the index of its
 * message in Strings. Refusals are checked for JSON parsing limits, URI rules, license fields,
 * envelope size, and downloads from a local HTTP server. A separate test runs a whole failed check
 * on the worker and main loopers, then looks for the warning log, the toast and the finishing
 * activity.
 */
package io.avm.licensecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseVerifierTest {
    /**
     * Passes only if the call throws an Exception whose message is exactly Strings.get(message).
     */
    private static void refused(int message, ThrowingRunnable call) {
        assertEquals(Strings.get(message), assertThrows(Exception.class, call).getMessage());
    }

    /**
     * Counts the object as one level, with levels - 1 arrays around the value: nested(3) is
     * {"a":[[1]]}. Depth 16 is accepted and depth 17 is refused.
     */
    private static String nested(int levels) {
        StringBuilder s = new StringBuilder("{\"a\":");
        for (int i = 1; i < levels; i++) s.append('[');
        s.append('1');
        for (int i = 1; i < levels; i++) s.append(']');
        return s.append('}').toString();
    }

    /**
     * Builds a license that passes for package app.id; each refusal below changes a single field
     * of it.
     */
    private static JSONObject license() throws Exception {
        return new JSONObject().put(Strings.get(299), 1).put(Strings.get(301), Strings.get(300))
                .put(Strings.get(302), "app.id").put(Strings.get(304), 5L)
                .put(Strings.get(2), "name").put(Strings.get(1), "id").put(Strings.get(27), "text")
                .put(Strings.get(16), Strings.get(313) + "://" + Strings.get(314) + "/buy");
    }

    @Test
    public void failedCheckWarnsTellsTheUserAndFinishesTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LicenseVerifier.startCheck(activity);
        // Idles the worker, where the download attempts run, and then the main looper, where the
        // toast is shown and the activity finished.
        shadowOf(AppHost.instance.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        boolean warned = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LicenseVerifier.logTag)) {
            // Set true if any WARN item under logTag has message 284.
            warned |= item.type == Log.WARN && Strings.get(284).equals(item.msg);
        }
        assertTrue(warned);
        assertEquals(Strings.get(284), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parseSafeJsonLimitsNestingCharactersAndBalance() {
        assertEquals(1, LicenseVerifier.parseSafeJson(nested(16)).length());
        refused(307, () -> LicenseVerifier.parseSafeJson(nested(17)));
        // Each of these characters is kept inside a string value but refused with 309 outside one.
        for (char c : "'/#;=".toCharArray()) {
            assertEquals("x" + c, LicenseVerifier.parseSafeJson("{\"a\":\"x" + c + "\"}").optString("a"));
            refused(309, () -> LicenseVerifier.parseSafeJson("{\"a\":1" + c + "}"));
        }
        // A surplus closing brace is refused with 308; an array or string left open is refused
        // with 310.
        refused(308, () -> LicenseVerifier.parseSafeJson("{\"a\":1}}"));
        refused(310, () -> LicenseVerifier.parseSafeJson("{\"a\":[1}"));
        refused(310, () -> LicenseVerifier.parseSafeJson("{\"a\":\"1}"));
    }

    @Test
    public void validateUriWantsTheSchemeAndAnExactHost() {
        String scheme = Strings.get(313) + "://";
        assertEquals(Strings.get(314), LicenseVerifier.validateUri(scheme + Strings.get(314) + "/a").getHost());
        assertEquals(Strings.get(315), LicenseVerifier.validateUri(scheme + Strings.get(315) + "/a").getHost());
        // User info, an explicit port and a different scheme are each refused with 316; a path
        // over 2048 characters is refused with 312.
        refused(316, () -> LicenseVerifier.validateUri(scheme + "user@" + Strings.get(314) + "/"));
        refused(316, () -> LicenseVerifier.validateUri(scheme + Strings.get(314) + ":8080/"));
        refused(316, () -> LicenseVerifier.validateUri("other://" + Strings.get(314) + "/"));
        refused(312, () -> LicenseVerifier.validateUri(scheme + Strings.get(314) + "/" + "a".repeat(2048)));
    }

    @Test
    public void validateLicenseChecksEachField() throws Exception {
        LicenseVerifier.validateLicense(license(), "app.id");
        // A different field 299, a different field 301, or a package that does not match is
        // refused with 303.
        refused(303, () -> LicenseVerifier.validateLicense(license().put(Strings.get(299), 2), "app.id"));
        refused(303, () -> LicenseVerifier.validateLicense(license().put(Strings.get(301), "other"), "app.id"));
        refused(303, () -> LicenseVerifier.validateLicense(license(), "other.app"));
        // Zero in field 304 is refused with 305; a blank value or one 129 characters long is
        // refused with 306; a link to another host is refused with 316.
        refused(305, () -> LicenseVerifier.validateLicense(license().put(Strings.get(304), 0L), "app.id"));
        refused(306, () -> LicenseVerifier.validateLicense(license().put(Strings.get(2), "  "), "app.id"));
        refused(306, () -> LicenseVerifier.validateLicense(license().put(Strings.get(1), "a".repeat(129)), "app.id"));
        refused(316, () -> LicenseVerifier.validateLicense(
                license().put(Strings.get(16), Strings.get(313) + "://elsewhere/"), "app.id"));
    }

    @Test
    public void verifySignedPayloadRefusesAnOversizedEnvelope() {
        // An envelope of 65537 characters is refused with 290, the same index as an oversized
        // download.
        refused(290, () -> LicenseVerifier.verifySignedPayload(" ".repeat(65537), "app.id"));
    }

    @Test
    public void downloadRefusesAnErrorAnswerAndAnOversizedBody() throws Exception {
        // Port 0 binds the loopback address to a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    String path = exchange.getRequestURI().getPath();
                    // /big answers with 70000 bytes and every other path with 10; /missing alone
                    // gets status 404.
                    byte[] body = new byte[path.equals("/big") ? 70000 : 10];
                    exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                } catch (Exception ignored) {
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A 404 answer is refused with 289 and the 70000-byte body with 290.
            refused(289, () -> LicenseVerifier.download(base + "/missing"));
            refused(290, () -> LicenseVerifier.download(base + "/big"));
        } finally {
            // Stops the server at once, even if an assertion failed.
            server.stop(0);
        }
    }
}
