/*
 * Persists request/response log entries as JSON lines in fstub.log under the configured directory,
 * rotating to numbered archives by size. log() runs the processors, trims the payload and offers
 * the entry to a bounded queue without blocking. One worker thread drains the queue in batches,
 * writes and flushes each batch, then hands the written entries to the LogBuffer, the publisher
 * and any extra sinks. logAndFlush writes synchronously instead, and the writer, byte count and
 * rotation are guarded by this object's monitor.
 */
package com.solletor.logger.service;

import com.solletor.config.FStubProperties;
import com.solletor.config.LoggerProperties;
import com.solletor.logger.model.LogEntry;
import com.solletor.logger.model.RequestLog;
import com.solletor.logger.model.ResponseLog;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AsyncFileRequestResponseLogger {

    private static final Logger log = LoggerFactory.getLogger(AsyncFileRequestResponseLogger.class);
    private static final String LOG_FILE_NAME = "fstub.log";
    private static final String ROTATED_LOG_FILE_PATTERN = "fstub.%d.log";
    /**
     * Built from the format string, so it matches the same names that rotation produces, for
     * example fstub.2.log.
     */
    private static final Pattern ROTATED_LOG_FILE_NAME = Pattern.compile(ROTATED_LOG_FILE_PATTERN
            .replace(".", "\\.")
            .replace("%d", "(\\d+)"));
    /**
     * newLine writes the platform separator, so its UTF-8 length is counted toward the file size.
     */
    private static final int NEW_LINE_BYTES = System.lineSeparator().getBytes(StandardCharsets.UTF_8).length;

    private final ObjectMapper objectMapper;
    private final LoggerProperties loggerProperties;
    private final LogBuffer logBuffer;
    private final WebSocketEventPublisher publisher;
    /**
     * Capacity is at least 1, even if the configured value is zero or negative.
     */
    private final BlockingQueue<QueuedLogEntry> queue;
    /**
     * Both lists are replaced wholesale by the setters and read without locking, so readers always
     * see a complete immutable list.
     */
    private volatile List<LogEventSink> additionalSinks = List.of();
    private volatile List<LogEntryProcessor> processors = List.of();
    private final AtomicLong droppedLogs = new AtomicLong();
    /**
     * Each queued entry is tagged with the generation current at enqueue time. clearCurrentFolder
     * bumps the counter so older entries are skipped.
     */
    private final AtomicLong logGeneration = new AtomicLong();
    /**
     * The worker keeps looping while this is true or while entries remain queued.
     */
    private volatile boolean running;

    private Thread worker;
    private BufferedWriter writer;
    /**
     * -1 means the active file size is unknown and must be read from disk before the next rotation
     * check.
     */
    private long activeFileBytes = -1;

    public AsyncFileRequestResponseLogger(ObjectMapper objectMapper,
                                          FStubProperties proxyProperties,
                                          LoggerProperties loggerProperties,
                                          LogBuffer logBuffer,
                                          WebSocketEventPublisher publisher) {
        this.objectMapper = objectMapper;
        this.loggerProperties = loggerProperties;
        this.logBuffer = logBuffer;
        this.publisher = publisher;
        this.queue = new ArrayBlockingQueue<>(Math.max(1, loggerProperties.getLogQueueCapacity()));
        startWriter();
    }

    private synchronized void startWriter() {
        if (worker != null && worker.isAlive()) {
            return;
        }
        running = true;
        // Non-daemon, so the JVM does not exit while the worker runs; shutdown clears running to
        // let it finish.
        worker = new Thread(this::runWorker, "log-writer");
        worker.setDaemon(false);
        worker.start();
    }

    public LogEntry log(String mode,
                        String handlerId,
                        RequestLog request,
                        ResponseLog response) {
        return log(LogEntry.newExchangeId(), mode, handlerId, request, response);
    }

    public LogEntry log(String exchangeId,
                        String mode,
                        String handlerId,
                        RequestLog request,
                        ResponseLog response) {
        LogEntry entry = LogEntry.of(exchangeId, mode, handlerId, request, response);
        log(entry);
        return entry;
    }

    public void log(LogEntry entry) {
        // Entries rejected by a processor never reach the queue or any listener.
        if (!acceptEntry(entry)) {
            return;
        }
        // offer never blocks; when the queue is full, the entry is dropped and counted.
        boolean accepted = queue.offer(new QueuedLogEntry(logGeneration.get(), entry));
        if (!accepted) {
            long dropped = droppedLogs.incrementAndGet();
            // Throttles the warning to the 1st, 1000th, 2000th and later thousandth drops.
            if (dropped == 1 || dropped % 1000 == 0) {
                log.warn("Log queue is full. Dropped log entries: {}", dropped);
            }
        }
    }

    /**
     * Processors run in order, and the first one returning false rejects the entry. A processor
     * that throws is logged and skipped, so the entry is kept. Trimming applies only to accepted
     * entries.
     */
    private boolean acceptEntry(LogEntry entry) {
        for (LogEntryProcessor processor : processors) {
            try {
                if (!processor.process(entry)) {
                    return false;
                }
            } catch (RuntimeException failure) {
                log.warn("Log processor failed; retaining the event", failure);
            }
        }
        LogPayloadLimiter.trim(entry, loggerProperties.getMaxPayloadSize(), objectMapper);
        return true;
    }

    /**
     * Synchronously writes and flushes entries before returning.
     */
    public synchronized List<LogEntry> logAndFlush(List<LogEntry> entries) throws IOException {
        List<LogEntry> accepted = entries.stream().filter(this::acceptEntry).toList();
        Files.createDirectories(Path.of(loggerProperties.getLogDir()));
        for (LogEntry entry : accepted) {
            writeEntry(entry);
        }
        if (writer != null) {
            writer.flush();
        }
        accepted.forEach(this::registerEvent);
        return accepted;
    }

    private void writeEntry(LogEntry entry) throws IOException {
        String serializedEntry = objectMapper.writeValueAsString(entry);
        int bytes = serializedEntry.getBytes(StandardCharsets.UTF_8).length + NEW_LINE_BYTES;
        // Rotation must come before getWriter, because rotating closes the writer and moves the
        // file it points at.
        rotateIfRequired(bytes);
        BufferedWriter currentWriter = getWriter();
        currentWriter.write(serializedEntry);
        currentWriter.newLine();
        // Keeps the running size so each rotation check avoids a stat call.
        activeFileBytes += bytes;
    }

    private void runWorker() {
        try {
            Files.createDirectories(Path.of(loggerProperties.getLogDir()));
            List<QueuedLogEntry> batch = new ArrayList<>(Math.max(1, loggerProperties.getBatchSize()));
            while (running || !queue.isEmpty()) {
                // The timeout only bounds how long the worker waits before rechecking running; it
                // is not a flush timer.
                QueuedLogEntry queuedEntry = queue.poll(Math.max(1L, loggerProperties.getFlushIntervalMs()), TimeUnit.MILLISECONDS);
                if (queuedEntry == null) {
                    continue;
                }
                batch.add(queuedEntry);
                // One polled entry plus up to batchSize - 1 drained ones. With batchSize 50, a
                // batch holds at most 50 entries; with batchSize 1 or less, nothing is drained.
                queue.drainTo(batch, Math.max(0, loggerProperties.getBatchSize() - 1));
                writeBatch(batch);
                batch.clear();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Log writer thread interrupted", e);
        } catch (Exception e) {
            log.error("Log writer thread failed", e);
        } finally {
            // Any exit path, including a failure that ends the loop, closes the file.
            closeWriter();
        }
    }

    private synchronized void writeBatch(List<QueuedLogEntry> batch) {
        List<LogEntry> completed = new ArrayList<>(batch.size());
        for (QueuedLogEntry queuedEntry : batch) {
            // Entries queued before the last folder clear belong to an older generation and are
            // discarded.
            if (queuedEntry.generation() != logGeneration.get()) {
                continue;
            }
            LogEntry entry = queuedEntry.entry();
            try {
                writeEntry(entry);
                completed.add(entry);
            } catch (Exception e) {
                log.error("Failed to write log entry to disk", e);
                // A failed write is still registered, so in-memory listeners see the entry even
                // when the disk does not.
                completed.add(entry);
            }
        }
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {
            log.error("Failed to flush log batch", e);
        }
        // Listeners are notified only after the flush, so they never run ahead of the file
        // contents.
        completed.forEach(this::registerEvent);
    }

    private synchronized BufferedWriter getWriter() throws IOException {
        if (writer == null) {
            Files.createDirectories(Path.of(loggerProperties.getLogDir()));
            Path path = Path.of(loggerProperties.getLogDir(), LOG_FILE_NAME);
            // Appends to any existing fstub.log, and the starting byte count is taken from its
            // current size.
            writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            activeFileBytes = Files.size(path);
        }
        return writer;
    }

    /**
     * Reloads the LogBuffer from disk. startWriter returns early and leaves running untouched if
     * the old worker is still alive.
     */
    public synchronized void restart() {
        closeWriter();
        logBuffer.clear();
        logBuffer.readLogsFromFile();
        startWriter();
    }

    /**
     * Each sink is isolated, so one throwing sink does not stop later sinks or the caller.
     */
    private void registerEvent(LogEntry entry) {
        logBuffer.addEntry(entry);
        publisher.addToBuffer(entry);
        for (LogEventSink sink : additionalSinks) {
            try {
                sink.accept(entry);
            } catch (RuntimeException e) {
                log.warn("Additional log sink failed", e);
            }
        }
    }

    /**
     * Example with a 1000-byte limit: 900 bytes written and a 150-byte entry gives 1050, so the
     * file rotates first. After rotation, getWriter reopens an empty fstub.log and the count
     * restarts at 0.
     */
    private void rotateIfRequired(int nextEntryBytes) throws IOException {
        Path activeLog = Path.of(loggerProperties.getLogDir(), LOG_FILE_NAME);
        long maxFileSize = loggerProperties.getMaxFileSize().toBytes();
        if (activeFileBytes < 0) {
            activeFileBytes = Files.exists(activeLog) ? Files.size(activeLog) : 0;
        }
        // A limit of 0 or less disables rotation. An empty file never rotates, so a single entry
        // larger than the limit is still written.
        if (maxFileSize <= 0 || activeFileBytes == 0 || activeFileBytes + nextEntryBytes <= maxFileSize) {
            return;
        }
        closeWriter();
        rotateLogFiles(activeLog);
    }

    /**
     * With maxFiles 3: archives numbered 3 or above are deleted, then fstub.2.log, then
     * fstub.1.log moves to 2 and fstub.log moves to 1. That leaves at most three files.
     */
    private void rotateLogFiles(Path activeLog) throws IOException {
        int maxFiles = Math.max(1, loggerProperties.getMaxFiles());
        Path logDirectory = activeLog.getParent();
        deleteArchivesOutsideLimit(logDirectory, maxFiles);
        if (maxFiles == 1) {
            // With a single allowed file there is no archive slot, so the active log is simply
            // deleted.
            Files.deleteIfExists(activeLog);
            return;
        }
        int oldestArchive = maxFiles - 1;
        Files.deleteIfExists(logDirectory.resolve(ROTATED_LOG_FILE_PATTERN.formatted(oldestArchive)));
        // Moves run from oldest to newest so that no archive overwrites one not yet moved.
        for (int archive = oldestArchive - 1; archive >= 1; archive--) {
            Path source = logDirectory.resolve(ROTATED_LOG_FILE_PATTERN.formatted(archive));
            if (Files.exists(source)) {
                Files.move(source, logDirectory.resolve(ROTATED_LOG_FILE_PATTERN.formatted(archive + 1)),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.move(activeLog, logDirectory.resolve(ROTATED_LOG_FILE_PATTERN.formatted(1)),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private void deleteArchivesOutsideLimit(Path logDirectory, int maxFiles) throws IOException {
        // The glob also matches names like fstub.x.log; the regex check below skips those.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(logDirectory, "fstub.*.log")) {
            for (Path file : files) {
                Matcher matcher = ROTATED_LOG_FILE_NAME.matcher(file.getFileName().toString());
                if (!matcher.matches()) {
                    continue;
                }
                try {
                    if (Integer.parseInt(matcher.group(1)) >= maxFiles) {
                        Files.deleteIfExists(file);
                    }
                } catch (NumberFormatException ignored) {
                    // A digit string too large for an int can never fit the limit, so that file is
                    // deleted.
                    Files.deleteIfExists(file);
                }
            }
        }
    }

    /**
     * Optional injection; the list is copied into an immutable one and null becomes empty.
     */
    @Autowired(required = false)
    void setProcessors(List<LogEntryProcessor> processors) {
        this.processors = processors == null ? List.of() : List.copyOf(processors);
    }

    @Autowired(required = false)
    void setAdditionalSinks(List<LogEventSink> sinks) {
        this.additionalSinks = sinks == null ? List.of() : List.copyOf(sinks);
    }

    /**
     * Clearing running lets the worker drain the queue and exit. The join waits at most 500 ms,
     * after which the writer is closed regardless.
     */
    @PreDestroy
    public void shutdown() {
        Thread currentWorker;
        synchronized (this) {
            running = false;
            currentWorker = worker;
        }

        if (currentWorker != null && currentWorker.isAlive()) {
            try {
                currentWorker.join(500);
                if (currentWorker.isAlive()) {
                    log.warn("Log writer did not stop within timeout. Remaining queue size: {}", queue.size());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.warn("Interrupted while shutting down log writer", e);
            }
        }
        closeWriter();
    }

    public synchronized void clearCurrentFolder() {
        // The generation is bumped before the queue is cleared. writeBatch holds the same lock, so
        // entries already drained into a batch are also skipped.
        logGeneration.incrementAndGet();
        queue.clear();
        closeWriter();
        try {
            Files.createDirectories(Path.of(loggerProperties.getLogDir()));
            try (Stream<Path> files = Files.list(Path.of(loggerProperties.getLogDir()))) {
                // Deletes every regular file in the directory, not only the log files;
                // subdirectories are not entered.
                files
                        .filter(Files::isRegularFile)
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (IOException e) {
                                log.warn("Failed to delete log file {}", path, e);
                            }
                        });
            }
            // The buffer is cleared only if the directory could be listed.
            logBuffer.clear();
        } catch (IOException e) {
            log.warn("Failed to clear log folder {}", loggerProperties.getLogDir(), e);
        }
    }

    private synchronized void closeWriter() {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
            writer.close();
        } catch (IOException e) {
            log.warn("Failed to close log writer", e);
        } finally {
            writer = null;
            // Resetting to -1 forces the next rotation check or reopen to read the real size from
            // disk.
            activeFileBytes = -1;
        }
    }

    public long getDroppedLogs() {
        return droppedLogs.get();
    }

    /**
     * Pairs an entry with the generation current when it was queued.
     */
    private record QueuedLogEntry(long generation, LogEntry entry) {
    }
}
