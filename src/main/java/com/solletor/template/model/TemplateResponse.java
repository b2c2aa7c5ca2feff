/*
 * Response section that holds status, topic, key, headers, body and three nullable delay values.
 * setBody caches the UTF-8 bytes of any body without placeholders, and encodeBody reuses those
 * bytes only when it is handed that same String instance.
 */
package com.solletor.template.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TemplateResponse {
    /**
     * NON_DEFAULT leaves out a status of 0, which is also what an unset status reads as.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private int status;
    private String topic;
    /**
     * Read from either key or keyTemplate, and written as key.
     */
    @JsonAlias("keyTemplate")
    private String key;
    private Map<String, String> headers = new LinkedHashMap<>();
    private String body;
    @JsonIgnore
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private volatile EncodedBody encodedBody;
    private Long delayMs;
    private Long minDelayMs;
    private Long maxDelayMs;

    /**
     * Jackson also binds body through this setter, so bodies read from JSON get the cache too,
     * while a body such as "Hi {{name}}" gets none.
     */
    public void setBody(String body) {
        this.body = body;
        // Pre-encode bodies without template placeholders so they can be reused as-is
        this.encodedBody = body != null && body.indexOf("{{") < 0
            ? new EncodedBody(body, body.getBytes(StandardCharsets.UTF_8))
            : null;
    }

    /**
     * Reads the field once so that source and bytes come from the same record. It compares by
     * identity: after setBody("ok"), passing getBody() returns the cached array, but an equal
     * separate String is encoded again. The cached array is shared, so callers must not modify it,
     * and renderedBody must be non-null.
     */
    public byte[] encodeBody(String renderedBody) {
        EncodedBody cached = encodedBody;
        return cached != null && cached.source() == renderedBody
            ? cached.bytes()
            : renderedBody.getBytes(StandardCharsets.UTF_8);
    }

    private record EncodedBody(String source, byte[] bytes) {
    }
}
