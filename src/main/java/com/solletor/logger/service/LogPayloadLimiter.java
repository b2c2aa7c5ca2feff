/*
 * Caps the request and response payloads stored in a log entry, measured in UTF-8 bytes. trim
 * checks the types of the request and response and rebuilds HTTP and Kafka records with a
 * shortened body and generic records with shortened fields, then sets them back on the entry.
 * Other types and null values are left as they are. trimFields and prefix do the cutting, and
 * prefix never splits a character.
 */
package com.solletor.logger.service;

import com.solletor.logger.model.GenericRequestLog;
import com.solletor.logger.model.GenericResponseLog;
import com.solletor.logger.model.HttpRequestLog;
import com.solletor.logger.model.HttpResponseLog;
import com.solletor.logger.model.KafkaRequestLog;
import com.solletor.logger.model.KafkaResponseLog;
import com.solletor.logger.model.LogEntry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

final class LogPayloadLimiter {

  private LogPayloadLimiter() {
  }

  /**
   * A maxBytes of zero or less turns trimming off; the limit applies to request and response
   * separately, and headers, URLs and the recorded size are copied over unchanged.
   */
  static void trim(LogEntry entry, int maxBytes, ObjectMapper objectMapper) {
    if (maxBytes <= 0) {
      return;
    }
    switch (entry.getRequest()) {
      case HttpRequestLog http ->
          entry.setRequest(new HttpRequestLog(http.getProtocol(), http.getMethod(), http.getUrl(), http.getMockPath(), http.getQuery(), http.getHeaders(), prefix(http.getBody(), maxBytes), http.getOriginalUrl(), http.getSize()));
      case KafkaRequestLog kafka ->
          entry.setRequest(new KafkaRequestLog(kafka.getProtocol(), kafka.getTopic(), kafka.getPartition(), kafka.getOffset(), kafka.getKey(), prefix(kafka.getBody(), maxBytes), kafka.getHeaders(), kafka.getSize()));
      case GenericRequestLog generic ->
          entry.setRequest(new GenericRequestLog(generic.getProtocol(), generic.getEndpoint(), generic.getMessageType(), trimFields(generic.getFields(), maxBytes, objectMapper), generic.getSize()));
      case null, default -> { }
    }
    switch (entry.getResponse()) {
      case HttpResponseLog http ->
          entry.setResponse(new HttpResponseLog(http.getProtocol(), http.getStatus(), http.getHeaders(), prefix(http.getBody(), maxBytes), http.getUpstreamTimeMs(), http.getTotalTimeMs(), http.getProxyOverheadMs(), http.getSize()));
      case KafkaResponseLog kafka ->
          entry.setResponse(new KafkaResponseLog(kafka.getProtocol(), kafka.getTopic(), kafka.getKey(), prefix(kafka.getBody(), maxBytes), kafka.getHeaders(), kafka.getResponseNumber(), kafka.getResponseCount(), kafka.getTotalTimeMs(), kafka.getSize()));
      case GenericResponseLog generic -> {
        var fields = trimFields(generic.protocolFields(), maxBytes, objectMapper);
        entry.setResponse(new GenericResponseLog(generic.getProtocol(), generic.getEndpoint(), generic.getMessageType(), objectMapper.valueToTree(fields), generic.getResponseNumber(), generic.getResponseCount(), generic.getTotalTimeMs(), generic.getSize()));
      }
      case null, default -> { }
    }
  }

  private static Map<String, Object> trimFields(Map<String, Object> fields, int maxBytes, ObjectMapper objectMapper) {
    if (fields == null || fields.isEmpty()) {
      return fields;
    }
    // Works on a copy so the caller's map is left unchanged; "body" and "payload" are each cut on
    // their own.
    Map<String, Object> copy = new LinkedHashMap<>(fields);
    boolean hasPayloadField = false;
    for (String key : new String[]{"body", "payload"}) {
      if (!copy.containsKey(key)) {
        continue;
      }
      hasPayloadField = true;
      Object value = copy.get(key);
      if (value == null) {
        continue;
      }
      // A non-string value is measured by its JSON text and is replaced by a cut string only when
      // too long, so a value that fits keeps its original type.
      String text = value instanceof String str ? str : objectMapper.valueToTree(value).toString();
      String trimmed = prefix(text, maxBytes);
      if (!trimmed.equals(text)) {
        copy.put(key, trimmed);
      }
    }
    // When neither key exists, the whole map is serialized, and if that is too long it becomes a
    // single "body" of cut JSON text; e.g. {"a":"xxxxxxxxxx"} with maxBytes 10 becomes body
    // {"a":"xxxx.
    if (!hasPayloadField) {
      JsonNode node = objectMapper.valueToTree(fields);
      String serialized = node.toString();
      String trimmed = prefix(serialized, maxBytes);
      if (!trimmed.equals(serialized)) {
        return Map.of("body", trimmed);
      }
    }
    return copy;
  }

  /**
   * Returns the longest prefix of the value whose UTF-8 encoding fits in {@code maxBytes},
   * or the value itself if it already fits.
   */
  static String prefix(String value, int maxBytes) {
    if (value == null) {
      return null;
    }
    int end = 0;
    int bytes = 0;
    while (end < value.length()) {
      int cp = value.codePointAt(end);
      // UTF-8 width taken from the code point: 1 byte for ASCII, 2 up to U+07FF, 3 for the rest of
      // the BMP and 4 beyond it; with maxBytes 2, "héllo" keeps only "h" because é needs 2 bytes
      // and just 1 is left.
      int cpBytes = cp <= 0x7F ? 1 : cp <= 0x7FF ? 2 : cp <= 0xFFFF ? 3 : 4;
      if (cpBytes > maxBytes - bytes) {
        break;
      }
      bytes += cpBytes;
      // A supplementary character takes two chars, so the index moves past the whole pair and a
      // surrogate pair is never cut in half.
      end += Character.charCount(cp);
    }
    return end == value.length() ? value : value.substring(0, end);
  }
}
