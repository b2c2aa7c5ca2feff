package com.solletor.mock.service;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;

class KafkaPublisherTest {

    @Test
    void unreachableBrokerGivesTimeoutPublishException() {
        KafkaPublisher publisher = new KafkaPublisher(new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(Map.of(
                "bootstrap.servers", "localhost:1",
                "max.block.ms", 500,
                "key.serializer", StringSerializer.class,
                "value.serializer", StringSerializer.class))));

        assertThatThrownBy(() -> publisher.publish("payments", "k", Map.of("h", "v"), "body"))
                .isInstanceOfSatisfying(KafkaPublishException.class, e -> org.assertj.core.api.Assertions.assertThat(e.isTimeout()).isTrue())
                .hasMessageContaining("payments");
    }
}
