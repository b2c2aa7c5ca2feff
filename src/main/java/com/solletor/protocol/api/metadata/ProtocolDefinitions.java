/*
 * Locates and parses a plugin's protocol.yml into a ProtocolDefinition. load caches one definition
 * per plugin class; read keeps only protocol.yml resources that the plugin's class loader returns
 * and its parent does not. When several remain, read picks the one whose sibling service
 * descriptor lists the plugin class. parse reads the YAML with Jackson, checks apiVersion, and
 * assembles the descriptor, runtime, message, template and routing parts through small helpers
 * that apply defaults and throw IllegalStateException on malformed fields.
 */
package com.solletor.protocol.api.metadata;

import com.solletor.protocol.api.plugin.ProtocolPlugin;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProtocolDefinitions {
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
    /**
     * ClassValue stores no value when computeValue throws, so a failed read surfaces from load and
     * is attempted again on the next call.
     */
    private static final ClassValue<ProtocolDefinition> CACHE = new ClassValue<>() {
        @Override protected ProtocolDefinition computeValue(Class<?> pluginType) {
            return read(pluginType);
        }
    };

    private ProtocolDefinitions() {}

    public static ProtocolDefinition load(Class<?> pluginType) {
        return CACHE.get(pluginType);
    }

    private static ProtocolDefinition read(Class<?> pluginType) {
        try {
            ClassLoader loader = pluginType.getClassLoader();
            // URLs the parent loader also returns are excluded, leaving only files reached through
            // the plugin's own loader; a loader without a parent excludes nothing.
            Set<URL> parentResources = new HashSet<>();
            if (loader.getParent() != null) {
                loader.getParent().getResources("protocol.yml").asIterator().forEachRemaining(parentResources::add);
            }
            List<URL> candidates = new ArrayList<>();
            Enumeration<URL> resources = loader.getResources("protocol.yml");
            while (resources.hasMoreElements()) {
                URL candidate = resources.nextElement();
                if (!parentResources.contains(candidate)) candidates.add(candidate);
            }
            URL resource = selectResource(pluginType, candidates);
            if (resource == null) throw new IllegalStateException("protocol.yml was not found for "
                    + pluginType.getName() + ". Put it at the source-bundle root, under src/main/resources, or at the root of the plugin JAR");
            try (InputStream input = resource.openStream()) { return parse(input); }
        } catch (IllegalStateException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to load protocol.yml for " + pluginType.getName(), ex);
        }
    }

    private static URL selectResource(Class<?> pluginType, List<URL> candidates) {
        // No candidate gives null, and a single candidate is used without consulting any service
        // descriptor.
        if (candidates.size() <= 1) return candidates.isEmpty() ? null : candidates.getFirst();
        String servicePath = "META-INF/services/" + ProtocolPlugin.class.getName();
        List<URL> matching = candidates.stream()
                .filter(candidate -> declaresProvider(candidate, servicePath, pluginType.getName())).toList();
        // Exactly one candidate must declare the plugin as a provider; none or several raise an
        // error reporting both counts.
        if (matching.size() == 1) return matching.getFirst();
        throw new IllegalStateException("Could not select protocol.yml for " + pluginType.getName()
                + ": found " + candidates.size() + " definitions and " + matching.size()
                + " matching service descriptors");
    }

    private static boolean declaresProvider(URL definition, String servicePath, String providerClass) {
        try {
            // The service file is looked up in the definition's directory, so
            // "jar:file:/x/a.jar!/protocol.yml" leads to "jar:file:/x/a.jar!/META-INF/services/"
            // plus the ProtocolPlugin class name; any failure to open or read it counts as not
            // declaring the plugin.
            String location = definition.toExternalForm();
            URL service = URI.create(location.substring(0, location.lastIndexOf('/') + 1)
                    + servicePath).toURL();
            try (InputStream input = service.openStream()) {
                // As in ServiceLoader provider files, text after "#" is dropped and each line is
                // trimmed before it is compared exactly with the class name.
                return new String(input.readAllBytes(), StandardCharsets.UTF_8)
                        .lines().map(line -> line.replaceFirst("#.*$", "").trim())
                        .anyMatch(providerClass::equals);
            }
        } catch (Exception ignored) { return false; }
    }

    public static ProtocolDefinition parse(InputStream input) throws Exception {
        JsonNode root = YAML.readTree(input);
        // A missing apiVersion reads as -1 and is rejected like any value other than
        // ProtocolPlugin.API_VERSION.
        int apiVersion = root.path("apiVersion").asInt(-1);
        if (apiVersion != ProtocolPlugin.API_VERSION) throw new IllegalStateException("protocol.yml apiVersion must be 4, found " + apiVersion);
        JsonNode descriptorNode = requiredObject(root, "descriptor");
        String id = requiredText(descriptorNode, "id");
        // displayName defaults to the id and version to "unknown"; ProtocolDescriptor also
        // validates the id format.
        ProtocolDescriptor descriptor = new ProtocolDescriptor(
                id,
                text(descriptorNode, "displayName", id),
                text(descriptorNode, "version", "unknown"),
                apiVersion,
                capabilities(descriptorNode.path("capabilities")));
        JsonNode runtimeNode = root.path("runtime");
        // A missing runtime section gives endpoint path "/", and settings is passed on as the raw
        // node, a missing node when absent.
        ProtocolRuntimeDefinition runtime = new ProtocolRuntimeDefinition(
                new ProtocolRuntimeDefinition.Endpoint(text(runtimeNode.path("endpoint"), "path", "/")),
                runtimeNode.path("settings"));
        return new ProtocolDefinition(
                descriptor,
                runtime,
                message(root.path("message")),
                template(root.path("template")),
                routing(root.path("routing")),
                null);
    }

    private static ProtocolRoutingDefinition routing(JsonNode node) {
        List<ProtocolRoutingDefinition.Constraint> constraints = new ArrayList<>();
        // An absent constraints list is a missing node that iterates as empty, so the routing
        // section may be omitted.
        for (JsonNode rule : node.path("constraints")) {
            // source and template are required for each rule; type defaults to "exact", ignoreCase
            // to false, and wildcards to none.
            constraints.add(new ProtocolRoutingDefinition.Constraint(
                    requiredText(rule, "source"),
                    requiredText(rule, "template"),
                    text(rule, "type", "exact"),
                    rule.path("ignoreCase").asBoolean(false),
                    strings(rule.path("wildcards"))));
        }
        return new ProtocolRoutingDefinition(strings(node.path("fields")), constraints);
    }

    private static ProtocolMessageDefinition message(JsonNode node) {
        JsonNode fieldsNode = node.path("request").path("fields");
        Map<String, ProtocolMessageDefinition.Field> fields = new LinkedHashMap<>();
        // Only an object of fields is read, kept in YAML order; any other shape yields no fields.
        if (fieldsNode.isObject()) fieldsNode.properties().forEach(entry -> {
            JsonNode value = entry.getValue();
            if (!value.isObject() && !value.isTextual() && !value.isNull()) {
                throw new IllegalStateException("message request field '" + entry.getKey() + "' must be a type name or an object");
            }
            // A string value is the type name itself, so "orderId: json" gives from "orderId" and
            // type "json"; an object may rename the source with "from".
            String from = text(value, "from", entry.getKey());
            for (String boolFlag : List.of("routing", "regex")) {
                if (value.has(boolFlag) && !value.path(boolFlag).isBoolean()) {
                    throw new IllegalStateException("message request field '" + entry.getKey() + "." + boolFlag
                            + "' must be a boolean");
                }
            }
            String type = value.isTextual() ? value.asText() : text(value, "type", "string");
            // use and decoders stay null when absent so the Field constructor applies its
            // defaults.
            Set<ProtocolMessageDefinition.Use> uses = value.has("use") ? uses(value.path("use"))
                    : null;
            List<String> decoders = value.has("decoders") ? requiredStrings(value.path("decoders"),
                    "message request field '" + entry.getKey() + ".decoders'") : null;
            fields.put(entry.getKey(), new ProtocolMessageDefinition.Field(from, type, uses,
                    !value.has("log") || value.path("log").asBoolean(),
                    value.path("raw").asBoolean(false), decoders,
                    value.path("routing").asBoolean(false),
                    text(value, "label", humanize(entry.getKey())),
                    value.has("options") ? requiredStrings(value.path("options"),
                            "message request field '" + entry.getKey() + ".options'") : null,
                    value.path("regex").asBoolean(false)));
        });
        return new ProtocolMessageDefinition(fields);
    }

    private static ProtocolTemplateDefinition template(JsonNode node) {
        // Inbound fields belong under message.request.fields, so a template.request section fails
        // the load instead of being silently ignored.
        if (node.has("request")) {
            throw new IllegalStateException("protocol.yml template.request is not supported; declare inbound fields under "
                    + "message.request.fields and match them with template request.matchers");
        }
        return new ProtocolTemplateDefinition(
                templateFields(node.path("response").path("fields")),
                templateFields(node.path("callback").path("fields")));
    }

    private static Map<String, ProtocolTemplateDefinition.Field> templateFields(JsonNode node) {
        // Absent or non-object blocks give an empty immutable map; otherwise fields keep their
        // YAML order.
        if (!node.isObject()) return Map.of();
        Map<String, ProtocolTemplateDefinition.Field> fields = new LinkedHashMap<>();
        node.properties().forEach(entry -> {
            JsonNode value = entry.getValue();
            fields.put(entry.getKey(), new ProtocolTemplateDefinition.Field(
                    text(value, "label", humanize(entry.getKey())),
                    text(value, "type", "string"),
                    value.path("required").asBoolean(false),
                    text(value, "description", null),
                    strings(value.path("options"))));
        });
        return fields;
    }

    private static Set<ProtocolMessageDefinition.Use> uses(JsonNode node) {
        if (!node.isArray()) {
            throw new IllegalStateException("message request field 'use' must be an array");
        }
        EnumSet<ProtocolMessageDefinition.Use> result = EnumSet.noneOf(ProtocolMessageDefinition.Use.class);
        // Use.parse accepts values case-insensitively and throws on unknown ones; the EnumSet
        // drops duplicates.
        node.forEach(value -> result.add(ProtocolMessageDefinition.Use.parse(value.asText())));
        return result;
    }

    private static Set<ProtocolCapability> capabilities(JsonNode node) {
        LinkedHashSet<ProtocolCapability> result = new LinkedHashSet<>();
        // valueOf needs the exact constant name such as "CODEC"; an unknown name throws
        // IllegalArgumentException, which read wraps.
        for (String value : strings(node)) result.add(ProtocolCapability.valueOf(value));
        return Set.copyOf(result);
    }

    private static List<String> strings(JsonNode node) {
        // Non-array nodes, including missing ones, give an empty list; elements are read with
        // asText, so a number becomes its text.
        if (!node.isArray()) return List.of();
        List<String> result = new ArrayList<>();
        node.forEach(value -> result.add(value.asText()));
        return List.copyOf(result);
    }

    private static List<String> requiredStrings(JsonNode node, String name) {
        if (!node.isArray()) throw new IllegalStateException(name + " must be an array");
        return strings(node);
    }

    private static JsonNode requiredObject(JsonNode node, String name) {
        JsonNode value = node.path(name);
        if (!value.isObject()) throw new IllegalStateException("protocol.yml field '" + name + "' must be an object");
        return value;
    }

    private static String requiredText(JsonNode node, String name) {
        // Blank text counts as missing.
        String value = text(node, name, null);
        if (value == null || value.isBlank()) throw new IllegalStateException("protocol.yml field '" + name + "' is required");
        return value;
    }

    private static String text(JsonNode node, String name, String fallback) {
        JsonNode value = node.get(name);
        // An explicit YAML null uses the fallback like an absent key, and other scalars come back
        // as text, e.g. 8080 as "8080".
        return value == null || value.isNull() ? fallback : value.asText();
    }

    private static String humanize(String value) {
        if (value == null || value.isEmpty()) return "";
        // A space goes in at each lower-or-digit to upper boundary and the first letter is
        // capitalised: "httpStatusCode" gives "Http Status Code".
        String spaced = value.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }
}
