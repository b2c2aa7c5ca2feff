package com.solletor.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import static org.assertj.core.api.Assertions.assertThat;

class BodyTextDecoderTest {

    @Test
    void gzipBodyIsUnpackedAndDecodedWithTheContentTypeCharset() throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            gzip.write("Grüße".getBytes(StandardCharsets.ISO_8859_1));
        }

        assertThat(BodyTextDecoder.toPlainText(packed.toByteArray(), "text/plain; charset=ISO-8859-1", "gzip"))
                .isEqualTo("Grüße");
        assertThat(BodyTextDecoder.toPlainText("héllo".getBytes(StandardCharsets.UTF_8), null, null)).isEqualTo("héllo");
    }

    @Test
    void garbageInputDoesNotThrow() {
        byte[] garbage = {1, 2, 3, (byte) 0xff};

        assertThat(BodyTextDecoder.toPlainText(garbage, "text/plain; charset=no-such-charset", "gzip")).hasSize(4);
        assertThat(BodyTextDecoder.toPlainText(garbage, ";;;", "deflate")).isNotNull();
    }
}
