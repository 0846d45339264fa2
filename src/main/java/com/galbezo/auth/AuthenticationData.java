/*
 * Holds the OAuth endpoints, client credentials, scope, state and account-related URLs that
 * AuthManager saves next to the token data and later passes to OAuthOption. Instances can only be
 * created through the nested Builder, which fills one object field by field and hands that object
 * out from build. Outside code sees getters only, so a built object changes only through a builder
 * that still refers to it. Any field the builder never sets stays null.
 */
package com.galbezo.auth;

import java.io.Serializable;

/**
 * Holds the configuration data needed for OAuth based authentication.
 * Use builder to create.
 *
 */
public class AuthenticationData implements Serializable {

    /**
     * Java serialization checks this id when reading an instance back, so changing it makes
     * previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 8522499645527308403L;

    /**
     * Authorization URL
     */
    private String authorizationURL;
    /**
     * URI where access tokens are requested
     */
    private String accessTokenURI;
    /**
     * Response type, fx. 'token'
     */
    private String responseType;
    /**
     * Redirect URI
     */
    private String redirectURI;
    /**
     * Client id
     */
    private String clientId;
    /**
     * Client secret
     */
    private String clientSecret;
    /**
     * Token scope
     */
    private String scope;
    /**
     * Token state
     */
    private String state;
    /**
     * The logout url for oauth2 based authentications
     */
    private String logoutURL;

    /**
     * The registration url for oauth2 based authentications
     */
    private String registerUserURL;

    /**
     * The password reset url for oauth2 based authentications
     */
    private String passwordResetURL;

    /**
     * Private so that only the nested Builder, which Java lets reach private members, can create
     * instances.
     */
    private AuthenticationData() {
    }

    public String getAuthorizationURL() {
        return authorizationURL;
    }

    public String getAccessTokenURI() {
        return accessTokenURI;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getRedirectURI() {
        return redirectURI;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public String getState() {
        return state;
    }

    public String getLogoutURL() {
        return logoutURL;
    }

    public String getRegisterUserURL() {
        return registerUserURL;
    }

    public String getPasswordResetURL() {
        return passwordResetURL;
    }

    /**
     * Each call gives a new builder with its own empty instance, so separate builders never share
     * data.
     */
    public static Builder createBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Created together with the builder, this one instance receives every setter call
         * directly.
         */
        private AuthenticationData authenticationData = new AuthenticationData();

        private Builder() {
        }

        /**
         * Returns the same instance rather than a copy, so calling build twice yields one shared
         * object, and setter calls made after build still change what was returned.
         */
        public AuthenticationData build() {
            return authenticationData;
        }

        /**
         * Like every setter below, this overwrites the field, so the last call wins, and a null
         * argument is stored as null; returning this allows chained calls.
         */
        public AuthenticationData.Builder authorizationURL(String authorizationURL) {
            this.authenticationData.authorizationURL = authorizationURL;
            return this;
        }

        public AuthenticationData.Builder accessTokenURI(String accessTokenURI) {
            this.authenticationData.accessTokenURI = accessTokenURI;
            return this;
        }

        public AuthenticationData.Builder responseType(String responseType) {
            this.authenticationData.responseType = responseType;
            return this;
        }

        public AuthenticationData.Builder redirectURI(String redirectURI) {
            this.authenticationData.redirectURI = redirectURI;
            return this;
        }

        public AuthenticationData.Builder clientId(String clientId) {
            this.authenticationData.clientId = clientId;
            return this;
        }

        public AuthenticationData.Builder clientSecret(String clientSecret) {
            this.authenticationData.clientSecret = clientSecret;
            return this;
        }

        public AuthenticationData.Builder scope(String scope) {
            this.authenticationData.scope = scope;
            return this;
        }

        public AuthenticationData.Builder state(String state) {
            this.authenticationData.state = state;
            return this;
        }

        public AuthenticationData.Builder logoutURL(String logoutURL) {
            this.authenticationData.logoutURL = logoutURL;
            return this;
        }

        public AuthenticationData.Builder registerUserURL(String registerUserURL) {
            this.authenticationData.registerUserURL = registerUserURL;
            return this;
        }

        public AuthenticationData.Builder passwordResetURL(String passwordResetURL) {
            this.authenticationData.passwordResetURL = passwordResetURL;
            return this;
        }
    }
}
