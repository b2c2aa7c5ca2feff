package com.solletor.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "solletor.correlations")
@Getter
@Setter
public class CorrelationStoreProperties {

    @Value("${min-cached-length:128}")
    private int minCachedLength;
    @Value("${cache-retention-sec:600}")
    private int cacheRetentionSec;

}
