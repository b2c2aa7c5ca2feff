/*
 * Metadata section that holds id, name, description, file name, timestamps, flags, tags, folder,
 * transport, endpoint and handler. The defaults stay in place when JSON leaves a field out, and
 * unknown fields are ignored.
 */
package com.solletor.template.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateSettings {
    private String id;
    private String name;
    private String description;
    private String fileName;
    private String created;
    private String updated;
    /**
     * Both flags default to true, and transport defaults to "http".
     */
    private Boolean enabled = true;
    private Boolean loggingEnabled = true;
    private List<String> tags = new ArrayList<>();
    private String folder;
    private String transport = "http";
    private String endpoint;
    private String customHandler;

    /**
     * An explicit null still counts as enabled; only false returns false.
     */
    public boolean isEnabled() {
        return enabled == null || enabled;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled == null || loggingEnabled;
    }
}
