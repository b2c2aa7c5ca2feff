package com.solletor.logger.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solletor.mock.model.HttpMockRequest;
import com.solletor.mock.model.MockResponse;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A recorded HTTP exchange read from a whole log line, as input for template generation.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MockInteraction {

    private HttpMockRequest request;
    private MockResponse response;
}
