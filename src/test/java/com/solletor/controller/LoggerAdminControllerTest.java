package com.solletor.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Jobs through the running application: logger admin, log folder, log files, recent logs (also read back
 * at start), payload cap, retry, clearing, generation-guide entries and the live WebSocket channel.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"solletor.logging.error-file=${java.io.tmpdir}/solletor-test-error.log",
                "solletor.logger.enabled=true"})
class LoggerAdminControllerTest {

    private static final String LINE = """
            {"id":"%s","exchangeId":"x","mode":"proxy","handlerId":null,"request":{"protocol":"http","protocol":"http",\
            "method":"GET","url":"/%s","mockPath":"/%s","query":null,"headers":{},"body":"","originalUrl":"/%s","size":0},\
            "response":{"protocol":"http","protocol":"http","status":200,"headers":{},"body":"","upstreamTimeMs":0,\
            "totalTimeMs":0,"proxyOverheadMs":0,"size":0},"tags":null}
            """;

    @TempDir
    static Path dir;

    static final MockWebServer upstream = new MockWebServer();

    @LocalServerPort
    int port;

    final HttpClient client = HttpClient.newHttpClient();
    final ObjectMapper mapper = new ObjectMapper();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        Path logs = Files.createDirectories(dir.resolve("logs"));
        Files.writeString(logs.resolve("fstub.1.log"), line("old-1") + line("old-2"));
        Files.writeString(logs.resolve("fstub.log"), line("new-1"));
        registry.add("solletor.logger.log-dir", logs::toString);
        registry.add("solletor.templates.folder", () -> dir.resolve("templates").toString());
        registry.add("solletor.protocols.plugin-directory", () -> dir.resolve("protocol-plugins").toString());
        registry.add("solletor.proxy-base-url", () -> upstream.url("/").toString());
    }

    @AfterAll
    static void stop() throws IOException {
        upstream.close();
    }

    @Test
    @Order(1)
    void logsWrittenBeforeStartAreReadBackNewestFirst() throws Exception {
        assertThat(urls(logs())).containsExactly("/new-1", "/old-2", "/old-1");
    }

    @Test
    void loggingAndUnmatchedProxySwitchesAnswerAndChange() throws Exception {
        assertThat(send("GET", "/__admin/logger/enabled").body()).isEqualTo("true");
        assertThat(send("POST", "/__admin/logger/disable").statusCode()).isEqualTo(204);
        assertThat(send("GET", "/__admin/logger/enabled").body()).isEqualTo("false");
        send("POST", "/__admin/logger/enable");
        assertThat(send("GET", "/__admin/logger/enabled").body()).isEqualTo("true");

        assertThat(send("POST", "/__admin/logger/unmatched-proxy/false").statusCode()).isEqualTo(204);
        assertThat(send("GET", "/__admin/logger/unmatched-proxy-enabled").body()).isEqualTo("false");
        send("POST", "/__admin/logger/unmatched-proxy/true");
        assertThat(send("GET", "/__admin/logger/unmatched-proxy-enabled").body()).isEqualTo("true");
    }

    @Test
    void folderSwitchCreatesTheFolderReloadsTheBufferAndWritesThere() throws Exception {
        Path seeded = Files.createDirectories(dir.resolve("seeded"));
        Files.writeString(seeded.resolve("fstub.log"), line("seeded"));
        assertThat(send("POST", "/__admin/logger/folder?folder=" + seeded).statusCode()).isEqualTo(204);
        assertThat(urls(logs())).containsExactly("/seeded");

        Path created = dir.resolve("created/sub");
        assertThat(send("POST", "/__admin/logger/folder?folder=" + created).statusCode()).isEqualTo(204);
        assertThat(send("GET", "/__admin/logger/folder").body()).isEqualTo(created.toString());
        assertThat(logs()).isEmpty();
        send("GET", "/in-new-folder");
        await().until(() -> logs().size() == 1);
        assertThat(Files.readString(created.resolve("fstub.log"))).contains("\"mockPath\":\"/in-new-folder\"");
    }

    @Test
    void eachExchangeIsOneJsonLineAndRecentLogsAreNewestFirst() throws Exception {
        Path folder = useNewFolder("files");
        send("GET", "/first?x=1");
        send("POST", "/second", "{\"a\":1}");
        await().until(() -> logs().size() == 2);

        assertThat(urls(logs())).containsExactly("/second", "/first");
        List<String> lines = Files.readAllLines(folder.resolve("fstub.log"));
        assertThat(lines).hasSize(2);
        JsonNode first = mapper.readTree(lines.getFirst());
        assertThat(first.path("mode").asText()).isEqualTo("mock");
        assertThat(first.path("request").path("query").asText()).isEqualTo("x=1");
        assertThat(mapper.readTree(lines.get(1)).path("request").path("body").asText()).isEqualTo("{\"a\":1}");
    }

    @Test
    void payloadCapCutsBodiesOnACharacterBoundaryAndRejectsNegativeValues() throws Exception {
        useNewFolder("payload");
        assertThat(send("POST", "/__admin/logger/max-payload-size?bytes=-1").statusCode()).isEqualTo(400);
        assertThat(send("POST", "/__admin/logger/max-payload-size?bytes=4").body()).isEqualTo("4");
        try {
            send("POST", "/capped", "ažžb");
            await().until(() -> logs().size() == 1);
        } finally {
            send("POST", "/__admin/logger/max-payload-size?bytes=0");
        }
        JsonNode request = logs().get(0).path("request");
        assertThat(request.path("body").asText()).isEqualTo("až");
        assertThat(request.path("size").asLong()).isEqualTo(6);
        assertThat(send("GET", "/__admin/logger/max-payload-size").body()).isEqualTo("0");
    }

    @Test
    void retryReplaysAgainstTheUpstreamOrTheMocksAndRejectsBadInput() throws Exception {
        useNewFolder("retry");
        send("POST", "/orders/7?x=1", "{\"n\":1}");
        await().until(() -> logs().size() == 1);
        String id = logs().get(0).path("id").asText();

        upstream.enqueue(new MockResponse().setResponseCode(201).setBody("from upstream"));
        HttpResponse<String> proxied = send("POST", "/__admin/logger/logs/" + id + "/retry?mode=proxy");
        assertThat(proxied.statusCode()).isEqualTo(200);
        JsonNode entry = mapper.readTree(proxied.body());
        assertThat(entry.path("id").asText()).isNotEqualTo(id);
        assertThat(entry.path("mode").asText()).isEqualTo("proxy");
        assertThat(entry.path("response").path("status").asInt()).isEqualTo(201);
        assertThat(entry.path("response").path("body").asText()).isEqualTo("from upstream");
        RecordedRequest received = upstream.takeRequest(5, TimeUnit.SECONDS);
        assertThat(received.getPath()).isEqualTo("/orders/7?x=1");
        assertThat(received.getBody().readUtf8()).isEqualTo("{\"n\":1}");

        JsonNode mocked = mapper.readTree(send("POST", "/__admin/logger/logs/" + id + "/retry?mode=mock").body());
        assertThat(mocked.path("mode").asText()).isEqualTo("mock");
        assertThat(mocked.path("response").path("status").asInt()).isEqualTo(404);
        await().until(() -> logs().size() == 3);

        assertThat(send("POST", "/__admin/logger/logs/" + id + "/retry?mode=sideways").statusCode()).isEqualTo(400);
        assertThat(send("POST", "/__admin/logger/logs/no-such-id/retry").statusCode()).isEqualTo(404);
    }

    @Test
    void clearingEmptiesTheFolderAndTheBuffer() throws Exception {
        Path folder = useNewFolder("clear");
        send("GET", "/to-clear");
        await().until(() -> logs().size() == 1);

        assertThat(send("DELETE", "/__admin/logger/logs").statusCode()).isEqualTo(204);
        assertThat(logs()).isEmpty();
        try (Stream<Path> files = Files.list(folder)) {
            assertThat(files).isEmpty();
        }
    }

    @Test
    void generationGuideWritesFourProxyEntriesEvenWithLoggingOff() throws Exception {
        Path folder = useNewFolder("guide");
        send("POST", "/__admin/logger/disable");
        HttpResponse<String> response;
        try {
            response = send("POST", "/__admin/logger/logs/generation-guide");
        } finally {
            send("POST", "/__admin/logger/enable");
        }
        JsonNode entries = mapper.readTree(response.body());
        assertThat(entries).hasSize(4);
        for (JsonNode entry : entries) {
            assertThat(entry.path("id").asText()).isNotBlank();
            assertThat(entry.path("mode").asText()).isEqualTo("proxy");
            assertThat(entry.path("tags").get(0).asText()).isEqualTo("guide-test-logs");
        }
        assertThat(entries.get(0).path("request").path("url").asText()).matches("/guide-orders-.+/101");
        assertThat(Files.readAllLines(folder.resolve("fstub.log"))).hasSize(4);
        assertThat(logs()).hasSize(4);
    }

    @Test
    void liveChannelAnswersSnapshotsPingAndThroughputAndPushesNewEntries() throws Exception {
        useNewFolder("ws");
        send("GET", "/before-1");
        send("GET", "/before-2");
        await().until(() -> logs().size() == 2);

        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocket ws = client.newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/__admin/ws"), new WebSocket.Listener() {
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            messages.add(text.toString());
                            text.setLength(0);
                        }
                        socket.request(1);
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        try {
            ws.sendText("{\"action\":\"fetch-logs\",\"limit\":1}", true).join();
            JsonNode start = next(messages);
            assertThat(start.path("action").asText()).isEqualTo("logs-snapshot-start");
            assertThat(start.path("total").asInt()).isEqualTo(1);
            JsonNode chunk = next(messages);
            assertThat(chunk.path("action").asText()).isEqualTo("logs-snapshot-chunk");
            assertThat(chunk.path("snapshotId").asText()).isEqualTo(start.path("snapshotId").asText());
            assertThat(urls(chunk.path("logs"))).containsExactly("/before-2");
            assertThat(next(messages).path("action").asText()).isEqualTo("logs-snapshot-end");

            ws.sendText("{\"action\":\"ping\"}", true).join();
            assertThat(next(messages).path("action").asText()).isEqualTo("pong");
            ws.sendText("{\"action\":\"fetch-throughput\"}", true).join();
            assertThat(next(messages).path("action").asText()).isEqualTo("throughput");

            send("GET", "/live");
            JsonNode pushed = next(messages);
            assertThat(pushed.isArray()).isTrue();
            assertThat(urls(pushed)).containsExactly("/live");
        } finally {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }

    private Path useNewFolder(String name) throws Exception {
        Path folder = dir.resolve(name);
        assertThat(send("POST", "/__admin/logger/folder?folder=" + folder).statusCode()).isEqualTo(204);
        return folder;
    }

    private JsonNode logs() throws Exception {
        return mapper.readTree(send("GET", "/__admin/logger/logs").body());
    }

    private JsonNode next(BlockingQueue<String> messages) throws Exception {
        String message = messages.poll(5, TimeUnit.SECONDS);
        assertThat(message).as("WebSocket message").isNotNull();
        return mapper.readTree(message);
    }

    private static List<String> urls(JsonNode entries) {
        return entries.valueStream().map(entry -> entry.path("request").path("mockPath").asText()).toList();
    }

    private static String line(String name) {
        return LINE.formatted(name, name, name, name);
    }

    private HttpResponse<String> send(String method, String path) throws Exception {
        return send(method, path, null);
    }

    private HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }
}
