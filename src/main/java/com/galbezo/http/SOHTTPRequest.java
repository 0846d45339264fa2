/*
 * Describes one HTTP request: its URL, method, optional timeouts, payload, callback, headers, and
 * whether it needs authorization. The builder fills a single instance in place, and build returns
 * that same object, so setters called after build still change it.
 */
package com.galbezo.http;

import com.galbezo.util.SONativeCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SOHTTPRequest {
    private String baseUrl;
    private HTTPMethod method;
    /**
     * Timeouts are in milliseconds; null leaves OkHttp's default.
     */
    private Long readTimeout;
    private Long writeTimeout;
    private Long connectTimeout;
    private SONativeCallback soNativeCallback;
    private String payload;
    /**
     * When true, the dispatcher checks authentication, may queue the request, and replaces any
     * Authorization header.
     */
    private boolean authorization = false;
    /**
     * Starts empty; the dispatcher edits this map directly while sending, rewriting the
     * Content-Type and Authorization entries.
     */
    private Map<String, List<String>> headers = new HashMap<>();

    private SOHTTPRequest(String baseUrl, HTTPMethod method, boolean hasAuthorization) {
        this.baseUrl = baseUrl;
        this.method = method;
        this.authorization = hasAuthorization;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public SONativeCallback getSoNativeCallback() {
        return soNativeCallback;
    }

    public boolean hasAuthorization() {
        return authorization;
    }

    public Long getReadTimeout() {
        return readTimeout;
    }

    public Long getWriteTimeout() {
        return writeTimeout;
    }

    public Long getConnectTimeout() {
        return connectTimeout;
    }

    public HTTPMethod getMethod() {
        return method;
    }

    public Map<String, List<String>> getHeaders() {
        // Returns the live map, so changes made through it affect the request.
        return headers;
    }

    public String getPayload() {
        return payload;
    }

    public static Builder createBuilder(String baseUrl, HTTPMethod method, boolean hasAuthorization) {
        return new Builder(baseUrl, method, hasAuthorization);
    }

    public static class Builder {
        private SOHTTPRequest request;

        private Builder(String baseUrl, HTTPMethod method, boolean hasAuthorization) {
            this.request = new SOHTTPRequest(baseUrl, method, hasAuthorization);
        }

        public SOHTTPRequest build() {
            return this.request;
        }

        public Builder setSoNativeCallback(SONativeCallback soNativeCallback) {
            this.request.soNativeCallback = soNativeCallback;
            return this;
        }

        public Builder setReadTimeout(Long readTimeout) {
            this.request.readTimeout = readTimeout;
            return this;
        }

        public Builder setWriteTimeout(Long writeTimeout) {
            this.request.writeTimeout = writeTimeout;
            return this;
        }

        public Builder setConnectTimeout(Long connectTimeout) {
            this.request.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setHeaders(Map<String, List<String>> headers) {
            // The given map is kept by reference, so the dispatcher's header edits change the
            // caller's map too.
            this.request.headers = headers;
            return this;
        }

        public Builder setPayload(String payload) {
            this.request.payload = payload;
            return this;
        }
    }
}
