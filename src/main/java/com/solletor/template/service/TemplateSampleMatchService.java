/*
 * Dry-runs a draft template's matching conditions against its own requestSample and reports a
 * verdict for each condition, without sending anything. test validates the document, copies it,
 * picks the plugin named by settings.transport and builds a message view through
 * TemplateSampleMessageFactory. It then checks each condition alone. Built-in HTTP and Kafka
 * fields are checked one by one. A plugin that overrides prepare is checked as one combined
 * result. Any other plugin is checked once per routing constraint. After that, each entry of
 * request.matchers is checked. evaluate turns each check into a Condition, and result folds them
 * into a three-valued overall verdict.
 */
package com.solletor.template.service;

import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.matching.ProtocolMatcherSet;
import com.solletor.protocol.api.matching.ProtocolRoutingPlan;
import com.solletor.protocol.api.metadata.ProtocolRoutingDefinition;
import com.solletor.protocol.api.plugin.ProtocolPlugin;
import com.solletor.protocol.api.template.ProtocolTemplateView;
import com.solletor.protocol.builtin.http.HttpProtocolPlugin;
import com.solletor.protocol.builtin.kafka.KafkaProtocolPlugin;
import com.solletor.protocol.runtime.ProtocolPluginManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.PatternSyntaxException;

import org.springframework.stereotype.Service;

@Service
public class TemplateSampleMatchService {

    private final ProtocolPluginManager manager;
    private final ObjectMapper mapper;

    public TemplateSampleMatchService(ProtocolPluginManager manager, ObjectMapper mapper) {
        this.manager = manager;
        this.mapper = mapper;
    }

    public Result test(JsonNode document) {
        if (document == null || !document.isObject()) {
            throw new IllegalArgumentException("The template must be a JSON object.");
        }
        // path() yields a missing node when requestSample is absent, so absent, non-object and
        // empty samples are all rejected here.
        if (!document.path("requestSample").isObject() || document.path("requestSample").isEmpty()) {
            throw new IllegalArgumentException("Add values to the Example request before testing.");
        }
        // request is optional; when absent, the later request.get and path calls find nothing and
        // produce no conditions.
        if (document.has("request") && !document.path("request").isObject()) {
            throw new IllegalArgumentException("Matching conditions must be a JSON object.");
        }

        // Evaluation works on a copy, so the caller's document is never touched.
        JsonNode root = document.deepCopy();
        // Lowercased because plugin lookup and the factory's "http" and "kafka" checks compare
        // exact strings; a missing transport means http.
        String protocol = root.path("settings").path("transport").asText("http").toLowerCase(Locale.ROOT);
        ProtocolPlugin plugin = manager.plugin(protocol)
                .orElseThrow(() -> new IllegalArgumentException("Protocol is not available: " + protocol));
        String endpoint = root.path("settings").path("endpoint").asText("default");
        ProtocolMessageView message = TemplateSampleMessageFactory.create(
                protocol,
                endpoint,
                root.path("requestSample"),
                manager,
                mapper);
        JsonNode request = root.path("request");
        List<Condition> conditions = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        notes.add("Uses literal Example request values; variables and functions are not evaluated. "
                + "No message is sent and no response or callback is executed.");
        notes.add("Tests this draft's conditions only, not template priority, enabled state, or listener availability.");

        // Exact class comparison, so a subclass of a built-in plugin goes down the custom or
        // routing branches instead.
        if (plugin.getClass() == HttpProtocolPlugin.class) {
            scalar(conditions, root, request, plugin, message, "method", "HTTP method", "request.method");
            scalar(conditions, root, request, plugin, message, "pathRegex", "Path regex", "request.path");
        } else if (plugin.getClass() == KafkaProtocolPlugin.class) {
            scalar(conditions, root, request, plugin, message, "topic", "Topic", "request.topic");
            scalar(conditions, root, request, plugin, message, "keyRegex", "Key regex", "request.key");
            scalar(conditions, root, request, plugin, message, "bodyRegex", "Body regex", "request.body");
        } else if (hasCustomMatcher(plugin)) {
            conditions.add(evaluate(
                    "request",
                    "Custom protocol matcher (combined)",
                    null,
                    null,
                    () -> plugin.prepare(new Draft(root, request)).match(message).matched()));
            notes.add("This plugin defines custom matching. It reports a combined result, not individual conditions.");
            return result(conditions, notes);
        } else {
            // Each constraint whose template key has a non-blank expected value in request is
            // tested by a routing plan that holds only that constraint. Matchers are stripped from
            // the request so they don't affect the result and are checked separately below.
            for (ProtocolRoutingDefinition.Constraint rule : plugin.definition().routing().constraints()) {
                String expected = TemplateSampleMessageFactory.text(request.get(rule.template()));
                if (expected == null || expected.isBlank()) {
                    continue;
                }
                ProtocolRoutingDefinition config = new ProtocolRoutingDefinition(List.of(), List.of(rule));
                conditions.add(evaluate(
                        "request." + rule.template(),
                        rule.template(),
                        expected,
                        message.text(rule.source()).orElse(null),
                        () -> ProtocolRoutingPlan.prepare(config, new Draft(root, withoutMatchers(request)))
                                .match(message).matched()));
            }
        }

        // Missing and JSON null nodes report size 0, so the loop below does nothing for them.
        JsonNode matchers = request.path("matchers");
        if (!matchers.isMissingNode() && !matchers.isNull() && !matchers.isArray()) {
            throw new IllegalArgumentException("Additional matchers must be a JSON array.");
        }
        for (int index = 0; index < matchers.size(); index++) {
            JsonNode matcher = matchers.get(index);
            String path = "request.matchers[" + index + "]";
            String regex = TemplateSampleMessageFactory.text(matcher.get("regex"));
            // Location is normalized before it is used in the label and in the message lookup.
            String location = ProtocolMatcherSet.normalizeLocation(TemplateSampleMessageFactory.text(matcher.get("location")));
            // Numbering starts at 1 for display: index 0 is shown as "Matcher 1 - " followed by
            // the location.
            String label = "Matcher " + (index + 1) + " - " + location;
            // SKIPPED entries are listed but never change the overall verdict, because result only
            // looks for ERROR and FAILED.
            if (regex == null || regex.isBlank()) {
                conditions.add(new Condition(path, label, regex, null, "SKIPPED",
                        "No regex configured; this condition is ignored by the matcher."));
                continue;
            }
            // A one-element matcher array is compiled, so each matcher is judged on its own.
            conditions.add(evaluate(
                    path,
                    label,
                    regex,
                    message.text(location).orElse(null),
                    () -> ProtocolMatcherSet.compile(mapper.createArrayNode().add(matcher)).matches(message)));
        }
        return result(conditions, notes);
    }

    /**
     * Adds one condition for a single request field, or none when the draft leaves the field blank
     * or absent.
     */
    private void scalar(List<Condition> results, JsonNode root, JsonNode request, ProtocolPlugin plugin,
                        ProtocolMessageView message, String field, String label, String source) {
        String expected = TemplateSampleMessageFactory.text(request.get(field));
        if (expected == null || expected.isBlank()) {
            return;
        }
        // The isolated request holds only this field, so the plugin judges it alone; the rest of
        // the draft is still read from root.
        ObjectNode isolated = mapper.createObjectNode();
        isolated.set(field, request.get(field));
        results.add(evaluate(
                "request." + field,
                label,
                expected,
                message.text(source).orElse(null),
                () -> plugin.prepare(new Draft(root, isolated)).match(message).matched()));
    }

    /**
     * Copies before removing, so the shared request node keeps its matchers; a non-object request
     * becomes an empty object.
     */
    private ObjectNode withoutMatchers(JsonNode request) {
        ObjectNode result = request.isObject() ? request.deepCopy() : mapper.createObjectNode();
        result.remove("matchers");
        return result;
    }

    /**
     * getMethod also finds inherited public methods, so the declaring class is ProtocolPlugin only
     * when the plugin does not override prepare.
     */
    private boolean hasCustomMatcher(ProtocolPlugin plugin) {
        try {
            return plugin.getClass().getMethod("prepare", ProtocolTemplateView.class).getDeclaringClass()
                    != ProtocolPlugin.class;
        } catch (NoSuchMethodException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Runs one check and maps it to a status. When the check does not match, the detail depends on
     * whether the sample supplied a value.
     */
    private Condition evaluate(String path, String label, String expected, String actual, BooleanSupplier match) {
        try {
            boolean matched = match.getAsBoolean();
            return new Condition(path, label, expected, actual, matched ? "MATCHED" : "FAILED",
                    matched ? "Condition matched." : actual == null
                            ? "The sample does not provide this value, or its field cannot be decoded."
                            : "The sample value does not satisfy this condition.");
        } catch (PatternSyntaxException exception) {
            return new Condition(path, label, expected, actual, "ERROR",
                    "Invalid regex: " + exception.getDescription());
        } catch (RuntimeException exception) {
            return new Condition(path, label, expected, actual, "ERROR",
                    "The protocol could not evaluate this condition.");
        }
    }

    /**
     * Any ERROR makes matched null. Otherwise matched is true only if nothing FAILED. For example,
     * MATCHED plus SKIPPED gives true, MATCHED plus FAILED gives false, and FAILED plus ERROR
     * gives null. With no conditions at all, the verdict is true.
     */
    private Result result(List<Condition> conditions, List<String> notes) {
        boolean error = conditions.stream().anyMatch(condition -> "ERROR".equals(condition.status()));
        boolean failed = conditions.stream().anyMatch(condition -> "FAILED".equals(condition.status()));
        return new Result(error ? null : !failed, List.copyOf(conditions), List.copyOf(notes));
    }

    /**
     * status is one of MATCHED, FAILED, SKIPPED or ERROR; expected and actual may be null.
     */
    public record Condition(String path, String label, String expected, String actual, String status, String detail) {}

    /**
     * matched is a boxed Boolean, so it can be null when any condition errored.
     */
    public record Result(Boolean matched, List<Condition> conditions, List<String> notes) {}

    /**
     * Shows the plugin the copied document, with request swapped for the node being tested;
     * everything else is read from root.
     */
    private record Draft(JsonNode root, JsonNode request) implements ProtocolTemplateView {
        @Override public String id() { return settings().path("id").asText("sample-test"); }
        @Override public String protocol() { return settings().path("transport").asText("http"); }
        @Override public String endpoint() { return settings().path("endpoint").asText("default"); }
        @Override public JsonNode settings() { return root.path("settings"); }
        @Override public JsonNode requestSample() { return root.path("requestSample"); }

        @Override
        public JsonNode response() {
            // For an array, only the first element is returned, and an empty array yields a
            // missing node.
            return root.path("response").isArray() ? root.path("response").path(0) : root.path("response");
        }

        @Override
        public List<JsonNode> responses() {
            List<JsonNode> results = new ArrayList<>();
            if (root.path("response").isArray()) {
                root.path("response").forEach(results::add);
            } else if (!root.path("response").isMissingNode()) {
                results.add(response());
            }
            return List.copyOf(results);
        }

        @Override public JsonNode variables() { return root.path("variables"); }
        @Override public JsonNode callbacks() { return root.path("callbacks"); }
    }
}
