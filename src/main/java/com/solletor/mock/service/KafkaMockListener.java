package com.solletor.mock.service;

import com.solletor.mock.model.MessageFields;
import com.solletor.mock.model.ProtocolMockRequest;
import com.solletor.protocol.builtin.kafka.KafkaProtocolMessageView;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

/**
 * Consumes the topics of {@code solletor.kafka.listen-topics} and answers each record through {@link KafkaMockService}.
 * Active only when {@code solletor.kafka.enabled} is true and at least one listen topic is set.
 */
@Component
@Conditional(KafkaMockListener.ListenTopicsConfigured.class)
public class KafkaMockListener {

    private static final Logger log = LoggerFactory.getLogger(KafkaMockListener.class);

    private final KafkaMockService kafkaMockService;
    private final ObjectMapper objectMapper;

    public KafkaMockListener(KafkaMockService kafkaMockService, ObjectMapper objectMapper) {
        this.kafkaMockService = kafkaMockService;
        this.objectMapper = objectMapper;
    }

    @KafkaListener(topics = "#{@kafkaMockProperties.listenTopics}")
    public void onRecord(ConsumerRecord<String, String> record) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Header header : record.headers()) {
            headers.put(header.key(), header.value() == null ? null : new String(header.value(), StandardCharsets.UTF_8));
        }
        MessageFields fields = new MessageFields();
        fields.put("topic", record.topic());
        fields.put("partition", record.partition());
        fields.put("offset", record.offset());
        fields.put("key", record.key());
        fields.put("body", record.value());
        fields.put("headers", headers);
        fields.put("size", (long) Math.max(record.serializedValueSize(), 0));
        try {
            kafkaMockService.handle(new ProtocolMockRequest(new KafkaProtocolMessageView(fields, objectMapper)));
        } catch (KafkaPublishException e) {
            log.error("Kafka mock response for record {}-{}@{} was not published: {}",
                    record.topic(), record.partition(), record.offset(), e.getMessage());
        }
    }

    static class ListenTopicsConfigured implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            Binder binder = Binder.get(context.getEnvironment());
            return binder.bind("solletor.kafka.enabled", Boolean.class).orElse(false)
                    && !binder.bind("solletor.kafka.listen-topics", Bindable.listOf(String.class)).orElse(List.of()).isEmpty();
        }
    }
}
