/*
 * Runs HTTP requests for the app. request, post and getBytes each wrap their arguments in a
 * MessageType and go through start, which asks onRequestPrepare, reads the token on the calling
 * thread and hands run to a shared thread pool. run sends the stored cookies and the token, posts
 * any form, stores the reply's cookies, and reads the body as bytes, reporting each chunk, or as
 * UTF-8 JSON. Results and failures come back through the main-thread Handler to the listener given
 * to the constructor.
 */
package app.device.config;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request to the cloud API, run on a worker thread, with its callbacks on the main
 * thread. Every request carries the session token (header "token") and shares one cookie store,
 * so the image code fetched earlier matches the login that follows. A negative request code sends
 * without callbacks.
 */
public class HomeRequestTask {
    /** Reply types: raw bytes, or a JSON object. */
    public static final int RESPONSE_BYTES = 1;
    public static final int RESPONSE_JSON = 3;

    /**
     * Static, so every task instance sends and updates the same cookies.
     */
    private static final CookieManager COOKIES = new CookieManager();
    /**
     * Creates threads as needed, so concurrent requests run in parallel with no ordering between
     * them.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final MessageListener listener;

    public HomeRequestTask(MessageListener listener) {
        this.listener = listener;
    }

    /** GET with a JSON reply. */
    public void request(String url, int requestCode) {
        start(new MessageType(url, requestCode, RESPONSE_JSON), null);
    }

    /** POST of a form with a JSON reply. */
    public void post(String url, Map<String, String> params, int requestCode) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Keys and values are URL-encoded as UTF-8 and joined with "&": {"a": "x y", "b": "1"}
            // gives "a=x+y&b=1" in map order, and a null value is sent as the text "null".
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        start(new MessageType(url, requestCode, RESPONSE_JSON), form.toString());
    }

    /** GET of raw bytes, reported through onRequestProgress as they come, then whole. */
    public void getBytes(String url, int requestCode, int responseType) {
        start(new MessageType(url, requestCode, responseType), null);
    }

    private void start(MessageType type, String form) {
        // A negative code skips onRequestPrepare and every callback, success and failure alike.
        boolean quiet = type.getRequestCode() < 0;
        if (!quiet && !listener.onRequestPrepare(type)) {
            return;
        }
        // The token is read once here, so a request already started keeps the session it began
        // with.
        String token = UserSession.getToken();
        WORKERS.execute(() -> {
            try {
                Object reply = run(type, form, token, quiet);
                if (!quiet) {
                    MAIN.post(() -> listener.onRequestSuccess(type, reply));
                }
            } catch (Exception e) {
                if (!quiet) {
                    MAIN.post(() -> listener.onRequestFailure(type, e));
                }
            }
        });
    }

    private Object run(MessageType type, String form, String token, boolean quiet) throws Exception {
        URI uri = URI.create(type.getUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL(type.getUrl()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (token != null) {
            connection.setRequestProperty("token", token);
        }
        // Cookies saved for this URI by earlier replies become request headers, several values
        // joined by "; ".
        for (Map.Entry<String, List<String>> e : COOKIES.get(uri, connection.getRequestProperties()).entrySet()) {
            if (!e.getValue().isEmpty()) {
                connection.setRequestProperty(e.getKey(), String.join("; ", e.getValue()));
            }
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            int status = connection.getResponseCode();
            // Cookies are stored before the status check, so an error reply's cookies are kept
            // too.
            COOKIES.put(uri, connection.getHeaderFields());
            // Any status outside 200..299 becomes an IOException, which start reports through
            // onRequestFailure.
            if (status / 100 != 2) {
                throw new java.io.IOException("HTTP " + status + " " + type.getUrl());
            }
            // This is -1 when the server sends no length, and then completed is never true.
            long total = connection.getContentLengthLong();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    body.write(chunk, 0, n);
                    if (type.getResponseType() == RESPONSE_BYTES && !quiet) {
                        // The next read reuses the chunk buffer before the main thread runs the
                        // callback, so each report gets its own copy.
                        byte[] part = java.util.Arrays.copyOf(chunk, n);
                        // A 20000-byte body read in full chunks reports 8192, 16384 and 20000, the
                        // last marked completed when the length header says 20000.
                        long bytes = body.size();
                        MAIN.post(() -> listener.onRequestProgress(type, part, bytes, total, bytes == total));
                    }
                }
            }
            if (type.getResponseType() == RESPONSE_BYTES) {
                return body.toByteArray();
            }
            // Any response type other than RESPONSE_BYTES is parsed as a JSON object, so a
            // non-JSON body fails the request.
            return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }

    /** What a request was: its URL, the caller's request code and the reply type. */
    public static class MessageType {
        private final String url;
        private final int requestCode;
        private final int responseType;

        public MessageType(String url, int requestCode, int responseType) {
            this.url = url;
            this.requestCode = requestCode;
            this.responseType = responseType;
        }

        public String getUrl() {
            return url;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResponseType() {
            return responseType;
        }
    }

    /** Each callback returns whether the listener's subclass may go on handling it. */
    public interface MessageListener {
        /**
         * Called on the caller's thread; false cancels the request before it is queued.
         */
        boolean onRequestPrepare(MessageType type);

        boolean onRequestSuccess(MessageType type, Object response);

        boolean onRequestFailure(MessageType type, Exception e);

        /**
         * Only for RESPONSE_BYTES replies, once per chunk, and posted before onRequestSuccess.
         */
        boolean onRequestProgress(MessageType type, byte[] chunk, long bytes, long total, boolean completed);
    }
}
