package com.galbezo.auth;

/**
 * This enum defines the only codes, the package itself is able to understand from a network request.
 *
 */
public enum AuthenticationResponseCode {

    /**
     * Represents a network response successful
     */
    SUCCESS,
    /**
     * Represents a network response erroneous in some authentication related matter
     */
    AUTH_ERROR
}
