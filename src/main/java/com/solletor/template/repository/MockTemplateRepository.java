/*
 * Stores mock templates as .json files across an ordered list of folders and serves them from an
 * in-memory cache. findAll loads every file once and drops later files whose id repeats an earlier
 * one. It then passes the result to PatternsRepository so the regexes are precompiled. Write
 * methods hold the instance monitor and, once files change, clear the cache and bump a revision
 * counter, so the next read reloads from disk. New files go to the first folder, and earlier
 * folders shadow later ones when the same file name appears in several.
 */
package com.solletor.template.repository;

import com.solletor.config.MockTemplatesProperties;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.model.TemplatePropertyUpdate;
import com.solletor.template.model.TemplatePropertyUpdateResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class MockTemplateRepository implements TemplateCatalog {

    private static final Logger log = LoggerFactory.getLogger(MockTemplateRepository.class);

    /**
     * Codec built from the injected mapper; every file read, parse and render goes through it.
     */
    private final MockTemplateJsonCodec jsonCodec;
    private final ObjectMapper objectMapper;
    private final MockTemplatesProperties properties;
    private final PatternsRepository patternsRepository;
    /**
     * Absolute, normalized, de-duplicated folders, primary first; updateDirs replaces the whole
     * immutable list, so a loop over it never sees a partial update.
     */
    private volatile List<Path> dirs;

    /**
     * Guards cache replacement and revision changes; where both locks are held, the instance
     * monitor is always taken first, then this lock.
     */
    private final Object cacheLock = new Object();
    /**
     * Null means stale; volatile so the unlocked fast path in findAll sees the latest list.
     */
    private volatile List<MockTemplate> cachedTemplates = null;
    /**
     * Incremented on every invalidate or reload so callers can detect a catalog change by
     * comparing values.
     */
    private final AtomicLong revision = new AtomicLong();

    public MockTemplateRepository(MockTemplatesProperties properties,
                                  ObjectMapper objectMapper,
                                  PatternsRepository patternsRepository) {
        this.jsonCodec = new MockTemplateJsonCodec(objectMapper);
        this.objectMapper = objectMapper;
        this.properties = properties;
        this.patternsRepository = patternsRepository;
        // Builds the folder list at once, so construction throws IllegalArgumentException when no
        // folder is configured.
        updateDirs();
    }


    public void updateDir() {
        updateDirs();
    }

    /**
     * Blank entries are skipped and paths are made absolute and normalized before de-duplication,
     * e.g. "templates" and "./templates/" collapse to one entry. When the primary folder is blank,
     * the first additional folder becomes primary. The cache is invalidated because the file set
     * may differ.
     */
    public synchronized void updateDirs() {
        List<Path> updated = new ArrayList<>();
        addUniqueDir(updated, properties.getFolder());
        for (String folder : properties.getAdditionalFolders()) {
            addUniqueDir(updated, folder);
        }
        if (updated.isEmpty()) {
            throw new IllegalArgumentException("At least one templates folder is required");
        }
        this.dirs = List.copyOf(updated);
        invalidateCache();
    }


    @Override
    public MockTemplate find(String id) {
        // Reads from disk through reloadCache when nothing is cached, then scans the list
        // linearly; returns null when no template has exactly this id, including when id is null.
        if (cachedTemplates == null) reloadCache();
        return findAll().stream()
                .filter(template -> template.getId() != null && template.getId().equals(id))
                .findFirst().orElse(null);
    }

    @Override
    public List<MockTemplate> findAll() {
        // Double-checked loading: the volatile read serves hits without locking, and the re-check
        // under cacheLock keeps two threads from loading at the same time.
        List<MockTemplate> cached = cachedTemplates;
        if (cached != null) return cached;
        synchronized (cacheLock) {
            if (cachedTemplates != null) return cachedTemplates;
            List<MockTemplate> loaded = loadFromDisk();
            cachedTemplates = Collections.unmodifiableList(loaded);
            // Rebuilds the pattern cache from the same list, so the compiled regexes match the
            // templates being served.
            patternsRepository.updatePatterns(cachedTemplates);
            return cachedTemplates;
        }
    }

    /**
     * Lists the files that would load, after cross-folder shadowing, read straight from disk
     * rather than from the cache.
     */
    public List<String> listFileNames() {
        return templateFiles().stream()
                .map(file -> file.getFileName().toString())
                .sorted(String::compareToIgnoreCase)
                .toList();
    }

    @Override
    public long revision() {
        return revision.get();
    }

    /**
     * Parses the file and re-renders it, filling a blank created/updated from file attributes, so
     * the text returned is normalized rather than the file's exact bytes; unknown names throw
     * IllegalArgumentException.
     */
    public synchronized String readRawJson(String fileName) {
        Path file = resolveExistingRequired(fileName);
        try {
            MockTemplate template = jsonCodec.read(file.toFile());
            hydrateMissingTimestamps(template, file);
            return jsonCodec.write(template);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read mock template file: " + fileName, e);
        }
    }

    public String saveRawJson(String fileName, String json) {
        return saveRawJson(fileName, json, null, null);
    }

    public String saveRawJson(String fileName, String json, String previousFileName) {
        return saveRawJson(fileName, json, previousFileName, null);
    }

    /**
     * The rename clash check runs only when previousFileName is given and differs from fileName
     * ignoring case; the id checks run only when previousTemplateId is given, refusing a blank id
     * and a changed id already used by any template file.
     */
    public synchronized String saveRawJson(String fileName, String json, String previousFileName, String previousTemplateId) {
        if (previousFileName != null
                && !fileName.equalsIgnoreCase(previousFileName)
                && listFileNames().stream().anyMatch(fileName::equalsIgnoreCase)
        ) {
            throw new IllegalArgumentException("A template file named " + fileName + " already exists");
        }
        try {
            // The raw tree is what gets written, so fields the model does not bind are kept;
            // binding to MockTemplate validates the document and supplies the id.
            JsonNode document = jsonCodec.readTree(json);
            MockTemplate validatedTemplate = jsonCodec.read(json);
            String templateId = validatedTemplate.getId();
            if (previousTemplateId != null) {
                if (templateId == null || templateId.isBlank()) {
                    throw new IllegalArgumentException("Template ID is empty");
                }
                if (!templateId.equals(previousTemplateId) && templateIdExists(templateId)) {
                    throw new IllegalArgumentException("A template with ID " + templateId + " already exists");
                }
            }
            // Rewrites only fileName entries that already exist, inside settings or at the root,
            // so the stored name follows the target file.
            updateExistingFileName(document, fileName);
            // A same-named file in any folder is overwritten where it is; otherwise the file goes
            // to the primary folder.
            Path file = resolveForWrite(fileName);
            Files.createDirectories(file.getParent());
            jsonCodec.write(file.toFile(), document);
            invalidateCache();
            return jsonCodec.write(document);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save mock template file: " + fileName, e);
        }
    }

    /**
     * Reads every visible file from disk rather than the cache, so recent writes count; one
     * unreadable file aborts the save.
     */
    private boolean templateIdExists(String templateId) {
        for (Path file : templateFiles()) {
            try {
                MockTemplate existing = jsonCodec.read(file.toFile());
                if (templateId.equals(existing.getId())) {
                    return true;
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to inspect mock template file: " + file, e);
            }
        }
        return false;
    }

    private void updateExistingFileName(JsonNode document, String fileName) {
        // Non-object documents, such as arrays, are left as they are.
        if (!(document instanceof ObjectNode root)) {
            return;
        }
        JsonNode settings = root.get("settings");
        if (settings instanceof ObjectNode settingsObject && settingsObject.has("fileName")) {
            settingsObject.put("fileName", fileName);
        }
        if (root.has("fileName")) {
            root.put("fileName", fileName);
        }
    }

    /**
     * An unknown name does nothing; only the highest-precedence copy is deleted, so a same-named
     * file in a later folder becomes visible on the next load.
     */
    public synchronized void deleteFile(String fileName) {
        Path file = resolveExisting(fileName);
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
            invalidateCache();
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete mock template file: " + fileName, e);
        }
    }

    /**
     * Keeps the created stamp of the file being replaced and sets updated to now; the passed
     * template object is changed in place.
     */
    public synchronized void save(MockTemplate template) {
        try {
            Path file = resolveForWrite(template.getFileName());
            Files.createDirectories(file.getParent());
            prepareTimestampsForWrite(template, file);
            jsonCodec.write(file.toFile(), template);
            invalidateCache();
        } catch (IOException e) {
            throw new RuntimeException("Failed to save mock template", e);
        }
    }

    /**
     * Files are written one at a time, so files written before an I/O failure stay on disk; the
     * finally block invalidates the cache either way.
     */
    public synchronized void saveAll(List<MockTemplate> templates) {
        try {
            for (MockTemplate template : templates) {
                Path file = resolveForWrite(template.getFileName());
                Files.createDirectories(file.getParent());
                prepareTimestampsForWrite(template, file);
                jsonCodec.write(file.toFile(), template);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to save mock templates", e);
        } finally {
            invalidateCache();
        }
    }

    /**
     * Removes each *.json directly inside every configured folder, shadowed duplicates included;
     * subfolders are not listed.
     */
    public synchronized void deleteAll() {
        try {
            for (Path dir : dirs) {
                if (!Files.exists(dir)) continue;
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
                    for (Path file : stream) {
                        Files.deleteIfExists(file);
                    }
                }
            }
            invalidateCache();
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete mock templates", e);
        }
    }

    /**
     * Resolves each template by fileName and skips those with no file.
     */
    public synchronized void deleteAll(List<MockTemplate> templates) {
        try {
            for (MockTemplate template : templates) {
                Path file = resolveExisting(template.getFileName());
                if (file != null) {
                    Files.deleteIfExists(file);
                }
            }
            invalidateCache();
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete mock templates", e);
        }
    }

    /**
     * The revision increments even when the cache was already empty.
     */
    public void invalidateCache() {
        synchronized (cacheLock) {
            cachedTemplates = null;
            revision.incrementAndGet();
        }
    }

    /**
     * Two phases: every update is validated, read and rendered in memory first, so a bad entry
     * anywhere aborts before any file changes. Files are then written in order, and on failure
     * each attempted file is restored from its original bytes. cacheLock is held throughout, so no
     * reload runs between the writes.
     */
    public synchronized List<TemplatePropertyUpdateResult> updateProperties(List<TemplatePropertyUpdate> updates) {
        if (updates == null) {
            throw new IllegalArgumentException("Template updates are required");
        }
        if (updates.isEmpty()) {
            // An empty list returns without touching disk or the revision.
            return List.of();
        }
        synchronized (cacheLock) {
            Map<Path, byte[]> originals = new LinkedHashMap<>();
            Map<Path, String> prepared = new LinkedHashMap<>();
            List<TemplatePropertyUpdateResult> results = new ArrayList<>();
            // One timestamp shared by every file in the batch.
            String now = Instant.now().toString();

            try {
                for (TemplatePropertyUpdate update : updates) {
                    validatePropertyUpdate(update);
                    Path file = resolveExistingRequired(update.fileName());
                    // The same file listed twice is rejected, even under spellings that normalize
                    // to one path, such as "a.json" and "./a.json".
                    if (originals.containsKey(file)) {
                        throw new IllegalArgumentException("Duplicate template file: " + update.fileName());
                    }
                    byte[] original = Files.readAllBytes(file);
                    originals.put(file, original);

                    // A non-object root makes this cast throw ClassCastException, which is not
                    // caught here and propagates before any write.
                    ObjectNode document = (ObjectNode) jsonCodec.readTree(new String(original, StandardCharsets.UTF_8));
                    MockTemplate stored = jsonCodec.read(document);
                    hydrateMissingTimestamps(stored, file);
                    // Properties go into the nested settings object when present, otherwise onto
                    // the root, the same two layouts updateExistingFileName handles.
                    ObjectNode settings = document.get("settings") instanceof ObjectNode grouped ? grouped : document;
                    for (Map.Entry<String, Object> property : update.properties().entrySet()) {
                        // A null value removes the key instead of writing a JSON null.
                        if (property.getValue() == null) {
                            settings.remove(property.getKey());
                        } else {
                            settings.set(property.getKey(), objectMapper.valueToTree(property.getValue()));
                        }
                    }
                    // Pins created to the stored value, or the file's creation time when the JSON
                    // has none, while updated becomes the batch time.
                    settings.put("created", stored.getCreated());
                    settings.put("updated", now);
                    // Binding the edited tree again checks that it still forms a template before
                    // it is queued; the result is discarded.
                    jsonCodec.read(document);
                    prepared.put(file, jsonCodec.write(document));
                    results.add(new TemplatePropertyUpdateResult(update.fileName(), stored.getCreated(), now));
                }
            } catch (IOException exception) {
                throw new RuntimeException("Failed to prepare template bulk edit", exception);
            }

            // Includes the file whose write threw, since writeString truncates the file before
            // writing and a failed write can leave it partly written.
            List<Path> attempted = new ArrayList<>();
            try {
                for (Map.Entry<Path, String> entry : prepared.entrySet()) {
                    attempted.add(entry.getKey());
                    Files.writeString(entry.getKey(), entry.getValue(), StandardCharsets.UTF_8);
                }
            } catch (IOException | RuntimeException failure) {
                // Rollback errors are attached as suppressed exceptions to the original failure;
                // the cache is invalidated only when some file could not be restored, since disk
                // then differs from what was cached.
                boolean rollbackFailed = false;
                for (Path file : attempted) {
                    try {
                        Files.write(file, originals.get(file));
                    } catch (IOException | RuntimeException rollbackFailure) {
                        failure.addSuppressed(rollbackFailure);
                        rollbackFailed = true;
                    }
                }
                if (rollbackFailed) {
                    invalidateCache();
                }
                throw new RuntimeException("Failed to save template bulk edit", failure);
            }

            invalidateCache();
            return List.copyOf(results);
        }
    }

    /**
     * Accepts only enabled and loggingEnabled as Boolean, folder as String and tags as a list of
     * strings, each also allowing null for removal; any other key rejects the batch, e.g. {"tags":
     * ["a", 1]} fails because 1 is not a String.
     */
    private void validatePropertyUpdate(TemplatePropertyUpdate update) {
        if (update == null || update.properties() == null || update.properties().isEmpty()) {
            throw new IllegalArgumentException("Each template update requires properties");
        }
        for (Map.Entry<String, Object> property : update.properties().entrySet()) {
            Object value = property.getValue();
            boolean matches = switch (property.getKey()) {
                case "enabled", "loggingEnabled" -> value == null || value instanceof Boolean;
                case "folder" -> value == null || value instanceof String;
                case "tags" -> value == null || value instanceof List<?> tags
                        && tags.stream().allMatch(tag -> tag instanceof String);
                default -> false;
            };
            if (!matches) {
                throw new IllegalArgumentException("Invalid bulk-edit property: " + property.getKey());
            }
        }
    }

    /**
     * Unlike findAll, always reads from disk and replaces the list even when one is cached, and
     * bumps the revision.
     */
    public void reloadCache() {
        synchronized (cacheLock) {
            List<MockTemplate> loaded = loadFromDisk();
            cachedTemplates = Collections.unmodifiableList(loaded);
            patternsRepository.updatePatterns(cachedTemplates);
            revision.incrementAndGet();
        }
    }

    /**
     * Sets each fileName to the name on disk. Among templates sharing a non-blank id, only the
     * first in templateFiles order is kept. Templates with a null or blank id are all kept. One
     * unreadable file fails the whole load.
     */
    private List<MockTemplate> loadFromDisk() {
        long started = System.nanoTime();
        List<MockTemplate> result = new ArrayList<>();
        Map<String, Path> templateIds = new LinkedHashMap<>();
        try {
            for (Path file : templateFiles()) {
                MockTemplate mt = jsonCodec.read(file.toFile());
                hydrateMissingTimestamps(mt, file);
                if (mt.getFileName() == null || !mt.getFileName().equals(file.getFileName().toString())) {
                    mt.setFileName(file.getFileName().toString());
                }
                if (mt.getId() != null && !mt.getId().isBlank()) {
                    Path previous = templateIds.putIfAbsent(mt.getId(), file);
                    if (previous != null) {
                        log.warn(
                                "Skipping template {} because id '{}' is already loaded from {}",
                                file,
                                mt.getId(),
                                previous
                        );
                        continue;
                    }
                }
                result.add(mt);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to load mock templates", e);
        }
        Logger console = LoggerFactory.getLogger("solletor.console");
        console.info(
                "[OK] Loaded {} template{} in {} ms",
                result.size(),
                result.size() == 1 ? "" : "s",
                (System.nanoTime() - started) / 1_000_000
        );
        return result;
    }


    /**
     * Rejects names that are blank, lack the case-sensitive .json suffix, or normalize to a path
     * outside dir. "../x.json" lands in the parent and is refused, and an absolute name replaces
     * dir and is refused. "sub/../x.json" normalizes back to dir/x.json and is accepted.
     */
    private Path resolveSafe(Path dir, String fileName) {
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalArgumentException("File name is empty");
        }
        if (!fileName.endsWith(".json")) {
            throw new IllegalArgumentException("Only .json template files are allowed");
        }

        Path resolved = dir.resolve(fileName).normalize();
        if (!resolved.startsWith(dir.normalize())) {
            throw new IllegalArgumentException("Invalid template file path");
        }

        return resolved;
    }

    private Path resolveForWrite(String fileName) {
        Path existing = resolveExisting(fileName);
        // A name found in any folder keeps its location; a new name goes to the primary folder.
        return existing == null ? resolveSafe(primaryDir(), fileName) : existing;
    }

    private Path resolveExistingRequired(String fileName) {
        Path existing = resolveExisting(fileName);
        if (existing == null) {
            throw new IllegalArgumentException("Template file does not exist: " + fileName);
        }
        return existing;
    }

    /**
     * Checks each folder in order, keeps the first that has the file and logs each later
     * duplicate; returns null when none has it. resolveSafe runs for every folder, so an invalid
     * name throws even when no file exists.
     */
    private Path resolveExisting(String fileName) {
        Path match = null;
        for (Path dir : dirs) {
            Path candidate = resolveSafe(dir, fileName);
            if (!Files.exists(candidate)) {
                continue;
            }
            if (match != null) {
                log.warn(
                        "Ignoring duplicate template file {} because {} has folder precedence",
                        candidate,
                        match
                );
                continue;
            }
            match = candidate;
        }
        return match;
    }

    /**
     * Within a folder, files are sorted case-insensitively. Across folders, a name already seen is
     * skipped, compared lowercased with Locale.ROOT so the result does not depend on the default
     * locale; earlier folders therefore shadow later ones. Missing folders are ignored.
     */
    private List<Path> templateFiles() {
        Map<String, Path> files = new LinkedHashMap<>();
        for (Path dir : dirs) {
            if (!Files.exists(dir)) continue;
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
                List<Path> folderFiles = new ArrayList<>();
                stream.forEach(folderFiles::add);
                folderFiles.sort((left, right) -> left.getFileName().toString()
                        .compareToIgnoreCase(right.getFileName().toString()));
                for (Path file : folderFiles) {
                    String key = file.getFileName().toString().toLowerCase(Locale.ROOT);
                    Path previous = files.putIfAbsent(key, file);
                    if (previous != null) {
                        log.warn(
                                "Skipping template {} because file name '{}' is already loaded from {}",
                                file,
                                file.getFileName(),
                                previous
                        );
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to list mock template files in " + dir, e);
            }
        }
        return List.copyOf(files.values());
    }

    private Path primaryDir() {
        // Never out of range, because updateDirs refuses an empty list.
        return dirs.get(0);
    }

    private void addUniqueDir(List<Path> target, String folder) {
        if (folder == null || folder.isBlank()) {
            return;
        }
        // The folder text is trimmed before it becomes a path, so surrounding spaces do not create
        // a separate entry.
        Path path = Path.of(folder.trim()).toAbsolutePath().normalize();
        if (!target.contains(path)) {
            target.add(path);
        }
    }

    /**
     * An existing file's created value, taken from its JSON or else its creation time, overrides
     * the template's own; a new file gets created = now unless the template already has one.
     * updated is always now, as an ISO-8601 instant.
     */
    private void prepareTimestampsForWrite(MockTemplate template, Path file) throws IOException {
        if (Files.exists(file)) {
            MockTemplate stored = jsonCodec.read(file.toFile());
            hydrateMissingTimestamps(stored, file);
            if (stored.getCreated() != null && !stored.getCreated().isBlank()) {
                template.setCreated(stored.getCreated());
            }
        }
        String now = Instant.now().toString();
        if (template.getCreated() == null || template.getCreated().isBlank()) {
            template.setCreated(now);
        }
        template.setUpdated(now);
    }

    /**
     * Fills only blank created/updated values, from the file's creation and last-modified times;
     * file attributes are read only when one is missing, and nothing is written back to disk.
     */
    private void hydrateMissingTimestamps(MockTemplate template, Path file) throws IOException {
        if (template.getCreated() != null
                && !template.getCreated().isBlank()
                && template.getUpdated() != null
                && !template.getUpdated().isBlank()) {
            return;
        }

        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        if (template.getCreated() == null || template.getCreated().isBlank()) {
            template.setCreated(attributes.creationTime().toInstant().toString());
        }
        if (template.getUpdated() == null || template.getUpdated().isBlank()) {
            template.setUpdated(attributes.lastModifiedTime().toInstant().toString());
        }
    }
}
