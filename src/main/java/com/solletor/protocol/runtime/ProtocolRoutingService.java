/*
 * Routes incoming protocol messages to catalog templates by keeping an immutable snapshot of
 * plugin-prepared templates, grouped per protocol and then per routing key, and replacing it whole
 * when the catalog revision or plugin generation changes. find and status call ensureCurrent,
 * which compares the cached snapshot's counters with the live ones and rebuilds under a lock only
 * when they differ, so readers never see a half-built index. build walks the catalog in list
 * order, asks each protocol's plugin to prepare each template, and records failures as snapshot
 * errors instead of aborting. matchDraft prepares one template on the spot and leaves the shared
 * snapshot untouched.
 */
package com.solletor.protocol.runtime;

import com.solletor.mock.model.CallbackDefinition;
import com.solletor.mock.model.HttpMockRequest;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.matching.ProtocolMatcherSet;
import com.solletor.protocol.api.plugin.ProtocolPlugin;
import com.solletor.protocol.api.template.PreparedProtocolTemplate;
import com.solletor.protocol.api.template.ProtocolMatch;
import com.solletor.protocol.builtin.http.HttpProtocolMessageView;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.repository.TemplateCatalog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/** Builds and atomically swaps immutable route indexes when the catalog or plugins change. */
@Service
public class ProtocolRoutingService {

    private static final Logger log = LoggerFactory.getLogger(ProtocolRoutingService.class);

    private final TemplateCatalog catalog;
    private final ProtocolPluginManager pluginManager;
    private final ObjectMapper objectMapper;
    /**
     * Serializes rebuilds so that concurrent callers who all see a stale snapshot build it only
     * once; plain reads of currentSnapshot never take this lock.
     */
    private final Object rebuildLock = new Object();
    /**
     * The empty snapshot carries -1 counters, so unless the catalog and plugin manager also report
     * -1, the first lookup triggers a build.
     */
    private final AtomicReference<RouteSnapshot> currentSnapshot = new AtomicReference<>(
            RouteSnapshot.empty());

    public ProtocolRoutingService(TemplateCatalog catalog,
                                  ProtocolPluginManager pluginManager,
                                  ObjectMapper objectMapper) {
        this.catalog = catalog;
        this.pluginManager = pluginManager;
        this.objectMapper = objectMapper;
    }

    public Optional<ProtocolRouteMatch> findHttp(HttpMockRequest request) {
        return find(new HttpProtocolMessageView(request, objectMapper));
    }

    /** Compiles an unsaved HTTP template without building the complete runtime route snapshot. */
    public Optional<ProtocolRouteMatch> matchDraft(HttpMockRequest request, MockTemplate draft) {
        return matchDraft(new HttpProtocolMessageView(request, objectMapper), draft);
    }

    /** Compiles and matches an unsaved template without building the complete runtime snapshot. */
    public Optional<ProtocolRouteMatch> matchDraft(ProtocolMessageView request,
                                                   MockTemplate draft) {
        // A blank draft endpoint becomes "default" as in build, so such a draft only meets
        // requests whose endpoint is exactly "default"; these cheap checks run before the plugin
        // prepares anything.
        String protocol = normalizeProtocol(draft.getTransport());
        String endpoint = draft.getEndpoint() == null || draft.getEndpoint().isBlank()
                ? "default"
                : draft.getEndpoint();
        if (!draft.isEnabled()
                || !protocol.equals(normalizeProtocol(request.protocol()))
                || !endpointMatches(endpoint, request)) {
            return Optional.empty();
        }

        // Unlike build, which records an unavailable protocol as a snapshot error, a draft whose
        // protocol has no plugin throws IllegalArgumentException.
        ProtocolPlugin plugin = pluginManager.plugin(protocol)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Protocol is not available: " + protocol));
        PreparedProtocolTemplate prepared =
                plugin.prepare(new ModelProtocolTemplateView(draft, objectMapper));
        // A matcher exception reaches the caller here, whereas find logs it and treats the entry
        // as unmatched.
        ProtocolMatch match = prepared.match(request);
        if (!match.matched()) {
            return Optional.empty();
        }
        return Optional.of(new ProtocolRouteMatch(draft, match.variables(), prepareCallbacks(draft)));
    }

    /**
     * Returns the enabled matching template with the lowest catalog order across the buckets the
     * plugin names; e.g. bucket A holds orders 3 and 7 and bucket B holds 5, all matching:
     * scanning A first gives 3, then B stops at 5 since 5 >= 3; scanning B first gives 5, then A
     * replaces it with 3.
     */
    public Optional<ProtocolRouteMatch> find(ProtocolMessageView request) {
        RouteSnapshot snapshot = ensureCurrent();
        ProtocolRoutes protocolRoutes =
                snapshot.protocols().get(normalizeProtocol(request.protocol()));
        // A protocol is absent when it has no plugin or none of its templates prepared
        // successfully.
        if (protocolRoutes == null) {
            return Optional.empty();
        }

        PreparedEntry best = null;
        ProtocolMatch bestMatch = null;
        // The plugin may return several keys for one request; a key with no bucket is skipped.
        for (String key : protocolRoutes.plugin().routingKeys(request)) {
            List<PreparedEntry> entries = protocolRoutes.buckets().get(key);
            if (entries == null) {
                continue;
            }
            for (PreparedEntry entry : entries) {
                // Each bucket lists entries in ascending catalog order because build appends them
                // in that order, so once an entry is not earlier than the current best, nothing
                // after it in this bucket can win.
                if (best != null && entry.order() >= best.order()) {
                    break;
                }
                // The enabled flag is read at request time, so a disabled template still sits in
                // its bucket; entry endpoints are never blank, because build substitutes
                // "default", so this is an exact comparison with the request endpoint.
                if (!entry.template().isEnabled() || !endpointMatches(entry.endpoint(), request)) {
                    continue;
                }
                // A matcher that throws counts as no match, so one failing template does not end
                // the search; the exception is logged at debug level with the template id.
                try {
                    ProtocolMatch match = entry.prepared().match(request);
                    if (match.matched()) {
                        best = entry;
                        bestMatch = match;
                        // The first match in a bucket is that bucket's lowest-order match, so the
                        // rest of the bucket is skipped.
                        break;
                    }
                } catch (RuntimeException e) {
                    log.debug("Prepared matcher failed for template {}", entry.template().getId(), e);
                }
            }
        }

        return best == null ? Optional.empty()
                : Optional.of(new ProtocolRouteMatch(
                best.template(), bestMatch.variables(), best.callbacks()));
    }

    /**
     * Like find, this may rebuild the snapshot first, so the report reflects the live catalog
     * revision and plugin generation.
     */
    public ProtocolRoutingStatus status() {
        return ensureCurrent().status();
    }

    /**
     * Forces the next find or status to rebuild even if neither counter moved, as long as neither
     * counter is -1.
     */
    public void invalidate() {
        currentSnapshot.set(RouteSnapshot.empty());
    }

    /**
     * A null or blank expected endpoint accepts any request; otherwise the comparison is exact and
     * case-sensitive, and a null request endpoint matches only that wildcard case.
     */
    private boolean endpointMatches(String endpoint, ProtocolMessageView request) {
        String actual = request.endpoint();
        return endpoint == null || endpoint.isBlank() || endpoint.equals(actual);
    }

    /**
     * The lock-free fast path returns the cached snapshot when both counters still match.
     */
    private RouteSnapshot ensureCurrent() {
        RouteSnapshot snapshot = currentSnapshot.get();
        long catalogRevision = catalog.revision();
        long pluginGeneration = pluginManager.generation();
        if (snapshot.catalogRevision() == catalogRevision
                && snapshot.pluginGeneration() == pluginGeneration) {
            return snapshot;
        }
        // Counters and snapshot are read again under the lock, because another thread may have
        // finished the rebuild while this one waited.
        synchronized (rebuildLock) {
            snapshot = currentSnapshot.get();
            catalogRevision = catalog.revision();
            pluginGeneration = pluginManager.generation();
            if (snapshot.catalogRevision() == catalogRevision
                    && snapshot.pluginGeneration() == pluginGeneration) {
                return snapshot;
            }

            // The plugin generation is read before the build and compared after it; if a plugin
            // reload moved it during preparation, the snapshot may mix old and new plugins, so it
            // is discarded and built again.
            while (true) {
                long stablePluginGeneration = pluginManager.generation();
                // The catalog revision is read before build calls findAll, so a catalog change
                // during the build leaves the stored revision behind and the next call rebuilds
                // once more.
                RouteSnapshot rebuilt = build(catalog.revision(), stablePluginGeneration);
                // Do not expose an index if a runtime reload overlapped its prepare phase.
                if (rebuilt.pluginGeneration() == pluginManager.generation()) {
                    currentSnapshot.set(rebuilt);
                    return rebuilt;
                }
            }
        }
    }

    /**
     * order is the template's index in catalog.findAll() and serves as its priority: in find, a
     * lower order wins.
     */
    private RouteSnapshot build(long catalogRevision, long pluginGeneration) {
        Map<String, MutableProtocolRoutes> routes = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        List<MockTemplate> templates = catalog.findAll();
        for (int order = 0; order < templates.size(); order++) {
            MockTemplate template = templates.get(order);
            String protocol = normalizeProtocol(template.getTransport());
            ProtocolPlugin plugin = pluginManager.plugin(protocol).orElse(null);
            // The template is skipped with an error recorded, and the remaining templates are
            // still prepared.
            if (plugin == null) {
                errors.add("Template '" + template.getId() + "' uses unavailable protocol '"
                        + protocol + "'");
                continue;
            }
            try {
                PreparedProtocolTemplate prepared = plugin.prepare(
                        new ModelProtocolTemplateView(template, objectMapper));
                // The protocol's route group is created only after a successful prepare, so a
                // protocol whose templates all fail gets no group and find returns empty for it.
                MutableProtocolRoutes protocolRoutes = routes.computeIfAbsent(
                        protocol, ignored -> new MutableProtocolRoutes(plugin));
                String endpoint = template.getEndpoint() == null
                        || template.getEndpoint().isBlank()
                        ? "default" : template.getEndpoint();
                // Each template lands in exactly one bucket, under its prepared routing key; find
                // reaches it only when the plugin's routingKeys for a request include that key.
                protocolRoutes.buckets()
                        .computeIfAbsent(prepared.routingKey(), ignored -> new ArrayList<>())
                        .add(new PreparedEntry(order, endpoint, template, prepared,
                                prepareCallbacks(template)));
                protocolRoutes.templateCount++;
            } catch (RuntimeException e) {
                // The template id, protocol and exception message go to the snapshot errors and
                // the warn log, and the template is left out of routing.
                String error = "Template '" + template.getId()
                        + "' could not be prepared for protocol '" + protocol + "': "
                        + e.getMessage();
                errors.add(error);
                log.warn(error, e);
            }
        }

        // Copying into unmodifiable maps and List.copyOf lists makes the published snapshot
        // read-only, so readers can iterate over it without the lock.
        Map<String, ProtocolRoutes> immutable = new LinkedHashMap<>();
        routes.forEach((protocolName, mutable) -> {
            Map<String, List<PreparedEntry>> buckets = new LinkedHashMap<>();
            mutable.buckets().forEach((key, entries) -> buckets.put(key, List.copyOf(entries)));
            immutable.put(protocolName, new ProtocolRoutes(
                    mutable.plugin(), Collections.unmodifiableMap(buckets), mutable.templateCount));
        });
        RouteSnapshot snapshot = new RouteSnapshot(catalogRevision, pluginGeneration, Instant.now(),
                Collections.unmodifiableMap(immutable), List.copyOf(errors));
        log.info("Prepared {} templates in {} protocol route indexes",
                snapshot.templateCount(), immutable.size());
        return snapshot;
    }

    /**
     * A null or blank transport means "http"; Locale.ROOT makes lower-casing independent of the
     * default locale, e.g. "HTTP" becomes "http".
     */
    private String normalizeProtocol(String protocol) {
        return protocol == null || protocol.isBlank()
                ? "http" : protocol.toLowerCase(Locale.ROOT);
    }

    private List<PreparedProtocolCallback> prepareCallbacks(MockTemplate template) {
        if (template.getCallbacks() == null || template.getCallbacks().isEmpty()) {
            return List.of();
        }
        // The template's raw source JSON is preferred, so the callback document keeps its fields
        // as written; without it, objectMapper serializes the parsed definition instead.
        JsonNode sourceCallbacks = template.getSourceJson() == null
                ? null : template.getSourceJson().get("callbacks");
        List<PreparedProtocolCallback> prepared = new ArrayList<>();
        // The index also advances past null definitions, which keeps the source array aligned;
        // e.g. callbacks [A, null, C] use source elements 0 and 2.
        for (int index = 0; index < template.getCallbacks().size(); index++) {
            CallbackDefinition definition = template.getCallbacks().get(index);
            if (definition == null) {
                continue;
            }
            // deepCopy keeps the prepared document from sharing nodes with the template's source
            // JSON, and the request matchers are compiled once here rather than per request.
            JsonNode document = sourceCallbacks != null && sourceCallbacks.isArray()
                    && index < sourceCallbacks.size()
                    ? sourceCallbacks.get(index).deepCopy()
                    : objectMapper.valueToTree(definition);
            prepared.add(new PreparedProtocolCallback(
                    definition, document, ProtocolMatcherSet.compile(document.get("requestMatchers"))));
        }
        return List.copyOf(prepared);
    }

    /**
     * One prepared template inside a bucket; order is its catalog index, and callbacks are
     * prepared once at build time.
     */
    private record PreparedEntry(int order,
                                 String endpoint,
                                 MockTemplate template,
                                 PreparedProtocolTemplate prepared,
                                 List<PreparedProtocolCallback> callbacks) {
    }

    /**
     * Build-time accumulator for one protocol, discarded once build copies it into an immutable
     * ProtocolRoutes.
     */
    private static final class MutableProtocolRoutes {
        private final ProtocolPlugin plugin;
        private final Map<String, List<PreparedEntry>> buckets = new LinkedHashMap<>();
        /**
         * Counts the templates prepared for this protocol across all of its buckets.
         */
        private int templateCount;

        private MutableProtocolRoutes(ProtocolPlugin plugin) {
            this.plugin = plugin;
        }

        private ProtocolPlugin plugin() {
            return plugin;
        }

        private Map<String, List<PreparedEntry>> buckets() {
            return buckets;
        }
    }

    private record ProtocolRoutes(ProtocolPlugin plugin,
                                  Map<String, List<PreparedEntry>> buckets,
                                  int templateCount) {
    }

    /**
     * catalogRevision and pluginGeneration record the inputs this snapshot was built from;
     * ensureCurrent compares them with the live counters.
     */
    private record RouteSnapshot(long catalogRevision,
                                 long pluginGeneration,
                                 Instant preparedAt,
                                 Map<String, ProtocolRoutes> protocols,
                                 List<String> errors) {
        private static RouteSnapshot empty() {
            return new RouteSnapshot(-1L, -1L, Instant.EPOCH, Map.of(), List.of());
        }

        private int templateCount() {
            return protocols.values().stream().mapToInt(ProtocolRoutes::templateCount).sum();
        }

        /**
         * bucketsByProtocol counts distinct routing keys per protocol, not the entries inside
         * them.
         */
        private ProtocolRoutingStatus status() {
            Map<String, Integer> templates = new LinkedHashMap<>();
            Map<String, Integer> buckets = new LinkedHashMap<>();
            protocols.forEach((protocol, value) -> {
                templates.put(protocol, value.templateCount());
                buckets.put(protocol, value.buckets().size());
            });
            return new ProtocolRoutingStatus(catalogRevision, pluginGeneration, preparedAt,
                    templateCount(), Collections.unmodifiableMap(templates),
                    Collections.unmodifiableMap(buckets), errors);
        }
    }
}
