package com.solletor.mock.service;

import com.solletor.mock.model.MockResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

/**
 * Publishes mocked Kafka responses and Kafka callbacks as String records and waits for the broker's acknowledgement.
 */
@Service
public class KafkaPublisher {

    private final KafkaTemplate<String, String> kafkaTemplate;

    public KafkaPublisher(KafkaTemplate<String, String> kafkaTemplate) {
        this.kafkaTemplate = kafkaTemplate;
    }

    public long publish(MockResponse response) {
        return publish(response.text("topic"), response.text("key"), response.stringMap("headers"), response.text("body"));
    }

    /**
     * @return the payload size in bytes
     */
    public long publish(String topic, String key, Map<String, String> headers, String value) {
        try {
            ProducerRecord<String, String> record = new ProducerRecord<>(topic, key, value);
            if (headers != null) {
                headers.forEach((name, headerValue) -> record.headers().add(name,
                        headerValue == null ? null : headerValue.getBytes(StandardCharsets.UTF_8)));
            }
            kafkaTemplate.send(record).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KafkaPublishException(topic, e);
        } catch (Exception e) {
            throw new KafkaPublishException(topic, e);
        }
        return value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
    }
}
