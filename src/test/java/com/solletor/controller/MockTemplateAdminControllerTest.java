package com.solletor.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.solletor.template.model.MockTemplate;
import com.solletor.template.repository.MockTemplateRepository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Jobs through the running application: template folders and files, list, bulk edit, cache, generation
 * from recorded traffic, sample and variable tests, patterns, sequences and correlations.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"solletor.logging.error-file=${java.io.tmpdir}/solletor-test-error.log",
                "solletor.logger.enabled=true"})
class MockTemplateAdminControllerTest {

    private static final String HELLO = """
            {"settings": {"id": "hello"}, "request": {"method": "GET", "pathRegex": "^/hello/(\\\\d+)$"},
             "response": {"status": 200, "body": "%s {{n}}"},
             "variables": [{"name": "n", "source": "request.path.segment1"}]}""";

    private static final String DRAFT = """
            {"settings": {"id": "draft"}, "request": {"method": "POST", "pathRegex": "^/drafts/(\\\\d+)$"},
             "requestSample": {"method": "POST", "path": "/drafts/42", "queryTemplate": "a=1",
                               "headers": {"Content-Type": "application/json"}, "bodyTemplate": "{\\"customer\\":{\\"id\\":\\"77\\"}}"},
             "response": {"status": 201, "body": "{{id}} {{cid}} {{a}} {{sampleSeq}}"},
             "variables": [{"name": "id", "source": "request.path.segment1"},
                           {"name": "cid", "source": "request.body.customer.id"},
                           {"name": "a", "source": "request.query.a"},
                           {"name": "sampleSeq", "source": "generated", "generator": "sequence", "start": 5}]}""";

    @TempDir
    static Path dir;

    static final MockWebServer upstream = new MockWebServer();

    @LocalServerPort
    int port;

    @Autowired
    MockTemplateRepository repository;

    final HttpClient client = HttpClient.newHttpClient();
    final ObjectMapper mapper = new ObjectMapper();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("solletor.templates.folder", () -> dir.resolve("templates").toString());
        registry.add("solletor.logger.log-dir", () -> dir.resolve("logs").toString());
        registry.add("solletor.protocols.plugin-directory", () -> dir.resolve("protocol-plugins").toString());
    }

    @AfterAll
    static void stop() throws IOException {
        upstream.close();
    }

    @Test
    void foldersArePrimaryAndAdditional() throws Exception {
        String primary = dir.resolve("templates").toString();
        String other = dir.resolve("other").toString();
        assertThat(call("GET", "/__admin/templates/folder", null).body()).isEqualTo(primary);
        assertThat(call("POST", "/__admin/templates/folder?folder=" + other, null).statusCode()).isEqualTo(204);
        assertThat(Path.of(other)).isDirectory();
        assertThat(call("GET", "/__admin/templates/folder", null).body()).isEqualTo(other);
        assertThat(call("POST", "/__admin/templates/folder?folder=" + primary, null).statusCode()).isEqualTo(204);

        String a = dir.resolve("a").toString();
        String b = dir.resolve("b").toString();
        assertThat(call("POST", "/__admin/templates/folders", "[\"" + a + "\", \" " + b + " \"]").statusCode()).isEqualTo(204);
        assertThat(json("GET", "/__admin/templates/folders", null)).containsExactly(text(a), text(b));
        HttpResponse<String> blank = call("POST", "/__admin/templates/folders", "[\"" + a + "\", \" \"]");
        assertThat(blank.statusCode()).isEqualTo(400);
        assertThat(blank.body()).isEqualTo("Template folder cannot be empty");
        assertThat(call("DELETE", "/__admin/templates/folders/5", null).statusCode()).isEqualTo(404);
        assertThat(call("DELETE", "/__admin/templates/folders/0", null).statusCode()).isEqualTo(204);
        assertThat(json("GET", "/__admin/templates/folders", null)).containsExactly(text(b));
        assertThat(call("POST", "/__admin/templates/folders", "[]").statusCode()).isEqualTo(204);
    }

    @Test
    void filesListBulkEditAndCacheServeChangesAtOnce() throws Exception {
        assertThat(call("PUT", "/__admin/templates/files/hello.json", HELLO.formatted("hi")).statusCode()).isEqualTo(200);
        assertThat(call("GET", "/hello/7", null).body()).isEqualTo("hi 7");
        assertThat(call("PUT", "/__admin/templates/files/hello.json", HELLO.formatted("hey")).statusCode()).isEqualTo(200);
        assertThat(call("GET", "/hello/8", null).body()).isEqualTo("hey 8");

        assertThat(call("PUT", "/__admin/templates/files/bad.json",
                "{\"settings\":{\"id\":\"bad\"},\"response\":[]}").statusCode()).isEqualTo(400);
        HttpRequest conflict = request("PUT", "/__admin/templates/files/other.json", HELLO.formatted("x"))
                .header("X-SolleTor-Check-Template-Conflicts", "true").build();
        assertThat(client.send(conflict, HttpResponse.BodyHandlers.ofString()).statusCode()).isEqualTo(409);

        assertThat(json("GET", "/__admin/templates/files", null)).contains(text("hello.json"));
        assertThat(json("GET", "/__admin/templates/files/hello.json", null).at("/response/body").asText()).isEqualTo("hey {{n}}");
        assertThat(json("GET", "/__admin/templates/hello", null).at("/request/pathRegex").asText()).isEqualTo("^/hello/(\\d+)$");
        assertThat(call("GET", "/__admin/templates/no-such-id", null).statusCode()).isEqualTo(404);
        assertThat(json("GET", "/__admin/templates/list", null).findValuesAsText("id")).contains("hello");

        JsonNode edited = json("POST", "/__admin/templates/bulk-edit",
                "[{\"fileName\":\"hello.json\",\"properties\":{\"enabled\":false,\"tags\":[\"t\"]}}]");
        assertThat(edited.get(0).get("updated").asText()).isNotBlank();
        assertThat(call("GET", "/hello/9", null).statusCode()).isEqualTo(404);
        assertThat(call("POST", "/__admin/templates/bulk-edit",
                "[{\"fileName\":\"hello.json\",\"properties\":{\"bogus\":1}}]").statusCode()).isEqualTo(400);
        call("POST", "/__admin/templates/bulk-edit", "[{\"fileName\":\"hello.json\",\"properties\":{\"enabled\":null}}]");
        assertThat(call("GET", "/hello/9", null).body()).isEqualTo("hey 9");

        Path disk = dir.resolve("templates").resolve("disk.json");
        Files.writeString(disk, HELLO.formatted("disk1").replace("hello", "disk"));
        assertThat(call("POST", "/__admin/templates/cache/invalidate", null).statusCode()).isEqualTo(204);
        assertThat(call("GET", "/disk/1", null).body()).isEqualTo("disk1 1");
        Files.writeString(disk, HELLO.formatted("disk2").replace("hello", "disk"));
        assertThat(call("POST", "/__admin/templates/cache/reload", null).statusCode()).isEqualTo(204);
        assertThat(call("GET", "/disk/1", null).body()).isEqualTo("disk2 1");

        assertThat(call("DELETE", "/__admin/templates/files/disk.json", null).statusCode()).isEqualTo(204);
        assertThat(call("GET", "/disk/1", null).statusCode()).isEqualTo(404);
    }

    @Test
    void editedResponseOfAOneItemResponseArrayIsWrittenBack() throws Exception {
        call("PUT", "/__admin/templates/files/arr.json", """
                {"settings": {"id": "arr"}, "request": {"method": "GET", "pathRegex": "^/arr$"},
                 "response": [{"status": 200, "body": "one"}]}""");
        MockTemplate template = repository.find("arr");
        template.setResponseBodyTemplate("two");
        repository.save(template);
        assertThat(json("GET", "/__admin/templates/files/arr.json", null).at("/response/0/body").asText()).isEqualTo("two");
    }

    @Test
    void generationFromGuideLogsAndProxiedTrafficIsServedByTheMock() throws Exception {
        assertThat(json("GET", "/__admin/templates/generation/settings", null).get("minOptionObservations").asInt()).isEqualTo(4);
        assertThat(call("PUT", "/__admin/templates/generation/settings",
                "{\"textShapeSimilarityThreshold\":1.5,\"minOptionObservations\":4,\"maxInferredOptions\":12}").statusCode())
                .isEqualTo(400);

        JsonNode guide = json("POST", "/__admin/logger/logs/generation-guide", null);
        List<String> ids = new ArrayList<>();
        guide.forEach(entry -> ids.add(entry.get("id").asText()));
        JsonNode generated = json("POST", "/__admin/templates/generate/selected", mapper.writeValueAsString(ids));
        assertThat(generated.get("templatesGenerated").asInt()).isEqualTo(1);
        String path = guide.get(0).at("/request/mockPath").asText();
        path = path.substring(0, path.lastIndexOf('/'));
        assertThat(Files.list(dir.resolve("templates")).map(Path::toString)).anyMatch(name -> name.contains("POST__"));
        JsonNode answer = mapper.readTree(call("POST", path + "/555?account=999", "{\"customer\":{\"id\":\"777\"}}").body());
        assertThat(answer.get("orderId").asText()).isEqualTo("555");
        assertThat(answer.get("account").asText()).isEqualTo("999");
        assertThat(answer.get("customerId").asText()).isEqualTo("777");

        call("POST", "/__admin/proxy/url?url=" + upstream.url("/"), null);
        call("POST", "/__admin/proxy/mode?mode=proxy", null);
        for (int id = 1; id <= 3; id++) {
            upstream.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                    .setBody("{\"userId\":\"" + id + "\",\"kind\":\"user\"}"));
            call("GET", "/users/" + id, null);
        }
        call("POST", "/__admin/proxy/mode?mode=mock", null);
        await().atMost(5, TimeUnit.SECONDS)
                .until(() -> Files.readString(dir.resolve("logs").resolve("fstub.log")).contains("/users/3"));
        JsonNode all = json("POST", "/__admin/templates/generate?replaceExisting=false&tag=up&folder=a/b", null);
        assertThat(all.get("interactionsProcessed").asInt()).isGreaterThanOrEqualTo(7);
        assertThat(all.get("templates").findValuesAsText("folder")).contains("/a/b");
        assertThat(call("GET", "/users/9", null).body()).isEqualTo("{\"userId\":\"9\",\"kind\":\"user\"}");
    }

    @Test
    void sampleAndVariableTestsRunTheDraft() throws Exception {
        JsonNode run = json("POST", "/__admin/templates/test-sample", DRAFT);
        assertThat(run.at("/response/status").asInt()).isEqualTo(201);
        assertThat(run.at("/response/body").asText()).isEqualTo("42 77 1 5");
        assertThat(json("POST", "/__admin/templates/test-sample", DRAFT.replace("/drafts/42", "/other"))
                .at("/response/status").asInt()).isEqualTo(404);
        assertThat(call("POST", "/__admin/templates/test-sample", DRAFT.replace("requestSample", "unusedSample"))
                .statusCode()).isEqualTo(400);

        JsonNode body = json("POST", "/__admin/templates/test-variable", "{\"document\":" + DRAFT + ",\"variableIndex\":1}");
        assertThat(body.get("resolved").asBoolean()).isTrue();
        assertThat(body.get("value").asText()).isEqualTo("77");
        assertThat(json("POST", "/__admin/templates/test-variable", "{\"document\":" + DRAFT + ",\"variableIndex\":3}")
                .get("value").asText()).isEqualTo("5");
        assertThat(json("GET", "/__admin/sequences", null).get("sampleSeq").asLong()).isEqualTo(6);
        String dotted = DRAFT.replace("segment1", "segment.1");
        assertThat(json("POST", "/__admin/templates/test-variable", "{\"document\":" + dotted + ",\"variableIndex\":0}").get("value").asText()).isEqualTo("42");
        assertThat(call("POST", "/__admin/templates/test-variable", "{\"document\":" + DRAFT + ",\"variableIndex\":9}")
                .statusCode()).isEqualTo(400);
    }

    @Test
    void patternsSequencesAndCorrelationsFollowServedTemplates() throws Exception {
        call("PUT", "/__admin/templates/files/corr-put.json", """
                {"settings": {"id": "corr-put"},
                 "request": {"method": "POST", "pathRegex": "^/sessions$", "matchers": [{"location": "header:X-Tenant", "regex": "^acme$"}]},
                 "response": {"status": 201, "body": "{{put(\\"sessions\\", user, token)}}{{token}} {{n}}"},
                 "variables": [{"name": "user", "source": "request.body.user"},
                               {"name": "token", "source": "generated", "generator": "uuid"},
                               {"name": "n", "source": "generated", "generator": "sequence", "start": 100}]}""");
        call("PUT", "/__admin/templates/files/corr-get.json", """
                {"settings": {"id": "corr-get"}, "request": {"method": "GET", "pathRegex": "^/sessions/([^/]+)$"},
                 "response": {"status": 200, "body": "{{get(\\"sessions\\", user, \\"none\\")}} {{poll(\\"sessions\\", user)}} {{get(\\"sessions\\", user)}}"},
                 "variables": [{"name": "user", "source": "request.path.segment1"}]}""");
        HttpRequest.Builder put = request("POST", "/sessions", "{\"user\":\"bob\"}").header("X-Tenant", "acme");
        String bob = client.send(put.build(), HttpResponse.BodyHandlers.ofString()).body().split(" ")[0];
        client.send(request("POST", "/sessions", "{\"user\":\"amy\"}").header("X-Tenant", "acme").build(),
                HttpResponse.BodyHandlers.ofString());

        assertThat(json("GET", "/__admin/patterns", null)).contains(text("^acme$"));
        assertThat(json("GET", "/__admin/sequences", null).get("n").asLong()).isEqualTo(102);
        assertThat(json("GET", "/__admin/correlations", null).at("/sessions/bob").asText()).isEqualTo(bob);
        assertThat(json("GET", "/__admin/correlations?trim=5", null).at("/sessions/bob").asText())
                .isEqualTo(bob.substring(0, 5) + "...");
        assertThat(json("GET", "/__admin/correlations/stats", null).get("pairs").asInt()).isEqualTo(2);

        assertThat(call("GET", "/sessions/bob", null).body()).isEqualTo(bob + " " + bob + " ");
        assertThat(call("DELETE", "/__admin/correlations/sessions", null).statusCode()).isEqualTo(204);
        assertThat(json("GET", "/__admin/correlations", null).has("sessions")).isFalse();
        client.send(put.build(), HttpResponse.BodyHandlers.ofString());
        assertThat(call("DELETE", "/__admin/correlations", null).statusCode()).isEqualTo(204);
        assertThat(json("GET", "/__admin/correlations/stats", null).get("lists").asInt()).isZero();
    }

    private HttpRequest.Builder request(String method, String path, String body) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    }

    private HttpResponse<String> call(String method, String path, String body) throws Exception {
        return client.send(request(method, path, body).build(), HttpResponse.BodyHandlers.ofString());
    }

    private JsonNode json(String method, String path, String body) throws Exception {
        HttpResponse<String> response = call(method, path, body);
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        return mapper.readTree(response.body());
    }

    private JsonNode text(String value) {
        return mapper.getNodeFactory().textNode(value);
    }
}
