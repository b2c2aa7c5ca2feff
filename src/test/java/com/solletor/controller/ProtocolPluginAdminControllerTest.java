package com.solletor.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.solletor.protocol.config.ProtocolManagerProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Jobs through the running application: status, routes, reload, external plugins (source bundle, jar,
 * broken), a native instance and a line codec served over TCP and UDP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"solletor.logging.error-file=${java.io.tmpdir}/solletor-test-error.log"})
class ProtocolPluginAdminControllerTest {

    private static final String LINES_JAVA = """
            package p;
            import com.solletor.protocol.api.codec.*;
            import com.solletor.protocol.api.exchange.*;
            import com.solletor.protocol.api.plugin.*;
            import java.io.ByteArrayOutputStream;
            import java.nio.ByteBuffer;
            import java.util.*;
            import java.util.function.Consumer;
            public class Lines implements ProtocolPlugin, ProtocolCodec {
              ProtocolPluginContext ctx;
              public void initialize(ProtocolPluginContext c) { ctx = c; }
              public Optional<ProtocolCodec> codec() { return Optional.of(this); }
              public ProtocolPluginInstance createInstance(ProtocolInstanceDefinition d, ProtocolPluginContext c) {
                return new ProtocolPluginInstance() { public String id() { return d.id(); } public void start() {} public void close() {} };
              }
              public ProtocolFrameDecoder newStreamDecoder() {
                var buf = new ByteArrayOutputStream();
                return new ProtocolFrameDecoder() {
                  public void feed(ByteBuffer in, Consumer<ByteBuffer> out) {
                    while (in.hasRemaining()) { byte b = in.get(); if (b != '\\n') buf.write(b); else { out.accept(ByteBuffer.wrap(buf.toByteArray())); buf.reset(); } }
                  }
                  public void end(Consumer<ByteBuffer> out) {}
                };
              }
              public ProtocolMessageView decode(ByteBuffer f, ProtocolConnectionContext c) {
                String[] w = new String(f.array(), f.position(), f.remaining()).trim().split(" ", 2);
                return ctx.message(Lines.class, c.endpoint(), Map.of("cmd", w[0], "arg", w.length > 1 ? w[1] : ""));
              }
              public ByteBuffer encode(ProtocolExchangeResult r, ProtocolConnectionContext c) {
                return ByteBuffer.wrap(((r.responses().isEmpty() ? "NOMATCH" : r.responses().get(0).message().path("text").asText()) + "\\n").getBytes());
              }
            }
            """;
    private static final String TEMPLATE = """
            {"settings": {"id": "ping-%1$s", "transport": "lines", "endpoint": "%1$s"}, "request": {"cmd": "PING"},
             "response": [{"text": "PONG {{who}}"}, {"text": "BYE", "delayMs": 50}],
             "variables": [{"name": "who", "source": "request.arg"}]}
            """;

    @TempDir
    static Path dir;

    static int tcpPort;
    static int udpPort;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    ProtocolManagerProperties protocols;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        try (ServerSocket tcp = new ServerSocket(0); DatagramSocket udp = new DatagramSocket(0)) {
            tcpPort = tcp.getLocalPort();
            udpPort = udp.getLocalPort();
        }
        Path plugins = dir.resolve("protocol-plugins");
        Path lines = Files.createDirectories(plugins.resolve("lines/src/p"));
        Files.writeString(lines.resolve("Lines.java"), LINES_JAVA);
        Files.writeString(plugins.resolve("lines/protocol.yml"), """
                apiVersion: 4
                provider: p.Lines
                descriptor: {id: lines}
                message: {request: {fields: {cmd: {routing: true}, arg: string}}}
                """);
        writeJarPlugin(plugins);
        Files.writeString(plugins.resolve("broken.jar"), "not a jar");
        Path templates = Files.createDirectories(dir.resolve("templates"));
        Files.writeString(templates.resolve("t.json"), TEMPLATE.formatted("t"));
        Files.writeString(templates.resolve("u.json"), TEMPLATE.formatted("u"));
        registry.add("solletor.templates.folder", templates::toString);
        registry.add("solletor.logger.log-dir", () -> dir.resolve("logs").toString());
        registry.add("solletor.protocols.plugin-directory", plugins::toString);
        String instances = "solletor.protocols.instances.";
        for (String id : List.of("t", "u", "n")) {
            registry.add(instances + id + ".protocol", () -> "lines");
            registry.add(instances + id + ".settings.host", () -> "127.0.0.1");
        }
        registry.add(instances + "t.settings.connector", () -> "tcp");
        registry.add(instances + "t.settings.port", () -> tcpPort);
        registry.add(instances + "u.settings.connector", () -> "udp");
        registry.add(instances + "u.settings.port", () -> udpPort);
    }

    /** A jar bundle as a user ships it: manifest attributes, services file, protocol.yml and the class. */
    private static void writeJarPlugin(Path plugins) throws IOException {
        Path src = Files.createDirectories(dir.resolve("jarp/q")).resolve("JarP.java");
        Files.writeString(src, "package q; public class JarP implements com.solletor.protocol.api.plugin.ProtocolPlugin {}");
        ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), src.toString());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("SolleTor-Protocol-Id", "jarp");
        manifest.getMainAttributes().putValue("SolleTor-Protocol-Api-Version", "4");
        Files.createDirectories(plugins);
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("jarp.jar")), manifest)) {
            jar.putNextEntry(new JarEntry("META-INF/services/com.solletor.protocol.api.plugin.ProtocolPlugin"));
            jar.write("q.JarP".getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("protocol.yml"));
            jar.write("apiVersion: 4\ndescriptor: {id: jarp, version: \"2.0\"}\n".getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("q/JarP.class"));
            jar.write(Files.readAllBytes(src.resolveSibling("JarP.class")));
        }
    }

    @Test
    void statusShowsPluginsInstancesAndErrorsAndRoutes() {
        JsonNode status = rest.getForObject("/__admin/protocols", JsonNode.class);
        assertThat(status.findValuesAsText("id")).contains("http", "kafka", "lines", "jarp");
        assertThat(status.toString()).contains("\"version\":\"2.0\"", "Listening on /127.0.0.1:" + tcpPort,
                "Listening on /127.0.0.1:" + udpPort);
        for (JsonNode instance : status.path("instances")) {
            assertThat(instance.path("health").path("state").asText()).as(instance.toString()).isEqualTo("RUNNING");
        }
        assertThat(status.path("instances").findValuesAsText("id")).contains("t", "u", "n");
        assertThat(status.path("errors").toString()).contains("broken.jar");

        JsonNode routes = rest.getForObject("/__admin/protocols/routes", JsonNode.class);
        assertThat(routes.path("templatesByProtocol").path("lines").asInt()).isEqualTo(2);
    }

    @Test
    void tcpAndUdpAnswerRenderedResponsesAndNoMatch() throws IOException {
        assertThat(tcp("PING bob\nFOO\n", 3)).containsExactlyInAnyOrder("PONG bob", "BYE", "NOMATCH")
                .containsSubsequence("PONG bob", "BYE");
        assertThat(udp("PING ann", 2)).containsExactly("PONG ann", "BYE");
        assertThat(udp("NOPE", 1)).containsExactly("NOMATCH");
    }

    @Test
    void reloadKeepsFixedPortListeners() throws IOException {
        long before = rest.getForObject("/__admin/protocols", JsonNode.class).path("generation").asLong();
        JsonNode reloaded = rest.postForObject("/__admin/protocols/reload", null, JsonNode.class);
        assertThat(reloaded.path("generation").asLong()).isGreaterThan(before);
        assertThat(reloaded.path("instances").findValuesAsText("state")).containsOnly("RUNNING");
        assertThat(tcp("PING again\n", 2)).containsExactly("PONG again", "BYE");
        assertThat(udp("PING again", 2)).containsExactly("PONG again", "BYE");

        // break the bundle, reload, fix it and reload within the drain timeout: the ports are served at once
        Path source = dir.resolve("protocol-plugins/lines/src/p/Lines.java");
        Files.writeString(source, "package p; public class Lines { int x = ; }");
        assertThat(rest.postForObject("/__admin/protocols/reload", null, JsonNode.class).path("errors").toString())
                .contains("unknown protocol 'lines'");
        Files.writeString(source, LINES_JAVA);
        assertThat(rest.postForObject("/__admin/protocols/reload", null, JsonNode.class)
                .path("instances").findValuesAsText("state")).containsOnly("RUNNING");
        assertThat(tcp("PING fixed\n", 2)).containsExactly("PONG fixed", "BYE");
        assertThat(udp("PING fixed", 2)).containsExactly("PONG fixed", "BYE");
    }

    @Test
    void failFastReloadThatAbortsClosesTheInstancesItStarted() throws IOException {
        Path broken = dir.resolve("protocol-plugins/broken.jar");
        Files.move(broken, dir.resolve("broken.jar"));
        ProtocolManagerProperties.Instance noPort = new ProtocolManagerProperties.Instance();
        noPort.setProtocol("lines");
        noPort.setSettings(Map.of("connector", "tcp"));
        protocols.getInstances().put("z", noPort);
        protocols.setFailFast(true);
        try {
            assertThat(rest.postForEntity("/__admin/protocols/reload", null, String.class).getStatusCode().value()).isEqualTo(500);
        } finally {
            protocols.setFailFast(false);
            protocols.getInstances().remove("z");
            Files.move(dir.resolve("broken.jar"), broken);
        }
        assertThat(rest.postForObject("/__admin/protocols/reload", null, JsonNode.class)
                .path("instances").findValuesAsText("state")).containsOnly("RUNNING");
        assertThat(tcp("PING back\n", 2)).containsExactly("PONG back", "BYE");
    }

    private static List<String> tcp(String input, int replies) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort));
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(input.getBytes(StandardCharsets.UTF_8));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<>();
            while (lines.size() < replies) {
                lines.add(reader.readLine());
            }
            return lines;
        }
    }

    private static List<String> udp(String input, int replies) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), udpPort));
            List<String> lines = new ArrayList<>();
            while (lines.size() < replies) {
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                socket.receive(packet);
                lines.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
            }
            return lines;
        }
    }
}
