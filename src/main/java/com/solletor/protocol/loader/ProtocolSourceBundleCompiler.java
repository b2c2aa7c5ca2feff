/*
 * Turns a bundle directory that has a src folder into a compiled generation under .compiled, and
 * reuses that generation while nothing changes. compile holds a striped monitor and then a file
 * lock, and looks for an index named after the bundle fingerprint. If the recorded generation's
 * output fingerprint still matches, it is returned; otherwise lib is copied, src is compiled, and
 * resources, protocol.yml, the service registration and the manifest are added before a new index
 * is recorded. classNames and providerNames read a classes directory, such as
 * CompiledBundle.classes, to choose provider classes.
 */
package com.solletor.protocol.loader;

import com.solletor.plugin.service.JavaPluginCompiler;
import com.solletor.protocol.api.metadata.ProtocolDefinition;
import com.solletor.protocol.api.metadata.ProtocolDefinitions;
import com.solletor.protocol.api.plugin.ProtocolPlugin;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.IntStream;

import org.springframework.stereotype.Service;

/** Compiles editable source bundles into cached production generations. */
@Service
public class ProtocolSourceBundleCompiler {

  /**
   * A given normalized path always maps to the same monitor, while different bundles may share
   * one. The monitor is needed because FileChannel.lock throws OverlappingFileLockException when
   * another thread of this JVM already holds the file lock.
   */
  private static final Object[] LOCKS = IntStream.range(0, 64).mapToObj(ignored -> new Object()).toArray();

  /**
   * Returns whether the bundle contains editable sources.
   *
   * @param bundle bundle root
   * @return true for source bundles
   */
  public boolean isSourceBundle(Path bundle) {
    return Files.isDirectory(bundle.resolve("src"));
  }

  /**
   * Compiles or reuses an immutable production generation.
   *
   * @param bundle bundle root
   * @return compiled classes and dependencies
   * @throws IOException if compilation fails
   */
  public CompiledBundle compile(Path bundle) throws IOException {
    Path normalized = bundle.toAbsolutePath().normalize();
    // floorMod keeps negative hash codes in range: a hash of -3 selects monitor 61.
    synchronized (LOCKS[Math.floorMod(normalized.hashCode(), LOCKS.length)]) {
      return compileLocked(normalized);
    }
  }

  private CompiledBundle compileLocked(Path bundle) throws IOException {
    bundle = bundle.toAbsolutePath().normalize();
    if (!isSourceBundle(bundle)) {
      throw new IOException("Protocol bundle needs src/: " + bundle);
    }
    Path cache = bundle.resolve(".compiled");
    Files.createDirectories(cache);
    // The file lock keeps other processes from building in the same cache at the same time.
    try (var channel = FileChannel.open(
            cache.resolve("compile.lock"),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE);
        var lock = channel.lock()) {
      String fingerprint = ProtocolBundleFingerprint.bundle(bundle);
      Path index = cache.resolve(fingerprint + ".index");
      if (Files.isRegularFile(index)) {
        List<String> saved = Files.readAllLines(index);
        // The index must have exactly two lines, the generation name and its output fingerprint;
        // any other shape leads to a rebuild.
        if (saved.size() == 2) {
          Path generation = cache.resolve(saved.get(0)).normalize();
          // The generation must sit directly inside .compiled, so a recorded ../other is refused,
          // and its output fingerprint must still equal the recorded one.
          if (generation.getParent().equals(cache)
              && Files.isDirectory(generation)
              && saved.get(1).equals(ProtocolBundleFingerprint.output(generation))) {
            return result(generation);
          }
        }
      }
      // Each build writes a new, uniquely named directory, so a generation already handed out is
      // not changed.
      Path generation = Files.createTempDirectory(cache, fingerprint + "-");
      Path classes = generation.resolve("classes");
      Path libraries = generation.resolve("lib");
      Files.createDirectories(libraries);
      // Libraries are copied before compiling so the compiler gets them; a missing lib folder is
      // skipped.
      copyTree(bundle.resolve("lib"), libraries);
      new JavaPluginCompiler(bundle.resolve("src"), classes, libraries).compileAll();
      // Resources go into the classes tree after compiling, and a root protocol.yml copied next
      // replaces one that came from resources.
      copyTree(bundle.resolve("src/main/resources"), classes);
      Path definition = bundle.resolve("protocol.yml");
      if (Files.isRegularFile(definition)) {
        Files.copy(definition, classes.resolve("protocol.yml"), StandardCopyOption.REPLACE_EXISTING);
      }
      if (!Files.isRegularFile(classes.resolve("protocol.yml"))) {
        throw new IOException("Protocol bundle requires protocol.yml");
      }
      metadata(classes);
      // A changed input fingerprint means files were edited during the build, so no index is
      // written and the next call rebuilds.
      if (!fingerprint.equals(ProtocolBundleFingerprint.bundle(bundle))) {
        throw new IOException("Protocol sources/libraries changed during compilation; retry reload");
      }
      // Because the index is written last, a build that fails earlier leaves no index pointing at
      // its partial generation.
      Files.writeString(
          index,
          generation.getFileName() + "\n" + ProtocolBundleFingerprint.output(generation));
      return result(generation);
    }
  }

  /**
   * Validates protocol.yml through ProtocolDefinitions.parse and reads its provider key from a
   * separate YAML tree. It then writes the ServiceLoader registration and a manifest that carries
   * the descriptor id, API version and version.
   */
  private static void metadata(Path classes) throws IOException {
    Path file = classes.resolve("protocol.yml");
    try {
      try (InputStream input = Files.newInputStream(file)) {
        ProtocolDefinition definition = ProtocolDefinitions.parse(input);
        JsonNode root = new ObjectMapper(new YAMLFactory()).readTree(file.toFile());
        String provider = root.path("provider").asText("");
        if (!provider.isBlank()) {
          // Requires a dotted Java class name: com.example.MyProvider passes, while a bare
          // MyProvider or a name with a hyphen throws.
          if (!provider.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)+")) {
            throw new IOException("Invalid protocol provider class: " + provider);
          }
          Path service =
              classes.resolve(
                  "META-INF/services/" + ProtocolPlugin.class.getName());
          Files.createDirectories(service.getParent());
          Files.writeString(service, provider + "\n");
        }
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("SolleTor-Protocol-Id", definition.descriptor().id());
        attributes.putValue(
            "SolleTor-Protocol-Api-Version",
            String.valueOf(definition.descriptor().apiVersion()));
        attributes.putValue("Implementation-Version", definition.descriptor().version());
        Files.createDirectories(classes.resolve("META-INF"));
        try (OutputStream output = Files.newOutputStream(classes.resolve("META-INF/MANIFEST.MF"))) {
          manifest.write(output);
        }
      }
    } catch (IOException failure) {
      throw failure;
    } catch (Exception failure) {
      // IOExceptions pass through unchanged, while any other failure, such as a parse error, is
      // wrapped as an invalid protocol.yml.
      throw new IOException("Invalid protocol.yml: " + failure.getMessage(), failure);
    }
  }

  /**
   * Keeps relative paths and overwrites existing files; a missing source directory copies nothing.
   */
  private static void copyTree(Path source, Path target) throws IOException {
    if (!Files.isDirectory(source)) {
      return;
    }
    try (var paths = Files.walk(source)) {
      for (Path file : paths.filter(Files::isRegularFile).toList()) {
        Path copy = target.resolve(source.relativize(file));
        Files.createDirectories(copy.getParent());
        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * The classes directory comes first, then every .jar found under lib at any depth. Jars are
   * matched case-insensitively and sorted by path, so the URL order is the same on every call.
   */
  private static CompiledBundle result(Path generation) throws IOException {
    Path classes = generation.resolve("classes");
    List<URL> classpath = new ArrayList<>();
    classpath.add(classes.toUri().toURL());
    try (var paths = Files.walk(generation.resolve("lib"))) {
      for (Path jar :
          paths
              .filter(Files::isRegularFile)
              .filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
              .sorted()
              .toList()) {
        classpath.add(jar.toUri().toURL());
      }
    }
    return new CompiledBundle(classes, List.copyOf(classpath));
  }

  /**
   * Lists top-level classes produced by compilation.
   *
   * @param output compiled classes directory
   * @return sorted class names
   * @throws IOException if scanning fails
   */
  public List<String> classNames(Path output) throws IOException {
    if (!Files.isDirectory(output)) {
      return List.of();
    }
    try (var files = Files.walk(output)) {
      // Paths become dotted names with either separator, e.g. com/x/Foo.class gives com.x.Foo. Any
      // name containing $, such as com.x.Foo$Inner, is dropped.
      return files
          .filter(Files::isRegularFile)
          .filter(path -> path.getFileName().toString().endsWith(".class"))
          .map(output::relativize)
          .map(Path::toString)
          .map(name -> name.replace('/', '.').replace('\\', '.').replaceAll("\\.class$", ""))
          .filter(name -> !name.contains("$"))
          .sorted()
          .toList();
    }
  }

  /**
   * Returns protocol provider classes from the service registration, or all top-level classes
   * when no registration exists.
   *
   * @param output compiled classes directory
   * @return provider class names
   * @throws IOException if reading fails
   */
  public List<String> providerNames(Path output) throws IOException {
    Path service = output.resolve("META-INF/services/" + ProtocolPlugin.class.getName());
    if (!Files.isRegularFile(service)) {
      return classNames(output);
    }
    // Each line loses its # comment and surrounding spaces, blank lines are dropped, and
    // duplicates are removed keeping first-seen order, e.g. 'com.x.P # main' gives com.x.P.
    return Files.readAllLines(service).stream()
        .map(line -> line.replaceFirst("#.*$", "").trim())
        .filter(line -> !line.isBlank())
        .distinct()
        .toList();
  }

  /**
   * Compiled bundle metadata.
   *
   * @param classes compiled classes directory
   * @param classpath dependency URLs including classes
   */
  public record CompiledBundle(Path classes, List<URL> classpath) {}
}
