/*
 * Keeps a registry of protocol plugins and their configured instances, rebuilt as one immutable
 * snapshot at startup and on each manual reload. Building a snapshot registers the built-in
 * plugins first, then bundles from the plugin directory (jars, jar directories or compiled source
 * bundles, each in its own class loader). It then initializes every registered plugin and creates
 * and starts each enabled configured instance, either through the plugin or through a shared
 * TCP/UDP connector host. The finished snapshot is swapped into an atomic reference that lookups,
 * replay, sending and status reads use without locking, and the replaced snapshot is closed after
 * a drain delay on a single lifecycle thread. With fail-fast set, the first error aborts the build
 * and closes what was already started; otherwise errors are collected into the snapshot's status.
 */
package com.solletor.protocol.runtime;

import com.solletor.protocol.api.codec.ProtocolCodec;
import com.solletor.protocol.api.exchange.ConfiguredProtocolMessageView;
import com.solletor.protocol.api.exchange.ProtocolExchangeGateway;
import com.solletor.protocol.api.exchange.ProtocolMessageView;
import com.solletor.protocol.api.execution.ProtocolExecutionProfile;
import com.solletor.protocol.api.metadata.ProtocolCapability;
import com.solletor.protocol.api.metadata.ProtocolDescriptor;
import com.solletor.protocol.api.metadata.ProtocolMessageDefinition;
import com.solletor.protocol.api.metadata.ProtocolTemplateDefinition;
import com.solletor.protocol.api.plugin.ProtocolInstanceDefinition;
import com.solletor.protocol.api.plugin.ProtocolInstanceHealth;
import com.solletor.protocol.api.plugin.ProtocolInstanceState;
import com.solletor.protocol.api.plugin.ProtocolPlugin;
import com.solletor.protocol.api.plugin.ProtocolPluginContext;
import com.solletor.protocol.api.plugin.ProtocolPluginInstance;
import com.solletor.protocol.api.plugin.ProtocolSettings;
import com.solletor.protocol.api.plugin.ProtocolStatistics;
import com.solletor.protocol.api.plugin.ProtocolValidation;
import com.solletor.protocol.config.ProtocolManagerProperties;
import com.solletor.protocol.connector.ProtocolConnectorHostFactory;
import com.solletor.protocol.loader.ProtocolSourceBundleCompiler;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Readers never lock: each public read takes the current snapshot once, so a single call sees one
 * generation even if a reload publishes a new one meanwhile.
 */
@Service
public class ProtocolPluginManager {
    private static final Logger log = LoggerFactory.getLogger(ProtocolPluginManager.class);
    /**
     * Manifest main attribute naming the bundle's protocol id; it must equal the plugin
     * descriptor's id exactly, case included.
     */
    private static final String MANIFEST_ID = "SolleTor-Protocol-Id";
    /**
     * Manifest main attribute holding the API version; it is parsed as an integer, so a
     * non-numeric value fails that bundle through the parse exception.
     */
    private static final String MANIFEST_API = "SolleTor-Protocol-Api-Version";

    /**
     * The same plugin objects are registered again in every stage, and they go in before external
     * bundles, so an external bundle reusing a built-in id is rejected as a duplicate.
     */
    private final List<ProtocolPlugin> builtInPlugins;
    private final ProtocolManagerProperties properties;
    private final ProtocolPluginContext context;
    private final ProtocolConnectorHostFactory connectorHostFactory;
    private final ProtocolSourceBundleCompiler sourceBundleCompiler;
    /**
     * Runs the delayed closing of replaced snapshots and is also handed to plugins through the
     * context.
     */
    private final ScheduledExecutorService lifecycleExecutor;
    /**
     * Incremented only at the end of a stage that completed, so the first loaded snapshot is
     * generation 1 and an aborted reload consumes no number.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Starts as the empty snapshot with generation 0 and is replaced whole by each successful
     * reload.
     */
    private final AtomicReference<RegistrySnapshot> current = new AtomicReference<>(RegistrySnapshot.empty());
    /**
     * Snapshots that were replaced but whose delayed close has not run yet; instance start-up and
     * close() both walk this set.
     */
    private final Set<RegistrySnapshot> draining = ConcurrentHashMap.newKeySet();
    /** What the stage in progress has initialized, started and opened, so that a fail-fast abort can close it. */
    private RegistrySnapshot staging = RegistrySnapshot.empty();

    /**
     * Without a servlet context provider and source compiler, servlet lookups always resolve to
     * null and every bundle is loaded through the jar path.
     */
    public ProtocolPluginManager(
            List<ProtocolPlugin> builtInPlugins,
            ProtocolManagerProperties properties,
            ObjectMapper objectMapper,
            ObjectProvider<ProtocolExchangeGateway> exchangeGateway,
            ProtocolConnectorHostFactory connectorHostFactory) {
        this(builtInPlugins, properties, objectMapper, exchangeGateway, connectorHostFactory, null, null, new ProtocolStatisticsService());
    }

    /**
     * Same as the full constructor but with a statistics service of its own.
     */
    public ProtocolPluginManager(
            List<ProtocolPlugin> builtInPlugins,
            ProtocolManagerProperties properties,
            ObjectMapper objectMapper,
            ObjectProvider<ProtocolExchangeGateway> exchangeGateway,
            ProtocolConnectorHostFactory connectorHostFactory,
            ObjectProvider<ServletContext> servletContext,
            ProtocolSourceBundleCompiler sourceBundleCompiler) {
        this(
                builtInPlugins,
                properties,
                objectMapper,
                exchangeGateway,
                connectorHostFactory,
                servletContext,
                sourceBundleCompiler,
                new ProtocolStatisticsService()
        );
    }

    /**
     * The constructor Spring uses; the gateway is taken as a provider so it is resolved per
     * request rather than at construction.
     */
    @Autowired
    public ProtocolPluginManager(
            List<ProtocolPlugin> builtInPlugins,
            ProtocolManagerProperties properties,
            ObjectMapper objectMapper,
            ObjectProvider<ProtocolExchangeGateway> exchangeGateway,
            ProtocolConnectorHostFactory connectorHostFactory,
            ObjectProvider<ServletContext> servletContext,
            ProtocolSourceBundleCompiler sourceBundleCompiler,
            ProtocolStatisticsService statisticsService) {
        this.builtInPlugins = List.copyOf(builtInPlugins);
        this.properties = properties;
        this.connectorHostFactory = connectorHostFactory;
        this.sourceBundleCompiler = sourceBundleCompiler;
        // Daemon thread so a pending drain task never keeps the JVM alive on shutdown.
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "fstub-protocol-lifecycle");
            thread.setDaemon(true);
            return thread;
        };
        this.lifecycleExecutor = Executors.newSingleThreadScheduledExecutor(factory);
        this.context = new ProtocolPluginContext(
                objectMapper,
                lifecycleExecutor,
                request -> exchangeGateway.getObject().handle(request),
                type -> {
                    // Resolves a requested type from the servlet environment: null with no
                    // provider or no available context, the context itself when it is of that
                    // type, otherwise an attribute stored under the type's name if it is an
                    // instance of that type.
                    if (servletContext == null) {
                        return null;
                    }
                    ServletContext current = servletContext.getIfAvailable();
                    if (current == null) {
                        return null;
                    }
                    if (type.isInstance(current)) {
                        return current;
                    }
                    Object attribute = current.getAttribute(type.getName());
                    return type.isInstance(attribute) ? attribute : null;
                },
                statisticsService::statistics
        );
    }

    @PostConstruct
    public void initialize() {
        // Runs regardless of the manual reload flag; with fail-fast a staging error propagates out
        // of here and fails bean initialization.
        reloadInternal();
    }

    /**
     * Synchronized so two reloads never stage at once and never overwrite each other's staging
     * snapshot.
     */
    public synchronized ProtocolManagerStatus reload() {
        if (!properties.isManualReloadEnabled()) {
            throw new IllegalStateException("Manual protocol plugin reload is disabled");
        }
        return reloadInternal();
    }

    public Optional<ProtocolPlugin> plugin(String protocol) {
        if (protocol == null) {
            return Optional.empty();
        }
        // Registry keys are lowercased at registration, so lookup is case-insensitive; for example
        // "MQTT" and "mqtt" find the same plugin.
        ManagedPlugin managed = current.get().plugins().get(protocol.toLowerCase());
        return managed == null ? Optional.empty() : Optional.of(managed.plugin());
    }

    /**
     * Rebuilds a message view from fields captured in a log, keeping every logged field and also
     * copying each one that matches a request field definition under that definition's source key;
     * an unknown protocol gives empty.
     */
    public Optional<ProtocolMessageView> replayMessage(String protocol, String endpoint, Map<String, ?> loggedFields) {
        if (protocol == null) {
            return Optional.empty();
        }
        ManagedPlugin managed = current.get().plugins().get(protocol.toLowerCase());
        if (managed == null) {
            return Optional.empty();
        }
        Map<String, Object> rawFields = new LinkedHashMap<>();
        if (loggedFields != null) {
            rawFields.putAll(loggedFields);
        }
        // Example: logged {"temp": 5} with a request field "temp" whose source is "t" yields raw
        // fields {"temp": 5, "t": 5}, so the view finds the value under either key.
        managed.message().request().forEach((name, field) -> {
            if (loggedFields != null && loggedFields.containsKey(name)) {
                rawFields.put(field.from(), loggedFields.get(name));
            }
        });
        // The endpoint is passed through as given; it is not checked against the configured
        // instances.
        return Optional.of(new ConfiguredProtocolMessageView(
                managed.plugin().definition(),
                endpoint,
                rawFields,
                context.objectMapper()
        ));
    }

    public long generation() {
        return current.get().generation();
    }

    public ProtocolManagerStatus status() {
        return current.get().status();
    }

    public CompletionStage<Void> send(String protocol, String endpoint, JsonNode message) {
        // Drops the measured value and completes with null once the send completes.
        return sendMeasured(protocol, endpoint, message).thenApply(ignored -> null);
    }

    /**
     * Sends through an instance of the named protocol and completes with the value the instance
     * measured; lookup failures come back as a failed stage rather than a thrown exception.
     */
    public CompletionStage<Long> sendMeasured(String protocol, String endpoint, JsonNode message) {
        // Protocol is lowercased and endpoint trimmed; null becomes empty, and an empty protocol
        // matches no instance.
        String normalizedProtocol = protocol == null ? "" : protocol.toLowerCase();
        String normalizedEndpoint = endpoint == null ? "" : endpoint.trim();
        // Placeholder instances (passive, disabled or failed) are skipped because they cannot
        // send.
        List<ManagedInstance> candidates = current.get().instances().stream()
                .filter(instance -> instance.enabled()
                        && instance.protocol().equals(normalizedProtocol)
                        && !(instance.instance() instanceof StaticInstance))
                .toList();
        // With no endpoint, the instance with id "default" wins, else the first candidate in
        // configuration order; with an endpoint, only an exact id match counts. Example:
        // candidates "a" and "default" with endpoint " " selects "default".
        ManagedInstance selected = normalizedEndpoint.isEmpty()
                ? candidates.stream().filter(instance -> "default".equals(instance.id())).findFirst()
                .orElse(candidates.isEmpty() ? null : candidates.getFirst())
                : candidates.stream().filter(instance -> instance.id().equals(normalizedEndpoint)).findFirst().orElse(null);
        if (selected == null) {
            // Example message for a blank endpoint and no candidates: "Protocol endpoint not
            // found: mqtt/<automatic>".
            String target = normalizedEndpoint.isEmpty() ? "<automatic>" : normalizedEndpoint;
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "Protocol endpoint not found: " + normalizedProtocol + "/" + target));
        }
        return selected.instance().sendMeasured(message);
    }

    /**
     * Stages a full snapshot, publishes it, and schedules the replaced one for closing; nothing is
     * published if staging throws.
     */
    private ProtocolManagerStatus reloadInternal() {
        RegistrySnapshot staged;
        try {
            staged = stage();
        } catch (RuntimeException aborted) {
            // Closes whatever the aborted stage had registered, started and loaded, since none of
            // it was published.
            closeSnapshot(staging);
            throw aborted;
        }
        RegistrySnapshot previous = current.getAndSet(staged);
        // Generation 0 is the empty startup snapshot, which owns nothing to close.
        if (previous.generation() > 0) {
            // A negative drain timeout is treated as zero; a 5 second timeout closes the old
            // snapshot 5000 ms after the swap, giving in-flight callers time to finish.
            long delayMs = Math.max(0, properties.getDrainTimeout().toMillis());
            draining.add(previous);
            // The snapshot stays in draining until its close has run, so later stages can still
            // stop its instances by id.
            lifecycleExecutor.schedule(() -> {
                closeSnapshot(previous);
                draining.remove(previous);
            }, delayMs, TimeUnit.MILLISECONDS);
        }
        log.info("Protocol registry generation {} loaded: {} plugins, {} instances",
                staged.generation(), staged.plugins().size(), staged.instances().size());
        return staged.status();
    }

    /**
     * Builds a complete snapshot: register plugins, initialize them, then create each configured
     * instance; in fail-fast mode the first error throws out of here.
     */
    private RegistrySnapshot stage() {
        Map<String, ManagedPlugin> plugins = new LinkedHashMap<>();
        List<ManagedInstance> instances = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        List<URLClassLoader> loaders = new ArrayList<>();
        Set<String> unavailable = new HashSet<>();
        // Points at the live collections being filled, so an abort midway closes exactly what was
        // added so far.
        staging = new RegistrySnapshot(0, Instant.now(), plugins, instances, errors, loaders);

        for (ProtocolPlugin plugin : builtInPlugins) {
            register(plugins, plugin, true, null, errors);
        }
        if (properties.isExternalEnabled()) {
            loadExternalPlugins(plugins, loaders, errors);
        }
        // Plugins are initialized in registration order; a plugin that fails is marked unavailable
        // but stays registered and listed in status.
        for (ManagedPlugin managed : plugins.values()) {
            try {
                managed.plugin().initialize(context);
            } catch (Exception e) {
                failOrRecord(errors, "Failed to initialize protocol " + managed.descriptor().id(), e);
                unavailable.add(managed.descriptor().id());
            }
            // Plugins with CORE_MANAGED_CONNECTOR get a placeholder "default" instance that always
            // reports running, since the core manages their connection.
            if (!unavailable.contains(managed.descriptor().id())
                    && managed.descriptor().capabilities().contains(ProtocolCapability.CORE_MANAGED_CONNECTOR)) {
                instances.add(ManagedInstance.passive("default", managed.descriptor().id(), true,
                        context.statistics(managed.descriptor().id(), "default")));
            }
        }
        // Each configured instance ends up as a started instance, a disabled placeholder, a failed
        // placeholder or only an error entry, depending on which check it fails.
        properties.getInstances().forEach((id, configured) -> {
            if (configured == null || configured.getProtocol() == null) {
                errors.add("Protocol instance '" + id + "' has no protocol");
                return;
            }
            // The configured protocol name is lowercased to match the registry keys.
            ManagedPlugin instancePlugin = plugins.get(configured.getProtocol().toLowerCase());
            if (instancePlugin == null) {
                errors.add("Protocol instance '" + id + "' refers to unknown protocol '" + configured.getProtocol() + "'");
                return;
            }
            if (unavailable.contains(instancePlugin.descriptor().id())) {
                errors.add("Protocol instance '" + id + "' was not started because protocol '"
                        + instancePlugin.descriptor().id() + "' failed initialization");
                return;
            }
            // Disabled instances are listed with STOPPED health and their connection details but
            // are never created.
            if (!configured.isEnabled()) {
                instances.add(ManagedInstance.passive(id, instancePlugin.descriptor().id(), false,
                        context.statistics(instancePlugin.descriptor().id(), id),
                        ProtocolConnectionDetails.from(
                                configured.getSettings(),
                                instancePlugin.builtIn() ? null : instancePlugin.plugin().runtime())));
                return;
            }
            ProtocolPluginInstance instance = null;
            try {
                // Built-in plugins get the raw configured settings; external plugins get the
                // values produced by validating them against the plugin's declared runtime
                // settings.
                ProtocolInstanceDefinition definition = new ProtocolInstanceDefinition(
                        id,
                        instancePlugin.descriptor().id(),
                        true,
                        instancePlugin.builtIn()
                                ? configured.getSettings()
                                : ProtocolSettings.validate(configured.getSettings(), instancePlugin.plugin().runtime().settings()).values()
                );
                // Missing "connector" means "native"; "tcp" or "udp" in any case routes the
                // instance through the shared connector host, which requires the plugin to provide
                // a codec.
                String connector = String.valueOf(definition.settings().getOrDefault("connector", "native"));
                if ("tcp".equalsIgnoreCase(connector) || "udp".equalsIgnoreCase(connector)) {
                    ProtocolCodec codec = instancePlugin.plugin().codec()
                            .orElseThrow(() -> new IllegalArgumentException("Protocol '"
                                    + instancePlugin.descriptor().id() + "' does not provide a shared-connector codec"));
                    instance = connectorHostFactory.create(
                            definition, codec, instancePlugin.executionProfile(), context);
                } else {
                    instance = instancePlugin.plugin().createInstance(definition, context);
                }
                // Only instances from external plugins go through validation here.
                if (!instancePlugin.builtIn()) {
                    ProtocolValidation.instance(instancePlugin.descriptor(), instance);
                }
                // The wrapper is applied before start so the registry only ever holds the wrapped
                // instance.
                instance = new LifecycleProtocolInstance(instance);
                // Stop this id's instance in the current and every draining generation first, so a fixed port can be bound again.
                for (RegistrySnapshot held : Stream.concat(Stream.of(current.get()), draining.stream()).toList())
                    for (ManagedInstance old : held.instances()) if (old.id().equals(id)) old.instance().close();
                // Started after the older instances with this id were closed, so a failure here
                // leaves that id with no running instance until the next reload.
                instance.start();
                instances.add(new ManagedInstance(id, instancePlugin.descriptor().id(), true, instance,
                        context.statistics(instancePlugin.descriptor().id(), id),
                        ProtocolConnectionDetails.from(
                                definition.settings(),
                                instancePlugin.builtIn() ? null : instancePlugin.plugin().runtime())));
            } catch (Exception startFailure) {
                // A partly built or started instance is closed before recording the failure; a
                // close error is attached to the start failure as suppressed.
                if (instance != null) {
                    try {
                        instance.close();
                    } catch (Exception closeError) {
                        startFailure.addSuppressed(closeError);
                    }
                }
                // In fail-fast mode this throws, so the failed placeholder below is only added
                // when errors are collected.
                failOrRecord(errors, "Failed to start protocol instance '" + id + "'", startFailure);
                instances.add(ManagedInstance.failed(id, instancePlugin.descriptor().id(),
                        startFailure.getMessage(),
                        context.statistics(instancePlugin.descriptor().id(), id),
                        ProtocolConnectionDetails.from(
                                configured.getSettings(),
                                instancePlugin.builtIn() ? null : instancePlugin.plugin().runtime())));
            }
        });
        // The published snapshot holds immutable copies, while staging keeps the mutable
        // originals.
        return new RegistrySnapshot(generation.incrementAndGet(), Instant.now(), Map.copyOf(plugins),
                List.copyOf(instances), List.copyOf(errors), List.copyOf(loaders));
    }

    private void loadExternalPlugins(
            Map<String, ManagedPlugin> plugins,
            List<URLClassLoader> loaders,
            List<String> errors) {
        // A missing plugin directory is not an error; no external plugins are loaded.
        Path root = Path.of(properties.getPluginDirectory()).toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            return;
        }
        try {
            List<Path> entries;
            try (Stream<Path> stream = Files.list(root)) {
                // Only subdirectories and .jar files are bundles; sorting by file name fixes load
                // order, and with it which of two bundles with the same id is kept (the earlier
                // one).
                entries = stream.filter(path -> Files.isDirectory(path)
                        || path.getFileName().toString().toLowerCase().endsWith(".jar"))
                        .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                        .toList();
            }
            if (sourceBundleCompiler != null && entries.stream().anyMatch(sourceBundleCompiler::isSourceBundle)) {
                // Logged once, before any bundle loads, when at least one entry is a source
                // bundle.
                log.info("Compiling protocol plugins...");
            }
            for (Path entry : entries) {
                loadPluginBundle(entry, plugins, loaders, errors);
            }
        } catch (IOException e) {
            // Only a failure to list the directory lands here; failures inside a bundle are
            // handled per bundle.
            failOrRecord(errors, "Failed to scan protocol plugin directory " + root, e);
        }
    }

    /**
     * Loads one bundle in its own class loader; any failure closes that loader and is recorded or
     * thrown through failOrRecord.
     */
    private void loadPluginBundle(
            Path entry,
            Map<String, ManagedPlugin> plugins,
            List<URLClassLoader> loaders,
            List<String> errors) {
        if (sourceBundleCompiler != null && sourceBundleCompiler.isSourceBundle(entry)) {
            loadSourcePluginBundle(entry, plugins, loaders, errors);
            return;
        }
        URLClassLoader loader = null;
        try {
            List<Path> jars = pluginJars(entry);
            // A directory without jars is skipped silently.
            if (jars.isEmpty()) {
                return;
            }
            ManifestIdentity identity = readIdentity(jars);
            if (identity == null) {
                throw new IllegalArgumentException("No jar declares " + MANIFEST_ID + " and " + MANIFEST_API);
            }
            // The manifest version must equal the API version this server was built against before
            // any plugin class is loaded.
            if (identity.apiVersion() != ProtocolPlugin.API_VERSION) {
                throw new IllegalArgumentException("Plugin '" + identity.id()
                        + "' uses protocol API " + identity.apiVersion() + ", server requires 4");
            }
            List<java.net.URL> classpath = new ArrayList<>();
            // A bundle directory is itself on the class path, ahead of its jars, so loose classes
            // and resources in it are found.
            if (Files.isDirectory(entry)) {
                classpath.add(toUrl(entry));
            }
            classpath.addAll(jars.stream().map(this::toUrl).toList());
            java.net.URL[] urls = classpath.toArray(java.net.URL[]::new);
            // Parent is the loader of the plugin API, so the plugin and the server share the same
            // API types.
            loader = new URLClassLoader(urls, ProtocolPlugin.class.getClassLoader());
            // Providers are instantiated while discovering, so a failing provider constructor
            // fails the whole bundle.
            List<ProtocolPlugin> discovered = ServiceLoader.load(ProtocolPlugin.class, loader)
                    .stream().map(ServiceLoader.Provider::get).toList();
            if (discovered.size() != 1) {
                throw new IllegalArgumentException("Plugin bundle must expose exactly one ProtocolPlugin, found "
                        + discovered.size());
            }
            ProtocolPlugin plugin = discovered.getFirst();
            // Compared exactly, case included, although the registry key is later lowercased.
            if (!identity.id().equals(plugin.descriptor().id())) {
                throw new IllegalArgumentException("Manifest id '" + identity.id() + "' does not match descriptor id '"
                        + plugin.descriptor().id() + "'");
            }
            register(plugins, plugin, false, loader, errors);
            // Added even when register only recorded an error, so the loader is still closed with
            // the snapshot.
            loaders.add(loader);
        } catch (Exception e) {
            // Close errors are ignored so the original load failure is what gets reported.
            if (loader != null) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                }
            }
            failOrRecord(errors, "Failed to load protocol plugin bundle " + entry, e);
        }
    }

    /**
     * Compiles a source bundle, loads its compiled classes in a fresh loader and instantiates its
     * single concrete plugin class; compile time is logged on success.
     */
    private void loadSourcePluginBundle(
            Path entry,
            Map<String, ManagedPlugin> plugins,
            List<URLClassLoader> loaders,
            List<String> errors) {
        URLClassLoader loader = null;
        try {
            long compilationStarted = System.nanoTime();
            ProtocolSourceBundleCompiler.CompiledBundle compiled = sourceBundleCompiler.compile(entry);
            long compilationMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - compilationStarted);
            loader = new URLClassLoader(compiled.classpath().toArray(java.net.URL[]::new), ProtocolPlugin.class.getClassLoader());
            List<ProtocolPlugin> discovered = new ArrayList<>();
            for (String className : sourceBundleCompiler.providerNames(compiled.classes())) {
                // Loaded without static initialization, so only a class that passes the checks
                // below has its initializer run when constructed.
                Class<?> type = Class.forName(className, false, loader);
                if (!type.isInterface() && !java.lang.reflect.Modifier.isAbstract(type.getModifiers())
                        && ProtocolPlugin.class.isAssignableFrom(type)) {
                    // Requires a public-or-accessible no-argument constructor; otherwise the
                    // reflective call throws and the bundle fails.
                    discovered.add((ProtocolPlugin) type.getDeclaredConstructor().newInstance());
                }
            }
            if (discovered.size() != 1) {
                throw new IllegalArgumentException("Protocol source bundle must contain exactly one concrete ProtocolPlugin, found "
                        + discovered.size());
            }
            ProtocolPlugin plugin = discovered.getFirst();
            log.info("Done {} in {} ms", plugin.descriptor().displayName(), compilationMillis);
            register(plugins, plugin, false, loader, errors);
            loaders.add(loader);
        } catch (Exception e) {
            if (loader != null) {
                try {
                    loader.close();
                } catch (IOException ignored) {
                }
            }
            failOrRecord(errors, "Failed to load protocol source bundle " + entry, e);
        }
    }

    /**
     * A jar file entry is its own only jar; a directory contributes its top-level .jar files
     * sorted by name, without descending into subfolders.
     */
    private List<Path> pluginJars(Path entry) throws IOException {
        if (!Files.isDirectory(entry)) {
            return List.of(entry);
        }
        try (Stream<Path> stream = Files.list(entry)) {
            return stream.filter(path -> path.getFileName().toString().toLowerCase().endsWith(".jar"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
    }

    /**
     * Returns the identity from the first jar, in sorted order, whose manifest has both
     * attributes; a jar with only one of them is skipped, and null means none qualified.
     */
    private ManifestIdentity readIdentity(List<Path> jars) throws IOException {
        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                Manifest manifest = file.getManifest();
                if (manifest == null) {
                    continue;
                }
                String id = manifest.getMainAttributes().getValue(MANIFEST_ID);
                String api = manifest.getMainAttributes().getValue(MANIFEST_API);
                if (id == null || api == null) {
                    continue;
                }
                // Values are trimmed, so " 4 " reads as version 4.
                return new ManifestIdentity(id.trim(), Integer.parseInt(api.trim()));
            }
        }
        return null;
    }

    /**
     * Converts a path to a class path URL, rethrowing failures as IllegalArgumentException so the
     * bundle's catch records them.
     */
    private java.net.URL toUrl(Path path) {
        try {
            return path.toUri().toURL();
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid plugin path " + path, e);
        }
    }

    /**
     * Registers one plugin under its lowercased id; any failure, including one thrown by the
     * plugin's own getters, is passed to failOrRecord and the plugin is left out.
     */
    private void register(
            Map<String, ManagedPlugin> plugins,
            ProtocolPlugin plugin,
            boolean builtIn,
            URLClassLoader loader,
            List<String> errors) {
        try {
            // External plugins obtain their descriptor through validation; built-ins are taken as
            // they report themselves.
            ProtocolDescriptor descriptor = builtIn ? plugin.descriptor() : ProtocolValidation.plugin(plugin);
            // Message, template and execution profile are read once here and reused by status and
            // replay for the life of the snapshot.
            ProtocolMessageDefinition message = plugin.message();
            ProtocolTemplateDefinition template = plugin.templateDefinition();
            ProtocolExecutionProfile executionProfile = plugin.executionProfile();
            if (descriptor.apiVersion() != ProtocolPlugin.API_VERSION) {
                throw new IllegalArgumentException("Protocol '" + descriptor.id() + "' uses API "
                        + descriptor.apiVersion() + ", expected 4");
            }
            // Lowercasing makes ids case-insensitive, so "Modbus" after "modbus" is rejected as a
            // duplicate.
            String id = descriptor.id().toLowerCase();
            if (plugins.containsKey(id)) {
                throw new IllegalArgumentException("Duplicate protocol id '" + id + "'");
            }
            if (descriptor.capabilities().contains(ProtocolCapability.CODEC)
                    && plugin.codec().isEmpty()) {
                throw new IllegalArgumentException("Protocol '" + id + "' advertises CODEC but does not provide one");
            }
            plugins.put(id, new ManagedPlugin(plugin, descriptor, message, template, executionProfile, builtIn, loader));
        } catch (Exception e) {
            failOrRecord(errors, "Failed to register protocol plugin", e);
        }
    }

    /**
     * Builds "message: cause" and either throws it wrapped in IllegalStateException (fail-fast) or
     * records and logs it and lets staging continue.
     */
    private void failOrRecord(List<String> errors, String message, Exception exception) {
        String detail = message + ": " + exception.getMessage();
        if (properties.isFailFast()) {
            throw new IllegalStateException(detail, exception);
        }
        errors.add(detail);
        log.error(detail, exception);
    }

    /**
     * Closes instances, then external plugins, then class loaders; loaders go last so plugin code
     * can still load classes while it closes, and each failure is logged without stopping the
     * rest.
     */
    private void closeSnapshot(RegistrySnapshot snapshot) {
        for (ManagedInstance managed : snapshot.instances()) {
            try {
                managed.instance().close();
            } catch (Exception e) {
                log.warn("Failed to stop protocol instance {}/{}", managed.protocol(), managed.id(), e);
            }
        }
        for (ManagedPlugin managed : snapshot.plugins().values()) {
            // Built-in plugin objects are reused by every snapshot, so closing them would break
            // the current generation.
            if (managed.builtIn()) {
                continue;
            }
            try {
                managed.plugin().close();
            } catch (Exception e) {
                log.warn("Failed to close protocol plugin {}", managed.descriptor().id(), e);
            }
        }
        for (URLClassLoader loader : snapshot.loaders()) {
            try {
                loader.close();
            } catch (IOException e) {
                log.warn("Failed to close protocol plugin classloader", e);
            }
        }
    }

    @PreDestroy
    public void close() {
        // Clears the registry first so reads during shutdown see an empty snapshot.
        RegistrySnapshot snapshot = current.getAndSet(RegistrySnapshot.empty());
        closeSnapshot(snapshot);
        // Cancels pending drain tasks, so snapshots still in draining are closed directly below.
        lifecycleExecutor.shutdownNow();
        draining.forEach(this::closeSnapshot);
    }

    /**
     * Identity read from a bundle's manifest before any class is loaded.
     */
    private record ManifestIdentity(String id, int apiVersion) {
    }

    /**
     * A registered plugin with the metadata read at registration; loader is null for built-ins.
     */
    private record ManagedPlugin(
            ProtocolPlugin plugin,
            ProtocolDescriptor descriptor,
            ProtocolMessageDefinition message,
            ProtocolTemplateDefinition template,
            ProtocolExecutionProfile executionProfile,
            boolean builtIn,
            URLClassLoader loader) {
    }

    /**
     * One entry per configured or core-managed instance; placeholders use StaticInstance, and
     * connection holds the details shown in status.
     */
    private record ManagedInstance(
            String id,
            String protocol,
            boolean enabled,
            ProtocolPluginInstance instance,
            ProtocolStatistics statistics,
            Map<String, Object> connection) {
        private static ManagedInstance passive(String id, String protocol, boolean enabled, ProtocolStatistics statistics) {
            // Core-managed placeholders carry no connection details.
            return passive(id, protocol, enabled, statistics, Map.of());
        }

        private static ManagedInstance passive(String id, String protocol, boolean enabled, ProtocolStatistics statistics,
                Map<String, Object> connection) {
            // Enabled placeholders always report running; disabled ones report STOPPED with the
            // message "Disabled".
            ProtocolInstanceHealth health = enabled
                    ? ProtocolInstanceHealth.running()
                    : new ProtocolInstanceHealth(ProtocolInstanceState.STOPPED, "Disabled", null, Map.of());
            return new ManagedInstance(id, protocol, enabled, new StaticInstance(id, health), statistics, connection);
        }

        /**
         * Placeholder for an instance that failed to start: still marked enabled, with FAILED
         * health carrying the failure message.
         */
        private static ManagedInstance failed(
                String id, String protocol, String message, ProtocolStatistics statistics,
                Map<String, Object> connection) {
            ProtocolInstanceHealth health = new ProtocolInstanceHealth(
                    ProtocolInstanceState.FAILED, message, null, Map.of());
            return new ManagedInstance(id, protocol, true, new StaticInstance(id, health), statistics, connection);
        }

        /**
         * Adds the statistics snapshot to the instance's health details under "statistics",
         * keeping state, message and check time; with no statistics the health is returned
         * unchanged. Example: counters {"sent": 3} give details {..., "statistics": {"sent": 3}}.
         */
        private ProtocolInstanceHealth health() {
            ProtocolInstanceHealth health = instance.health();
            Map<String, Long> snapshot = statistics.snapshot();
            if (snapshot.isEmpty()) {
                return health;
            }
            Map<String, Object> details = new LinkedHashMap<>(health.details());
            details.put("statistics", snapshot);
            return new ProtocolInstanceHealth(
                    health.state(),
                    health.message(),
                    health.checkedAt(),
                    details
            );
        }
    }

    /**
     * Fixed-health instance used for placeholders; start and close do nothing, and sendMeasured
     * skips these.
     */
    private static final class StaticInstance implements ProtocolPluginInstance {
        private final String id;
        private final ProtocolInstanceHealth health;

        private StaticInstance(String id, ProtocolInstanceHealth health) {
            this.id = id;
            this.health = health;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public void start() {
        }

        @Override
        public ProtocolInstanceHealth health() {
            return health;
        }

        @Override
        public void close() {
        }
    }

    /**
     * One generation of the registry: plugins keyed by lowercased id, instances in creation order,
     * collected errors and the class loaders it owns.
     */
    private record RegistrySnapshot(
            long generation,
            Instant loadedAt,
            Map<String, ManagedPlugin> plugins,
            List<ManagedInstance> instances,
            List<String> errors,
            List<URLClassLoader> loaders) {
        /**
         * Generation 0 at the epoch, used at startup and after close.
         */
        private static RegistrySnapshot empty() {
            return new RegistrySnapshot(0, Instant.EPOCH, Map.of(), List.of(), List.of(), List.of());
        }

        /**
         * Builds the status view on each call, so instance health and statistics are read live
         * while plugin metadata is what was captured at registration.
         */
        private ProtocolManagerStatus status() {
            List<ProtocolPluginStatus> pluginStatuses = plugins.values().stream()
                    .map(managed -> new ProtocolPluginStatus(
                            managed.descriptor().id(),
                            managed.descriptor().displayName(),
                            managed.descriptor().version(),
                            managed.descriptor().apiVersion(),
                            managed.builtIn(),
                            managed.descriptor().capabilities(),
                            managed.executionProfile(),
                            managed.message(),
                            managed.template()))
                    .toList();
            List<ProtocolInstanceStatus> instanceStatuses = instances.stream()
                    .map(managed -> new ProtocolInstanceStatus(
                            managed.id(),
                            managed.protocol(),
                            managed.enabled(),
                            managed.health(),
                            managed.connection()))
                    .toList();
            return new ProtocolManagerStatus(generation, loadedAt, pluginStatuses, instanceStatuses, errors);
        }
    }
}
