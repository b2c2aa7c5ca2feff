/*
 * Holds the plugin instances loaded from compiled sources and replaces them as a whole on
 * reload(). reload() asks JavaPluginCompiler to recompile, builds a new class loader over the
 * output directory and library jars, and instantiates each concrete class implementing
 * CustomVariableGenerator or CustomMockHandler. It then publishes the new collections through
 * volatile fields and closes the previous loader. Readers never lock and see either the old or the
 * new complete set. awaitReady() lets callers block until a reload has finished successfully.
 */
package com.solletor.plugin.service;

import com.solletor.plugin.CustomMockHandler;
import com.solletor.plugin.CustomVariableGenerator;

import java.io.Closeable;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class JavaSourcePluginRegistry {

    private static final Logger log = LoggerFactory.getLogger(JavaSourcePluginRegistry.class);

    private final JavaPluginCompiler compiler;

    /**
     * Replaced, never mutated after publication; each reload assigns fresh collections.
     */
    private volatile Map<String, CustomVariableGenerator> variableGenerators = Map.of();
    private volatile Map<String, CustomMockHandler> mockHandlers = Map.of();
    private volatile List<PluginInfo> pluginInfos = List.of();

    private volatile URLClassLoader classLoader;

    /**
     * A fresh latch is made for each reload and counted down whether the reload succeeds or fails;
     * ready tells the two outcomes apart.
     */
    private volatile CountDownLatch readyLatch = new CountDownLatch(1);
    private final AtomicBoolean ready = new AtomicBoolean(false);

    public JavaSourcePluginRegistry(JavaPluginCompiler compiler) {
        this.compiler = compiler;
    }

    /**
     * True only when the current latch opened within the timeout and the last reload succeeded. An
     * interrupt restores the thread's interrupt flag and returns false.
     */
    public boolean awaitReady(Duration timeout) {
        try {
            return readyLatch.await(timeout.toMillis(), TimeUnit.MILLISECONDS) && ready.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * synchronized, so two reloads never compile into the same output directory at once. Any
     * failure aborts the whole reload, including a single plugin without an accessible no-argument
     * constructor: the new loader is closed and the previously published plugins stay in place,
     * though ready stays false.
     */
    public synchronized void reload() {
        ready.set(false);
        readyLatch = new CountDownLatch(1);

        log.info("Loading plugins");
        URLClassLoader newClassLoader = null;

        try {
            compiler.compileAll();

            Map<String, CustomVariableGenerator> loadedGenerators = new ConcurrentHashMap<>();
            Map<String, CustomMockHandler> loadedHandlers = new ConcurrentHashMap<>();
            List<PluginInfo> loadedInfos = new ArrayList<>();

            newClassLoader = createPluginClassLoader();

            List<String> classNames = findClassNames(compiler.getOutputDir());

            for (String className : classNames) {
                // Passing true runs each class's static initializers at this point.
                Class<?> clazz = Class.forName(className, true, newClassLoader);

                // Interfaces and abstract classes cannot be instantiated, so they are passed over.
                if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) continue;

                if (CustomVariableGenerator.class.isAssignableFrom(clazz)) {
                    CustomVariableGenerator plugin = (CustomVariableGenerator)
                            clazz.getDeclaredConstructor().newInstance();

                    // A later class that reports the same name replaces the earlier one.
                    loadedGenerators.put(plugin.name(), plugin);
                    log.info("Loaded plugin: {} [{}] - ok", plugin.name(), className);
                }

                // Not an else-if: a class implementing both interfaces is instantiated twice, once
                // for each map.
                if (CustomMockHandler.class.isAssignableFrom(clazz)) {
                    CustomMockHandler plugin = (CustomMockHandler)
                            clazz.getDeclaredConstructor().newInstance();

                    loadedHandlers.put(plugin.name(), plugin);
                    loadedInfos.add(new PluginInfo(plugin.name(), plugin.description(), className));
                    log.info("Loaded handler: {} [{}] - ok", plugin.name(), className);
                }
            }

            variableGenerators = loadedGenerators;
            mockHandlers = loadedHandlers;
            pluginInfos = loadedInfos;
            URLClassLoader oldClassLoader = classLoader;
            classLoader = newClassLoader;
            // Cleared so that the catch block cannot close the loader that is now published.
            newClassLoader = null;

            closeQuietly(oldClassLoader);

            ready.set(true);
        } catch (Exception e) {
            closeQuietly(newClassLoader);
            throw new RuntimeException("Failed to reload Java source plugins", e);
        } finally {
            if (ready.get()) log.info("Plugins are loaded");
            readyLatch.countDown();
        }
    }

    /**
     * The output directory comes first, then the library jars. The parent is the application's
     * loader, so plugin classes see the same CustomVariableGenerator and CustomMockHandler types
     * as this registry; without that, isAssignableFrom and the casts in reload() would fail.
     */
    private URLClassLoader createPluginClassLoader() throws Exception {
        List<URL> urls = new ArrayList<>();

        urls.add(compiler.getOutputDir()
                .toAbsolutePath()
                .normalize()
                .toUri()
                .toURL());

        for (Path libraryJar : compiler.getLibraryJars()) {
            urls.add(libraryJar.toUri().toURL());
            log.info("Added plugin runtime library: {}", libraryJar);
        }

        return new URLClassLoader(
                urls.toArray(URL[]::new),
                JavaSourcePluginRegistry.class.getClassLoader()
        );
    }

    public Optional<CustomVariableGenerator> getVariableGenerator(String name) {
        return Optional.ofNullable(variableGenerators.get(name));
    }

    public Optional<CustomMockHandler> getMockHandler(String name) {
        return Optional.ofNullable(mockHandlers.get(name));
    }

    public Set<String> variableGeneratorNames() {
        return Set.copyOf(variableGenerators.keySet());
    }

    public Set<String> mockHandlerNames() {
        return Set.copyOf(mockHandlers.keySet());
    }

    public Set<PluginInfo> mockHandlerDescriptions() {
        return Set.copyOf(pluginInfos);
    }

    /**
     * Turns each class file's path relative to outputDir into a binary name, e.g.
     * com/acme/Gen.class becomes com.acme.Gen. Names containing '$', as nested and anonymous
     * classes have, are left out.
     */
    private List<String> findClassNames(Path outputDir) throws Exception {
        List<String> result = new ArrayList<>();

        if (!Files.exists(outputDir)) return result;

        try (Stream<Path> stream = Files.walk(outputDir)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".class"))
                    .forEach(classFile -> {
                        String relative = outputDir.relativize(classFile).toString();
                        String className = relative
                                .replace(FileSystems.getDefault().getSeparator(), ".")
                                .replaceAll("\\.class$", "");

                        if (!className.contains("$")) {
                            result.add(className);
                        }
                    });
        }

        return result;
    }

    /**
     * Close errors are ignored. Null is accepted because no previous loader exists on the first
     * reload.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * One entry per loaded mock handler. Unlike the handler map it is not keyed by name, so
     * handlers that share a name each keep an entry.
     */
    record PluginInfo(String name, String description, String className) {
    }
}
