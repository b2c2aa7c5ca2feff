/*
 * Provides the offline `--protocol-plugin` commands for sources-mode protocol bundles: `scaffold`
 * writes a new bundle folder and `check` compiles and validates an existing one. `run` dispatches
 * on the arguments and returns false, doing nothing, when the first argument is not the flag.
 * `check` compiles the folder with `ProtocolSourceBundleCompiler` and loads its classes in a child
 * class loader. It then instantiates the single provider, validates its descriptor and optional
 * settings YAML, and closes the plugin before the loader. Nothing binds endpoints here.
 */
package com.solletor.protocol.tool;

import com.solletor.protocol.api.metadata.ProtocolDescriptor;
import com.solletor.protocol.api.plugin.ProtocolPlugin;
import com.solletor.protocol.api.plugin.ProtocolSettings;
import com.solletor.protocol.api.plugin.ProtocolValidation;
import com.solletor.protocol.loader.ProtocolSourceBundleCompiler;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Offline scaffold/check tools for sources-mode protocol bundles.
 */
public final class ProtocolPluginTool {

    /**
     * Only static entry points exist, so instances are never created.
     */
    private ProtocolPluginTool() {
    }

    /**
     * Returns true once a protocol command has run. Malformed usage throws
     * `IllegalArgumentException`, for example `["--protocol-plugin", "check", "bundle"]` becomes
     * `check(Path.of("bundle"), null)`.
     */
    public static boolean run(String[] args) throws Exception {
        if (args.length == 0 || !args[0].equals("--protocol-plugin")) {
            return false;
        }
        // Three arguments are the minimum for a command plus a folder; `scaffold` additionally
        // demands exactly four below.
        if (args.length < 3) {
            throw new IllegalArgumentException("Usage: --protocol-plugin scaffold <new-folder> <id> | check <folder> [settings.yml]");
        }
        switch (args[1]) {
            case "scaffold" -> {
                if (args.length != 4) {
                    throw new IllegalArgumentException("scaffold needs folder and protocol id");
                }
                scaffold(Path.of(args[2]), args[3]);
            }
            // The optional fourth argument is the settings YAML; any arguments after it are
            // ignored.
            case "check" -> check(Path.of(args[2]), args.length > 3 ? Path.of(args[3]) : null);
            default -> throw new IllegalArgumentException("Unknown protocol command: " + args[1]);
        }
        return true;
    }

    public static void scaffold(Path folder, String id) throws Exception {
        // The id must start with a lowercase letter followed only by lowercase letters, digits or
        // hyphens: "my-proto2" passes, "2proto" and "My" fail.
        if (!id.matches("[a-z][a-z0-9-]*")) {
            throw new IllegalArgumentException("Invalid protocol id");
        }
        // The existence check runs before any write, so an existing file or folder at this path is
        // left untouched.
        if (Files.exists(folder)) {
            throw new IllegalArgumentException("Refusing to overwrite " + folder);
        }
        // `createDirectories` also creates missing parent directories of the bundle folder.
        Files.createDirectories(folder.resolve("src/main/java/example"));
        Files.createDirectories(folder.resolve("lib"));
        Files.createDirectories(folder.resolve("tests"));
        // The id fills both `descriptor.id` and `displayName` via the two `%s` slots. The
        // `provider` entry names the class written next, so renaming that class means editing this
        // value too.
        Files.writeString(folder.resolve("protocol.yml"), """
                apiVersion: 4
                provider: example.ExampleProtocol
                descriptor:
                  id: %s
                  displayName: %s
                  version: "1.0.0"
                  capabilities: [NATIVE_RUNTIME, REQUEST_RESPONSE]
                runtime:
                  settings:
                    max-in-flight: { type: integer, default: 1024, min: 1 }
                routing:
                  fields: [request.operation]
                message:
                  request:
                    fields:
                      operation: string
                      body: { type: text, decoders: [json, xml], raw: true }
                template:
                  response:
                    fields:
                      body: { type: text }
                """.formatted(id, id));
        // The generated plugin reads its settings and builds a managed executor sized by
        // `max-in-flight`. Its `start()` throws until a transport is written, while `close()`
        // already closes the executor.
        Files.writeString(folder.resolve("src/main/java/example/ExampleProtocol.java"), """
                package example;
                import com.solletor.protocol.api.plugin.*;
                import com.solletor.protocol.api.execution.ProtocolExchangeExecutor;
                public final class ExampleProtocol implements ProtocolPlugin {
                  public ProtocolPluginInstance createInstance(ProtocolInstanceDefinition instance, ProtocolPluginContext context) {
                    var settings = context.settings(ExampleProtocol.class, instance);
                    var execution = context.execution(ProtocolExchangeExecutor.Mode.MANAGED, settings.integer("max-in-flight"));
                    return new ManagedProtocolInstance() {
                      public String id() { return instance.id(); }
                      public ProtocolExchangeExecutor execution() { return execution; }
                      public void start() {
                        // TODO: bind your transport; do not bind sockets in the constructor.
                        // On a message: execution.submit(() -> context.exchanges().handle(message)
                        //     .thenCompose(result -> sessionDelivery.deliver(result)));
                        // Close each sessionDelivery when its transport session closes.
                        throw new UnsupportedOperationException("Implement your protocol transport");
                      }
                      public void close() { execution.close(); /* TODO: close transport/sessions */ }
                    };
                  }
                }
                """);
        // The smoke test only runs `ProtocolValidation.plugin` and fails on a blank id; it lives
        // outside `src/` so bundle compilation skips it.
        Files.writeString(folder.resolve("tests/SmokeTest.java"), """
                import example.ExampleProtocol;
                import com.solletor.protocol.api.plugin.ProtocolValidation;
                public class SmokeTest {
                  public static void main(String[] args) {
                    var descriptor = ProtocolValidation.plugin(new ExampleProtocol());
                    if (descriptor.id().isBlank()) throw new AssertionError("Missing protocol id");
                    System.out.println("Protocol metadata OK");
                  }
                }
                """);
        Files.writeString(folder.resolve(".gitignore"), ".compiled/\n");
        Files.writeString(folder.resolve("README.md"), """
                # Protocol source bundle

                Implement the transport TODOs in src/. Put third-party JARs in lib/.
                protocol.yml is the identity/schema/settings source of truth.
                The host generates META-INF/services and MANIFEST.MF in its compilation cache.
                Run: java -jar solletor.jar --protocol-plugin check <this-folder>
                Optional fourth argument: settings.yml with instance setting values.
                check compiles and validates metadata/settings, but does not bind endpoints.
                Endpoint contracts are checked again by the host before start().
                Tests belong outside src/ so runtime compilation needs no testing libraries.
                Compile tests/SmokeTest.java with the generated classes and protocol API JAR
                plus its Jackson dependencies on the classpath; run SmokeTest with that classpath.
                """);
        System.out.println("Created protocol scaffold: " + folder.toAbsolutePath());
    }

    /**
     * The compile errors from the bundle, reflection failures and invalid settings all surface as
     * exceptions to the caller.
     */
    public static void check(Path folder, Path settingsFile) throws Exception {
        ProtocolSourceBundleCompiler compiler = new ProtocolSourceBundleCompiler();
        ProtocolSourceBundleCompiler.CompiledBundle compiled = compiler.compile(folder);
        // Parent-first delegation to the API's loader makes bundle classes see the host's
        // `ProtocolPlugin`, which the `isAssignableFrom` check and the cast rely on.
        // Try-with-resources closes the loader after the plugin's `finally`.
        try (URLClassLoader loader = new URLClassLoader(compiled.classpath().toArray(URL[]::new),
                ProtocolPlugin.class.getClassLoader())) {
            List<ProtocolPlugin> plugins = new ArrayList<>();
            for (String name : compiler.providerNames(compiled.classes())) {
                // Passing false defers static initialisers until a qualifying class is actually
                // instantiated.
                Class<?> type = Class.forName(name, false, loader);
                // Interfaces, abstract classes and non-plugin names are skipped silently. A
                // qualifying class needs an accessible no-argument constructor, or reflection
                // throws.
                if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())
                        && ProtocolPlugin.class.isAssignableFrom(type)) {
                    plugins.add((ProtocolPlugin) type.getDeclaredConstructor().newInstance());
                }
            }
            // Both zero and several providers fail, for example two concrete plugin classes report
            // "found 2".
            if (plugins.size() != 1) {
                throw new IllegalArgumentException("Expected exactly one protocol provider, found " + plugins.size());
            }
            ProtocolPlugin plugin = plugins.getFirst();
            try {
                // The descriptor is validated before settings, and its id is reused in the success
                // message.
                ProtocolDescriptor descriptor = ProtocolValidation.plugin(plugin);
                // Without a settings file an empty map is still validated against the plugin's
                // declared runtime settings.
                Map<String, Object> settings = Map.of();
                if (settingsFile != null) {
                    // The YAML top level must be a mapping to bind into `Map<String, Object>`.
                    settings = new ObjectMapper(new YAMLFactory()).readValue(settingsFile.toFile(),
                            new TypeReference<>() {
                            });
                }
                ProtocolSettings.validate(settings, plugin.runtime().settings());
                System.out.println("Protocol " + descriptor.id() + " OK; classes: " + compiled.classes());
                System.out.println("No endpoints started. Endpoint contracts are validated by the host before start().");
            } finally {
                plugin.close();
            }
        }
    }
}
