package com.solletor.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "solletor.kafka")
@Setter
@Getter
public class KafkaMockProperties {

    private boolean enabled = false;
    private List<String> listenTopics = new ArrayList<>();

}
