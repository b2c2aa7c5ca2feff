package com.solletor.protocol.api.exchange;

import com.solletor.protocol.api.metadata.ProtocolDefinition;
import com.solletor.protocol.api.metadata.ProtocolMessageDefinition;
import com.solletor.protocol.builtin.JsonMessageValueReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Generic message view over the fields a {@link ProtocolDefinition} declares under {@code message.request.fields}.
 *
 * <p>{@code request.<name>} reads the raw value under the field's {@code from} key (once, on first use) and coerces
 * it per {@code type}; {@code request.<name>.<sub-path>} goes through the field's decoders in order
 * ({@code json}, {@code xml}, {@code query}, {@code map}) and the first one that finds a value wins.
 * The {@code request.} prefix is optional.</p>
 */
public class ConfiguredProtocolMessageView implements ProtocolMessageView {

    private final ProtocolDefinition definition;
    private final String endpoint;
    private final Function<String, Object> reader;
    private final ObjectMapper mapper;
    private final Map<String, Optional<Object>> values = new ConcurrentHashMap<>();
    private final Map<String, Optional<Object>> decoded = new ConcurrentHashMap<>();

    public ConfiguredProtocolMessageView(ProtocolDefinition definition, String endpoint, Map<String, ?> rawFields,
                                         ObjectMapper mapper) {
        this(definition, endpoint, new HashMap<String, Object>(rawFields == null ? Map.of() : rawFields)::get, mapper);
    }

    public ConfiguredProtocolMessageView(ProtocolDefinition definition, String endpoint,
                                         Function<String, Object> reader, ObjectMapper mapper) {
        this.definition = definition;
        this.endpoint = endpoint;
        this.reader = reader;
        this.mapper = mapper;
    }

    @Override
    public String protocol() {
        return definition.descriptor().id();
    }

    @Override
    public String endpoint() {
        return endpoint;
    }

    @Override
    public Optional<Object> value(String path) {
        if (path == null) return Optional.empty();
        if (path.trim().equalsIgnoreCase("endpoint") || path.trim().equalsIgnoreCase("request.endpoint")) {
            return Optional.ofNullable(endpoint);
        }
        ProtocolMessageAccess.FieldPath resolved = definition.access().path(path);
        if (resolved == null) return Optional.empty();
        Object value = field(resolved.name(), resolved.field());
        if (resolved.subPath() == null || value == null) return Optional.ofNullable(value);
        for (String decoder : resolved.field().decoders()) {
            Object root = decoded.computeIfAbsent(resolved.name() + ':' + decoder,
                    key -> Optional.ofNullable(decode(decoder, value))).orElse(null);
            Object found = root == null ? null : lookup(root, resolved.subPath());
            if (found != null) return Optional.of(found);
        }
        return Optional.empty();
    }

    /** Raw values of the fields marked {@code log}, keyed by field name (replay re-keys them to {@code from}). */
    @Override
    public Map<String, Object> logFields() {
        Map<String, Object> fields = new LinkedHashMap<>();
        definition.message().request().forEach((name, field) -> {
            if (field.log()) {
                Object value = raw(field.from());
                if (value != null) fields.put(name, value);
            }
        });
        return fields;
    }

    private Object raw(String from) {
        return values.computeIfAbsent(from, key -> Optional.ofNullable(reader.apply(key))).orElse(null);
    }

    private Object field(String name, ProtocolMessageDefinition.Field field) {
        Object value = raw(field.from());
        if (value == null) return null;
        return switch (field.type()) {
            case "string", "text", "json", "xml", "query-string" -> text(value);
            case "integer" -> {
                Long number = number(value);
                yield number == null ? null : number.intValue();
            }
            case "long" -> number(value);
            case "map" -> map(value);
            default -> value;
        };
    }

    private Object decode(String decoder, Object value) {
        return switch (decoder) {
            case "json" -> new JsonMessageValueReader(mapper, text(value));
            case "xml" -> xml(text(value));
            case "query" -> query(text(value));
            default -> map(value);
        };
    }

    private Object lookup(Object root, String path) {
        if (root instanceof JsonMessageValueReader json) return json.read(path);
        if (root instanceof Element element) {
            Element current = element;
            String[] names = path.split("\\.");
            if (!names[0].equals(current.getTagName())) return null;
            for (int index = 1; index < names.length && current != null; index++) current = child(current, names[index]);
            return current == null ? null : current.getTextContent().trim();
        }
        Map<?, ?> map = (Map<?, ?>) root;
        if (map.containsKey(path)) return map.get(path);
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getKey().toString().equalsIgnoreCase(path)) return entry.getValue();
        }
        return null;
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && name.equals(element.getTagName())) return element;
        }
        return null;
    }

    private static Element xml(String body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        } catch (Exception notXml) {
            return null;
        }
    }

    private static Map<String, String> query(String query) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String pair : (query.startsWith("?") ? query.substring(1) : query).split("&")) {
            String[] parts = pair.split("=", 2);
            if (!parts[0].isEmpty()) parameters.putIfAbsent(decodeQuery(parts[0]), parts.length == 1 ? "" : decodeQuery(parts[1]));
        }
        return parameters;
    }

    private static String decodeQuery(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notEncoded) {
            return text;
        }
    }

    private Map<?, ?> map(Object value) {
        if (value instanceof Map<?, ?> map) return map;
        try {
            JsonNode node = value instanceof JsonNode json ? json : mapper.readTree(text(value));
            return node != null && node.isObject() ? mapper.convertValue(node, Map.class) : null;
        } catch (Exception notJson) {
            return null;
        }
    }

    private static Long number(Object value) {
        if (value instanceof Number number) return number.longValue();
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }

    private String text(Object value) {
        if (value instanceof byte[] bytes) return new String(bytes, StandardCharsets.UTF_8);
        if (value instanceof JsonNode node && !node.isContainerNode()) return node.asText();
        return value instanceof JsonNode || value instanceof Map<?, ?> || value instanceof Collection<?>
                ? mapper.valueToTree(value).toString() : value.toString();
    }
}
