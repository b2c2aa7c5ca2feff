/*
 * Writes a MockTemplate as JSON by building a tree with MockTemplateJsonCodec and emitting that
 * tree through the generator, so the output matches the codec's own format.
 */
package com.solletor.template.repository;

import com.solletor.template.model.MockTemplate;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public final class MockTemplateJsonSerializer extends JsonSerializer<MockTemplate> {

    @Override
    public void serialize(MockTemplate template, JsonGenerator generator, SerializerProvider serializers) throws IOException {
        // Uses the generator's ObjectMapper when its codec is one, so that mapper's configuration
        // applies; otherwise a default mapper is created.
        ObjectMapper mapper = generator.getCodec() instanceof ObjectMapper objectMapper
                ? objectMapper
                : new ObjectMapper();

        generator.writeTree(new MockTemplateJsonCodec(mapper).toTree(template));
    }
}
