/*
 * Runs an OAuth authorization-code login in a WebView and returns the outcome to the calling
 * activity through setResult and finish. onCreate reads the AuthenticationData extra, builds the
 * authorization URL from it and loads that URL. The WebViewClient then sorts each navigation: a
 * redirect carrying a code hands off to post, which exchanges the code at the token endpoint with
 * OkHttp. Most finishing paths put either an error extra or, on success, the raw response body
 * into the result Intent, usually together with the AuthenticationData. The static instance field
 * points at the live activity from onCreate until onDestroy.
 */
package com.galbezo.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galbezo.plugins.SOAuthPlugin;
import com.galbezo.util.CONST;
import com.galbezo.util.LogUtil;

import de.calmenix.smartliving.frontend.logging.LogLevel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An Activity from which the AuthenticationData can be requested from a webview
 */
public class LoginActivity extends Activity {
    /**
     * Set in onCreate from the intent extra, and read by post so that the token callbacks can
     * return it with the result.
     */
    private AuthenticationData authenticationData = null;

    private Context context;
    private WebView myWebView;

    private static final String TAG = "LoginActivity";

    /**
     * Static reference to the running login screen. It is set in onCreate and cleared in
     * onDestroy, so it is null while no login activity is alive.
     */
    public static Activity instance;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the user cannot leave the login page with it; every other
        // key goes to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by resource name at runtime, so resources named
        // "activity_login" and "webview" must exist in the app's package.
        int layout = getResources().getIdentifier("activity_login", "layout", getPackageName());
        setContentView(layout);
        instance = this;
        this.context = this;

        // Only an intent whose action extra is "getToken" starts the login. Otherwise onCreate
        // stops here and no page is loaded.
        if (getIntent().hasExtra(CONST._ACTION)) {
            String requestedAction = getIntent().getExtras().getString(CONST._ACTION);

            if (requestedAction.equals("getToken")) {
                final AuthenticationData authData = (AuthenticationData)getIntent().getSerializableExtra(CONST._AUTH_DATA);

                authenticationData = authData;

                // The error extra carries the reason.
                if (authData == null) {
                    setResult(RESULT_CANCELED, new Intent(context, SOAuthPlugin.class).putExtra(CONST.ERROR, "no authentication data available"));
                    LoginActivity.this.finish();
                    return;
                }
                // Any navigation whose URL begins with this prefix is treated as the OAuth
                // redirect and is never loaded in the WebView.
                final String redirectURIBase = authData.getRedirectURI();

                int webViewId = getResources().getIdentifier("webview", "id", getPackageName());
                myWebView = findViewById(webViewId);

                WebSettings webSettings  = myWebView.getSettings();
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                // JavaScript is enabled for the login pages; the SuppressLint annotation on
                // onCreate silences the lint warning for it.
                webSettings.setJavaScriptEnabled(true);

                myWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
                        // A load error stops the page and closes the activity, with the WebView's
                        // error description as the result error.
                        view.stopLoading();
                        setResult(RESULT_CANCELED, new Intent(LoginActivity.this.context, SOAuthPlugin.class).putExtra(CONST.ERROR, description).putExtra(CONST._AUTH_DATA, authData));
                        LoginActivity.this.finish();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        Uri uri = Uri.parse(url);

                        // Pages whose URL contains either of these strings stay inside the
                        // WebView; see isPartOfLink.
                        String arr[] = {CONST.FORGOT_PASSWORD_PAGE, CONST.LOGIN_PAGE};

                        // Only a code without an error and with the state that was sent starts the
                        // token exchange. An error closes the activity with it. Without a code or
                        // with another state, the redirect is swallowed and the activity stays
                        // open.
                        if (url.startsWith(redirectURIBase)) {
                            // Example: a redirect with code=abc and the state that was sent calls
                            // post; one with error=access_denied closes with that error; one with
                            // only foo=1 changes nothing.
                            String code = uri.getQueryParameter(CONST.CODE);
                            String error = uri.getQueryParameter(CONST.ERROR);

                            // TextUtils.equals treats two nulls as equal, so a null stored state
                            // matches a redirect that has no state parameter.
                            if (code != null && error == null && TextUtils.equals(authData.getState(), uri.getQueryParameter(CONST.STATE))) {
                                // post finishes the activity later, from the OkHttp callback.
                                // Returning true below keeps the WebView from loading the redirect
                                // URI itself.
                                LoginActivity.this.post(authData.getAccessTokenURI(), "authorization_code", code, authData.getRedirectURI(), authData.getClientId(), authData.getClientSecret());
                            } else if (error != null) {
                                setResult(RESULT_CANCELED, new Intent(LoginActivity.this.context, SOAuthPlugin.class).putExtra(CONST.ERROR, error).putExtra(CONST._AUTH_DATA, authData));
                                LoginActivity.this.finish();
                            }
                            return true;
                        }
                        else if (url.startsWith(CONST.CUSTOM_APP_SCHEMA)) {
                            // A link in the app's own scheme closes the login with a cancel
                            // message and no auth data. The URI is then handed to whichever
                            // activity handles ACTION_VIEW for it.
                            setResult(RESULT_CANCELED, new Intent(LoginActivity.this.context, SOAuthPlugin.class).putExtra("message", CONST.MESSAGE_CANCEL));
                            LoginActivity.this.finish();
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            view.getContext().startActivity(intent);
                            return true;
                        }
                        else if(isPartOfLink(arr, url)) {
                            // Login and forgot-password pages are loaded in this WebView, so those
                            // flows stay inside the activity.
                            view.loadUrl(url);
                            return true;
                        }

                        // Every other link leaves the WebView through ACTION_VIEW; if no app can
                        // handle the URI, startActivity throws ActivityNotFoundException.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true;
                    }

                });

                // Each getter's value is appended in this order as an encoded query parameter,
                // including the register-user and password-reset URLs.
                Uri requestUri = Uri.parse(authData.getAuthorizationURL()).buildUpon()
                        .appendQueryParameter(CONST.RESPONSE_TYPE, authData.getResponseType())
                        .appendQueryParameter(CONST.CLIENT_ID, authData.getClientId())
                        .appendQueryParameter(CONST.REDIRECT_URI, authData.getRedirectURI())
                        .appendQueryParameter(CONST.SCOPE, authData.getScope())
                        .appendQueryParameter(CONST.STATE, authData.getState())
                        .appendQueryParameter(CONST._REGISTER_USER_URL, authData.getRegisterUserURL())
                        .appendQueryParameter(CONST._PASSWORD_RESET_URL, authData.getPasswordResetURL())
                        .build();

                try {
                    // Passing the string through java.net.URL only checks that it is well formed.
                    // If it is not, the error is logged and the activity stays open with an empty
                    // WebView.
                    URL url = new URL(requestUri.toString());
                    myWebView.loadUrl(url.toString());
                } catch (MalformedURLException error) {
                    LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "onCreate: " + error.getMessage());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // myWebView is null when onCreate returned early or never reached the getToken branch.
        if (myWebView != null) {
            myWebView.destroy();
        }
        super.onDestroy();
        instance = null;
    }

    /**
     * Exchanges the authorization code for tokens at the access token URI. Each value is
     * form-encoded. A null code is sent as an empty value. The callbacks run on an OkHttp
     * background thread.
     */
    void post(String url, String grant_type, final String code, String redirectURI, String clientID, String clientSecret) {
        FormBody requestBody = new FormBody.Builder()
                .add(CONST.CLIENT_ID, clientID)
                .add(CONST.CLIENT_SECRET, clientSecret)
                .add(CONST.REDIRECT_URI, redirectURI)
                .add(CONST.CODE, code != null ? code : "")
                .add(CONST.GRANT_TYPE, grant_type)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // Captured before the call is enqueued, so both callbacks return the same
        // AuthenticationData the login started with.
        final AuthenticationData authData = this.authenticationData;

        // A new client is built for each exchange. enqueue returns at once, and the activity is
        // finished later from the callback thread.
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The result carries a fixed failure constant rather than the IOException message;
                // that message goes only to the log.
                setResult(RESULT_CANCELED, new Intent(context, SOAuthPlugin.class).putExtra(CONST.ERROR, CONST.FAILURE_POST_REQUEST_FAILED).putExtra(CONST._AUTH_DATA, authData));
                LoginActivity.this.finish();
                LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "post - onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is returned as RESULT_OK whatever the HTTP status. Only an
                    // exception while reading it leads to the error result.
                    String responseStr = response.body().string();
                    setResult(RESULT_OK, new Intent(context, SOAuthPlugin.class).putExtra("result", responseStr).putExtra(CONST._AUTH_DATA, authData));
                    LoginActivity.this.finish();

                } catch (Exception e) {
                    // The log keeps the exception message, while the result carries only the fixed
                    // response-failure constant.
                    setResult(RESULT_CANCELED, new Intent(context, SOAuthPlugin.class).putExtra(CONST.ERROR, CONST.FAILURE_POST_RESPONSE_FAILED).putExtra(CONST._AUTH_DATA, authData));
                    LoginActivity.this.finish();
                    LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "post - onResponse: " + e.getMessage());

                }
            }
        });
    }

    /**
     * Returns true if the link contains any element of arr as a substring anywhere, query string
     * included. The loop keeps going after the first match, but the result is the same.
     */
    private static boolean isPartOfLink(String[] arr, final String link){
        boolean match = false;

        for(String elem: arr)
        {
            if (link.contains(elem)) {
                match = true;
            }
        }

        return match;
    }

 }
