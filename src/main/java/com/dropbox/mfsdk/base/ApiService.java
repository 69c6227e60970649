/*
 * Sends the SDK's server calls as signed form POSTs on a new thread and hands each answer to an
 * IResponse on the main thread. Each public call builds a key-value map with params. post adds a
 * signature over that map, writes the URL-encoded form, reads the body and posts deliver to the
 * main looper. deliver turns any status other than 200 into onFailed with the status and body.
 * Otherwise it passes on the raw body, or unwraps the BaseResponse data into the requested class.
 * Network errors arrive as onFailed(-1, exception text). MFContext.appid, and for Log also
 * MFContext.UID, must be set before the calls that read them.
 */
package com.dropbox.mfsdk.base;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.dropbox.mfsdk.entry.GPOrder;
import com.dropbox.mfsdk.entry.MFConfig;
import com.dropbox.mfsdk.request.RemoteRequestUrl;
import com.dropbox.mfsdk.response.BaseResponse;
import com.dropbox.mfsdk.response.IResponse;
import com.dropbox.mfsdk.utils.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's server calls: each a signed form POST off the main thread, answered on the main
 * thread. JSON replies are a BaseResponse whose data is handed on; the notify and log calls hand
 * on the raw body.
 */
public class ApiService {
    /**
     * The messageCode deliver needs before it hands the reply's data on; any other code goes to
     * onFailed with the server's message.
     */
    public static final int SUCCESS = 10770;

    public static void getConfig(String appid, IResponse<MFConfig> response) {
        post(RemoteRequestUrl.Config(), params("app_id", appid), MFConfig.class, response);
    }

    public static void login(String appid, String androidId, IResponse<JSONObject> response) {
        post(RemoteRequestUrl.Login(), params("app_id", appid, "dv_id", androidId), JSONObject.class, response);
    }

    /**
     * The app id comes from MFContext, not from a parameter, so AppInit or initAndLogin must have
     * set it first. A null extInfo or channel is still sent, and signed, as the text "null".
     */
    public static void createOrder(String uid, String productId, String token, String extInfo, String channel, IResponse<GPOrder> response) {
        post(RemoteRequestUrl.CreateOrder(), params("app_id", MFContext.appid, "uuid", uid, "product_id", productId,
                "token", token, "extInfo", extInfo, "channel", channel), GPOrder.class, response);
    }

    /**
     * Passing null as the type makes deliver hand the raw body to onSuccess(String) instead of
     * parsing JSON; the notify and log calls below do the same.
     */
    public static void OneStoreNotify(String originalJson, String signature, String developerPayload, IResponse<?> response) {
        post(RemoteRequestUrl.OneStoreNotify(), params("app_id", MFContext.appid, "purchase_data", originalJson,
                "purchase_signature", signature, "payload", developerPayload), null, response);
    }

    public static void GooglePlayNotify(String originalJson, String signature, String orderId, IResponse<?> response) {
        post(RemoteRequestUrl.GooglePlayNotify(), params("app_id", MFContext.appid, "purchase_data", originalJson,
                "purchase_signature", signature, "payload", orderId), null, response);
    }

    /**
     * purchaseTime and code are turned into text because every form value is a String.
     */
    public static void Log(String originalJson, String orderId, String price, String developerPayload, long purchaseTime,
                           int code, String reason, IResponse<?> response) {
        post(RemoteRequestUrl.Log(), params("app_id", MFContext.appid, "uuid", MFContext.UID, "purchase_data", originalJson,
                "order_id", orderId, "price", price, "payload", developerPayload, "purchase_time", String.valueOf(purchaseTime),
                "code", String.valueOf(code), "reason", reason), null, response);
    }

    /**
     * Pairs the arguments in order, key then value: params("a", "1", "b", "2") gives {a=1, b=2}. A
     * repeated key keeps the later value. The result is a new mutable HashMap, which post relies
     * on when it adds the signature.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /**
     * type null hands the raw body to onSuccess(String).
     */
    private static <T> void post(String url, Map<String, String> data, Class<T> type, IResponse<T> response) {
        // The signature is computed over the call's own fields before it is added, so it never
        // covers itself. Crypto sorts the keys, so HashMap order does not matter here.
        data.put("signature", Crypto.MakeSignature(data));
        // Created on the calling thread but bound to the main looper, so every callback runs on
        // the main thread whichever thread calls post.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    // Puts '&' before every entry but the first. Values are URL-encoded but keys
                    // are written as they are: {a=x y} becomes "a=x+y".
                    form.append(form.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Closing the stream finishes the request body before the status is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Statuses from 400 up carry their body on the error stream. getErrorStream can
                // return null, which read turns into an empty string.
                String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                // Only an HTTP 200 counts as success in deliver, so a 201 or a 3xx still reads the
                // input stream but ends in onFailed.
                main.post(() -> deliver(status, body, type, response));
            } catch (IOException e) {
                // Connect, write and read failures all report code -1, which no HTTP status uses.
                main.post(() -> response.onFailed(-1, e.toString()));
            }
        }).start();
    }

    private static <T> void deliver(int status, String body, Class<T> type, IResponse<T> response) {
        if (status != HttpURLConnection.HTTP_OK) {
            response.onFailed(status, body);
        } else if (type == null) {
            // body is a String, so this call binds to IResponse's String overload; its default
            // does nothing unless the caller overrides it.
            response.onSuccess(body);
        } else {
            BaseResponse<JSONObject> reply = JSONObject.parseObject(body, new TypeReference<BaseResponse<JSONObject>>() {
            });
            if (reply.messageCode == SUCCESS) {
                // The data is first parsed loosely as a JSONObject and only then mapped onto the
                // target class, so one TypeReference serves every call.
                response.onSuccess(reply.data.toJavaObject(type));
            } else {
                response.onFailed(reply.messageCode, reply.message);
            }
        }
    }

    /**
     * Copies the stream in 4 KB chunks and decodes the whole as UTF-8; a null stream yields "".
     * The loop stops when read returns -1 at the end, or 0.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        return bytes.toString("UTF-8");
    }
}
