/*
 * Wraps an OkHttp websocket for a native callback bridge. The argument form of createWebSocket
 * stores the URL, protocols and auth flag and builds a client with ping and timeout settings; the
 * no-argument form then builds the request and opens the socket, relying on that client and
 * protocol list being set first. Listener events become JSON objects keyed ON_OPEN, ON_MESSAGE,
 * ON_CLOSED or ON_FAILURE and go to the callback's onSuccess or onError. Closes and failures
 * schedule a new connection on the main looper with a growing delay unless mAutoReconnect is false
 * or the socket has been replaced. As an auth listener, an update reopens the connection, while a
 * failed update or a clear closes it.
 */
package com.galbezo.websockets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galbezo.auth.AuthManager;
import com.galbezo.auth.AuthenticationState;
import com.galbezo.auth.AuthenticationUpdateListener;
import com.galbezo.util.CONST;
import com.galbezo.util.LogUtil;
import com.galbezo.util.SONativeCallback;
import com.galbezo.util.Utils;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SONativeWebsocket implements AuthenticationUpdateListener {

    private static final String TAG = "SONativeWebsocket";
    /**
     * In seconds; used for the connect, read and write timeouts alike.
     */
    private static final int CONNECT_TIMEOUT = 60;

    private WebSocket mSocket;
    private String url;
    /**
     * When true, createWebSocket opens a socket only if the auth state is VALID.
     */
    private boolean useAuthenticationToken = false;
    private JSONArray protocols;
    private SONativeCallback soNativeCallback;
    private OkHttpClient websocketClient;
    private boolean mAutoReconnect = true;
    /**
     * Set when the open response names no requested protocol; it makes onMessage drop text and
     * replaces the reason reported by onClosed.
     */
    private boolean mProtocolIsNotSupported = false;
    /**
     * Delay in milliseconds for the next reconnect; delayedReconnect advances it before each use,
     * and a successful open resets it.
     */
    private int mReconnectInterval = 1;
    private Context context;
    /**
     * Lets a 401 or 4001 failure reach AuthManager only once; a repeat before the next open falls
     * through to the ordinary failure path.
     */
    private boolean waitingForAuthenticationUpdate;

    public SONativeWebsocket(Context context) {
        this.context = context;
        // Registers this instance so AuthManager's updates reach authenticationUpdated,
        // authenticationUpdateFailed and authenticationCleared below.
        AuthManager.getInstance(context).addListener(this);
        waitingForAuthenticationUpdate = false;
    }

    /**
     * Public method to create the websocket connection
     *
     * @param soNativeCallback
     * @param url
     * @param protocols
     * @param pingInterval
     */
    public void createWebSocket(SONativeCallback soNativeCallback, String url, JSONArray protocols, int pingInterval, boolean useAuthenticationToken) {
        this.soNativeCallback = soNativeCallback;
        this.url = url;
        this.useAuthenticationToken = useAuthenticationToken;
        this.protocols = protocols;

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .pingInterval(pingInterval, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        websocketClient = builder.build();
        createWebSocket();
    }

    /**
     * Creates the websocket connection with the stored settings
     */
    public void createWebSocket() {
        // The no-argument form is also called from reconnects and auth updates, which can happen
        // before any URL has been stored.
        if (this.url == null) {
            LogUtil.getLogger(this.context).writeLog(TAG,"no url given");
            return;
        }

        WebSocketListener webSocketListener = new WebSocketListener() {
            public void onOpen(WebSocket webSocket, Response response) {
                // With no protocols requested, any open is accepted. Otherwise a response without a
                // Sec-WebSocket-Protocol header is closed as unsupported. The match is a substring
                // test against the JSON text of the requested list.
                boolean urlProtocolsContainsGivenProtocol = protocols.length() == 0;
                for (int i = 0; i < response.headers().values(CONST.HEADER_KEY_SEC_WEBSOCKET_PROTOCOL).size(); i++) {
                    String protocol = response.headers().values(CONST.HEADER_KEY_SEC_WEBSOCKET_PROTOCOL).get(i);
                    // Example: requested ["v1.chat"] and server value "chat" match, because "chat"
                    // occurs inside the text ["v1.chat"].
                    if (protocols.toString().contains(protocol)) {
                        urlProtocolsContainsGivenProtocol = true;
                        break;
                    }
                }
                if (!urlProtocolsContainsGivenProtocol) {
                    mProtocolIsNotSupported = true;
                    // Passing false stops onClosed from reconnecting to a server that rejected the
                    // protocol.
                    closeConnection(false);
                    return;
                }
                // A successful open restarts the reconnect backoff and clears an earlier rejection.
                mReconnectInterval = 1;
                mProtocolIsNotSupported = false;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("KEY", "ON_OPEN");
                    jsonObject.put("MESSAGE", response.toString());
                } catch (JSONException e) {
                    LogUtil.getLogger(context).writeLog(TAG, "onOpen: " +  e.getMessage());
                }
                // Clears the auth wait, so a later 401 or 4001 is handed to AuthManager again.
                waitingForAuthenticationUpdate = false;
                soNativeCallback.onSuccess(jsonObject);
                super.onOpen(webSocket, response);
            }

            public void onMessage(WebSocket webSocket, String text) {
                if (mProtocolIsNotSupported) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("KEY", "ON_MESSAGE");
                    jsonObject.put("MESSAGE", text);
                } catch (JSONException e) {
                    LogUtil.getLogger(context).writeLog(TAG, "onMessage: " + e.getMessage());
                }
                soNativeCallback.onSuccess(jsonObject);
                super.onMessage(webSocket, text);
            }

            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the server's close frame lets OkHttp finish and call onClosed with the
                // server's code and reason.
                webSocket.close(1000, null);
            }

            public void onClosed(WebSocket webSocket, int code, String reason) {
                // onClosed reads mAutoReconnect after closeConnection has set it, so a manual
                // close with false stops reconnecting. A socket already replaced by a newer one
                // never reconnects.
                if (code == 4001) {
                    // authentication problem: recheck the authentication state and don't reconnect automatically
                    AuthManager.getInstance(context).checkAuthenticationState();
                    mAutoReconnect = false;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("KEY", "ON_CLOSED");
                    jsonObject.put("CODE", code);
                    // The replaced reason is also what super.onClosed receives below.
                    if (mProtocolIsNotSupported) {
                        reason = "Server specified Sec-WebSocket-Protocol that wasn't requested.";
                    }
                    jsonObject.put("MESSAGE", reason);
                    soNativeCallback.onError(jsonObject);
                } catch (JSONException e) {
                    LogUtil.getLogger(context).writeLog(TAG, "onClosed: " + e);
                }
                if (mAutoReconnect && webSocket == mSocket) {
                    delayedReconnect();
                }
                super.onClosed(webSocket, code, reason);
            }

            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // With no HTTP response, such as a network error, the code stays 0 and the generic
                // failure branch runs.
                int code = 0;
                if (response != null) {
                    code = response.code();
                }
                // A first 401 or 4001 is neither reported nor retried here; a reconnect then comes
                // from authenticationUpdated. A second one before an open is reported and retried.
                if ((HttpURLConnection.HTTP_UNAUTHORIZED == code || 4001 == code) && !waitingForAuthenticationUpdate) {
                    AuthManager.getInstance(context).handleAuthenticationResponseCode(code);
                    waitingForAuthenticationUpdate = true;
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("KEY", "ON_FAILURE");
                        jsonObject.put("MESSAGE", response != null ? response.toString() : "Failure");
                        soNativeCallback.onError(jsonObject);
                    } catch (JSONException e) {
                        LogUtil.getLogger(context).writeLog(TAG, "onFailure: " + e);
                    }
                    if (mAutoReconnect && webSocket == mSocket) {
                        delayedReconnect();
                    }
                    super.onFailure(webSocket, t, response);
                }
            }
        };

        // A fresh builder is made for every attempt, so protocol and Authorization headers never
        // pile up across reconnects.
        Request.Builder builder = new Request.Builder()
                .url(this.url)
                .addHeader("X-Client-Type", "app");
        if (protocols.length() > 0) {
            for (int i = 0; i < protocols.length(); i++) {
                try {
                    // Each protocol becomes its own Sec-WebSocket-Protocol header line, because
                    // addHeader appends rather than replaces.
                    builder.addHeader(CONST.HEADER_KEY_SEC_WEBSOCKET_PROTOCOL, protocols.get(i).toString());
                } catch (JSONException e) {
                    LogUtil.getLogger(context).writeLog(TAG,"createWebSocket - could not read protocols: " + e);

                }
            }
        }

        if (useAuthenticationToken) {
            // INVALID also tells the callback "not authenticated"; any other state that isn't
            // VALID returns silently, with no socket and no reconnect scheduled.
            AuthenticationState authenticationState = AuthManager.getInstance(context).checkAuthenticationState();
            if (authenticationState == AuthenticationState.INVALID) {
                sendNotAuthenticatedResponse();
            }
            if (authenticationState != AuthenticationState.VALID) {
                return;
            }
            // If no header value is produced, the request goes out without Authorization.
            String authorization = AuthManager.getInstance(context).createAuthorizationHeaderValue();
            if (authorization != null) {
                builder = builder.addHeader(CONST.HEADER_KEY_AUTHORIZATION, authorization);
            }
        }

        Request request = builder.build();
        // Re-enables reconnecting for the new socket even after an earlier closeConnection(false).
        mAutoReconnect = true;
        // Replacing mSocket makes the older socket's later callbacks fail the webSocket == mSocket
        // check, so they schedule nothing.
        mSocket = websocketClient.newWebSocket(request, webSocketListener);
    }

    public void send(String message) {
        // With no socket yet, the callback gets onError and nothing is sent.
        if (mSocket != null){
            mSocket.send(message);
            soNativeCallback.onSuccess("");
        } else {
            soNativeCallback.onError("");
        }
    }

    /**
     * Public method to close the connection manually
     */
    public Boolean closeConnection(boolean autoReconnect) {
        if (null != mSocket) {
            mAutoReconnect = autoReconnect;
            // Closing is asynchronous; onClosed runs later and reads the mAutoReconnect value set
            // just above.
            mSocket.close(1000, "close connection");
            return true;
        }
        // False means no socket was ever created, so no callback will follow.
        return false;
    }
    @Override
    public void authenticationUpdated() {
        // The old socket is closed; once replaced, its late onClosed schedules no second
        // connection alongside the new one.
        closeConnection(false);
        createWebSocket();
    }

    @Override
    public void authenticationUpdateFailed(Throwable t) {
        // Only reports to the callback when a connection had been created; otherwise the failure
        // is silent.
        if (null != mSocket) {
            sendNotAuthenticatedResponse();
            closeConnection(false);
        }
    }

    @Override
    public void authenticationCleared() {
        closeConnection(false);
    }

    private void sendNotAuthenticatedResponse() {
        JSONObject errorResponse = new JSONObject();
        try {
            JSONObject response = new JSONObject();
            // Shaped like an HTTP response (code, body, headers) and sent under ON_FAILURE,
            // matching the key used by onFailure.
            response.put("code", 401);
            response.put("body", new JSONObject().put("message", "not authenticated"));
            response.put("headers", new JSONObject());

            errorResponse.put("KEY", "ON_FAILURE");
            errorResponse.put("MESSAGE", response);
        } catch (Exception e) {
            LogUtil.getLogger(context).writeLog(TAG, "sendNotAuthenticatedResponse: " + e.getMessage());
        }

        soNativeCallback.onError(errorResponse);
    }

    private void delayedReconnect() {
        // The interval is advanced before it is used, so even the first retry after an open waits
        // for the value that follows 1.
        mReconnectInterval = Utils.getNextFibonacciInMillis(mReconnectInterval);
        // Posting to the main looper runs every reconnect on the main thread, whichever thread the
        // OkHttp callback ran on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                createWebSocket();
            }
        }, mReconnectInterval);
    }
}
