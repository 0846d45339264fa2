/*
 * HTTP verbs the dispatcher maps onto OkHttp's request builder calls.
 */
package com.galbezo.http;

public enum HTTPMethod {
    HEAD,
    GET,
    POST,
    PUT,
    DELETE
}
