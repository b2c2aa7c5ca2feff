/*
 * Turns a draft template document into a request log built from its example request and replays it
 * against the draft through LogRetryService, returning the resulting log entry. `test` first
 * checks the raw JSON, then decodes a copy with MockTemplateJsonCodec and gives the draft an id if
 * it lacks one. It then builds an HTTP, Kafka or generic request log depending on the transport.
 * Most fields come from the decoded example, but url, partition, offset and messageType are read
 * from the raw sample JSON. Every validation failure, and any IOException from the codec, reaches
 * the caller as an IllegalArgumentException.
 */
package com.solletor.template.service;

import com.solletor.logger.model.GenericRequestLog;
import com.solletor.logger.model.HttpRequestLog;
import com.solletor.logger.model.KafkaRequestLog;
import com.solletor.logger.model.LogEntry;
import com.solletor.logger.model.RequestLog;
import com.solletor.logger.service.LogRetryService;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.model.TemplateRequestSample;
import com.solletor.template.repository.MockTemplateJsonCodec;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class TemplateSampleReplayService {

    private final ObjectMapper mapper;
    private final LogRetryService replay;

    /** Creates the example-request tester */
    public TemplateSampleReplayService(ObjectMapper mapper, LogRetryService replay) {
        this.mapper = mapper;
        this.replay = replay;
    }

    /** Runs a draft template against its example request */
    public LogEntry test(JsonNode document) {
        if (document == null || !document.isObject())
            throw new IllegalArgumentException("The template must be a JSON object.");
        var sample = document.path("requestSample");
        if (!sample.isObject() || sample.isEmpty())
            throw new IllegalArgumentException("Add an Example request to test this template.");
        try {
            // The codec reads a deep copy, so nothing done to the tree while decoding can reach
            // the caller's document.
            var draft = new MockTemplateJsonCodec(mapper).read(document.deepCopy());
            // A missing or blank id becomes a fresh random UUID on every call, so two tests of the
            // same unsaved draft carry different ids.
            if (draft.getId() == null || draft.getId().isBlank())
                draft.setId(UUID.randomUUID().toString());
            RequestLog request;
            var example = draft.getRequestSample();
            // The transport is compared ignoring case, so "HTTP" takes this branch. A null
            // transport fails both comparisons and falls to the generic branch.
            if ("http".equalsIgnoreCase(draft.getTransport())) {
                // The url comes from the raw sample JSON, not the decoded example, and is passed
                // in two argument positions of the log.
                var path = TemplateSampleMessageFactory.text(sample.get("url"));
                if (example.getMethod() == null || example.getMethod().isBlank())
                    throw new IllegalArgumentException("Add an HTTP method to the Example request.");
                // This passes when either the example path or the raw url is non-blank. For
                // example, a blank path with url "/orders" is accepted.
                if ((example.getPath() == null || example.getPath().isBlank())
                        && (path == null || path.isBlank()))
                    throw new IllegalArgumentException("Add a path to the Example request.");
                request = new HttpRequestLog("http", example.getMethod(), path, example.getPath(),
                        example.getQueryTemplate(), example.getHeaders(), example.getBodyTemplate(), path);
            } else if ("kafka".equalsIgnoreCase(draft.getTransport())) {
                if (example.getTopic() == null || example.getTopic().isBlank())
                    throw new IllegalArgumentException("Add a topic to the Example request.");
                // Partition and offset are taken only when present and non-null, otherwise null. A
                // non-numeric node yields 0 through Jackson's intValue/longValue.
                request = new KafkaRequestLog("kafka", example.getTopic(),
                        sample.hasNonNull("partition") ? sample.path("partition").intValue() : null,
                        sample.hasNonNull("offset") ? sample.path("offset").longValue() : null,
                        example.getKey(), example.getBodyTemplate(), example.getHeaders());
            } else {
                // A LinkedHashMap keeps the sample's property order. Each value is converted to
                // plain Java maps, lists, strings or numbers, and messageType is also passed on
                // its own.
                var fields = new LinkedHashMap<String, Object>();
                sample.properties().forEach(field -> fields.put(field.getKey(),
                        mapper.convertValue(field.getValue(), Object.class)));
                request = new GenericRequestLog(draft.getTransport(), draft.getEndpoint(),
                        TemplateSampleMessageFactory.text(sample.get("messageType")), fields);
            }
            // The request is replayed against the decoded draft, not a stored template.
            return replay.retryDraft(LogEntry.of("mock", null, request, null), draft);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Invalid template: " + exception.getMessage(), exception);
        }
    }
}
