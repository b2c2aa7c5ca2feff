/*
 * Admin endpoints for the Java source plugin registry. One reloads the registry and reports what
 * it now holds; the other lists the current variable generators and mock handlers.
 */
package com.solletor.controller;

import com.solletor.plugin.service.JavaSourcePluginRegistry;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/__admin/plugins")
public class JavaSourcePluginAdminController {

    private final JavaSourcePluginRegistry registry;

    public JavaSourcePluginAdminController(JavaSourcePluginRegistry registry) {
        this.registry = registry;
    }

    @PostMapping("/reload")
    public Map<String, Object> reload() {
        // Reload runs before the names are read, so the reply reflects the reloaded registry.
        registry.reload();
        // The reload reply lists mock handler names, while list returns mock handler descriptions
        // instead.
        return Map.of("variableGenerators", registry.variableGeneratorNames(), "mockHandlers", registry.mockHandlerNames());
    }

    @GetMapping("/list")
    public Map<String, Object> list() {
        return Map.of("variableGenerators", registry.variableGeneratorNames(), "mockHandlers", registry.mockHandlerDescriptions());
    }
}
