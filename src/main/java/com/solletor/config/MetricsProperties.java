package com.solletor.config;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "solletor.metrics")
@Getter
@Setter
public class MetricsProperties {

    @Value("#{${path-replace-regexes:{}}}")
    private Map<String, String> pathReplaceRegexes;

}
