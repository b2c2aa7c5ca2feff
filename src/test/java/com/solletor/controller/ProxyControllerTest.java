package com.solletor.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Jobs through the running application: start-up summary, mock, proxy, admin, HTTP callback, metrics.
 */
@ExtendWith(OutputCaptureExtension.class)
@AutoConfigureObservability(tracing = false)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "solletor.logging.error-file=${java.io.tmpdir}/solletor-test-error.log")
class ProxyControllerTest {

    private static final String TEMPLATE = """
            {"settings": {"id": "get-order"},
             "request": {"method": "GET", "pathRegex": "^/orders/(\\\\d+)$"},
             "response": {"status": 201, "headers": {"X-Trace": "{{trace}}"}, "body": "order {{id}} {{trace}}"},
             "variables": [{"name": "id", "source": "request.path.segment1"},
                           {"name": "trace", "source": "generated", "generator": "uuid"}],
             "callbacks": [{"url": "%s", "body": "done {{id}} {{trace}}"}]}
            """;

    @TempDir
    static Path dir;

    static final MockWebServer upstream = new MockWebServer();
    static final MockWebServer other = new MockWebServer();
    static final MockWebServer receiver = new MockWebServer();

    @LocalServerPort
    int port;

    final OkHttpClient client = new OkHttpClient();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        Path templates = Files.createDirectories(dir.resolve("templates"));
        Files.writeString(templates.resolve("order.json"), TEMPLATE.formatted(receiver.url("/cb")));
        registry.add("solletor.templates.folder", templates::toString);
        registry.add("solletor.logger.log-dir", () -> dir.resolve("logs").toString());
        registry.add("solletor.protocols.plugin-directory", () -> dir.resolve("protocol-plugins").toString());
    }

    @AfterAll
    static void stop() throws IOException {
        upstream.close();
        other.close();
        receiver.close();
    }

    @BeforeEach
    void mockMode() throws IOException {
        status("POST", "/__admin/proxy/mode?mode=mock", null);
    }

    @Test
    void startupSummaryNamesPortAndAdmin(CapturedOutput output) {
        assertThat(output.getOut()).contains("[OK] HTTP runtime listening on :" + port, "[OK] Admin ready at /__admin/",
                "  Mode: mock", "  Templates: 1 available");
    }

    @Test
    void mockAnswersWithRenderedTemplateFiresCallbackAndCountsCall() throws Exception {
        String trace;
        try (Response response = call("GET", "/orders/42", null)) {
            assertThat(response.code()).isEqualTo(201);
            trace = response.header("X-Trace");
            assertThat(trace).matches("[0-9a-f-]{36}");
            assertThat(response.body().string()).isEqualTo("order 42 " + trace);
        }
        RecordedRequest callback = receiver.takeRequest(5, TimeUnit.SECONDS);
        assertThat(callback).isNotNull();
        assertThat(callback.getMethod()).isEqualTo("POST");
        assertThat(callback.getBody().readUtf8()).isEqualTo("done 42 " + trace);

        try (Response miss = call("GET", "/nothing", null)) {
            assertThat(miss.code()).isEqualTo(404);
            assertThat(miss.body().string()).isEmpty();
        }
        assertThat(text("GET", "/actuator/prometheus"))
                .contains("fstub_http_call_total{direction=\"mock\"", "fstub_http_call_duration_seconds_bucket");
    }

    @Test
    void proxyModesUrlAndTargets() throws Exception {
        assertThat(status("POST", "/__admin/proxy/mode?mode=proxy", null)).isEqualTo(204);
        assertThat(status("POST", "/__admin/proxy/url?url=" + upstream.url("/"), null)).isEqualTo(204);
        assertThat(text("GET", "/__admin/proxy/mode")).isEqualTo("\"PROXY\"");
        assertThat(text("GET", "/__admin/status")).contains("Proxy mode: PROXY", "Current proxy target base URL: " + upstream.url("/"));

        upstream.enqueue(new MockResponse().setResponseCode(202).setHeader("X-Up", "1").setBody("from upstream"));
        try (Response response = call("POST", "/orders/42?a=b", "payload")) {
            assertThat(response.code()).isEqualTo(202);
            assertThat(response.header("X-Up")).isEqualTo("1");
            assertThat(response.body().string()).isEqualTo("from upstream");
        }
        RecordedRequest forwarded = upstream.takeRequest(5, TimeUnit.SECONDS);
        assertThat(forwarded.getPath()).isEqualTo("/orders/42?a=b");
        assertThat(forwarded.getBody().readUtf8()).isEqualTo("payload");

        status("POST", "/__admin/proxy/mode?mode=proxy-on-miss", null);
        assertThat(text("GET", "/orders/7")).startsWith("order 7 ");
        assertThat(receiver.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8()).startsWith("done 7 ");
        upstream.enqueue(new MockResponse().setBody("miss"));
        assertThat(text("GET", "/unknown")).isEqualTo("miss");

        String targets = "[{\"url\":\"" + other.url("/") + "\",\"pathRegex\":\"/api/.*\"}]";
        assertThat(status("POST", "/__admin/proxy/targets", targets)).isEqualTo(204);
        assertThat(text("GET", "/__admin/proxy/targets")).contains("\"pathRegex\":\"/api/.*\"");
        other.enqueue(new MockResponse().setBody("other"));
        assertThat(text("GET", "/api/x")).isEqualTo("other");
        try (Response bad = call("POST", "/__admin/proxy/targets", "[{\"url\":\"ftp://x\",\"pathRegex\":\"/a\"}]")) {
            assertThat(bad.code()).isEqualTo(400);
            assertThat(bad.body().string()).contains("absolute HTTP(S) URL");
        }
        assertThat(status("DELETE", "/__admin/proxy/targets/0", null)).isEqualTo(204);
    }

    @Test
    void proxyToClosedUpstreamPortAnswersBadGateway() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        status("POST", "/__admin/proxy/mode?mode=proxy", null);
        status("POST", "/__admin/proxy/url?url=http://127.0.0.1:" + closedPort, null);
        assertThat(status("GET", "/orders/42", null)).isEqualTo(502);
    }

    private Response call(String method, String path, String body) throws IOException {
        RequestBody requestBody = body == null ? (method.equals("POST") ? RequestBody.create(new byte[0]) : null)
                : RequestBody.create(body, okhttp3.MediaType.parse("application/json"));
        return client.newCall(new Request.Builder().url("http://127.0.0.1:" + port + path).method(method, requestBody).build())
                .execute();
    }

    private int status(String method, String path, String body) throws IOException {
        try (Response response = call(method, path, body)) {
            return response.code();
        }
    }

    private String text(String method, String path) throws IOException {
        try (Response response = call(method, path, null)) {
            return response.body().string();
        }
    }
}
