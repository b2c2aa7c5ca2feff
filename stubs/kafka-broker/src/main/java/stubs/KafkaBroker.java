package stubs;

import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * Stand-in, not part of SolleTor: starts a real single-node Kafka broker (KRaft, from spring-kafka-test)
 * on localhost:9092, or on the port given as the first argument, and runs until stopped.
 */
public final class KafkaBroker {

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        EmbeddedKafkaBroker broker = new EmbeddedKafkaKraftBroker(1, 1)
                .brokerProperty("listeners", "EXTERNAL://localhost:" + port + ",CONTROLLER://localhost:0");
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.out.println("Kafka broker ready on " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}
