/*
 * Loads CustomVariableGenerator implementations from jar files through Java's ServiceLoader, which
 * finds them via META-INF/services entries inside the jars. loadPlugins() builds a new class
 * loader over the top-level *.jar files of a directory, collects the generators by name, and swaps
 * in the new map and loader before closing the previous loader. get() and names() read the
 * volatile map without locking.
 */
package com.solletor.plugin.service;

import com.solletor.plugin.CustomVariableGenerator;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class VariableGeneratorPluginRegistry {

    private volatile Map<String, CustomVariableGenerator> generators = Map.of();
    private volatile URLClassLoader pluginClassLoader;

    public synchronized void loadPlugins(Path pluginsDir) {
        URLClassLoader newLoader = null;
        try {
            Map<String, CustomVariableGenerator> loaded = new ConcurrentHashMap<>();
            // A missing directory is created and leaves an empty generator map.
            if (!Files.exists(pluginsDir)) {
                Files.createDirectories(pluginsDir);
                generators = loaded;
                return;
            }

            List<URL> urls = new ArrayList<>();

            try (DirectoryStream<Path> ds = Files.newDirectoryStream(pluginsDir, "*.jar")) {
                for (Path jar : ds) {
                    urls.add(jar.toUri().toURL());
                }
            }

            newLoader = new URLClassLoader(
                    urls.toArray(URL[]::new),
                    CustomVariableGenerator.class.getClassLoader()
            );

            ServiceLoader<CustomVariableGenerator> loader =
                    ServiceLoader.load(CustomVariableGenerator.class, newLoader);

            // A later generator that reports the same name replaces an earlier one.
            for (CustomVariableGenerator generator : loader) {
                loaded.put(generator.name(), generator);
            }

            URLClassLoader oldLoader = pluginClassLoader;
            generators = loaded;
            pluginClassLoader = newLoader;

            if (oldLoader != null) {
                oldLoader.close();
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to load variable generator plugins", e);
        } finally {
            // Closes the new loader only if it was never published, that is, when loading failed
            // before the swap. A ServiceConfigurationError thrown from the loop is an Error, not
            // an Exception, so it bypasses the catch but still runs this block.
            if (newLoader != null && newLoader != pluginClassLoader) {
                try {
                    newLoader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public Optional<CustomVariableGenerator> get(String name) {
        return Optional.ofNullable(generators.get(name));
    }

    public Set<String> names() {
        return Set.copyOf(generators.keySet());
    }
}
