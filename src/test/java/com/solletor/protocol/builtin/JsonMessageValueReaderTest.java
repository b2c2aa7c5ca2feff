package com.solletor.protocol.builtin;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class JsonMessageValueReaderTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void readsNestedPathsAndArrayIndexesLikeTheBodyExtractorKeys() {
        JsonMessageValueReader reader = new JsonMessageValueReader(mapper,
                "{\"customer\":{\"id\":\"703\"},\"items\":[{\"sku\":\"a\",\"qty\":2}]}");

        assertThat(reader.read("customer.id")).isEqualTo("703");
        assertThat(reader.read("items.0.qty")).isEqualTo(2);
        assertThat(reader.read("items.1.sku")).isNull();
        assertThat(reader.read("customer.name")).isNull();
    }

    @Test
    void nonJsonBodyReadsAsNull() {
        assertThat(new JsonMessageValueReader(mapper, "id=703").read("id")).isNull();
        assertThat(new JsonMessageValueReader(mapper, null).read("id")).isNull();
    }
}
