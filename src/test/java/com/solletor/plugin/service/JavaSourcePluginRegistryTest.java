package com.solletor.plugin.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.solletor.mock.service.KafkaPublisher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ServiceConfigurationError;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Jobs through the running application: Java-source generators and handlers loaded at start,
 * a library jar on their class path, reload and list. The plugin folders are temp folders given to the compiler.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "solletor.logging.error-file=${java.io.tmpdir}/solletor-test-error.log")
class JavaSourcePluginRegistryTest {

    private static final String GENERATOR = """
            package demo;
            public class OrderIdGenerator implements com.solletor.plugin.CustomVariableGenerator {
                public String name() { return "orderId"; }
                public String generate(com.solletor.template.model.TemplateVariable spec, java.util.Map<String, String> options) {
                    return spec.getPrefix() + acme.Shout.up("ord");
                }
            }""";
    private static final String HANDLER = """
            import com.solletor.mock.model.*;
            import java.util.Map;
            public class EchoHandler implements com.solletor.plugin.CustomMockHandler {
                public String name() { return "echo"; }
                public String description() { return "Echoes the path"; }
                public boolean supports(MockRequest request, com.solletor.template.model.MockTemplate template) {
                    return !(request instanceof HttpMockRequest h) || !h.getPath().contains("decline");
                }
                public MockResponse handle(MockRequest request, com.solletor.template.model.MockTemplate t, Map<String, String> vars) {
                    if (!(request instanceof HttpMockRequest h)) return new MockResponse(Map.of("key", "K1", "body", "handled"));
                    if (h.getPath().contains("null")) return null;
                    return new MockResponse(Map.of("status", 201, "headers", Map.of("X-Handler", "echo"), "body", "echo " + h.getPath()));
                }
            }""";

    @TempDir
    static Path dir;

    @Autowired
    TestRestTemplate rest;

    @MockitoBean
    KafkaPublisher kafkaPublisher;

    @TestConfiguration
    static class PluginFolders {
        @Bean
        @Primary
        JavaPluginCompiler testPluginCompiler() {
            return new JavaPluginCompiler(dir.resolve("plugins-src"), dir.resolve("plugins-compiled"), dir.resolve("plugins-lib"));
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        Path templates = Files.createDirectories(dir.resolve("templates"));
        Files.writeString(templates.resolve("gen.json"), """
                {"settings": {"id": "gen"}, "request": {"method": "GET", "pathRegex": "/gen"},
                 "response": {"status": 200, "body": "id={{orderId}}"},
                 "variables": [{"name": "orderId", "source": "generated", "generator": "orderId", "prefix": "P-"}]}""");
        Files.writeString(templates.resolve("echo.json"), """
                {"settings": {"id": "echo", "customHandler": "echo"}, "request": {"method": "GET", "pathRegex": "/echo.*"},
                 "response": {"status": 200, "body": "ignored"}}""");
        Files.writeString(templates.resolve("missing.json"), """
                {"settings": {"id": "missing", "customHandler": "nope"}, "request": {"method": "GET", "pathRegex": "/missing"},
                 "response": {"status": 200, "body": "ignored"}}""");
        registry.add("solletor.templates.folder", templates::toString);
        registry.add("solletor.logger.log-dir", () -> dir.resolve("logs").toString());
        registry.add("solletor.protocols.plugin-directory", () -> dir.resolve("protocol-plugins").toString());

        Path lib = Files.createDirectories(dir.resolve("libsrc/acme"));
        Files.writeString(lib.resolve("Shout.java"),
                "package acme; public class Shout { public static String up(String s) { return s.toUpperCase() + \"!\"; } }");
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("libsrc").toString(), lib.resolve("Shout.java").toString());
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(Files.createDirectories(dir.resolve("plugins-lib/sub")).resolve("acme.jar")))) {
            jar.putNextEntry(new ZipEntry("acme/Shout.class"));
            jar.write(Files.readAllBytes(lib.resolve("Shout.class")));
        }
        Files.writeString(Files.createDirectories(dir.resolve("plugins-src/gen")).resolve("OrderIdGenerator.java"), GENERATOR);
        Files.writeString(dir.resolve("plugins-src/EchoHandler.java"), HANDLER);
    }

    @Test
    void generatorFromSourceAndLibraryJarFillsMockedResponseAndPreview() {
        assertThat(rest.getForObject("/gen", String.class)).isEqualTo("id=P-ORD!");
        assertThat(post("/__admin/templates/test-variable", """
                {"document": {"variables": [{"name": "x", "source": "generated", "generator": "orderId", "prefix": "T-"}]},
                 "variableIndex": 0}""").getBody()).contains("\"value\":\"T-ORD!\"");
    }

    @Test
    void handlerReplacesHttpResponseAndAbsentAnswerIsEmpty404() {
        ResponseEntity<String> echo = rest.getForEntity("/echo/a", String.class);
        assertThat(echo.getStatusCode().value()).isEqualTo(201);
        assertThat(echo.getHeaders().getFirst("X-Handler")).isEqualTo("echo");
        assertThat(echo.getBody()).isEqualTo("echo /echo/a");
        for (String path : new String[] {"/echo/decline", "/echo/null", "/missing"}) {
            ResponseEntity<String> none = rest.getForEntity(path, String.class);
            assertThat(none.getStatusCode().value()).as(path).isEqualTo(404);
            assertThat(none.getBody()).as(path).isNull();
        }
    }

    @Test
    void handlerFieldsOverwriteRenderedKafkaResponse() {
        assertThat(post("/__admin/templates/test-sample", """
                {"settings": {"id": "k", "transport": "kafka", "customHandler": "echo"}, "request": {"topic": "orders.in"},
                 "requestSample": {"topic": "orders.in", "body": "hi"},
                 "response": {"topic": "orders.out", "key": "orig", "body": "orig", "headers": {"h": "1"}}}""").getBody())
                .contains("\"topic\":\"orders.out\",\"key\":\"K1\",\"body\":\"handled\",\"headers\":{\"h\":\"1\"}");
    }

    @Test
    void reloadCompilesNewSourcesKeepsLoadedSetOnCompileErrorAndListDescribesHandlers() throws IOException {
        Files.writeString(dir.resolve("plugins-src/Seq.java"), GENERATOR.replace("OrderIdGenerator", "Seq").replace("\"orderId\"", "\"seq\""));
        assertThat(post("/__admin/plugins/reload", null).getBody())
                .contains("\"mockHandlers\":[\"echo\"]").containsPattern("\"variableGenerators\":\\[\"(orderId\",\"seq|seq\",\"orderId)\"]");

        Path broken = Files.writeString(dir.resolve("plugins-src/Broken.java"), "public class Broken { int x = ; }");
        try {
            assertThat(post("/__admin/plugins/reload", null).getStatusCode().value()).isEqualTo(500);
        } finally {
            Files.delete(broken);
        }
        assertThat(rest.getForObject("/__admin/plugins/list", String.class))
                .contains("\"mockHandlers\":[{\"name\":\"echo\",\"description\":\"Echoes the path\",\"className\":\"EchoHandler\"}]", "\"seq\"");
    }

    @Test
    void reloadThatFailsInAConstructorKeepsTheLoadedPlugins() throws IOException {
        Path boom = Files.writeString(dir.resolve("plugins-src/Boom.java"), GENERATOR.replace("OrderIdGenerator", "Boom")
                .replace("\"orderId\"", "\"boom\"").replace("public String name()", "public Boom() { throw new IllegalStateException(); } public String name()"));
        try {
            assertThat(post("/__admin/plugins/reload", null).getStatusCode().value()).isEqualTo(500);
        } finally {
            Files.delete(boom);
        }
        assertThat(rest.getForObject("/gen", String.class)).isEqualTo("id=P-ORD!");
    }

    @Test
    void reloadDropsAPluginWhoseSourceWasDeleted() throws IOException {
        Path extra = Files.writeString(dir.resolve("plugins-src/Extra.java"), GENERATOR.replace("OrderIdGenerator", "Extra").replace("\"orderId\"", "\"extra\""));
        assertThat(post("/__admin/plugins/reload", null).getBody()).contains("\"extra\"");
        Files.delete(extra);
        assertThat(post("/__admin/plugins/reload", null).getBody()).contains("\"orderId\"").doesNotContain("\"extra\"");
    }

    @Test
    void jarGeneratorsStayWhenALoadFails() throws IOException {
        post("/__admin/plugins/reload", null);
        VariableGeneratorPluginRegistry registry = new VariableGeneratorPluginRegistry();
        registry.loadPlugins(jar("jar-ok", "demo.OrderIdGenerator", Files.readAllBytes(dir.resolve("plugins-compiled/demo/OrderIdGenerator.class"))));
        assertThatThrownBy(() -> registry.loadPlugins(jar("jar-bad", "demo.Missing", new byte[0]))).isInstanceOf(ServiceConfigurationError.class);
        assertThat(registry.names()).containsExactly("orderId");
    }

    private static Path jar(String folder, String provider, byte[] generator) throws IOException {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(Files.createDirectories(dir.resolve(folder)).resolve("g.jar")))) {
            jar.putNextEntry(new ZipEntry("META-INF/services/com.solletor.plugin.CustomVariableGenerator"));
            jar.write(provider.getBytes());
            jar.putNextEntry(new ZipEntry("demo/OrderIdGenerator.class"));
            jar.write(generator);
        }
        return dir.resolve(folder);
    }

    private ResponseEntity<String> post(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForEntity(path, new HttpEntity<>(json, headers), String.class);
    }
}
