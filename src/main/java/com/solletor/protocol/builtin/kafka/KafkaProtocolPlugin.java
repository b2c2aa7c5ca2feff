/*
 * Declares Kafka as a built-in protocol: its capabilities, the request fields it reads, the
 * response and callback template fields, and its execution profile. prepare() turns a template's
 * request section into a matcher filed under a routing key, which is the topic or "*".
 * routingKeys() gives the keys a message is looked up under: its topic plus "*". That way,
 * templates without a topic are candidates for every message.
 */
package com.solletor.protocol.builtin.kafka;

import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.execution.ProtocolBackpressure;
import com.solletor.protocol.api.execution.ProtocolExecutionProfile;
import com.solletor.protocol.api.execution.ProtocolOrdering;
import com.solletor.protocol.api.matching.ProtocolMatcherSet;
import com.solletor.protocol.api.metadata.ProtocolCapability;
import com.solletor.protocol.api.metadata.ProtocolDescriptor;
import com.solletor.protocol.api.metadata.ProtocolMessageDefinition;
import com.solletor.protocol.api.metadata.ProtocolTemplateDefinition;
import com.solletor.protocol.api.plugin.ProtocolPlugin;
import com.solletor.protocol.api.template.PreparedProtocolTemplate;
import com.solletor.protocol.api.template.ProtocolMatch;
import com.solletor.protocol.api.template.ProtocolTemplateView;
import com.solletor.protocol.builtin.ProtocolMatcherSupport;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
public class KafkaProtocolPlugin implements ProtocolPlugin {

    private static final ProtocolDescriptor DESCRIPTOR =
            new ProtocolDescriptor("kafka", "Kafka", "1.0", API_VERSION, Set.of(
                    ProtocolCapability.CORE_MANAGED_CONNECTOR,
                    ProtocolCapability.REQUEST_RESPONSE,
                    ProtocolCapability.CALLBACKS,
                    ProtocolCapability.CORRELATION,
                    ProtocolCapability.ORDERED_DELIVERY));

    @Override
    public ProtocolDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public ProtocolMessageDefinition message() {
        // LinkedHashMap keeps the fields in the order they are put.
        Map<String, ProtocolMessageDefinition.Field> fields = new LinkedHashMap<>();
        fields.put("topic", messageField("topic", "string", null, false));
        fields.put("key", messageField("key", "string", null, false));
        fields.put("partition", messageField("partition", "integer", null, false));
        fields.put("offset", messageField("offset", "long", null, false));
        fields.put("header", messageField("headers", "map", null, false));
        // Body is the only field marked raw and the only one with a decoder, json.
        fields.put("body", messageField("body", "text", List.of("json"), true));
        return new ProtocolMessageDefinition(fields);
    }

    @Override
    public ProtocolTemplateDefinition templateDefinition() {
        // Response and callback templates take the same four fields, and only topic is required in
        // each.
        Map<String, ProtocolTemplateDefinition.Field> response = new LinkedHashMap<>();
        response.put("topic", ProtocolTemplateDefinition.Field.text("Topic", true, "Output topic"));
        response.put("key", ProtocolTemplateDefinition.Field.text("Key", false, "Output key template"));
        response.put("headers", new ProtocolTemplateDefinition.Field("Headers", "map", false, null, List.of()));
        response.put("body", ProtocolTemplateDefinition.Field.text("Body", false, "Output body template"));

        Map<String, ProtocolTemplateDefinition.Field> callback = new LinkedHashMap<>();
        callback.put("topic", ProtocolTemplateDefinition.Field.text("Topic", true, "Callback output topic"));
        callback.put("key", ProtocolTemplateDefinition.Field.text("Key", false, "Callback key template"));
        callback.put("headers", new ProtocolTemplateDefinition.Field("Headers", "map", false, null, List.of()));
        callback.put("body", ProtocolTemplateDefinition.Field.text("Body", false, "Callback body template"));

        return new ProtocolTemplateDefinition(response, callback);
    }

    @Override
    public ProtocolExecutionProfile executionProfile() {
        // Orders handling by the value at "request.partition". ProtocolOrderCoordinator reads that
        // path to pick a lock stripe, so messages for the same partition run one at a time.
        return new ProtocolExecutionProfile(
                ProtocolOrdering.PARTITION_KEY,
                "request.partition",
                1024,
                ProtocolBackpressure.BLOCK_SOURCE);
    }

    @Override
    public PreparedProtocolTemplate prepare(ProtocolTemplateView template) {
        var request = template.request();
        var topic = ProtocolMatcherSupport.text(request.get("topic"));
        var keyPattern = ProtocolMatcherSupport.optionalPattern(request.get("keyRegex"));
        var bodyPattern = ProtocolMatcherSupport.optionalPattern(request.get("bodyRegex"));
        var matchers = ProtocolMatcherSet.compile(request.get("matchers"));
        // A missing or blank topic becomes the wildcard "*", so the template is tried against
        // every topic.
        String routeKey = topic == null || topic.isBlank() ? "*" : topic;
        return new PreparedProtocolTemplate() {
            @Override
            public String routingKey() {
                return routeKey;
            }

            @Override
            public ProtocolMatch match(ProtocolMessageView message) {
                String actualTopic = message.text("request.topic").orElse(null);
                // Wildcard templates skip this check. Otherwise the topic must be exactly equal,
                // with case counted, and a message with no topic fails.
                if (!"*".equals(routeKey) && !routeKey.equals(actualTopic)) {
                    return ProtocolMatch.noMatch();
                }
                // Checks run from cheapest to most general, and the first failure returns noMatch.
                if (!matches(keyPattern, message.text("request.key").orElse(null))) {
                    return ProtocolMatch.noMatch();
                }
                if (!matches(bodyPattern, message.text("request.body").orElse(null))) {
                    return ProtocolMatch.noMatch();
                }
                // The compiled matcher set runs only after topic, key and body have passed.
                return matchers.matches(message) ? ProtocolMatch.match() : ProtocolMatch.noMatch();
            }
        };
    }

    @Override
    public List<String> routingKeys(ProtocolMessageView request) {
        var keys = new LinkedHashSet<String>();
        // A blank or missing topic is left out. For topic "orders" the result is ["orders", "*"];
        // with no topic it is just ["*"].
        request.text("request.topic").filter(value -> !value.isBlank()).ifPresent(keys::add);
        // The set keeps the topic first and drops a duplicate if the topic itself is "*".
        keys.add("*");
        return List.copyOf(keys);
    }

    private boolean matches(Pattern pattern, String value) {
        // A null pattern accepts anything, including a missing value. A set pattern rejects null
        // and uses find(), so "ord" matches inside "orders".
        return pattern == null || value != null && pattern.matcher(value).find();
    }

    private ProtocolMessageDefinition.Field messageField(
            String from,
            String type,
            List<String> decoders,
            boolean raw) {
        // Every field gets the same null and true arguments; only source, type, raw flag and
        // decoders vary.
        return new ProtocolMessageDefinition.Field(from, type, null, true, raw, decoders);
    }
}
