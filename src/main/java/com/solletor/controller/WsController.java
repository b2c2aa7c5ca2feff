/*
 * Handles text WebSocket sessions for the event publisher. Each session is registered with the
 * publisher when it opens and removed when it closes. Each incoming text frame is parsed as a JSON
 * request and dispatched on its action to fetch throughput, fetch logs or answer a ping.
 * Unparseable frames and unknown actions are only logged, and the client gets no reply.
 */
package com.solletor.controller;

import com.solletor.logger.model.WebSocketRequest;
import com.solletor.logger.service.WebSocketEventPublisher;
import com.solletor.metrics.RuntimeThroughputService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class WsController extends TextWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(WsController.class);

    private final WebSocketEventPublisher publisher;
    private final ObjectMapper objectMapper;
    private final RuntimeThroughputService throughput;

    public WsController(WebSocketEventPublisher publisher,
                        ObjectMapper objectMapper,
                        RuntimeThroughputService throughput) {
        this.publisher = publisher;
        this.objectMapper = objectMapper;
        this.throughput = throughput;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        log.debug("Opened new ws session in instance {}", this);
        // Registering here lets the publisher push to this session until afterConnectionClosed
        // removes it.
        publisher.registerSession(session);
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) {
        try {
            WebSocketRequest req =
                    objectMapper.readValue(message.getPayload(), WebSocketRequest.class);
            handleRequest(session, req);
        } catch (JsonProcessingException e) {
            // A malformed frame is dropped after a warning. The session stays open and nothing is
            // sent back.
            log.warn("Failed to parse JSON message: {}", e);
        }
    }

    private void handleRequest(WebSocketSession session, WebSocketRequest req) {
        // A payload of JSON "null" parses to a null request, so the action falls back to null
        // here.
        String action = req == null ? null : req.getAction();
        // The explicit "case null" keeps a null action from throwing in the switch. A null action
        // is logged as unknown, like any unrecognised one.
        switch (action) {
            case "fetch-throughput" -> publisher.provideThroughput(session, throughput);
            // The limit is taken from the request as it is and passed on to the publisher.
            case "fetch-logs" -> publisher.provideLogs(session, req.getLimit());
            case "ping" -> publisher.sendText(session, "{\"action\":\"pong\"}");
            case null, default -> log.warn("Unknown action: {}", action);
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        // Deregisters the session so the publisher stops sending to a closed connection.
        publisher.removeSession(session);
    }
}
