/*
 * Holds an OAuth access token, refresh token and expiry timestamp as a Serializable value that can
 * be saved whole. After construction, only the access token can change, and only by being cleared.
 */
package com.galbezo.auth;

import java.io.Serializable;

/**
 * This class encapsulates token data which can be used in special authentication options, e.g. OAuth
 */
public class TokenData implements Serializable {
    private static final long serialVersionUID = 3116723943563324903L;

    private String accessToken;
    private String refreshToken;
    /**
     * OAuthOption compares this with the current time in milliseconds; 0 therefore always counts
     * as expired.
     */
    private long expiryTimestamp;

    public TokenData(String accessToken, String refreshToken, long expiryTimestamp) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiryTimestamp = expiryTimestamp;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public long getExpiryTimestamp() {
        return this.expiryTimestamp;
    }

    /**
     * After this call the access token reads as null, while the refresh token and expiry stay as
     * they were.
     */
    public void deleteAccessToken() {
        this.accessToken = null;
    }
}
