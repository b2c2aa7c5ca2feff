/*
 * Reads the JSON-lines log files in the configured directory and turns the entries that pass
 * isSupportedRecordedInteraction into MockInteraction objects through Jackson. findAll and count
 * parse every line of every *.log file. findByIds orders the files by rotation index and first
 * reads only each line's top-level id, so it fully parses only the lines still wanted and stops
 * once all are found. Both paths fail with a RuntimeException on the first unreadable file or
 * unparsable line.
 */
package com.solletor.logger.repository;

import com.solletor.config.LoggerProperties;
import com.solletor.logger.model.MockInteraction;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

/**
 * Read-only access to the request log files written by the asynchronous request/response logger.
 *
 * <p>Only HTTP entries (or entries without a request protocol) of these kinds are exposed:
 * <ul>
 *     <li>entries that came from a proxied request (mode = {@code proxy})</li>
 *     <li>entries that were not matched by any mock definition (mode = {@code mock},
 *     {@code handlerId} missing, {@code null} or blank)</li>
 * </ul>
 *
 * <p>Entries served by an existing mock definition are excluded.
 */
@Repository
public class RecordedInteractionRepository {

    private static final Logger log = LoggerFactory.getLogger(RecordedInteractionRepository.class);
    /**
     * Matches archive names such as fstub.3.log as a whole name and captures the number used for
     * ordering.
     */
    private static final Pattern ROTATED_LOG_FILE_NAME = Pattern.compile("fstub\\.(\\d+)\\.log");

    private final LoggerProperties loggerProperties;
    private final ObjectMapper objectMapper;
    /**
     * Not final, because updateLogDir replaces it; each query reads it afresh.
     */
    private Path dir;

    public RecordedInteractionRepository(ObjectMapper objectMapper,
                                         LoggerProperties loggerProperties) {
        this.objectMapper = objectMapper;
        this.loggerProperties = loggerProperties;
        updateLogDir();
    }

    /**
     * Only the path is stored here; no file is touched until a query runs.
     */
    public void updateLogDir() {
        this.dir = Path.of(loggerProperties.getLogDir());
    }

    /**
     * Reads all log files in the configured logs folder and returns the supported recorded
     * interactions: proxied HTTP requests and HTTP requests that no mock definition matched.
     * Returns an empty list when the logs folder does not exist or is empty.
     */
    public List<MockInteraction> findAll() {
        List<MockInteraction> result = new ArrayList<>();

        // A missing directory gives an empty list rather than an error.
        if (!Files.exists(dir)) {
            return result;
        }

        // Only names ending in .log are read, in directory-stream order, so this code does not
        // define the order of results across files.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.log")) {
            for (Path file : stream) {
                result.addAll(readJsonLines(file));
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to load recorded interactions", e);
        }

        return result;
    }

    /**
     * Blank lines are skipped, and valid JSON that fails the filter is dropped silently. A line
     * that is not JSON or cannot be mapped aborts the whole read, reporting the file and its
     * 1-based line number.
     */
    private List<MockInteraction> readJsonLines(Path file) {
        List<MockInteraction> result = new ArrayList<>();

        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            int lineNumber = 0;

            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();

                if (line.isEmpty()) {
                    continue;
                }

                try {
                    JsonNode entry = objectMapper.readTree(line);
                    if (!isSupportedRecordedInteraction(entry)) {
                        continue;
                    }
                    result.add(objectMapper.treeToValue(entry, MockInteraction.class));
                } catch (Exception e) {
                    throw new RuntimeException(
                            "Failed to parse JSON line in file " + file + " at line " + lineNumber, e);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to read file " + file, e);
        }

        return result;
    }

    /**
     * Reads recorded interactions for the requested persisted entry IDs.
     * Matching entries are returned in the order requested by {@code interactionIds}.
     */
    public List<MockInteraction> findByIds(Collection<String> interactionIds) {
        log.debug("Finding recorded interactions by IDs: {}", interactionIds);
        // Returns an immutable empty list, whereas findAll returns a mutable one.
        if (interactionIds == null || interactionIds.isEmpty()) {
            return List.of();
        }

        // Null and blank IDs are dropped and duplicates collapsed, keeping first-request order.
        // For example, [b, a, b, ""] becomes [b, a], which is also the order of the result.
        LinkedHashSet<String> requestedIds = interactionIds.stream()
                .filter(id -> id != null && !id.isBlank())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (requestedIds.isEmpty() || !Files.exists(dir)) {
            return List.of();
        }

        // This set shrinks as lines are resolved. readSelectedJsonLines shares it, so the scan can
        // stop early across files.
        Set<String> remainingIds = new HashSet<>(requestedIds);
        Map<String, MockInteraction> foundById = new LinkedHashMap<>();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.log")) {
            List<Path> files = new ArrayList<>();
            stream.forEach(files::add);
            // Puts fstub.log first, then fstub.1.log, fstub.2.log and so on, with unrecognised
            // names last. An ID present in several files is therefore taken from the lowest-ranked
            // file.
            files.sort(Comparator.comparingInt(this::rotationIndex));

            for (Path file : files) {
                readSelectedJsonLines(file, remainingIds, foundById);
                if (remainingIds.isEmpty()) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to load selected recorded interactions", e);
        }

        log.debug("Found {} recorded interactions for requested IDs: {}", foundById.size(), requestedIds);
        // Mapping back through requestedIds restores the request order and leaves out IDs that
        // were never found or were filtered out.
        return requestedIds.stream()
                .map(foundById::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * The loop condition lets a file stop part-way once every ID is resolved. Within a file, the
     * first line carrying a wanted ID wins, because the ID is removed right after.
     */
    private void readSelectedJsonLines(Path file,
                                       Set<String> remainingIds,
                                       Map<String, MockInteraction> foundById) {
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            int lineNumber = 0;

            while (!remainingIds.isEmpty() && (line = reader.readLine()) != null) {
                lineNumber++;
                line = line.trim();

                if (line.isEmpty()) {
                    continue;
                }

                try {
                    // The cheap id scan runs first, so full tree parsing is spent only on lines
                    // whose ID is still wanted.
                    String id = readInteractionId(line);
                    if (id == null || !remainingIds.contains(id)) {
                        continue;
                    }

                    JsonNode entry = objectMapper.readTree(line);
                    if (!isSupportedRecordedInteraction(entry)) {
                        // The ID is removed even when the entry is filtered out, so a later file
                        // cannot supply a supported entry for it.
                        remainingIds.remove(id);
                        continue;
                    }

                    foundById.put(id, objectMapper.treeToValue(entry, MockInteraction.class));
                    remainingIds.remove(id);
                } catch (Exception e) {
                    throw new RuntimeException(
                            "Failed to parse JSON line in file " + file + " at line " + lineNumber, e);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to read file " + file, e);
        }
    }

    /**
     * Walks the tokens of the top-level object and returns the first top-level id if it is a JSON
     * string. A numeric id, a non-object line or a missing id gives null. skipChildren jumps over
     * nested objects and arrays, so an id inside request is never picked up.
     */
    private String readInteractionId(String line) throws IOException {
        try (JsonParser parser = objectMapper.createParser(line)) {
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                return null;
            }

            while (parser.nextToken() != JsonToken.END_OBJECT) {
                if (parser.currentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                String fieldName = parser.currentName();
                JsonToken valueToken = parser.nextToken();
                if ("id".equals(fieldName)) {
                    return valueToken == JsonToken.VALUE_STRING ? parser.getValueAsString() : null;
                }
                parser.skipChildren();
            }
        }

        return null;
    }

    /**
     * fstub.log ranks 0 and fstub.N.log ranks N. Any other name, or a number too large for int,
     * ranks Integer.MAX_VALUE.
     */
    private int rotationIndex(Path file) {
        String name = file.getFileName().toString();
        if ("fstub.log".equals(name)) {
            return 0;
        }

        Matcher matcher = ROTATED_LOG_FILE_NAME.matcher(name);
        if (!matcher.matches()) {
            return Integer.MAX_VALUE;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Keeps proxy entries and mock entries whose handlerId is absent, JSON null or blank. Missing
     * fields read as empty text, so an entry without mode is rejected. The request protocol must
     * then be missing, blank or http in any case. For example, mode mock with handlerId h1 fails,
     * and mode proxy with protocol kafka fails.
     */
    private boolean isSupportedRecordedInteraction(JsonNode entry) {
        if (entry == null || !entry.isObject()) {
            return false;
        }

        String mode = entry.path("mode").asText("");
        boolean proxied = "proxy".equals(mode);
        JsonNode handlerId = entry.get("handlerId");
        boolean unmatchedMock = "mock".equals(mode) && (handlerId == null || handlerId.isNull() || handlerId.asText().isBlank());
        if (!proxied && !unmatchedMock) {
            return false;
        }

        String protocol = entry.path("request").path("protocol").asText("");
        return protocol.isBlank() || "http".equalsIgnoreCase(protocol);
    }

    /**
     * Runs a full findAll, so counting costs a parse of every log file.
     */
    public long count() {
        return findAll().size();
    }
}
