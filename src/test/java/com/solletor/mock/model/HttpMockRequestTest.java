package com.solletor.mock.model;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class HttpMockRequestTest {

    @Test
    void contentTypeOfRequestWithoutHeadersIsEmpty() {
        HttpMockRequest request = new HttpMockRequest();
        request.setBody("{}");

        assertThat(request.getContentType()).isEmpty();
    }
}
