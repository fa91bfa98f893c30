/*
 * Posts JSON requests to the business server on a pooled background thread and reports the result
 * on the main thread. post calls onStart first, then hands the work to the executor. On that
 * thread, call sends the body, checks the reply's success flag and returns its data element. post
 * then uses Gson to parse that element into the type that resultType reads from the callback's own
 * class, and posts onSuccess or onError back to the main looper.
 */
package com.garnedor.mp.sdk.core.net;

import android.os.Handler;
import android.os.Looper;

import com.garnedor.mp.sdk.core.callback.HttpCallback;
import com.garnedor.mp.sdk.core.net.model.Request;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvetra.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the business server. A request is posted as {"businessID":...,"params":[...]} to
 * "api" under the server named by R.string.business_server_url; the reply is
 * {"success":true,"data":...} or {"success":false,"message":...}.
 */
public class MPHttpClient {

    /**
     * This value is used for both the connect limit and the read limit, so each phase may take up
     * to 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Created lazily and only inside the synchronized getInstance, so every caller shares one
     * executor.
     */
    private static MPHttpClient instance;

    /**
     * A cached pool makes or reuses a thread for each request, so slow requests do not queue
     * behind one another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();

    private MPHttpClient() {
    }

    public static synchronized MPHttpClient getInstance() {
        if (instance == null) {
            instance = new MPHttpClient();
        }
        return instance;
    }

    /**
     * The reply's data is parsed into the type argument the callback gives HttpCallback, so the
     * callback must be a class naming a concrete type (an anonymous class does).
     */
    public <T> void post(final Request request, final HttpCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        // On the main thread onStart runs at once. From other threads it is posted before the
        // worker can post its result, so onStart still comes first on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onStart();
        } else {
            main.post(callback::onStart);
        }
        // The string is read on the caller's thread. "api" is appended with no separator, so the
        // resource must end in "/" to give ".../api".
        final String url = request.getContext().getString(R.string.business_server_url) + "api";
        executor.execute(() -> {
            try {
                // If the reply has no "data" element, or its data is JSON null, Gson gives null
                // and onSuccess receives null.
                T data = gson.fromJson(call(url, request), resultType(callback));
                main.post(() -> callback.onSuccess(data));
            } catch (final Exception e) {
                // Every failure reaches onError: HTTP errors, "success":false, unparsable JSON,
                // and missing fields that cause a NullPointerException.
                main.post(() -> callback.onError(e));
            }
        });
    }

    private JsonElement call(String url, Request request) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("businessID", request.getBusinessID());
        JsonArray params = new JsonArray();
        // If setParams was never called on the Request, this loop throws a NullPointerException,
        // which post reports to onError.
        for (String param : request.getParams()) {
            params.add(param);
        }
        body.add("params", params);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status sends the request. Any status but 200 becomes an IOException that
            // carries the code and the URL.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            JsonObject reply;
            try (InputStream in = connection.getInputStream()) {
                reply = gson.fromJson(readAll(in), JsonObject.class);
            }
            // A reply without "success" fails here with a NullPointerException, and so does an
            // empty body, because Gson then returns null.
            if (!reply.get("success").getAsBoolean()) {
                throw new IOException(reply.get("message").getAsString());
            }
            return reply.get("data");
        } finally {
            // Runs on success and on every exception, so each connection is closed after its one
            // exchange.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        // The bytes are decoded only after all of them are read, so a UTF-8 character split across
        // two 4096-byte chunks still decodes correctly.
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    // The T of the HttpCallback<T> the callback's class implements.
    private static Type resultType(HttpCallback<?> callback) {
        // Only interfaces that the callback's class declares itself are checked. For new
        // HttpCallback<VideoCallMsgBean>(){...} the result is VideoCallMsgBean.
        for (Type type : callback.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == HttpCallback.class) {
                return ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        // If the class does not itself name HttpCallback<T>, Gson parses the data into its generic
        // maps, lists, strings and numbers.
        return Object.class;
    }
}
