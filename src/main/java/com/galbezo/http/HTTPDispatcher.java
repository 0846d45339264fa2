/*
 * Sends requests described by SOHTTPRequest through OkHttp and reports the results to each
 * request's callback as JSON objects. Requests marked as authorized are first checked against the
 * auth manager: they are queued while authentication is busy, failed at once when it is invalid,
 * and otherwise given a fresh Authorization header. The queue is drained when the auth manager
 * reports an update, failed with a synthetic 401 when the update fails, and dropped when
 * authentication is cleared. Transport failures are retried with growing delays only for requests
 * without a callback. Responses become an object holding the code, the headers and a text or
 * Base64 image body.
 */
package com.galbezo.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.google.gson.Gson;
import com.galbezo.auth.AuthManager;
import com.galbezo.auth.AuthenticationState;
import com.galbezo.auth.AuthenticationUpdateListener;
import com.galbezo.util.CONST;
import com.galbezo.util.LogUtil;
import com.galbezo.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPDispatcher implements AuthenticationUpdateListener {
    private static final String TAG = "HTTPDispatcher";
    /**
     * Single shared instance; the context from the first call is used for auth, logging and
     * connectivity checks.
     */
    private static HTTPDispatcher INSTANCE = null;
    private Context context;

    /**
     * Authorized requests waiting for an authentication refresh. It is filled both by callers and
     * by OkHttp response threads, so a concurrent queue is used.
     */
    private Queue<SOHTTPRequest> oauthRequestQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set on the first dispatch, which registers this dispatcher with the auth manager once.
     */
    private boolean initialized = false;

    /**
     * Number of attempts for requests sent with retry on; without retry there is exactly one.
     */
    private static final int RETRY_MAX_ATTEMPTS = 100;

    public synchronized static HTTPDispatcher getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new HTTPDispatcher(context);
        }

        return INSTANCE;
    }

    private HTTPDispatcher(Context context) {
        this.context = context;
    }

    /// AuthenticationUpdateListener callbacks
    @Override
    public void authenticationUpdated() {
        dispatchQueuedRequests();
    }

    @Override
    public void authenticationUpdateFailed(Throwable e) {
        // Every queued request's callback gets the same 401 object, and the queue ends empty.
        failQueuedRequestsAndClearQueue();
    }

    @Override
    public void authenticationCleared() {
        // Queued requests are dropped without their callbacks being called.
        oauthRequestQueue.clear();
    }

    public void dispatchRequest(SOHTTPRequest soHTTPRequest) {
        // Defaults to retry, which still becomes no retry for any request that carries a callback.
        dispatchRequest(soHTTPRequest, true);
    }

    public void dispatchRequest(SOHTTPRequest soHTTPRequest, boolean retry) {
        if (soHTTPRequest == null) {
            return;
        }

        if (soHTTPRequest.getSoNativeCallback() != null) {
            // A request with a callback is never retried, so its callback hears of a failure after
            // one attempt and only once.
            retry = false;
        }

        // Registration waits until the first request is sent.
        if (!initialized) {
            initialized = true;

            // add ourselves to the authentication update listeners
            AuthManager.getInstance(context).addListener(this);
        }

        if (soHTTPRequest.hasAuthorization()) {
            AuthenticationState authenticationState = AuthManager.getInstance(context).checkAuthenticationState();

            switch (authenticationState) {
                case BUSY:
                    // the authentication is being refreshed at the moment, queue this request
                    oauthRequestQueue.add(soHTTPRequest);
                    return;

                case INVALID:
                    // the authentication was invalidated, don't fire the request and inform the caller
                    if (soHTTPRequest.getSoNativeCallback() != null) {
                        soHTTPRequest.getSoNativeCallback().onError(createUnauthorizedResponse());
                    }
                    return;

                // In any other state the request is sent now.
                default:
            }
        }

        // Moves lowercase and canonical content-type values under the "Content-Type" key alone.
        // This changes the request's own header map.
        if (soHTTPRequest.getHeaders().containsKey(CONST.HEADER_KEY_CONTENT_TYPE_LOWERCASE)) {
            List<String> values = soHTTPRequest.getHeaders().remove(CONST.HEADER_KEY_CONTENT_TYPE_LOWERCASE);
            if (soHTTPRequest.getHeaders().containsKey(CONST.HEADER_KEY_CONTENT_TYPE)) {
                values.addAll(soHTTPRequest.getHeaders().get(CONST.HEADER_KEY_CONTENT_TYPE));
                soHTTPRequest.getHeaders().remove(CONST.HEADER_KEY_CONTENT_TYPE);
            }
            soHTTPRequest.getHeaders().put(CONST.HEADER_KEY_CONTENT_TYPE, values);
        }

        // The body is sent as UTF-8 JSON unless a Content-Type header is present.
        String mediaType = CONST.MEDIA_TYPE_JSON_UTF8;

        if (soHTTPRequest.getHeaders().containsKey(CONST.HEADER_KEY_CONTENT_TYPE)) {
            mediaType = CONST.HEADER_KEY_CONTENT_TYPE;
        }

        if (soHTTPRequest.hasAuthorization()) {
            // Any Authorization header set by the caller is discarded; if the auth manager returns
            // null or an empty value, the request goes out without one.
            soHTTPRequest.getHeaders().remove(CONST.HEADER_KEY_AUTHORIZATION);

            String headerValue = AuthManager.getInstance(context).createAuthorizationHeaderValue();

            if (headerValue != null && headerValue.length() > 0) {
                List<String> list = new ArrayList<>();

                list.add(headerValue);

                soHTTPRequest.getHeaders().put(CONST.HEADER_KEY_AUTHORIZATION, list);
            }
        }

        // construct the request
        Request.Builder builder = new Request.Builder();
        builder.headers(Headers.of(Utils.flattenMultimapString(soHTTPRequest.getHeaders())));

        // OkHttp requires a body for POST and PUT, so an empty one with no media type is used when
        // the request has no payload.
        RequestBody body = RequestBody.create(null, new byte[0]);

        if (soHTTPRequest.getPayload() != null) {
            body = RequestBody.create(MediaType.parse(mediaType), soHTTPRequest.getPayload());
        }

        // DELETE, HEAD and GET send no body even if a payload was set.
        switch (soHTTPRequest.getMethod()) {
            case POST:
                builder.post(body);
                break;

            case PUT:
                builder.put(body);
                break;

            case DELETE:
                builder.delete();
                break;

            case HEAD:
                builder.head();
                break;

            case GET:
                builder.get();
                break;
        }

        builder.url(soHTTPRequest.getBaseUrl());

        Request request = builder.build();

        // A client is built for each request so each can have its own timeouts; unset timeouts
        // keep OkHttp's defaults.
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

        if (soHTTPRequest.getReadTimeout() != null) {
            okHttpBuilder.readTimeout(soHTTPRequest.getReadTimeout(), TimeUnit.MILLISECONDS);
        }
        if (soHTTPRequest.getWriteTimeout() != null) {
            okHttpBuilder.writeTimeout(soHTTPRequest.getWriteTimeout(), TimeUnit.MILLISECONDS);
        }
        if (soHTTPRequest.getConnectTimeout() != null) {
            okHttpBuilder.connectTimeout(soHTTPRequest.getConnectTimeout(), TimeUnit.MILLISECONDS);
        }

        final OkHttpClient okHttpClient = okHttpBuilder.build();

        // The connectivity check applies only to single-attempt requests; retried requests are
        // sent anyway and rely on their retries.
        if (!retry && !isNetworkAvailable()) {
            if (soHTTPRequest.getSoNativeCallback() != null) {
                String errorMessage = "no network available";
                soHTTPRequest.getSoNativeCallback().onError(errorMessage);
            }

            return;
        }

        final int maxAttempts = retry ? RETRY_MAX_ATTEMPTS : 1;

        // callback for handling okhttp results
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Per-request retry state. The same Callback instance is enqueued again on each retry,
            // so these values persist across attempts.
            private int timeoutAfterFailedRequest = 0;
            private int attemptCounter = 0;

            @Override
            public void onFailure(Call call, IOException e) {
                attemptCounter++;
                // With one attempt the first failure is final; with retry the 100th is. For
                // example, after a retried request's first failure the counter is 1, which is
                // below 100, so a retry is scheduled.
                if (maxAttempts <= attemptCounter) {
                    String errorMessage = "http request onFailure: " + e.getMessage();

                    LogUtil.getLogger(context).writeLog(TAG, errorMessage);

                    if (soHTTPRequest.getSoNativeCallback() != null) {
                        soHTTPRequest.getSoNativeCallback().onError(Utils.createMessageJSONObject(errorMessage));
                    }

                    return;
                }

                final Request request = call.request();

                // Each failure lengthens the wait, through the shared helper, before the next
                // attempt.
                timeoutAfterFailedRequest = Utils.getNextFibonacciInMillis(timeoutAfterFailedRequest);

                Callback callback = this;

                // Each timer runs its one task and then ends its thread.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        // The original Request is sent again through a new client with default
                        // settings and reports back to this same callback.
                        new OkHttpClient().newCall(request).enqueue(callback);
                    }
                }, timeoutAfterFailedRequest);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 401 on an authorized request goes to the auth manager. Unless it reports
                // INVALID, the request is requeued and the callback is not called now. Its
                // response is closed unread.
                if (soHTTPRequest.hasAuthorization() && response.code() == 401) {
                    response.close();
                    // The auth manager works out the new state from the 401 code.
                    AuthenticationState authenticationState = AuthManager.getInstance(context).handleAuthenticationResponseCode(response.code());

                    if (authenticationState == AuthenticationState.INVALID) {
                        if (soHTTPRequest.getSoNativeCallback() != null) {
                            soHTTPRequest.getSoNativeCallback().onError(createUnauthorizedResponse());
                        }
                    } else {
                        // Queued requests are sent again when the auth manager reports an update.
                        oauthRequestQueue.add(soHTTPRequest);
                    }

                    return;
                }

                // Without a callback the response is not read here.
                if (soHTTPRequest.getSoNativeCallback() != null) {
                    JSONObject responseObj = new JSONObject();

                    try {
                        Map<String, List<String>> headersMap = response.headers().toMultimap();

                        boolean bitmapError = false;

                        // HEAD responses have no body, so the result then has headers and a code
                        // but no body key.
                        if (!"HEAD".equals(response.request().method())) {
                            String type = getContentTypeFromHeadersMap(headersMap);

                            // Image bodies are decoded, then re-encoded at quality 100 in a format
                            // chosen from the MIME subtype, then Base64-encoded as text.
                            if (type != null && type.startsWith("image/")) {
                                InputStream inputStream = response.body().byteStream();
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                                Bitmap bmp = BitmapFactory.decodeStream(inputStream);

                                if (bmp != null) {
                                    bmp.compress(getCompressFormat(type), 100, byteArrayOutputStream);

                                    inputStream.close();

                                    String encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT); // encode to Base64

                                    responseObj.put("body", encodedImage);
                                    responseObj.put("mimeType", "data:image/jpg;base64,");
                                } else {
                                    inputStream.close();
                                    // An image that cannot be decoded replaces the HTTP code with
                                    // 400 below.
                                    bitmapError = true;
                                }
                            } else {
                                responseObj.put("body", response.body().string());
                            }
                        }

                        // Headers are stored as a JSON string, not as a nested object.
                        String headersJSON = new Gson().toJson(Utils.flattenMultimapString(headersMap));

                        responseObj.put("headers", headersJSON);

                        if (bitmapError) {
                            responseObj.put("code", 400);
                            responseObj.put("message", "Bad request");
                        } else {
                            responseObj.put("code", response.code());
                        }
                    } catch (JSONException e) {
                        LogUtil.getLogger(context).writeLog(TAG, "dispatchRequest - onResponse: " + e.getMessage());
                    }

                    // The choice depends only on the HTTP status being 2xx, so a 2xx image that
                    // failed to decode still reaches onSuccess carrying code 400.
                    if (response.isSuccessful()) {
                        soHTTPRequest.getSoNativeCallback().onSuccess(responseObj);
                    } else {
                        soHTTPRequest.getSoNativeCallback().onError(responseObj);
                    }
                }
            }
        });
    }

    // collect the content type from both header spellings, joining multiple values with commas
    private String getContentTypeFromHeadersMap(Map<String, List<String>> headers) {
        String content_type = null;

        if(headers.containsKey(CONST.HEADER_KEY_CONTENT_TYPE_LOWERCASE)) {
            for (String value : headers.get(CONST.HEADER_KEY_CONTENT_TYPE_LOWERCASE)) {
                // Example: a lowercase key with ["image/png"] and a canonical key with ["x"] give
                // "image/png, x"; with neither key the result is null.
                content_type = (content_type == null ? "" : content_type + ", ") + value;
            }
        }
        if(headers.containsKey(CONST.HEADER_KEY_CONTENT_TYPE)) {
            for (String value : headers.get(CONST.HEADER_KEY_CONTENT_TYPE)) {
                content_type = (content_type == null ? "" : content_type + ", ") + value;
            }
        }
        return content_type;
    }

    private Bitmap.CompressFormat getCompressFormat(String mime_type) {
        // Callers pass only types starting with image/, so dropping the first 6 characters leaves
        // the subtype. image/PNG gives png and the PNG format, while image/gif or image/jpeg fall
        // through to JPEG.
        String mime_compress_format = mime_type.substring(6).toLowerCase();

        if (mime_compress_format.equals("png")) {
            return Bitmap.CompressFormat.PNG;
        }
        if (mime_compress_format.equals("webp")) {
            return Bitmap.CompressFormat.WEBP;
        }

        return Bitmap.CompressFormat.JPEG;
    }

    private boolean dispatchQueuedRequests() {
        while (oauthRequestQueue.peek() != null) {
            // Uses the one-argument overload, so requests without a callback are sent again with
            // retry on.
            dispatchRequest(oauthRequestQueue.poll());
        }

        return true;
    }

    private void failQueuedRequestsAndClearQueue() {
        // One object is built and shared by all the failed callbacks.
        JSONObject responseObject = createUnauthorizedResponse();

        while (oauthRequestQueue.peek() != null) {
            SOHTTPRequest request = oauthRequestQueue.poll();

            if (request.getSoNativeCallback() != null) {
                request.getSoNativeCallback().onError(responseObject);
            }
        }
    }

    /**
     * Shaped like a 401 response: code 401, a body object with a message, and an empty headers
     * object.
     */
    private JSONObject createUnauthorizedResponse() {
        JSONObject result = new JSONObject();

        try {
            result.put("code", 401);
            result.put("body", new JSONObject().put("message", "queued request cancelled"));
            result.put("headers", new JSONObject());
        } catch (Exception e) {
            LogUtil.getLogger(context).writeLog(TAG, "failQueuedRequestsAndClearQueue: " + e.getMessage());
        }

        return result;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        // The active network is null when no default network exists, which counts as unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
