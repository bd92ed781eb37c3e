/*
 * Downloads a signed license document over HTTP and accepts it only when its signature and fields
 * check out. httpGet limits the response by status, size and time. verifySignedPayload pre-scans
 * the envelope with parseSafeJson, Base64-decodes its payload and signature, verifies the
 * signature with the key in PublicKeyHolder.publicKey, then parses the payload and passes it to
 * validateLicense, which uses checkStringField and validateUri. Every failure is thrown and
 * rethrown unchecked through sneakyThrow, so callers see the original exception. reportFailure and
 * startCheck only post tasks to handlers.
 */
package io.avm.licensecheck;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public final class LicenseVerifier {
    public static final String logTag = Strings.get(6);
    public static final String primaryHost = Strings.get(269);
    public static final String fallbackHost = Strings.get(270);
    /**
     * Bound to the main looper, so posted tasks run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String download(String str) {
        return httpGet(str);
    }

    /**
     * Logs a warning and posts a ReportTask, then returns without waiting for it.
     */
    public static void reportFailure() {
        Log.w(logTag, Strings.get(284));
        mainHandler.post(new ReportTask());
    }

    // Reads at most 65536 bytes within an overall deadline of 6 seconds.
    private static String httpGet(String str) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(str).openConnection();
            try {
                // Connecting and each read wait at most 3.5 s; the deadline below bounds the whole
                // body read.
                conn.setConnectTimeout(3500);
                conn.setReadTimeout(3500);
                // Redirects are not followed, so a 3xx response fails the 200 check.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty(Strings.get(285), Strings.get(286));
                conn.setRequestProperty(Strings.get(287), Strings.get(288));
                if (conn.getResponseCode() != 200) {
                    throw new Exception(Strings.get(289));
                } else if (conn.getContentLength() > 65536) {
                    throw new Exception(Strings.get(290));
                } else {
                    InputStream input = conn.getInputStream();
                    try {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        try {
                            byte[] chunk = new byte[4096];
                            // nanoTime is monotonic, so wall-clock changes do not move the
                            // deadline.
                            long deadline = System.nanoTime() + 6000000000L;
                            while (true) {
                                long remaining = deadline - System.nanoTime();
                                if (remaining <= 0) {
                                    throw new Exception(Strings.get(291));
                                }
                                // The timeout is narrowed to the time left, for example 1200 ms
                                // when 1.2 s remain, and kept at least 1 ms because 0 would mean
                                // no timeout.
                                conn.setReadTimeout((int) Math.min(3500L, Math.max(1L, remaining / 1000000L)));
                                int bytesRead = input.read(chunk);
                                // Checked again after read returns, so a read that finishes past
                                // the deadline still fails.
                                if (System.nanoTime() > deadline) {
                                    throw new Exception(Strings.get(291));
                                } else if (bytesRead == -1) {
                                    String result = buffer.toString(Strings.get(293));
                                    buffer.close();
                                    input.close();
                                    conn.disconnect();
                                    return result;
                                } else if (buffer.size() + bytesRead > 65536) {
                                    throw new Exception(Strings.get(292));
                                } else {
                                    buffer.write(chunk, 0, bytesRead);
                                }
                            }
                        } catch (Throwable th) {
                            try {
                                buffer.close();
                            } catch (Throwable closeEx) {
                                // Close errors are attached as suppressed, so the original error
                                // remains the one thrown.
                                th.addSuppressed(closeEx);
                            }
                            throw th;
                        }
                    } catch (Throwable th2) {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Throwable closeEx) {
                                th2.addSuppressed(closeEx);
                            }
                        }
                        throw th2;
                    }
                }
            } catch (Throwable th3) {
                // Failure paths disconnect here; the success path disconnects before it returns.
                conn.disconnect();
                throw th3;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Accepts only a present String value that is not blank after trimming and at most max UTF-16
     * chars long; a missing key makes obj.get throw, and JSON null or a number is rejected.
     */
    public static void checkStringField(JSONObject obj, String key, int max) {
        try {
            Object value = obj.get(key);
            if (value instanceof String) {
                String str = (String) value;
                if (!str.trim().isEmpty() && str.length() <= max) {
                    return;
                }
            }
            throw new Exception(Strings.get(306));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Pre-scan before parsing: limits nesting to 16 levels, requires balanced
    // brackets and quotes, and rejects ' / # ; = outside of strings.
    public static JSONObject parseSafeJson(String input) {
        try {
            int depth = 0;
            boolean inString = false;
            boolean escaped = false;
            for (int index = 0; index < input.length(); index++) {
                char ch = input.charAt(index);
                // Inside a string, a backslash marks the next char as escaped, so \" does not end
                // the string, and brackets or banned chars there are ignored.
                if (inString) {
                    if (escaped) {
                        escaped = false;
                    } else if (ch == '\\') {
                        escaped = true;
                    } else if (ch == '"') {
                        inString = false;
                    }
                } else if (ch == '"') {
                    inString = true;
                } else if (ch == '{' || ch == '[') {
                    depth++;
                    // Seventeen nested openers, as in seventeen '[' in a row, fail at the
                    // seventeenth.
                    if (depth > 16) {
                        throw new Exception(Strings.get(307));
                    }
                } else if (ch == '}' || ch == ']') {
                    depth--;
                    // A closer before any opener, as in "}{", fails at its first character.
                    if (depth < 0) {
                        throw new Exception(Strings.get(308));
                    }
                } else if (ch == '\'' || ch == '/' || ch == '#' || ch == ';' || ch == '=') {
                    throw new Exception(Strings.get(309));
                }
            }
            // An unterminated string or an unclosed bracket is rejected.
            if (inString || depth != 0) {
                throw new Exception(Strings.get(310));
            }
            try {
                return new JSONObject(input);
            } catch (StackOverflowError cause) {
                throw new Exception(Strings.get(311));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static Uri validateUri(String rawUri) {
        try {
            // Over-long input is rejected before URI parsing.
            if (rawUri.length() > 2048) {
                throw new Exception(Strings.get(312));
            }
            URI parsed = new URI(rawUri);
            String authority = parsed.getRawAuthority();
            // The scheme and raw authority are compared exactly and case-sensitively, so a port or
            // user info in the authority makes it fail to match; malformed syntax throws
            // URISyntaxException.
            if (!Strings.get(313).equals(parsed.getScheme()) || (!Strings.get(314).equals(authority) && !Strings.get(315).equals(authority))) {
                throw new Exception(Strings.get(316));
            }
            // The ASCII form percent-encodes any non-ASCII characters before the Android Uri is
            // built.
            return Uri.parse(parsed.toASCIIString());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static void startCheck(Activity activity) {
        if (activity == null) {
            // With a null activity only AppHost.instance is read, which initializes AppHost if
            // that has not happened yet.
            AppHost unused = AppHost.instance;
        } else {
            AppHost.instance.handler.post(new ActivityTask(activity, 2));
        }
    }

    public static void validateLicense(JSONObject json, String expectedId) {
        try {
            // An integer field must equal 1, one string field must equal a fixed value and another
            // must equal expectedId; missing or mistyped fields throw from the getters.
            if (json.getInt(Strings.get(299)) != 1 || !Strings.get(300).equals(json.getString(Strings.get(301))) || !expectedId.equals(json.getString(Strings.get(302)))) {
                throw new Exception(Strings.get(303));
            }
            if (json.getLong(Strings.get(304)) <= 0) {
                throw new Exception(Strings.get(305));
            }
            // The three string fields are limited to 190, 128 and 1000 characters, checked in that
            // order, and the first failure stops validation.
            checkStringField(json, Strings.get(2), 190);
            checkStringField(json, Strings.get(1), 128);
            checkStringField(json, Strings.get(27), 1000);
            validateUri(json.getString(Strings.get(16)));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static JSONObject verifySignedPayload(String envelope, String expectedId) {
        try {
            // The size cap is applied before any parsing.
            if (envelope.length() > 65536) {
                throw new Exception(Strings.get(290));
            }
            JSONObject envelopeJson = parseSafeJson(envelope);
            // Flag 2 is Base64.NO_WRAP; malformed Base64 throws IllegalArgumentException.
            byte[] payload = Base64.decode(envelopeJson.getString(Strings.get(294)), 2);
            byte[] signature = Base64.decode(envelopeJson.getString(Strings.get(295)), 2);
            Signature signer = Signature.getInstance(Strings.get(296));
            KeyFactory factory = KeyFactory.getInstance(Strings.get(297));
            signer.initVerify(factory.generatePublic(new X509EncodedKeySpec(Base64.decode(PublicKeyHolder.publicKey, 2))));
            // The signature covers the raw payload bytes, which are verified before they are
            // parsed.
            signer.update(payload);
            if (!signer.verify(signature)) {
                throw new Exception(Strings.get(298));
            }
            // The payload is decoded as UTF-8 and goes through the same pre-scan as the envelope.
            JSONObject license = parseSafeJson(new String(payload, StandardCharsets.UTF_8));
            validateLicense(license, expectedId);
            return license;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as an unchecked type at call sites, and the
        // RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // sees that branch end.
        throw (T) thrown;
    }
}
