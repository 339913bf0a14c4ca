/*
 * Every public request overload reduces a retry flag to a count of 0 or 1 and ends in the int
 * overload of executeRequest, which fixes the server address on the calling thread and then loops
 * in the background over toUrl, send and the JSONResult constructor. The only shared state is the
 * static baseUrl, filled from the first Context that reaches it. loadBitmap stands apart: it reads
 * any URL straight into a decoded Bitmap.
 */
package com.obmetra.news.tech.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obmetra.news.tech.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.Callable;

import bolts.Task;

/**
 * Calls the news server over HTTP on Bolts' background executor. Relative paths go to the server
 * address: the system property "news.server.url" when set, else the server_base_url string.
 * Absolute URLs are used as they are. POST sends the data as a JSON body, GET as the query string.
 * A failed call (no connection, an HTTP error status, an answer that does not parse as the
 * ResultType) gives a faulted task.
 */
public class HttpTasksExecutor {

    public enum Method {GET, POST}

    public static final String BASE_URL_PROPERTY = "news.server.url";

    /**
     * Null until init or the first request; once set it stays for the life of the process.
     */
    private static String baseUrl;

    public static void init(Context context) {
        baseUrl = context.getApplicationContext().getString(R.string.server_base_url);
    }

    public static Task<JSONResult> execute(String path, JSONResult.ResultType type, Context context, Method method, JSONObject data) {
        return executeRequest(path, type, context, method, data, 0);
    }

    /**
     * retry: one more attempt when the first fails.
     */
    public static Task<JSONResult> execute(String path, JSONResult.ResultType type, Context context, Method method, JSONObject data, boolean retry) {
        return executeRequest(path, type, context, method, data, retry ? 1 : 0);
    }

    public static Task<JSONResult> request(String path, JSONResult.ResultType type, Context context, Method method, JSONObject data, boolean retry) {
        return executeRequest(path, type, context, method, data, retry ? 1 : 0);
    }

    public static Task<JSONResult> executeRequest(String path, JSONResult.ResultType type, Context context, Method method, JSONObject data, boolean retry) {
        return executeRequest(path, type, context, method, data, retry ? 1 : 0);
    }

    /**
     * retries: how many more attempts are made after a failed one.
     */
    public static Task<JSONResult> executeRequest(final String path, final JSONResult.ResultType type, final Context context,
                                                  final Method method, final JSONObject data, final int retries) {
        if (baseUrl == null) {
            init(context);
        }
        // Read on every call, so setting the property later redirects subsequent requests without
        // calling init again; baseUrl is only the fallback.
        final String base = System.getProperty(BASE_URL_PROPERTY, baseUrl);
        return Task.callInBackground(new Callable<JSONResult>() {
            @Override
            public JSONResult call() throws Exception {
                for (int attempt = 0; ; attempt++) {
                    try {
                        // A JSONException from parsing is not an IOException, so an answer that
                        // does not parse fails at once without retrying.
                        return new JSONResult(type, send(toUrl(base, path, method, data), method, data));
                    } catch (IOException e) {
                        // Example with retries 1: attempt 0 fails and 0 >= 1 is false, so the loop
                        // tries again; when attempt 1 fails, the exception faults the task.
                        if (attempt >= retries) {
                            throw e;
                        }
                    }
                }
            }
        });
    }

    public static Task<Bitmap> loadBitmap(final URL url, Context context) {
        return Task.callInBackground(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                // The stream is closed in the finally below whether decoding succeeds or not.
                InputStream in = url.openStream();
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null rather than throwing for data it cannot decode, so
                    // this turns it into a faulted task.
                    if (bitmap == null) {
                        throw new IOException("Not an image: " + url);
                    }
                    return bitmap;
                } finally {
                    in.close();
                }
            }
        });
    }

    private static URL toUrl(String base, String path, Method method, JSONObject data) throws Exception {
        StringBuilder url = new StringBuilder();
        if (path.startsWith("http://") || path.startsWith("https://")) {
            url.append(path);
        } else {
            url.append(base.endsWith("/") && path.startsWith("/") ? base.substring(0, base.length() - 1) : base).append(path);
        }
        if (method == Method.GET && data != null) {
            // Starts the query with '?' unless the path already has one, then joins the rest with
            // '&'. Example: path "/list?page=2" with data {"q": "a b"} gives "/list?page=2&q=a+b",
            // since URLEncoder writes spaces as '+'.
            char separator = url.indexOf("?") < 0 ? '?' : '&';
            for (Iterator<String> keys = data.keys(); keys.hasNext(); separator = '&') {
                String key = keys.next();
                url.append(separator).append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(data.get(key)), "UTF-8"));
            }
        }
        return new URL(url.toString());
    }

    private static String send(URL url, Method method, JSONObject data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method.name());
            if (method == Method.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                // A null body is sent as an empty JSON object.
                out.write((data == null ? "{}" : data.toString()).getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // Error statuses become IOExceptions, so executeRequest retries them like lost
            // connections.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs even on failure, releasing the connection after each attempt.
            connection.disconnect();
        }
    }
}
