package com.solletor.protocol.api.exchange;

import com.solletor.protocol.api.metadata.ProtocolMessageDefinition;

/** Resolves message paths ({@code request.<field>[.<sub-path>]}, prefix optional) against declared fields. */
public final class ProtocolMessageAccess {

    /** A resolved path: the field, and the sub-path handed to its decoders (null for the whole field). */
    public record FieldPath(String name, ProtocolMessageDefinition.Field field, String subPath) {
    }

    private final ProtocolMessageDefinition message;

    public ProtocolMessageAccess(ProtocolMessageDefinition message) {
        this.message = message;
    }

    /** Returns null for an unknown field, or for a sub-path on a field without decoders. */
    public FieldPath path(String path) {
        if (path == null) return null;
        String value = path.trim();
        if (value.startsWith("request.")) value = value.substring("request.".length());
        ProtocolMessageDefinition.Field field = message.request().get(value);
        if (field != null) return new FieldPath(value, field, null);
        int dot = value.indexOf('.');
        if (dot <= 0) return null;
        field = message.request().get(value.substring(0, dot));
        return field == null || field.decoders().isEmpty() || dot == value.length() - 1 ? null
                : new FieldPath(value.substring(0, dot), field, value.substring(dot + 1));
    }
}
