package com.solletor.logger.model;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One traffic log record: a request and its response, written as one JSON line.
 * <p>
 * {@code id} is unique per entry; several entries (responses, callbacks) can share one {@code exchangeId}.
 */
@Getter
@Setter
@NoArgsConstructor
public class LogEntry {

    private String id;
    private String exchangeId;
    private long timestamp;
    private String mode;
    private String handlerId;
    private RequestLog request;
    private ResponseLog response;
    private List<String> tags;

    public static String newExchangeId() {
        return UUID.randomUUID().toString();
    }

    public static LogEntry of(String mode, String handlerId, RequestLog request, ResponseLog response) {
        return of(newExchangeId(), mode, handlerId, request, response);
    }

    public static LogEntry of(String exchangeId, String mode, String handlerId, RequestLog request, ResponseLog response) {
        LogEntry entry = new LogEntry();
        entry.id = UUID.randomUUID().toString();
        entry.exchangeId = exchangeId;
        entry.timestamp = System.currentTimeMillis();
        entry.mode = mode;
        entry.handlerId = handlerId;
        entry.request = request;
        entry.response = response;
        return entry;
    }
}
