package com.solletor.config;

import com.solletor.logger.model.HttpRequestLog;
import com.solletor.logger.model.HttpResponseLog;
import com.solletor.logger.model.KafkaRequestLog;
import com.solletor.logger.model.KafkaResponseLog;
import com.solletor.logger.model.RequestLog;
import com.solletor.logger.model.ResponseLog;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Jackson configuration for ObjectMapper with JavaTimeModule
 */
@Configuration
public class JacksonConfig {

    @Bean
    public ObjectMapper objectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());

        SimpleModule module = new SimpleModule();
        SimpleAbstractTypeResolver resolver = new SimpleAbstractTypeResolver();
        resolver.addMapping(RequestLog.class, HttpRequestLog.class);
        resolver.addMapping(RequestLog.class, KafkaRequestLog.class);
        resolver.addMapping(ResponseLog.class, HttpResponseLog.class);
        resolver.addMapping(ResponseLog.class, KafkaResponseLog.class);
        module.setAbstractTypes(resolver);

        mapper.registerModule(module);

        return mapper;
    }
}
