/*
 * Turns one JavaScript call into a single HTTP request handed to HTTPDispatcher. The arguments are
 * read and normalized first, then the request is built with any timeouts given in the settings
 * object. The reply to JavaScript comes later through SONativeCallbackSimple, which wraps the
 * call's CallbackContext. execute returns true as soon as the request is dispatched; an exception
 * before that is answered with an error, and execute returns false.
 */
package com.galbezo.plugins;

import com.galbezo.http.HTTPDispatcher;
import com.galbezo.http.HTTPMethod;
import com.galbezo.http.SOHTTPRequest;
import com.galbezo.util.LogUtil;
import com.galbezo.util.SONativeCallbackSimple;
import com.galbezo.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that maps the action name to an HTTP method and dispatches the request. args: 0
 * url, 1 headers or null, 2 settings or null, 3 authorization flag, 4 optional payload.
 */
public class SOHTTPPlugin extends CordovaPlugin {

    private static final String TAG = "SOHTTPPlugin";
    private static final String ACTION_GET = "get";
    private static final String ACTION_HEAD = "head";
    private static final String ACTION_DELETE = "delete";
    private static final String ACTION_POST = "post";
    private static final String ACTION_PUT = "put";
    /**
     * A URL counts as a backend call when its lower-cased form contains any of these entries. Only
     * then can a request carry authorization.
     */
    private static final String[] backendURLs = {"https://dev.backend.example",
                                                        "https://test.backend.example",
                                                        "https://cons.backend.example",
                                                        "https://backend.example"};

    @Override
    public boolean execute(String methodName, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            String url = args.getString(0);
            boolean isBackendCall = false;
            for (String s : backendURLs) {
                // Matching is by substring, so a URL that is one of these entries followed by a
                // path also matches. The entries themselves are compared as written, without being
                // lower-cased.
                if (url.toLowerCase().contains(s)) {
                    isBackendCall = true;
                }
            }

            Map<String, List<String>> header = new HashMap<>();
            // In org.json, NULL equals null, so a JSON null here leaves the headers empty. Any
            // other value must be a JSON object, otherwise getJSONObject throws.
            if(!args.get(1).equals(null)){
                header = Utils.jsonToMultiMapString(args.getJSONObject(1));
            }

            // Only backend calls read args[3]. Every other URL is sent without authorization.
            boolean hasAuthorization = false;
            if(isBackendCall){
                // For a backend URL, args[3] must be a boolean, otherwise getBoolean throws and
                // the call fails.
                hasAuthorization = args.getBoolean(3);
            }

            JSONObject settings = null;
            if(!args.get(2).equals(null)){
                settings = args.getJSONObject(2);
            }else{
                // A null settings argument becomes an empty object, so the timeout checks below
                // find no keys.
                settings = new JSONObject();
            }

            String payload =null;
            // The payload is optional: when it is absent or null it stays null, and any other
            // value is sent in its string form, so a JSON object becomes its serialized text.
            if(args.length()>4){
                if(!args.get(4).equals(null)){
                    payload = String.valueOf(args.get(4));
                }
            }

            HTTPMethod httpMethod;
            switch (methodName) {
                case ACTION_GET:
                    httpMethod = HTTPMethod.GET;
                    break;
                case ACTION_HEAD:
                    httpMethod = HTTPMethod.HEAD;
                    break;
                case ACTION_POST:
                    httpMethod = HTTPMethod.POST;
                    break;
                case ACTION_PUT:
                    httpMethod = HTTPMethod.PUT;
                    break;
                case ACTION_DELETE:
                    httpMethod = HTTPMethod.DELETE;
                    break;
                default:
                    // An action name not listed here is sent as GET.
                    httpMethod = HTTPMethod.GET;
            }

            SOHTTPRequest.Builder builder = SOHTTPRequest.createBuilder(url, httpMethod, hasAuthorization)
                    .setHeaders(header)
                    .setPayload(payload)
                    .setSoNativeCallback(new SONativeCallbackSimple(callbackContext));

            if (settings != null) {

                if (settings.has("readTimeout")) {
                    if (settings.get("readTimeout") != null) {
                        // Timeouts accept a number or a numeric string, so 30 and "30" both give
                        // 30L. A value such as 1.5 fails Long.valueOf, and the call ends in the
                        // error branch.
                        builder = builder.setReadTimeout(Long.valueOf(settings.get("readTimeout").toString()));
                    }
                }
                if (settings.has("writeTimeout")) {
                    if (settings.get("writeTimeout") != null) {
                        builder = builder.setWriteTimeout(Long.valueOf(settings.get("writeTimeout").toString()));
                    }
                }
                if (settings.has("connectionTimeout")) {
                    if (settings.get("connectionTimeout") != null) {
                        builder = builder.setConnectTimeout(Long.valueOf(settings.get("connectionTimeout").toString()));
                    }
                }

            }
            SOHTTPRequest request = builder.build();
            HTTPDispatcher.getInstance(cordova.getActivity().getApplicationContext()).dispatchRequest(request);

        } catch (Exception e) {
            callbackContext.error("There is some error with smartliving-native-lib => " + e.getMessage());
            LogUtil.getLogger(cordova.getActivity().getApplicationContext()).writeLog(TAG, "execute: " + e.getMessage());
            return false;
        }
        return true;
    }
}
