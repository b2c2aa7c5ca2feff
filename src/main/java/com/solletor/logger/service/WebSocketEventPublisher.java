/*
 * Pushes log entries, throughput samples and log snapshots to connected WebSocket sessions. New
 * entries are serialized into a shared queue and sent to every session as one JSON array, either
 * every 100 ms or as soon as ten have piled up. Snapshots of the log buffer go out as start, chunk
 * and end messages. Every send runs on one single-threaded executor, so sends never overlap and
 * leave in the order they were queued. Entries are dropped without serializing while no session is
 * registered.
 */
package com.solletor.logger.service;

import com.solletor.config.LoggerProperties;
import com.solletor.logger.model.LogEntry;
import com.solletor.metrics.RuntimeThroughputService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@Component
public class WebSocketEventPublisher {

  private static final Logger log = LoggerFactory.getLogger(
    WebSocketEventPublisher.class
  );
  /**
   * Queue size that triggers an immediate flush instead of waiting for the timer.
   */
  private static final int MAX_BATCH_SIZE = 10;
  private static final int DEFAULT_SNAPSHOT_LIMIT = 1_000;

  /**
   * Upper bound for requested snapshot sizes, taken from the log buffer size.
   */
  private final int maxSnapshotLimit;
  /**
   * A chunk closes at 25 entries or before it would pass 256 K characters. A single larger entry
   * is still sent alone in its own chunk.
   */
  private static final int MAX_SNAPSHOT_CHUNK_ENTRIES = 25;
  private static final int MAX_SNAPSHOT_CHUNK_CHARS = 256 * 1024;
  private static final long FLUSH_INTERVAL_MS = 100L;

  /**
   * The single thread serializes every send; as a daemon it does not keep the JVM alive.
   */
  private final ExecutorService wsExecutor =
    Executors.newSingleThreadExecutor(r -> {
      final Thread t = new Thread(r, "ws-sender");
      t.setDaemon(true);
      return t;
    });

  private final ScheduledExecutorService flushScheduler =
    Executors.newSingleThreadScheduledExecutor(r -> {
      final Thread t = new Thread(r, "ws-flusher");
      t.setDaemon(true);
      return t;
    });

  private final Queue<String> eventBuffer = new ConcurrentLinkedQueue<>();
  private final List<WebSocketSession> wsSessions =
    new CopyOnWriteArrayList<>();
  /**
   * Sessions that already have a throughput update queued.
   */
  private final Set<WebSocketSession> pendingThroughput = ConcurrentHashMap.newKeySet();

  private final ObjectMapper objectMapper;
  private final LogBuffer logBuffer;

  public WebSocketEventPublisher(
    final ObjectMapper objectMapper,
    final LogBuffer logBuffer,
    final LoggerProperties loggerProperties
  ) {
    this.maxSnapshotLimit = loggerProperties.getLogBufferSize();
    this.objectMapper = objectMapper;
    this.logBuffer = logBuffer;

    // Flushing starts with construction; the first run comes 100 ms later.
    flushScheduler.scheduleAtFixedRate(
      this::flushEvents,
      FLUSH_INTERVAL_MS,
      FLUSH_INTERVAL_MS,
      TimeUnit.MILLISECONDS
    );
  }

  public void registerSession(final WebSocketSession session) {
    wsSessions.add(session);
  }

  public void removeSession(final WebSocketSession session) {
    wsSessions.remove(session);
  }

  /**
   * A null limit uses 1,000. Otherwise the limit is clamped, e.g. 0 becomes 1 and 5,000 with a
   * buffer size of 2,000 becomes 2,000. The snapshot is taken on the caller's thread and sent
   * later on the executor.
   */
  public void provideLogs(final WebSocketSession session, final Integer requestedLimit) {
    final int limit =
      requestedLimit == null
        ? DEFAULT_SNAPSHOT_LIMIT
        : Math.clamp(requestedLimit, 1, maxSnapshotLimit);
    final List<LogEntry> snapshot = logBuffer.getLogs(limit);
    wsExecutor.execute(() -> sendSnapshot(session, snapshot));
  }

  /**
   * A failed serialization is logged and that entry is dropped. Crossing the batch size flushes on
   * the caller's thread.
   */
  public void addToBuffer(final LogEntry logEntry) {
    if (wsSessions.isEmpty()) return;
    try {
      eventBuffer.add(objectMapper.writeValueAsString(logEntry));
    } catch (final JsonProcessingException e) {
      log.error("Failed to stringify json", e);
    }
    if (eventBuffer.size() >= MAX_BATCH_SIZE) {
      flushEvents();
    }
  }

  public void sendText(final WebSocketSession session, final String payload) {
    enqueue(session, payload);
  }

  private record ThroughputMessage(
    String action,
    List<RuntimeThroughputService.Snapshot> sample
  ) {}

  // At most one throughput update per session is queued at a time.
  public void provideThroughput(
    final WebSocketSession session,
    final RuntimeThroughputService throughput
  ) {
    // add returns false while an update is pending, so repeated calls drop to one queued update
    // per session.
    if (!session.isOpen() || !pendingThroughput.add(session)) return;
    try {
    wsExecutor.execute(() -> {
      try {
        if (session.isOpen()) {
          sendNow(
            session,
            objectMapper.writeValueAsString(
              new ThroughputMessage("throughput", throughput.snapshots())
            )
          );
        }
      } catch (final Exception failure) {
        log.debug("WebSocket throughput update skipped", failure);
      } finally {
        pendingThroughput.remove(session);
      }
    });
    } catch (final RejectedExecutionException stopping) {
      pendingThroughput.remove(session);
    }
  }

  // Sends all buffered events to every session as one JSON array.
  private synchronized void flushEvents() {
    if (eventBuffer.isEmpty()) return;
    List<String> drained = new ArrayList<>();
    String msg;
    while ((msg = eventBuffer.poll()) != null) {
      drained.add(msg);
    }
    if (drained.isEmpty()) return;
    // Entries are already JSON, so joining {a} and {b} gives "[{a},{b}]".
    final String batch = drained
      .stream()
      .collect(Collectors.joining(",", "[", "]"));
    wsSessions.forEach(session -> enqueue(session, batch));
  }

  /**
   * A failed send is logged and does not stop later tasks.
   */
  private void enqueue(final WebSocketSession session, final String payload) {
    wsExecutor.execute(() -> {
      try {
        if (session.isOpen()) {
          session.sendMessage(new TextMessage(payload));
        }
      } catch (final Exception e) {
        log.warn("WebSocket send failed.", e);
      }
    });
  }

  // Sends the snapshot as start, size-limited chunks, and end messages.
  private void sendSnapshot(
    final WebSocketSession session,
    final List<LogEntry> snapshot
  ) {
    // The id ties chunks to their start and end messages. Both of those carry the total and a null
    // logs list.
    final String snapshotId = UUID.randomUUID().toString();
    try {
      sendNow(
        session,
        objectMapper.writeValueAsString(
          new SnapshotMessage(
            "logs-snapshot-start",
            snapshotId,
            snapshot.size(),
            null
          )
        )
      );

      List<String> chunk = new ArrayList<>();
      int chunkChars = 0;
      for (final LogEntry entry : snapshot) {
        final String serialized = objectMapper.writeValueAsString(entry);
        // Closes the current chunk before adding an entry that would break a limit. For example,
        // 60 small entries go out as chunks of 25, 25 and 10.
        if (
          !chunk.isEmpty() &&
          (chunk.size() >= MAX_SNAPSHOT_CHUNK_ENTRIES ||
            chunkChars + serialized.length() > MAX_SNAPSHOT_CHUNK_CHARS)
        ) {
          sendSnapshotChunk(session, snapshotId, chunk);
          chunk.clear();
          chunkChars = 0;
        }
        chunk.add(serialized);
        chunkChars += serialized.length();
      }
      if (!chunk.isEmpty()) {
        sendSnapshotChunk(session, snapshotId, chunk);
      }

      sendNow(
        session,
        objectMapper.writeValueAsString(
          new SnapshotMessage(
            "logs-snapshot-end",
            snapshotId,
            snapshot.size(),
            null
          )
        )
      );
    } catch (final Exception e) {
      log.warn("WebSocket log snapshot send failed.", e);
    }
  }

  private void sendSnapshotChunk(
    final WebSocketSession session,
    final String snapshotId,
    final List<String> serializedEntries
  ) throws Exception {
    // Built by hand around already-serialized entries; the UUID id needs no JSON escaping.
    final String payload =
      "{\"action\":\"logs-snapshot-chunk\",\"snapshotId\":\"" +
        snapshotId +
        "\",\"logs\":[" +
        String.join(",", serializedEntries) +
        "]}";
    sendNow(session, payload);
  }

  /**
   * Errors propagate to the caller; a closed session is skipped without error.
   */
  private void sendNow(
    final WebSocketSession session,
    final String payload
  ) throws Exception {
    if (session.isOpen()) {
      session.sendMessage(new TextMessage(payload));
    }
  }

  private record SnapshotMessage(
    String action,
    String snapshotId,
    int total,
    List<LogEntry> logs
  ) {}

  /**
   * The scheduler stops at once, so no more flushes happen. The sender finishes sends already
   * queued but rejects new ones.
   */
  @PreDestroy
  public void shutdown() {
    try {
      flushScheduler.shutdownNow();
      wsExecutor.shutdown();
    } catch (final Exception e) {
      log.warn("WebSocket publisher shutdown failed.", e);
    }
  }
}
