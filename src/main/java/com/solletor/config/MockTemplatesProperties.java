package com.solletor.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration properties for mock response templates.
 * Maps to properties with prefix "solletor.templates"
 */
@Configuration
@ConfigurationProperties(prefix = "solletor.templates")
@Getter
@Setter
public class MockTemplatesProperties {

    @Value("${folder:mock-templates}")
    private String folder;

    private List<String> additionalFolders = new ArrayList<>();

    public synchronized List<String> getAdditionalFolders() {
        return List.copyOf(additionalFolders);
    }

    public synchronized void setAdditionalFolders(List<String> folders) {
        additionalFolders = folders == null ? new ArrayList<>() : new ArrayList<>(folders);
    }

    public synchronized boolean removeAdditionalFolder(int index) {
        if (index < 0 || index >= additionalFolders.size()) {
            return false;
        }
        List<String> updated = new ArrayList<>(additionalFolders);
        updated.remove(index);
        additionalFolders = updated;
        return true;
    }

}
