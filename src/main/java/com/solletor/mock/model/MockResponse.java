/*
 * Mock response built empty or from a field map handed to MessageFields.
 */
package com.solletor.mock.model;

import java.util.Map;

public class MockResponse extends MessageFields {

	public MockResponse() {
	}

	public MockResponse(Map<String, ?> fields) {
		super(fields);
	}
}
