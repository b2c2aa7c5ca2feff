/*
 * Wraps a failed Kafka publish in an unchecked exception whose message names the topic. When the
 * cause chain contains a Kafka TimeoutException, the message gives a broker hint; otherwise it
 * includes the cause's message.
 */
package com.solletor.mock.service;

import org.apache.kafka.common.errors.TimeoutException;

public class KafkaPublishException extends RuntimeException {

    public KafkaPublishException(String topic, Throwable cause) {
        super("Kafka publish to topic '" + topic + "' " + (isTimeout(cause)
                ? "timed out. Check that the broker is available."
                : "failed: " + cause.getMessage()), cause);
    }

    public boolean isTimeout() {
        return isTimeout(getCause());
    }

    private static boolean isTimeout(Throwable cause) {
        // Walks the whole cause chain, so a timeout wrapped inside other exceptions still counts.
        for (Throwable current = cause; current != null; current = current.getCause()) {
            if (current instanceof TimeoutException) {
                return true;
            }
        }
        return false;
    }
}
