/*
 * Converts mock templates between JSON documents and MockTemplate objects while keeping the
 * document's shape. Reading takes each value from a nested settings, request, requestSample or
 * response block, falling back to flat root-level keys. It records which canonical paths were
 * present and keeps the parsed root as the template's source JSON. Writing rebuilds the nested
 * layout, gating every field through the template's shouldWriteJsonField, then copies back source
 * keys the rebuilt tree lacks, so unrecognised keys survive a read-write round trip. Every write
 * uses one pretty-printed format with two-space indentation.
 */
package com.solletor.template.repository;

import com.solletor.mock.model.CallbackDefinition;
import com.solletor.mock.model.RequestMatcherDefinition;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.model.TemplateVariable;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.core.util.Separators;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Preserves template JSON shape while adding existing values to the canonical tree. */
public final class MockTemplateJsonCodec {
  /**
   * Type tokens reused by convert so Jackson keeps the generic element types when turning nodes
   * into lists and maps.
   */
  private static final TypeReference<List<String>> STRING_LIST = new TypeReference<>() {};
  private static final TypeReference<Map<String, String>> STRING_MAP = new TypeReference<>() {};
  private static final TypeReference<List<TemplateVariable>> VARIABLES = new TypeReference<>() {};
  private static final TypeReference<List<CallbackDefinition>> CALLBACKS = new TypeReference<>() {};
  private static final TypeReference<List<RequestMatcherDefinition>> MATCHERS = new TypeReference<>() {};
  /**
   * Shared by every parse, conversion and write; each write wraps it in a new writer carrying the
   * canonical printer.
   */
  private final ObjectMapper objectMapper;

  public MockTemplateJsonCodec(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  /**
   * Parses and delegates; a root that is not a JSON object, such as an array, is rejected by
   * fromTree with an IOException.
   */
  public MockTemplate read(String json) throws IOException {
    return fromTree(objectMapper.readTree(json));
  }

  public MockTemplate read(File file) throws IOException {
    return fromTree(objectMapper.readTree(file));
  }

  /**
   * The node is not copied here; fromTree stores this same reference through setSourceJson.
   */
  public MockTemplate read(JsonNode document) throws IOException {
    return fromTree(document);
  }

  /** Returns the raw root object without parsing it into a template. */
  public JsonNode readTree(String json) throws IOException {
    // Unlike read, this only checks the root type, so any object passes whatever keys it holds.
    JsonNode root = objectMapper.readTree(json);
    if (root == null || !root.isObject()) {
      throw new IOException("Mock template must be a JSON object");
    }
    return root;
  }

  public void write(File file, MockTemplate template) throws IOException {
    // The tree is rebuilt from the template on each call, so the file reflects current template
    // values plus whatever preserveExistingFields copies back.
    canonicalWriter().writeValue(file, toTree(template));
  }

  public String write(MockTemplate template) throws IOException {
    return canonicalWriter().writeValueAsString(toTree(template));
  }

  /** Writes a list of templates as a JSON array. */
  public String write(List<MockTemplate> templates) throws IOException {
    ArrayNode documents = objectMapper.createArrayNode();
    // A null list is written as an empty array rather than failing.
    if (templates != null) {
      templates.forEach(template -> documents.add(toTree(template)));
    }
    return canonicalWriter().writeValueAsString(documents);
  }

  public void write(File file, JsonNode document) throws IOException {
    // The node is written exactly as given, only reformatted; no gating or merging takes place.
    canonicalWriter().writeValue(file, document);
  }

  public String write(JsonNode document) throws IOException {
    return canonicalWriter().writeValueAsString(document);
  }

  private ObjectWriter canonicalWriter() {
    // Overrides the field-value spacing so pairs print as "key": value, with a space only after
    // the colon.
    DefaultPrettyPrinter printer =
        new DefaultPrettyPrinter(
            Separators.createDefaultInstance()
                .withObjectFieldValueSpacing(Separators.Spacing.AFTER));
    // Using one indenter for arrays as well puts each array element on its own indented line,
    // instead of Jackson's default single-line arrays.
    DefaultIndenter indenter = new DefaultIndenter("  ", "\n");
    printer.indentObjectsWith(indenter);
    printer.indentArraysWith(indenter);
    return objectMapper.writer(printer);
  }

  /**
   * Builds settings first, then the request, sample and response fields for the chosen transport,
   * then shared fields. It drops empty blocks the template does not ask for, swaps the response
   * object for an array when a sequence is used, and finally merges in source keys.
   */
  ObjectNode toTree(MockTemplate template) {
    ObjectNode root = objectMapper.createObjectNode();
    // ObjectNode keeps insertion order, so the blocks come out as settings, request,
    // requestSample, response, followed by variables and callbacks.
    ObjectNode settings = root.putObject("settings");
    // Each put passes the dotted canonical path, used for gating, and the short key written inside
    // the block.
    put(template, settings, "settings.id", "id", template.getId());
    put(template, settings, "settings.name", "name", template.getName());
    put(template, settings, "settings.fileName", "fileName", template.getFileName());
    put(template, settings, "settings.created", "created", template.getCreated());
    put(template, settings, "settings.updated", "updated", template.getUpdated());
    put(template, settings, "settings.enabled", "enabled", template.getEnabled());
    put(
        template,
        settings,
        "settings.loggingEnabled",
        "loggingEnabled",
        template.getLoggingEnabled());
    put(template, settings, "settings.tags", "tags", template.getTags());
    put(template, settings, "settings.folder", "folder", template.getFolder());
    // A null transport is written as "http", but a blank string is kept and then matches neither
    // protocol below.
    String transport = template.getTransport() == null ? "http" : template.getTransport();
    boolean builtInHttp = "http".equalsIgnoreCase(transport);
    // Any other transport, for example "grpc", sets neither flag, so only matchers, delays,
    // variables and callbacks are built and the rest comes back through the custom-transport
    // merge.
    boolean builtInKafka = "kafka".equalsIgnoreCase(transport);
    put(template, settings, "settings.transport", "transport", transport);
    put(template, settings, "settings.endpoint", "endpoint", template.getEndpoint());
    put(
        template,
        settings,
        "settings.customHandler",
        "customHandler",
        template.getCustomHandler());

    // All three blocks are attached now, even for custom transports; removeAbsentEmptyBlock drops
    // those left empty.
    ObjectNode request = root.putObject("request");
    ObjectNode sample = root.putObject("requestSample");
    ObjectNode response = root.putObject("response");
    if (builtInKafka) {
      put(template, request, "request.topic", "topic", template.getKafkaRequestTopic());
      put(template, request, "request.keyRegex", "keyRegex",
          template.getKafkaRequestKeyRegex());
      put(template, request, "request.bodyRegex", "bodyRegex",
          template.getKafkaRequestBodyRegex());
      put(template, sample, "requestSample.topic", "topic",
          template.getRequestSample().getTopic());
      put(template, sample, "requestSample.key", "key", template.getRequestSample().getKey());
      put(template, response, "response.topic", "topic",
          template.getKafkaResponseTopic());
      put(template, response, "response.key", "key",
          template.getKafkaResponseKeyTemplate());
      put(template, response, "response.body", "body",
          template.getKafkaResponseBodyTemplate());
      // Kafka headers use the same response.headers key as HTTP; only one branch runs, so they
      // never collide.
      put(template, response, "response.headers", "headers",
          template.getKafkaResponseHeaders());
    } else if (builtInHttp) {
      put(template, request, "request.method", "method", template.getMethod());
      put(template, request, "request.pathRegex", "pathRegex",
          template.getPathRegex());
      put(template, sample, "requestSample.method", "method",
          template.getRequestSample().getMethod());
      put(template, sample, "requestSample.path", "path",
          template.getRequestSample().getPath());
      // The query template is only built for HTTP; for Kafka a source requestSample.queryTemplate
      // is still copied back by the merge, which does not exclude that key.
      put(template, sample, "requestSample.queryTemplate", "queryTemplate",
          template.getQueryTemplate());
      put(template, response, "response.status", "status",
          template.getResponseStatus());
      put(template, response, "response.headers", "headers",
          template.getResponseHeaders());
      put(template, response, "response.body", "body",
          template.getResponseBodyTemplate());
    }
    // Matchers are written for every transport, including custom ones.
    put(template, request, "request.matchers", "matchers",
        template.getRequestMatchers());
    if (builtInHttp || builtInKafka) {
      put(template, sample, "requestSample.headers", "headers",
          template.getRequestSample().getHeaders());
      put(template, sample, "requestSample.bodyTemplate", "bodyTemplate",
          template.getRequestBodyTemplate());
    }
    // Delays go into the response object; for HTTP sequences they reach the first document through
    // setAll below.
    put(template, response, "response.delayMs", "delayMs", template.getDelayMs());
    put(template, response, "response.minDelayMs", "minDelayMs", template.getMinDelayMs());
    put(template, response, "response.maxDelayMs", "maxDelayMs", template.getMaxDelayMs());
    put(template, root, "variables", "variables", template.getVariables());
    put(template, root, "callbacks", "callbacks", template.getCallbacks());
    // Removal runs before the sequence step, so an emptied response object may be removed and the
    // array then added in its place.
    removeAbsentEmptyBlock(template, root, "settings", settings);
    removeAbsentEmptyBlock(template, root, "request", request);
    removeAbsentEmptyBlock(template, root, "requestSample", sample);
    removeAbsentEmptyBlock(template, root, "response", response);
    // A sequence is also kept when the documents list is empty but the source used an array, so
    // the layout does not flip to an object.
    if (usesResponseSequence(template)) {
      ArrayNode documents = objectMapper.valueToTree(template.getResponseDocuments());
      // setAll overwrites matching keys in the first document with the canonical values, so edited
      // status, headers, body or delays win over the stored copy. Kafka documents are written
      // unchanged. With an empty list get(0) is null, the pattern match fails and "response": []
      // is written.
      if (builtInHttp && documents.get(0) instanceof ObjectNode first) {
        first.setAll(response);
      }
      // If the response key was removed above, the array is appended after variables and callbacks
      // instead of keeping its earlier position.
      root.set("response", documents);
    }
    // Runs last because mergeFields only fills keys that are still missing, so canonical values
    // always take precedence over source copies.
    preserveExistingFields(root, template.getSourceJson(), builtInHttp || builtInKafka);
    return root;
  }

  /** True when the template has response documents or its source used a response array. */
  private boolean usesResponseSequence(MockTemplate template) {
    // A source with a root "responses" array also counts, so that key is written back as a
    // "response" array; both merge branches exclude "responses".
    if (template.getResponseDocuments() != null && !template.getResponseDocuments().isEmpty()) {
      return true;
    }
    JsonNode source = template.getSourceJson();
    return source != null
        && (source.path("response").isArray() || source.path("responses").isArray());
  }

  /**
   * For each value the first present candidate wins, nested key before root key. With both
   * settings.name "a" and root name "b", the name is "a".
   */
  private MockTemplate fromTree(JsonNode root) throws IOException {
    if (root == null || !root.isObject()) {
      throw new IOException("Mock template must be a JSON object");
    }
    MockTemplate template = new MockTemplate();
    // path yields a MissingNode for absent blocks, so get below returns null on it and the root
    // fallback applies; a scalar block behaves the same way.
    JsonNode settings = root.path("settings");
    JsonNode request = root.path("request");
    JsonNode sample = root.path("requestSample");
    JsonNode response = root.path("response");
    // first treats an explicit JSON null as present, so settings.id: null hides a root id, and
    // text turns it into a null id.
    template.setId(text(first(settings.get("id"), root.get("id"))));
    template.setName(text(first(settings.get("name"), root.get("name"))));
    template.setFileName(text(first(settings.get("fileName"), root.get("fileName"))));
    template.setCreated(text(first(settings.get("created"), root.get("created"))));
    template.setUpdated(text(first(settings.get("updated"), root.get("updated"))));
    setBoolean(
        first(settings.get("enabled"), root.get("enabled")),
        template::setEnabled);
    setBoolean(
        first(settings.get("loggingEnabled"), root.get("loggingEnabled")),
        template::setLoggingEnabled);
    JsonNode tags = first(settings.get("tags"), root.get("tags"));
    // Tags are only set when some candidate exists, leaving the template default otherwise.
    if (present(tags)) {
      template.setTags(convert(tags, STRING_LIST));
    }
    template.setFolder(text(first(settings.get("folder"), root.get("folder"))));
    String transport = text(first(settings.get("transport"), root.get("transport")));
    // A missing or blank transport, for example "  ", becomes "http".
    template.setTransport(transport == null || transport.isBlank() ? "http" : transport);
    template.setEndpoint(text(first(settings.get("endpoint"), root.get("endpoint"))));
    template.setCustomHandler(
        text(first(settings.get("customHandler"), root.get("customHandler"))));

    boolean builtInKafka = "kafka".equalsIgnoreCase(template.getTransport());
    boolean builtInHttp = "http".equalsIgnoreCase(template.getTransport());
    // Resolved before any protocol field is read, so an invalid HTTP response array fails the
    // whole read.
    JsonNode primaryResponse = primaryResponse(response, builtInHttp);
    if (builtInKafka) {
      template.setKafkaRequestTopic(
          text(first(request.get("topic"), root.get("kafkaRequestTopic"))));
      template.setKafkaRequestKeyRegex(text(first(request.get("keyRegex"),
          root.get("kafkaRequestKeyRegex"))));
      template.setKafkaRequestBodyRegex(text(first(request.get("bodyRegex"),
          root.get("kafkaRequestBodyRegex"))));
      // The sample topic falls back to the root request topic, so a flat document fills both the
      // request topic and the sample topic from kafkaRequestTopic.
      template.getRequestSample().setTopic(
          text(first(sample.get("topic"), root.get("kafkaRequestTopic"))));
      template.getRequestSample().setKey(
          text(first(sample.get("key"), root.get("kafkaRequestKey"))));
      template.setKafkaResponseTopic(
          text(first(primaryResponse.get("topic"), root.get("kafkaResponseTopic"))));
      // Three aliases, first present wins: response.key beats response.keyTemplate, which beats
      // the root kafkaResponseKeyTemplate.
      template.setKafkaResponseKeyTemplate(
          text(first(primaryResponse.get("key"), primaryResponse.get("keyTemplate"),
              root.get("kafkaResponseKeyTemplate"))));
      template.setKafkaResponseBodyTemplate(
          text(first(primaryResponse.get("body"), primaryResponse.get("bodyTemplate"),
              root.get("kafkaResponseBodyTemplate"))));
      JsonNode headers = first(primaryResponse.get("headers"), root.get("kafkaResponseHeaders"));
      if (present(headers)) {
        template.setKafkaResponseHeaders(convert(headers, STRING_MAP));
      }
    } else if (builtInHttp) {
      template.setMethod(text(first(request.get("method"), root.get("method"))));
      template.setPathRegex(text(first(request.get("pathRegex"), root.get("pathRegex"))));
      // The sample method also falls back to request.method, then to the root method.
      template.getRequestSample().setMethod(
          text(first(sample.get("method"), request.get("method"), root.get("method"))));
      template.getRequestSample().setPath(
          text(first(sample.get("path"), root.get("pathTemplate"))));
      JsonNode status = first(primaryResponse.get("status"), root.get("responseStatus"));
      // Only numeric nodes within int range pass; a string "200" or an explicit null leaves the
      // status unset.
      if (present(status) && status.canConvertToInt()) {
        template.setResponseStatus(status.asInt());
      }
      JsonNode headers = first(primaryResponse.get("headers"), root.get("responseHeaders"));
      if (present(headers)) {
        template.setResponseHeaders(convert(headers, STRING_MAP));
      }
      template.setResponseBodyTemplate(text(first(primaryResponse.get("body"),
          primaryResponse.get("bodyTemplate"),
          primaryResponse.get("responseBodyTemplate"),
          root.get("responseBodyTemplate"))));
    }
    // Query, body and request headers are read for both built-in protocols; custom transports keep
    // them only in the source JSON.
    if (builtInHttp || builtInKafka) {
      template.setQueryTemplate(
          text(first(sample.get("queryTemplate"), sample.get("query"),
              request.get("queryTemplate"),
              root.get("queryTemplate"))));
      template.setRequestBodyTemplate(text(first(sample.get("bodyTemplate"),
          sample.get("body"), request.get("bodyTemplate"),
          request.get("requestBodyTemplate"), root.get("requestBodyTemplate"))));
      JsonNode requestHeaders =
          first(sample.get("headers"), root.get("requestHeaders"), root.get("kafkaRequestHeaders"));
      if (present(requestHeaders)) {
        template.getRequestSample().setHeaders(convert(requestHeaders, STRING_MAP));
      }
    }
    // An array under response is the sequence; otherwise a root "responses" key is used, and it is
    // ignored when response is already an array.
    JsonNode responseSequence = response.isArray() ? response : root.get("responses");
    if (present(responseSequence)) {
      // A present non-array value such as "responses": {} or "responses": null stops the read
      // here.
      if (!responseSequence.isArray()) {
        throw new IOException("Template response sequence must be a JSON array");
      }
      List<JsonNode> responseDocuments = new ArrayList<>();
      // Deep copies keep the stored documents independent of the source tree kept on the template.
      responseSequence.forEach(item -> responseDocuments.add(item.deepCopy()));
      template.setResponseDocuments(responseDocuments);
    }
    JsonNode variables = root.get("variables");
    if (present(variables)) {
      // Variables are converted before matcher migration, which looks existing variables up by
      // name and may overwrite or append to them.
      template.setVariables(convert(variables, VARIABLES));
    }
    JsonNode matchers =
        first(request.get("matchers"), request.get("requestMatchers"), root.get("requestMatchers"));
    if (present(matchers)) {
      template.setRequestMatchers(convert(matchers, MATCHERS));
      migrateLegacyMatcherVariables(matchers, template);
    }
    setLong(
        first(primaryResponse.get("delayMs"), root.get("delayMs")),
        template::setDelayMs);
    setLong(
        first(primaryResponse.get("minDelayMs"), root.get("minDelayMs")),
        template::setMinDelayMs);
    setLong(
        first(primaryResponse.get("maxDelayMs"), root.get("maxDelayMs")),
        template::setMaxDelayMs);
    JsonNode callbacks = root.get("callbacks");
    if (present(callbacks)) {
      template.setCallbacks(convert(callbacks, CALLBACKS));
      // Runs after conversion so each callback's mediaType is folded into its headers on the
      // loaded objects.
      migrateLegacyCallbackMediaTypes(template.getCallbacks());
    }
    // The present-field set is computed from the raw root before it is stored as source JSON.
    template.setPresentJsonFields(canonicalFields(root));
    template.setSourceJson(root);
    return template;
  }

  /** Returns the response object, or the first item of a response array; HTTP allows only one. */
  private JsonNode primaryResponse(JsonNode response, boolean builtInHttp) throws IOException {
    if (!response.isArray()) {
      return response;
    }
    if (builtInHttp && response.size() > 1) {
      throw new TemplateValidationException(
          "HTTP templates support one response. Use a response object instead of an array.");
    }
    if (response.isEmpty()) {
      if (builtInHttp) {
        throw new TemplateValidationException(
            "HTTP template response array must contain one response object");
      }
      return objectMapper.createObjectNode();
    }
    JsonNode firstResponse = response.get(0);
    if (!firstResponse.isObject()) {
      throw new TemplateValidationException(
          "Template response array items must be JSON objects");
    }
    return firstResponse;
  }

  /**
   * For custom transports only the block keys are excluded at the root, so flat keys such as
   * method are copied back verbatim and blocks merge without exclusions. For built-in transports
   * the flat keys are excluded because their values were moved into blocks, and alias keys inside
   * blocks are excluded so they do not reappear beside the canonical key.
   */
  private void preserveExistingFields(ObjectNode target, JsonNode source, boolean builtInProtocol) {
    if (source == null || !source.isObject()) {
      return;
    }
    if (!builtInProtocol) {
      mergeFields(
          target,
          source,
          Set.of("settings", "request", "requestSample", "response", "responses", "variables",
              "callbacks"));
      mergeBlock(target, source, "settings", Set.of());
      mergeBlock(target, source, "request", Set.of());
      mergeBlock(target, source, "requestSample", Set.of());
      mergeBlock(target, source, "response", Set.of());
      // Array contents are merged item by item by position, never by identity.
      mergeArrayItems(target.path("request").path("matchers"),
          source.path("request").path("matchers"), Set.of());
      mergeArrayItems(target.path("variables"), source.path("variables"), Set.of());
      mergeArrayItems(target.path("callbacks"), source.path("callbacks"), Set.of());
      return;
    }
    mergeFields(
        target,
        source,
        Set.of(
            "settings",
            "request",
            "requestSample",
            "response",
            "responses",
            "id",
            "name",
            "fileName",
            "created",
            "updated",
            "enabled",
            "loggingEnabled",
            "tags",
            "folder",
            "transport",
            "endpoint",
            "customHandler",
            "method",
            "pathRegex",
            "kafkaRequestTopic",
            "kafkaRequestKey",
            "kafkaRequestKeyRegex",
            "kafkaRequestBodyRegex",
            "pathTemplate",
            "queryTemplate",
            "requestBodyTemplate",
            "requestHeaders",
            "kafkaRequestHeaders",
            "requestMatchers",
            "responseStatus",
            "responseHeaders",
            "responseBodyTemplate",
            "kafkaResponseTopic",
            "kafkaResponseKeyTemplate",
            "kafkaResponseBodyTemplate",
            "kafkaResponseHeaders",
            "delayMs",
            "minDelayMs",
            "maxDelayMs",
            "variables",
            "callbacks"));
    mergeBlock(target, source, "settings", Set.of());
    mergeBlock(
        target,
        source,
        "request",
        Set.of(
            "requestMatchers",
            "queryTemplate",
            "bodyTemplate",
            "requestBodyTemplate"));
    mergeBlock(target, source, "requestSample", Set.of("query", "body"));
    mergeBlock(
        target,
        source,
        "response",
        Set.of("keyTemplate", "bodyTemplate", "responseBodyTemplate"));
    // The matcher's "variable" key is dropped because reading moved it into a template variable.
    mergeArrayItems(
        target.path("request").path("matchers"),
        source.path("request").path("matchers"),
        Set.of("variable"));
    mergeArrayItems(target.path("variables"), source.path("variables"), Set.of());
    // mediaType is dropped because reading moved it into a Content-Type header; the two template
    // aliases are dropped as well.
    mergeArrayItems(
        target.path("callbacks"),
        source.path("callbacks"),
        Set.of("bodyTemplate", "keyTemplate", "mediaType"));
  }

  /**
   * Returns without merging when the source block is not an object or the target holds an array (a
   * response sequence). A missing target block is created, so a block removed as empty returns
   * carrying only source keys, for example "request": {"x": 1}.
   */
  private void mergeBlock(ObjectNode target, JsonNode source, String field, Set<String> excluded) {
    JsonNode sourceBlock = source.get(field);
    if (sourceBlock == null || !sourceBlock.isObject()) {
      return;
    }
    JsonNode targetBlock = target.get(field);
    if (targetBlock != null && targetBlock.isArray()) {
      return;
    }
    ObjectNode targetObject =
        targetBlock instanceof ObjectNode object ? object : target.putObject(field);
    mergeFields(targetObject, sourceBlock, excluded);
  }

  /**
   * Only the first min(target, source) positions are paired, so with two target matchers and three
   * source matchers the third source item is not restored; non-object items are skipped.
   */
  private void mergeArrayItems(JsonNode target, JsonNode source, Set<String> excluded) {
    if (!target.isArray() || !source.isArray()) {
      return;
    }
    int count = Math.min(target.size(), source.size());
    for (int index = 0; index < count; index++) {
      JsonNode targetItem = target.get(index);
      JsonNode sourceItem = source.get(index);
      if (targetItem instanceof ObjectNode targetObject && sourceItem.isObject()) {
        mergeFields(targetObject, sourceItem, excluded);
      }
    }
  }

  /**
   * Existing target keys are never replaced, including a JSON null written by put. Copies are deep
   * so the output tree shares no nodes with the source.
   */
  private void mergeFields(ObjectNode target, JsonNode source, Set<String> excluded) {
    source.forEachEntry(
        (key, value) -> {
          if (!excluded.contains(key) && !target.has(key)) {
            target.set(key, value.deepCopy());
          }
        });
  }

  /**
   * Records a dotted path for each canonical field with any present alias, mostly mirroring the
   * candidate lists in fromTree. Unlike fromTree, requestSample.method is checked alone.
   * "variables" is also recorded when a matcher names a variable, since migration will create
   * variables from it.
   */
  private Set<String> canonicalFields(JsonNode root) {
    Set<String> fields = new LinkedHashSet<>();
    JsonNode settings = root.path("settings");
    JsonNode request = root.path("request");
    JsonNode sample = root.path("requestSample");
    // For an empty array path(0) is a MissingNode, so no response field is marked from it.
    JsonNode response =
        root.path("response").isArray() ? root.path("response").path(0) : root.path("response");
    markObject(fields, root, "settings");
    markObject(fields, root, "request");
    markObject(fields, root, "requestSample");
    markObject(fields, root, "response");
    mark(fields, "settings.id", settings.get("id"), root.get("id"));
    mark(fields, "settings.name", settings.get("name"), root.get("name"));
    mark(fields, "settings.fileName", settings.get("fileName"), root.get("fileName"));
    mark(fields, "settings.created", settings.get("created"), root.get("created"));
    mark(fields, "settings.updated", settings.get("updated"), root.get("updated"));
    mark(fields, "settings.enabled", settings.get("enabled"), root.get("enabled"));
    mark(
        fields,
        "settings.loggingEnabled",
        settings.get("loggingEnabled"),
        root.get("loggingEnabled"));
    mark(fields, "settings.tags", settings.get("tags"), root.get("tags"));
    mark(fields, "settings.folder", settings.get("folder"), root.get("folder"));
    mark(
        fields,
        "settings.transport",
        settings.get("transport"),
        root.get("transport"));
    mark(fields, "settings.endpoint", settings.get("endpoint"), root.get("endpoint"));
    mark(
        fields,
        "settings.customHandler",
        settings.get("customHandler"),
        root.get("customHandler"));
    mark(fields, "request.method", request.get("method"), root.get("method"));
    mark(fields, "request.pathRegex", request.get("pathRegex"), root.get("pathRegex"));
    mark(fields, "request.topic", request.get("topic"), root.get("kafkaRequestTopic"));
    mark(
        fields,
        "request.keyRegex",
        request.get("keyRegex"),
        root.get("kafkaRequestKeyRegex"));
    mark(
        fields,
        "request.bodyRegex",
        request.get("bodyRegex"),
        root.get("kafkaRequestBodyRegex"));
    mark(
        fields,
        "request.matchers",
        request.get("matchers"),
        request.get("requestMatchers"),
        root.get("requestMatchers"));
    mark(fields, "requestSample.method", sample.get("method"));
    mark(
        fields,
        "requestSample.path",
        sample.get("path"),
        root.get("pathTemplate"));
    mark(fields, "requestSample.topic", sample.get("topic"));
    mark(
        fields,
        "requestSample.key",
        sample.get("key"),
        root.get("kafkaRequestKey"));
    mark(
        fields,
        "requestSample.queryTemplate",
        sample.get("queryTemplate"),
        sample.get("query"),
        request.get("queryTemplate"),
        root.get("queryTemplate"));
    mark(
        fields,
        "requestSample.bodyTemplate",
        sample.get("bodyTemplate"),
        sample.get("body"),
        request.get("bodyTemplate"),
        request.get("requestBodyTemplate"),
        root.get("requestBodyTemplate"));
    mark(
        fields,
        "requestSample.headers",
        sample.get("headers"),
        root.get("requestHeaders"),
        root.get("kafkaRequestHeaders"));
    mark(fields, "response.status", response.get("status"), root.get("responseStatus"));
    mark(
        fields,
        "response.topic",
        response.get("topic"),
        root.get("kafkaResponseTopic"));
    mark(
        fields,
        "response.key",
        response.get("key"),
        response.get("keyTemplate"),
        root.get("kafkaResponseKeyTemplate"));
    mark(
        fields,
        "response.body",
        response.get("body"),
        response.get("bodyTemplate"),
        response.get("responseBodyTemplate"),
        root.get("responseBodyTemplate"),
        root.get("kafkaResponseBodyTemplate"));
    mark(
        fields,
        "response.headers",
        response.get("headers"),
        root.get("responseHeaders"),
        root.get("kafkaResponseHeaders"));
    mark(fields, "response.delayMs", response.get("delayMs"), root.get("delayMs"));
    mark(fields, "response.minDelayMs", response.get("minDelayMs"), root.get("minDelayMs"));
    mark(fields, "response.maxDelayMs", response.get("maxDelayMs"), root.get("maxDelayMs"));
    mark(fields, "variables", root.get("variables"));
    mark(fields, "callbacks", root.get("callbacks"));
    JsonNode matchers = first(
        request.get("matchers"),
        request.get("requestMatchers"),
        root.get("requestMatchers"));
    if (matchers != null && matchers.isArray()) {
      for (JsonNode matcher : matchers) {
        if (present(matcher.get("variable"))) {
          fields.add("variables");
          break;
        }
      }
    }
    return fields;
  }

  /**
   * Any present value counts, including null or a scalar.
   */
  private void markObject(Set<String> fields, JsonNode root, String name) {
    if (present(root.get(name))) {
      fields.add(name);
    }
  }

  /**
   * Order does not matter here; one present candidate, even an explicit null, marks the path.
   */
  private void mark(Set<String> fields, String path, JsonNode... candidates) {
    for (JsonNode candidate : candidates) {
      if (present(candidate)) {
        fields.add(path);
        return;
      }
    }
  }

  private void removeAbsentEmptyBlock(
      MockTemplate template,
      ObjectNode root,
      String field,
      ObjectNode block) {
    // An empty block is kept only when the template still asks for its path, for example when the
    // source had an empty "request": {}.
    if (block.isEmpty() && !template.shouldWriteJsonField(field)) {
      root.remove(field);
    }
  }

  /**
   * Example: mediaType "application/json" with headers {"content-type": "text/plain"} keeps
   * text/plain, because the key check ignores case; with no headers a new map gets Content-Type
   * application/json. Either way mediaType is cleared.
   */
  private void migrateLegacyCallbackMediaTypes(List<CallbackDefinition> callbacks) {
    if (callbacks == null) {
      return;
    }
    for (CallbackDefinition callback : callbacks) {
      if (callback == null) {
        continue;
      }
      String legacyMediaType = callback.getMediaType();
      if (legacyMediaType == null || legacyMediaType.isBlank()) {
        continue;
      }
      Map<String, String> headers = callback.getHeaders();
      if (headers == null) {
        headers = new LinkedHashMap<>();
        callback.setHeaders(headers);
      }
      boolean hasContentType =
          headers.keySet().stream().anyMatch("Content-Type"::equalsIgnoreCase);
      if (!hasContentType) {
        headers.put("Content-Type", legacyMediaType);
      }
      callback.setMediaType(null);
    }
  }

  private void migrateLegacyMatcherVariables(JsonNode matchers, MockTemplate template) {
    if (!matchers.isArray()) {
      return;
    }
    // The list is created even when no matcher names a variable.
    if (template.getVariables() == null) {
      template.setVariables(new ArrayList<>());
    }
    for (JsonNode matcher : matchers) {
      String variableName = text(matcher.get("variable"));
      if (variableName == null || variableName.isBlank()) {
        continue;
      }
      TemplateVariable variable = template.getVariables().stream()
          .filter(item -> item != null && variableName.equals(item.getName()))
          .findFirst()
          .orElse(null);
      // A variable with a non-blank source other than "generated" was set elsewhere and is left
      // untouched; a generated or sourceless one is overwritten with the matcher's regex.
      if (variable != null && variable.getSource() != null
          && !variable.getSource().isBlank()
          && !"generated".equals(variable.getSource())) {
        continue;
      }
      if (variable == null) {
        variable = new TemplateVariable();
        variable.setName(variableName);
        template.getVariables().add(variable);
      }
      variable.setSource(variableSourceForMatcher(text(matcher.get("location"))));
      String regex = text(matcher.get("regex"));
      variable.setRegex(regex);
      variable.setGroup(captureGroup(regex));
      // The generator is cleared because the value now comes from the request.
      variable.setGenerator(null);
    }
  }

  /**
   * Examples: null gives "request.body", "header: X-Id" and "headers.X-Id" both give
   * "request.header.X-Id", "query.id" gives "request.query.id", and "request.path" stays as is.
   */
  private String variableSourceForMatcher(String location) {
    if (location == null || location.isBlank()) {
      return "request.body";
    }
    String normalized = location.trim();
    if (normalized.startsWith("header:")) {
      return "request.header." + normalized.substring("header:".length()).trim();
    }
    if (normalized.startsWith("headers.")) {
      return "request.header." + normalized.substring("headers.".length()).trim();
    }
    return normalized.startsWith("request.") ? normalized : "request." + normalized;
  }

  /**
   * "id=(\\d+)" yields 1 and "\\d+" yields 0; non-capturing groups like (?:a) do not count. An
   * invalid pattern makes compile throw, and group 1 is returned.
   */
  private int captureGroup(String regex) {
    if (regex == null || regex.isBlank()) {
      return 0;
    }
    try {
      return Pattern.compile(regex).matcher("").groupCount() > 0 ? 1 : 0;
    } catch (RuntimeException e) {
      return 1;
    }
  }

  /**
   * Returns the first node that exists, even an explicit null, or null when none does.
   */
  private JsonNode first(JsonNode... nodes) {
    for (JsonNode node : nodes) {
      if (present(node)) {
        return node;
      }
    }
    return null;
  }

  private boolean present(JsonNode node) {
    return node != null && !node.isMissingNode();
  }

  private String text(JsonNode node) {
    // Scalars become their text form, so a number 200 becomes "200".
    return node == null || node.isNull() ? null : node.asText();
  }

  private <T> T convert(JsonNode node, TypeReference<T> type) {
    return objectMapper.convertValue(node, type);
  }

  /**
   * A missing node leaves the setter uncalled, keeping the template default; an explicit null
   * passes null; Jackson coerces other values, so a number 0 becomes false.
   */
  private void setBoolean(JsonNode node, Consumer<Boolean> setter) {
    if (present(node)) {
      setter.accept(node.isNull() ? null : node.asBoolean());
    }
  }

  /**
   * Non-numeric text such as "abc" is coerced to 0, while "250" becomes 250.
   */
  private void setLong(JsonNode node, Consumer<Long> setter) {
    if (present(node)) {
      setter.accept(node.isNull() ? null : node.asLong());
    }
  }

  private JsonNode tree(Object value) {
    return objectMapper.valueToTree(value);
  }

  private void put(
      MockTemplate template,
      ObjectNode node,
      String path,
      String field,
      Object value) {
    // Gated by the full dotted path, so one settings field can be skipped without affecting the
    // others.
    if (!template.shouldWriteJsonField(path)) {
      return;
    }
    // A null value is written as an explicit JSON null only when the template tracks present
    // fields; otherwise the key is omitted.
    if (value == null) {
      if (template.tracksPresentJsonFields()) {
        node.putNull(field);
      }
      return;
    }
    node.set(field, tree(value));
  }
}
