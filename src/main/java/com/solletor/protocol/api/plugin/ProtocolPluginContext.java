/*
 * Bundles what a plugin receives from the host: an object mapper, a scheduler and the exchange
 * gateway, plus lookups for host services and per-instance statistics. The shorter constructors
 * chain to the full one, which replaces a null service lookup with one that returns null and a
 * null statistics factory with one returning the no-op statistics. As a result hostService and
 * statistics can call their functions without null checks. The remaining helpers build executors,
 * validated settings, message views and response delivery, loading the plugin's definition by
 * class where a schema or field layout is needed.
 */
package com.solletor.protocol.api.plugin;

import com.solletor.protocol.api.exchange.ConfiguredProtocolMessageView;
import com.solletor.protocol.api.exchange.ProtocolExchangeGateway;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.exchange.ProtocolResponseDelivery;
import com.solletor.protocol.api.exchange.ProtocolResponseWriter;
import com.solletor.protocol.api.execution.ProtocolExchangeExecutor;
import com.solletor.protocol.api.metadata.ProtocolDefinitions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class ProtocolPluginContext {
    private final ObjectMapper objectMapper;
    private final ScheduledExecutorService scheduler;
    private final ProtocolExchangeGateway exchanges;
    /**
     * Maps a requested type to a service object or null; hostService checks the result's type
     * before returning it.
     */
    private final Function<Class<?>, Object> hostServices;
    /**
     * Factory keyed by protocol id and instance id.
     */
    private final BiFunction<String, String, ProtocolStatistics> statistics;

    public ProtocolPluginContext(
            ObjectMapper objectMapper,
            ScheduledExecutorService scheduler,
            ProtocolExchangeGateway exchanges
    ) {
        this(objectMapper, scheduler, exchanges, ignored -> null);
    }

    public ProtocolPluginContext(
            ObjectMapper objectMapper,
            ScheduledExecutorService scheduler,
            ProtocolExchangeGateway exchanges,
            Function<Class<?>, Object> hostServices
    ) {
        this(objectMapper, scheduler, exchanges, hostServices, null);
    }

    public ProtocolPluginContext(
            ObjectMapper objectMapper,
            ScheduledExecutorService scheduler,
            ProtocolExchangeGateway exchanges,
            Function<Class<?>, Object> hostServices,
            BiFunction<String, String, ProtocolStatistics> statistics
    ) {
        this.objectMapper = objectMapper;
        this.scheduler = scheduler;
        this.exchanges = exchanges;
        this.hostServices = hostServices == null ? ignored -> null : hostServices;
        this.statistics = statistics == null
                ? (protocol, instance) -> ProtocolStatistics.noop()
                : statistics;
    }

    public ObjectMapper objectMapper() {
        return objectMapper;
    }

    public ScheduledExecutorService scheduler() {
        return scheduler;
    }

    public ProtocolExchangeGateway exchanges() {
        return exchanges;
    }

    public ProtocolExchangeExecutor execution(ProtocolExchangeExecutor.Mode mode, int maxInFlight) {
        // Each call creates a fresh executor, so an instance that needs one shared executor must
        // hold on to the returned object.
        return new ProtocolExchangeExecutor(mode, maxInFlight);
    }

    public ProtocolSettings settings(Class<? extends ProtocolPlugin> pluginType,
                                     ProtocolInstanceDefinition instance) {
        // Checks the instance's settings against the runtime.settings schema of the given plugin
        // class; bad values surface as IllegalArgumentException from validate.
        return ProtocolSettings.validate(instance.settings(),
                ProtocolDefinitions.load(pluginType).runtime().settings());
    }

    public <T> ProtocolMessageView message(
            Class<? extends ProtocolPlugin> pluginType,
            String endpoint,
            T nativeMessage,
            BiFunction<T, String, Object> reader
    ) {
        // Field lookups are routed through reader together with the native message, so the view
        // works on the native object instead of on a prepared map.
        return new ConfiguredProtocolMessageView(ProtocolDefinitions.load(pluginType), endpoint,
                field -> reader.apply(nativeMessage, field), objectMapper);
    }

    public ProtocolResponseDelivery responseDelivery(
            ProtocolResponseWriter writer,
            ProtocolStatistics statistics
    ) {
        // Delivery runs on the context's own scheduler.
        return new ProtocolResponseDelivery(scheduler, writer, statistics);
    }

    public ProtocolStatistics statistics(ProtocolInstanceDefinition definition) {
        // Keys the statistics by the definition's protocol and id.
        return statistics(definition.protocol(), definition.id());
    }

    public ProtocolStatistics statistics(String protocol, String instance) {
        return statistics.apply(protocol, instance);
    }

    public ProtocolMessageView message(
            Class<? extends ProtocolPlugin> pluginType,
            String endpoint,
            Map<String, ?> fields
    ) {
        return new ConfiguredProtocolMessageView(ProtocolDefinitions.load(pluginType), endpoint,
                fields, objectMapper);
    }

    public <T> Optional<T> hostService(Class<T> type) {
        // A service of another type, or null, gives an empty Optional instead of a
        // ClassCastException, e.g. a lookup returning a String for a non-String type.
        Object service = hostServices.apply(type);
        return type.isInstance(service) ? Optional.of(type.cast(service)) : Optional.empty();
    }

    public <T> T requireHostService(Class<T> type) {
        // Throws IllegalStateException naming the missing type.
        return hostService(type).orElseThrow(() -> new IllegalStateException(
                "SolleTor host service is unavailable: " + type.getName()));
    }
}
