package com.solletor.mock.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@EmbeddedKafka(kraft = true, partitions = 1, topics = {"orders.in", "orders.out", "payments.done"})
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
        "spring.kafka.consumer.auto-offset-reset=earliest",
        "solletor.kafka.enabled=true",
        "solletor.kafka.listen-topics=orders.in",
        "solletor.logger.enabled=true"})
class KafkaMockListenerTest {

    @TempDir
    static Path folder;

    @Autowired
    EmbeddedKafkaBroker broker;
    @Autowired
    KafkaTemplate<String, String> kafkaTemplate;
    @Autowired
    TestRestTemplate rest;
    @Autowired
    ObjectMapper mapper;

    static final Map<String, Consumer<String, String>> consumers = new HashMap<>();

    @DynamicPropertySource
    static void folders(DynamicPropertyRegistry registry) throws IOException {
        Path templates = Files.createDirectories(folder.resolve("templates"));
        Files.writeString(templates.resolve("order.json"), """
                {"settings": {"id": "order-reply", "transport": "kafka"},
                 "request": {"topic": "orders.in", "keyRegex": "^order-"},
                 "response": [
                   {"topic": "orders.out", "key": "{{key}}", "headers": {"tenant": "acme"}, "body": "accepted {{orderId}}"},
                   {"topic": "orders.out", "key": "{{key}}", "delayMs": 300, "body": "done {{orderId}}"}],
                 "variables": [{"name": "key", "source": "request.key"},
                               {"name": "orderId", "source": "request.body.orderId"}]}""");
        Files.writeString(templates.resolve("pay.json"), """
                {"settings": {"id": "pay"},
                 "request": {"method": "POST", "pathRegex": "^/pay/(\\\\w+)$"},
                 "response": {"status": 202, "body": "ok"},
                 "variables": [{"name": "id", "source": "request.path.segment1"}],
                 "callbacks": [{"transport": "kafka", "topic": "payments.done", "key": "{{id}}",
                                "headers": {"src": "solletor"}, "body": "paid {{id}}", "async": false}]}""");
        registry.add("solletor.templates.folder", templates::toString);
        registry.add("solletor.logger.log-dir", () -> folder.resolve("logs").toString());
    }

    @BeforeAll
    static void consumers(@Autowired EmbeddedKafkaBroker broker) {
        Map<String, Object> props = KafkaTestUtils.consumerProps("kafka-mock-test", "true", broker);
        props.put("auto.offset.reset", "earliest");
        props.put("key.deserializer", StringDeserializer.class);
        for (String topic : List.of("orders.out", "payments.done")) {
            Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(props, new StringDeserializer(), new StringDeserializer())
                    .createConsumer(topic, null);
            consumer.subscribe(List.of(topic));
            consumers.put(topic, consumer);
        }
    }

    @AfterAll
    static void close() {
        consumers.values().forEach(Consumer::close);
    }

    @Test
    void recordOnListenTopicIsAnsweredWithEachRenderedResponse() throws Exception {
        kafkaTemplate.send("orders.in", "order-7", "{\"orderId\":\"77\"}").get();
        kafkaTemplate.send("orders.in", "other-1", "{}").get();

        List<ConsumerRecord<String, String>> replies = poll("orders.out", 2);
        assertThat(replies).extracting(ConsumerRecord::value).containsExactly("accepted 77", "done 77");
        assertThat(replies).extracting(ConsumerRecord::key).containsOnly("order-7");
        assertThat(new String(replies.get(0).headers().lastHeader("tenant").value(), StandardCharsets.UTF_8)).isEqualTo("acme");
        assertThat(replies.get(1).timestamp() - replies.get(0).timestamp()).isGreaterThanOrEqualTo(250);

        JsonNode unmatched = awaitLog(entry -> entry.path("request").path("key").asText().equals("other-1"));
        assertThat(unmatched.path("handlerId").isNull()).isTrue();

        JsonNode matched = awaitLog(entry -> "order-reply".equals(entry.path("handlerId").asText()));
        rest.postForEntity("/__admin/logger/logs/" + matched.path("id").asText() + "/retry", null, String.class);
        assertThat(poll("orders.out", 2)).extracting(ConsumerRecord::value).containsExactly("accepted 77", "done 77");
    }

    @Test
    void kafkaCallbackOfHttpTemplatePublishesRenderedRecord() {
        assertThat(rest.postForEntity("/pay/abc", "{}", String.class).getStatusCode().value()).isEqualTo(202);

        ConsumerRecord<String, String> record = poll("payments.done", 1).get(0);
        assertThat(record.key()).isEqualTo("abc");
        assertThat(record.value()).isEqualTo("paid abc");
        assertThat(new String(record.headers().lastHeader("src").value(), StandardCharsets.UTF_8)).isEqualTo("solletor");
    }

    private static synchronized List<ConsumerRecord<String, String>> poll(String topic, int count) {
        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        long end = System.currentTimeMillis() + 20_000;
        while (records.size() < count && System.currentTimeMillis() < end) {
            consumers.get(topic).poll(Duration.ofMillis(200)).forEach(records::add);
        }
        return records;
    }

    private JsonNode awaitLog(java.util.function.Predicate<JsonNode> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            for (JsonNode entry : mapper.readTree(rest.getForObject("/__admin/logger/logs", String.class))) {
                if (condition.test(entry)) {
                    return entry;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no such log entry");
    }
}
