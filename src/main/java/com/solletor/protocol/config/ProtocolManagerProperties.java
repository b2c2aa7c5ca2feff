/*
 * Binds configuration under "solletor.protocols": the plugin directory, switches for external
 * plugins, manual reload and fail-fast, a drain timeout of 30 seconds by default, and named
 * protocol instances.
 */
package com.solletor.protocol.config;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Getter
@Setter
@Configuration
@ConfigurationProperties(prefix = "solletor.protocols")
public class ProtocolManagerProperties {

    private String pluginDirectory = "protocol-plugins";
    private boolean externalEnabled = true;
    private boolean manualReloadEnabled = true;
    private boolean failFast = false;
    private Duration drainTimeout = Duration.ofSeconds(30);
    /**
     * Keyed by instance name; LinkedHashMap keeps the order in which entries are added.
     */
    private Map<String, Instance> instances = new LinkedHashMap<>();

    @Getter
    @Setter
    public static class Instance {
        private String protocol;
        private boolean enabled = true;
        private Map<String, Object> settings = new LinkedHashMap<>();

        /**
         * Replaces the default map with the normalized result whenever settings are bound through
         * this setter.
         */
        public void setSettings(Map<String, Object> settings) {
            this.settings = ProtocolSettingsNormalizer.normalize(settings);
        }
    }
}
