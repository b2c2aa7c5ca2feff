package com.solletor.util;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.assertj.core.api.Assertions.assertThat;

class HeaderUtilTest {

    @Test
    void hostAndHopByHopRequestHeadersAreNotForwarded() {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/orders");
        request.addHeader("Host", "localhost:8080");
        request.addHeader("Connection", "keep-alive");
        request.addHeader("transfer-encoding", "chunked");
        request.addHeader("Content-Length", "3");
        request.addHeader("Content-Encoding", "gzip");
        request.addHeader("X-Trace", "a");
        Request.Builder builder = new Request.Builder().url("http://upstream/orders");

        HeaderUtil.copyRequestHeaders(request, builder);

        assertThat(builder.build().headers().names()).containsExactlyInAnyOrder("Content-Encoding", "X-Trace");
        assertThat(HeaderUtil.skipRequestHeader("UPGRADE")).isTrue();
        assertThat(HeaderUtil.skipRequestHeader("Accept")).isFalse();
    }

    @Test
    void responseHeadersKeepTheRestAndLocationPointsBackToThisServer() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/old");
        request.setServerName("localhost");
        request.setServerPort(8080);
        Response upstream = new Response.Builder()
                .request(new Request.Builder().url("http://upstream:9000/old").build())
                .protocol(Protocol.HTTP_1_1).code(302).message("Found")
                .addHeader("Location", "http://upstream:9000/new?x=1")
                .addHeader("Set-Cookie", "a=1")
                .addHeader("Set-Cookie", "b=2")
                .addHeader("Connection", "close")
                .addHeader("Content-Length", "0")
                .build();

        HttpHeaders headers = HeaderUtil.extractResponseHeaders(upstream, request, "http://upstream:9000/");

        assertThat(headers.toSingleValueMap().keySet()).containsExactlyInAnyOrder("Location", "Set-Cookie");
        assertThat(headers.getFirst("Location")).isEqualTo("http://localhost:8080/new?x=1");
        assertThat(headers.get("Set-Cookie")).containsExactly("a=1", "b=2");
        assertThat(HeaderUtil.toSerializableHeaders(headers)).containsEntry("Set-Cookie", "a=1, b=2");
    }
}
