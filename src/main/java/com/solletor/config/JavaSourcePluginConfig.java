package com.solletor.config;

import com.solletor.plugin.service.JavaSourcePluginRegistry;

import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JavaSourcePluginConfig {

    @Bean
    ApplicationRunner loadJavaSourcePlugins(JavaSourcePluginRegistry registry) {
        return args -> registry.reload();
    }
}
