/*
 * Marker interface that both the HTTP and protocol mock request types implement.
 */
package com.solletor.mock.model;

public interface MockRequest {
}
