/*
 * Compiles plugin Java sources at runtime with the JDK's system compiler, writing class files to
 * an output directory. compileAll() clears old class files, gathers the sources and builds a
 * compiler class path. When the application runs from a Spring Boot jar, that jar's BOOT-INF
 * classes and nested libraries are first extracted to a temporary directory, because javac cannot
 * read jars nested inside another jar; otherwise java.class.path is used. Library-directory jars
 * are appended in both cases. getLibraryJars() is shared with the registry, so compile-time and
 * runtime class paths contain the same plugin libraries.
 */
package com.solletor.plugin.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class JavaPluginCompiler {

    private static final Logger log = LoggerFactory.getLogger(JavaPluginCompiler.class);

    /**
     * Location of this very class inside a Spring Boot archive, e.g.
     * BOOT-INF/classes/com/solletor/plugin/service/JavaPluginCompiler.class. An archive that
     * contains this entry is taken to be the application's own jar.
     */
    private static final String COMPILER_BOOT_JAR_ENTRY = "BOOT-INF/classes/" +
            JavaPluginCompiler.class.getName().replace('.', '/') + ".class";

    private final Path sourceDir;
    private final Path outputDir;
    private final Path libraryDir;

    /**
     * The default directories are relative, so they resolve against the process working directory.
     */
    public JavaPluginCompiler() {
        this(Path.of("./plugins-src"), Path.of("./plugins-compiled"), Path.of("./plugins-lib"));
    }

    /**
     * Package-private variant that keeps the default library directory.
     */
    JavaPluginCompiler(Path sourceDir, Path outputDir) {
        this(sourceDir, outputDir, Path.of("./plugins-lib"));
    }

    public JavaPluginCompiler(Path sourceDir, Path outputDir, Path libraryDir) {
        this.sourceDir = sourceDir;
        this.outputDir = outputDir;
        this.libraryDir = libraryDir;
    }

    /**
     * Compile errors and I/O errors both surface as RuntimeException. If the source directory has
     * no .java files, the output directory is left empty and the method returns without needing a
     * compiler.
     */
    public void compileAll() {
        try {
            Files.createDirectories(sourceDir);
            Files.createDirectories(outputDir);
            Files.createDirectories(libraryDir);
            // Classes of deleted sources must not outlive them.
            try (Stream<Path> stale = Files.walk(outputDir)) {
                // Reverse order puts children before their parents, because Files.delete refuses a
                // non-empty directory; the output root itself is kept.
                for (Path path : stale.sorted(Comparator.reverseOrder()).toList()) {
                    if (!path.equals(outputDir)) {
                        Files.delete(path);
                    }
                }
            }

            List<Path> javaFiles = findJavaFiles(sourceDir);
            if (javaFiles.isEmpty()) return;

            // Returns null on a runtime that has no javac, which is why a JDK is required.
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
            if (compiler == null) {
                throw new IllegalStateException(
                        "Java compiler not available. Run the application with a JDK, not a JRE.");
            }
            // Built only after the empty-source check, so a run without sources never extracts the
            // application jar.
            String classpath = buildCompilerClasspath();
            log.info("Plugin source dir: {}", sourceDir.toAbsolutePath());
            log.info("Plugin output dir: {}", outputDir.toAbsolutePath());
            log.info("Plugin library dir: {}", libraryDir.toAbsolutePath());

            if (log.isDebugEnabled()) {
                log.debug("Plugin java files:");
                for (Path javaFile : javaFiles) {
                    log.debug(" {}", javaFile.toAbsolutePath());
                }
                log.debug("Plugin compiler classpath:");
                for (String entry : classpath.split(Pattern.quote(File.pathSeparator))) {
                    if (!entry.isBlank()) {
                        log.debug(" {}", entry);
                    }
                }
            }

            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
            try (StandardJavaFileManager fileManager =
                         compiler.getStandardFileManager(diagnostics, null, null)) {
                Iterable<? extends JavaFileObject> compilationUnits =
                        fileManager.getJavaFileObjectsFromPaths(javaFiles);

                // -proc:none turns off annotation processing, so processors found on the class
                // path are not run over plugin sources.
                List<String> options = List.of(
                        "-classpath", classpath,
                        "-d", outputDir.toAbsolutePath().toString(),
                        "-proc:none"
                );

                JavaCompiler.CompilationTask task =
                        compiler.getTask(null, fileManager, diagnostics, options, null, compilationUnits);

                // call() yields false when any error is reported. Each collected diagnostic is
                // then written as kind, source name, line, column and message, and all of them are
                // joined into one exception message.
                Boolean success = task.call();
                if (!Boolean.TRUE.equals(success)) {
                    StringBuilder error = new StringBuilder("Failed to compile Java plugins:\n");
                    for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                        error.append(diagnostic.getKind())
                                .append(" ")
                                .append(diagnostic.getSource() == null ? "" : diagnostic.getSource().getName())
                                .append(":")
                                .append(diagnostic.getLineNumber())
                                .append(":")
                                .append(diagnostic.getColumnNumber())
                                .append(" ")
                                .append(diagnostic.getMessage(null))
                                .append("\n");
                    }
                    throw new RuntimeException(error.toString());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to compile Java plugins", e);
        }
    }

    /**
     * Walks recursively. Sorting makes the compile order independent of the file system's listing
     * order, and a missing directory gives an empty list.
     */
    private List<Path> findJavaFiles(Path dir) throws IOException {
        List<Path> result = new ArrayList<>();
        if (!Files.exists(dir)) return result;

        try (Stream<Path> stream = Files.walk(dir)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".java"))
                    .sorted()
                    .forEach(result::add);
        }
        return result;
    }

    public Path getOutputDir() {
        return outputDir;
    }

    public Path getLibraryDir() {
        return libraryDir;
    }

    /**
     * Creates the directory if needed, then walks it recursively, so jars in subdirectories count
     * too; the extension check ignores case. Paths come back absolute, normalized and sorted.
     */
    public List<Path> getLibraryJars() throws IOException {
        Files.createDirectories(libraryDir);

        try (Stream<Path> stream = Files.walk(libraryDir)) {
            return stream.filter(Files::isRegularFile)
                    .filter(this::isJarFile)
                    .map(jarPath -> jarPath.toAbsolutePath().normalize())
                    .sorted()
                    .toList();
        }
    }

    private boolean isJarFile(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops repeated entries. Any failure while
     * detecting or extracting the application jar falls back to java.class.path, but a failure to
     * scan the library directory is fatal.
     */
    private String buildCompilerClasspath() {
        Set<String> entries = new LinkedHashSet<>();

        String systemClasspath = System.getProperty("java.class.path", "");
        log.debug("System java.class.path = {}", systemClasspath);

        try {
            Path appJar = findApplicationJar(systemClasspath);

            if (appJar != null) {
                log.info("Detected Spring Boot jar: {}", appJar.toAbsolutePath());
                entries.addAll(extractSpringBootJarClasspath(appJar));
            } else {
                log.debug("Spring Boot jar not detected, using system classpath");
                addClasspathEntries(entries, systemClasspath);
            }
        } catch (Exception e) {
            log.warn("Could not prepare the Spring Boot jar classpath; using java.class.path", e);
            addClasspathEntries(entries, systemClasspath);
        }

        try {
            for (Path libraryJar : getLibraryJars()) {
                entries.add(libraryJar.toString());
                log.info("Added plugin library to compiler classpath: {}", libraryJar);
            }
        } catch (IOException e) {
            throw new RuntimeException(
                    "Failed to scan plugin libraries directory: " + libraryDir.toAbsolutePath(), e);
        }

        return String.join(File.pathSeparator, entries);
    }

    /**
     * Splits on the platform path separator (':' or ';'), quoted so it is matched literally, and
     * skips blank parts.
     */
    private void addClasspathEntries(Set<String> entries, String classpath) {
        if (classpath == null || classpath.isBlank()) {
            return;
        }
        for (String part : classpath.split(Pattern.quote(File.pathSeparator))) {
            if (part != null && !part.isBlank()) {
                entries.add(part);
            }
        }
    }

    /**
     * First checks where this class was loaded from. A directory means an exploded or IDE run, so
     * null is returned and the system class path is used. Any exception there, such as a location
     * Path.of cannot map, falls through to scanning java.class.path for the first jar that holds
     * COMPILER_BOOT_JAR_ENTRY.
     */
    private Path findApplicationJar(String systemClasspath) {
        try {
            URI codeSourceUri = JavaPluginCompiler.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI();

            Path codeSourcePath = Path.of(codeSourceUri);

            if ("file".equalsIgnoreCase(codeSourceUri.getScheme())
                    && Files.isDirectory(codeSourcePath)) {
                return null;
            }

            if (isSpringBootJar(codeSourcePath)) {
                return codeSourcePath.toAbsolutePath().normalize();
            }
        } catch (Exception ignored) {
        }

        if (systemClasspath == null || systemClasspath.isBlank()) {
            return null;
        }

        for (String part : systemClasspath.split(Pattern.quote(File.pathSeparator))) {
            if (part == null || part.isBlank()) {
                continue;
            }
            Path path = Path.of(part).toAbsolutePath().normalize();
            if (isSpringBootJar(path)) {
                return path;
            }
        }

        return null;
    }

    /**
     * Only regular files ending in .jar are opened. An archive that cannot be read counts as not
     * being the application jar.
     */
    private boolean isSpringBootJar(Path path) {
        boolean regularJar = Files.isRegularFile(path) && isJarFile(path);
        log.debug("Checking plugin application archive {} (regular jar: {})", path, regularJar);
        if (!regularJar) {
            return false;
        }

        try (JarFile jarFile = new JarFile(path.toFile())) {
            boolean applicationJar = jarFile.getJarEntry(COMPILER_BOOT_JAR_ENTRY) != null;
            log.debug("Archive {} contains application compiler entry {}: {}",
                    path, COMPILER_BOOT_JAR_ENTRY, applicationJar);
            return applicationJar;
        } catch (IOException e) {
            log.debug("Skipping unreadable classpath archive {}", path, e);
            return false;
        }
    }

    /**
     * Extracts into a directory under the working directory, named after the hex hash of the jar's
     * normalized absolute path, so the same jar always reuses one directory; a hash of -1, for
     * example, gives ffffffff. Existing files are overwritten.
     */
    private List<String> extractSpringBootJarClasspath(Path appJar) throws IOException {
        Path extractDir = Path.of(
                ".solletor-plugin-classpath",
                Integer.toHexString(appJar.toAbsolutePath().normalize().toString().hashCode())
        );
        log.info("Plugin compiler temp directory: {}", extractDir.toAbsolutePath());

        Path classesDir = extractDir.resolve("classes");
        Path libsDir = extractDir.resolve("lib");

        Files.createDirectories(classesDir);
        Files.createDirectories(libsDir);

        try (JarFile jarFile = new JarFile(appJar.toFile())) {
            Enumeration<JarEntry> entries = jarFile.entries();

            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();

                if (entry.isDirectory()) {
                    continue;
                }

                String name = entry.getName();

                // Class entries keep their relative path. A normalized target that falls outside
                // classesDir, such as one built from '..' segments, is skipped.
                if (name.startsWith("BOOT-INF/classes/")) {
                    String relativeName = name.substring("BOOT-INF/classes/".length());
                    if (relativeName.isBlank()) {
                        continue;
                    }

                    Path target = classesDir.resolve(relativeName).normalize();
                    if (!target.startsWith(classesDir)) {
                        continue;
                    }

                    Files.createDirectories(target.getParent());

                    try (InputStream in = jarFile.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }

                // Nested library jars are flattened to their file name in libsDir. Two entries
                // with the same file name end up as one file, with the later copy overwriting the
                // earlier.
                if (name.startsWith("BOOT-INF/lib/") && name.endsWith(".jar")) {
                    String fileName = Path.of(name).getFileName().toString();
                    Path target = libsDir.resolve(fileName).normalize();

                    if (!target.startsWith(libsDir)) {
                        continue;
                    }

                    try (InputStream in = jarFile.getInputStream(entry)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }

        // Extracted classes come first, then the jars in libsDir sorted by path. Only the top
        // level of libsDir is listed, which matches the flat layout written above.
        List<String> classpathEntries = new ArrayList<>();
        classpathEntries.add(classesDir.toAbsolutePath().toString());

        try (Stream<Path> libs = Files.list(libsDir)) {
            libs.filter(Files::isRegularFile)
                    .filter(this::isJarFile)
                    .sorted()
                    .forEach(libPath -> classpathEntries.add(libPath.toAbsolutePath().toString()));
        }

        // Debug output only; the source listing repeats the scan that compileAll() performs.
        if (log.isDebugEnabled()) {
            log.debug("Extracted plugin java files:");
            for (Path javaFile : findJavaFiles(sourceDir)) {
                log.debug(" {}", javaFile.toAbsolutePath());
            }
            log.debug("Extracted plugin compiler classpath:");
            for (String entry : classpathEntries) {
                log.debug(" {}", entry);
            }
        }

        return classpathEntries;
    }
}
