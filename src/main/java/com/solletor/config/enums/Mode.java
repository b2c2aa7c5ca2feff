package com.solletor.config.enums;

/**
 * Request values use dashes, so "proxy-on-miss" selects PROXY_ON_MISS.
 */
public enum Mode {
    /** Serve the matching mock from templates. */
    MOCK,
    /** Proxy the request to the remote and return its response. */
    PROXY,
    /** Try mocks first; if no template matches, fall back to proxying to the remote. */
    PROXY_ON_MISS
}
