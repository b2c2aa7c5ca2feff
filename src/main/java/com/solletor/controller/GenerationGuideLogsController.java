/*
 * Builds four synthetic proxy log entries for one fresh order route and tags them. It writes them
 * through the async file logger and returns whatever logAndFlush reports after flushing.
 */
package com.solletor.controller;

import com.solletor.logger.model.HttpRequestLog;
import com.solletor.logger.model.HttpResponseLog;
import com.solletor.logger.model.LogEntry;
import com.solletor.logger.service.AsyncFileRequestResponseLogger;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GenerationGuideLogsController {

    private final AsyncFileRequestResponseLogger logger;
    private final ObjectMapper mapper;

    public GenerationGuideLogsController(AsyncFileRequestResponseLogger logger, ObjectMapper mapper) {
        this.logger = logger;
        this.mapper = mapper;
    }

    @PostMapping("/__admin/logger/logs/generation-guide")
    public List<LogEntry> generate() throws IOException {
        // A random UUID in the route root keeps each call's paths apart from those of earlier
        // runs.
        var routeRoot = "/guide-orders-" + UUID.randomUUID();
        var now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // The two arrays are index-aligned: entry i uses accounts[i] and customers[i], so entry 0
        // pairs account 501 with customer 703.
        var accounts = new String[]{"501", "504", "502", "503"};
        var customers = new String[]{"703", "701", "704", "702"};
        List<LogEntry> entries = new ArrayList<>();
        for (var i = 0; i < 4; i++) {
            // Order IDs run from 101 to 104, so entry 0 gets the path routeRoot/101.
            var orderId = String.valueOf(101 + i);
            var path = routeRoot + "/" + orderId;
            var headers = Map.of("Content-Type", "application/json");
            var requestBody = mapper.writeValueAsString(Map.of("customer", Map.of("id", customers[i])));
            // Only entry 2 gets state "waiting". createdAt steps one second per entry from the
            // start time, which is truncated to whole seconds.
            var responseBody = mapper.writeValueAsString(Map.of(
                    "orderId", orderId,
                    "account", accounts[i],
                    "customerId", customers[i],
                    "state", i == 2 ? "waiting" : "ready",
                    "createdAt", now.plusSeconds(i).toString()));
            // Each entry has source "proxy" and a 200 response. The account goes in the query
            // string, the customer ID in the request body, and both appear again in the response
            // body.
            var entry = LogEntry.of(
                    "proxy",
                    null,
                    new HttpRequestLog("http", "POST", path, path, "account=" + accounts[i], headers, requestBody, path),
                    new HttpResponseLog("http", 200, headers, responseBody, 0L, 0L, 0L));
            entry.setTags(List.of("guide-test-logs"));
            entries.add(entry);
        }
        return logger.logAndFlush(entries);
    }
}
