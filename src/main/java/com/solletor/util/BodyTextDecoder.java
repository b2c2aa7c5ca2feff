package com.solletor.util;

import okhttp3.MediaType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Turns a raw HTTP body into text: undoes gzip/deflate and decodes with the content type's charset (UTF-8 by default).
 */
public final class BodyTextDecoder {

    private BodyTextDecoder() {
    }

    /** Never throws: a body that cannot be decompressed is decoded as it is. */
    public static String toPlainText(byte[] body, String contentType, String contentEncoding) {
        if (body == null || body.length == 0) {
            return "";
        }
        byte[] bytes;
        try {
            bytes = decompress(body, contentEncoding);
        } catch (IOException | RuntimeException e) {
            bytes = body;
        }
        return new String(bytes, charset(contentType));
    }

    private static byte[] decompress(byte[] body, String contentEncoding) throws IOException {
        String encoding = contentEncoding == null ? "" : contentEncoding.trim().toLowerCase(Locale.ROOT);
        InputStream in = switch (encoding) {
            case "gzip", "x-gzip" -> new GZIPInputStream(new ByteArrayInputStream(body));
            case "deflate" -> new InflaterInputStream(new ByteArrayInputStream(body));
            default -> null;
        };
        if (in == null) {
            return body;
        }
        try (in) {
            return in.readAllBytes();
        }
    }

    private static Charset charset(String contentType) {
        try {
            MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
            return mediaType == null ? StandardCharsets.UTF_8 : mediaType.charset(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }
}
