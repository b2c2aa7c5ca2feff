/*
 * Chooses the connector implementation for a protocol instance from its "connector" setting. It
 * builds a TCP or UDP plugin instance and rejects any other value. It also holds the string and
 * int setting readers used within the package. With no connector setting, the fallback "native" is
 * neither tcp nor udp, so create throws.
 */
package com.solletor.protocol.connector;

import com.solletor.protocol.api.codec.ProtocolCodec;
import com.solletor.protocol.api.execution.ProtocolExecutionProfile;
import com.solletor.protocol.api.plugin.ProtocolInstanceDefinition;
import com.solletor.protocol.api.plugin.ProtocolPluginContext;
import com.solletor.protocol.api.plugin.ProtocolPluginInstance;

import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class ProtocolConnectorHostFactory {

    public ProtocolPluginInstance create(
            ProtocolInstanceDefinition definition,
            ProtocolCodec codec,
            ProtocolExecutionProfile execution,
            ProtocolPluginContext context) {
        var connector = stringSetting(definition, "connector", "native")
                .toLowerCase(Locale.ROOT);
        return switch (connector) {
            case "tcp" -> new TcpProtocolPluginInstance(definition, codec, execution, context);
            case "udp" -> new UdpProtocolPluginInstance(definition, codec, execution, context);
            default -> throw new IllegalArgumentException(
                    "Shared connector must be tcp or udp, got '" + connector + "'");
        };
    }

    static String stringSetting(ProtocolInstanceDefinition definition, String name, String fallback) {
        var value = definition.settings().get(name);
        // Blank text counts as missing. Non-string values are turned into text, so 8080 becomes
        // "8080".
        return value == null || String.valueOf(value).isBlank() ? fallback : String.valueOf(value);
    }

    static int intSetting(ProtocolInstanceDefinition definition, String name, int fallback) {
        var value = definition.settings().get(name);
        // Numbers are truncated by intValue, so 2.7 becomes 2.
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value == null) {
            return fallback;
        }
        // Text is parsed without trimming, so "abc", " 5" and "" all throw NumberFormatException.
        return Integer.parseInt(String.valueOf(value));
    }
}
