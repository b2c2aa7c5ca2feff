/*
 * Keeps the most recent log entries in memory in a fixed-capacity ring buffer and fills it at
 * startup from JSON-lines log files on disk. The constructor sizes the buffer from the configured
 * buffer size and calls readLogsFromFile. That method orders the files with the current file first
 * and then by rotation number, reads lines backwards from the end of each file, parses each line
 * into a LogEntry with the injected ObjectMapper, and pushes the entries oldest first. Every
 * public method is synchronized on the instance, so appends, reads, resizing and clearing never
 * interleave.
 */
package com.solletor.logger.service;

import com.solletor.config.LoggerProperties;
import com.solletor.logger.model.LogEntry;
import com.solletor.util.RingBuffer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class LogBuffer {

  /**
   * Bytes read per backward step when a file is scanned from its end; a longer line simply spans
   * several blocks.
   */
  private static final int TAIL_READ_BLOCK_SIZE = 8192;
  private static final Pattern ROTATED_LOG_FILE_NAME = Pattern.compile("fstub\\.(\\d+)\\.log");

  private final LoggerProperties loggerProperties;

  /**
   * Not final because updateBufferSize swaps in a new buffer object instead of resizing this one
   * in place.
   */
  private RingBuffer<LogEntry> ringBuffer;

  private final ObjectMapper objectMapper;

  public LogBuffer(LoggerProperties loggerProperties,
            ObjectMapper objectMapper) {
    this.loggerProperties = loggerProperties;
    this.objectMapper = objectMapper;
    ringBuffer = new RingBuffer<>(this.loggerProperties.getLogBufferSize());
    // Loading runs inside the constructor, so an unreadable directory, file or line fails bean
    // creation with a RuntimeException.
    readLogsFromFile();
  }

  public synchronized void readLogsFromFile() {
    Path dir = Path.of(loggerProperties.getLogDir());
    if (Files.exists(dir)) {
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.log")) {
        List<Path> files = new ArrayList<>();

        stream.forEach(files::add);

        // Sort order is fstub.log (index 0), then fstub.N.log by ascending N, then any other
        // *.log; ties go to the most recently modified file, then to the path text, e.g.
        // fstub.log, fstub.1.log, fstub.2.log, other.log.
        files.sort(Comparator.comparingInt(this::rotationIndex)
            .thenComparing(this::lastModifiedTime, Comparator.reverseOrder())
            .thenComparing(Path::toString));

        // Count of entries still wanted: with a size of 5, a fstub.log of 3 lines and a
        // fstub.1.log of 10, this takes all 3 from the first file and then the last 2 of
        // fstub.1.log.
        int remaining = this.loggerProperties.getLogBufferSize();
        List<LogEntry> newestFirst = new ArrayList<>(remaining);

        for (Path file : files) {
          if (remaining == 0) {
            break;
          }
          List<LogEntry> entries = readLastLogs(file, remaining);
          newestFirst.addAll(entries);
          remaining -= entries.size();
        }

        // Entries were gathered newest first across all files, so reversing them makes the pushes
        // run from oldest to newest.
        Collections.reverse(newestFirst);
        newestFirst.forEach(ringBuffer::push);
      } catch (IOException e) {
        throw new RuntimeException("Failed to load logs", e);
      }
    }
  }

  public synchronized void updateBufferSize() {
    // Rebuilds only when the configured size has changed; the copy is reversed so that, with
    // list() read as newest first, the new buffer is filled oldest first.
    if (loggerProperties.getLogBufferSize() != ringBuffer.capacity()) {
      RingBuffer<LogEntry> newLogBuffer = new RingBuffer<>(loggerProperties.getLogBufferSize());
      List<LogEntry> oldestFirst = new ArrayList<>(ringBuffer.list());
      Collections.reverse(oldestFirst);
      newLogBuffer.addAll(oldestFirst);
      ringBuffer = newLogBuffer;
    }
  }

  public synchronized void addEntry(LogEntry logEntry) {
    ringBuffer.push(logEntry);
  }

  public synchronized List<LogEntry> getLogs() {
    return ringBuffer.list();
  }

  /**
   * Returns the whole list when it already fits; otherwise it returns an immutable copy of the
   * first limit entries rather than a subList view, and a negative limit makes subList throw.
   */
  public synchronized List<LogEntry> getLogs(int limit) {
    List<LogEntry> logs = ringBuffer.list();
    return logs.size() <= limit ? logs : List.copyOf(logs.subList(0, limit));
  }

  /**
   * A null id returns empty at once; if ids repeat, the first match in list() order wins.
   */
  public synchronized Optional<LogEntry> findById(String id) {
    if (id == null) {
      return Optional.empty();
    }
    return ringBuffer.list().stream()
        .filter(entry -> id.equals(entry.getId()))
        .findFirst();
  }

  /**
   * A single line that fails to parse aborts the whole load instead of being skipped.
   */
  private List<LogEntry> readLastLogs(Path file, int limit) {
    List<String> lines = readLastNonBlankLines(file, limit);
    List<LogEntry> entries = new ArrayList<>(lines.size());
    for (String line : lines) {
      try {
        entries.add(objectMapper.readValue(line, LogEntry.class));
      } catch (Exception e) {
        throw new RuntimeException("Failed to parse a recent log entry from file " + file, e);
      }
    }
    return entries;
  }

  /**
   * Returns up to limit non-blank lines, newest first, without reading the whole file: blocks are
   * read from the end toward the start, and bytes collect backwards in reversedLine until a
   * newline closes the line.
   */
  private List<String> readLastNonBlankLines(Path file, int limit) {
    if (limit <= 0) {
      return List.of();
    }

    try (SeekableByteChannel channel = Files.newByteChannel(file, StandardOpenOption.READ)) {
      List<String> newestFirst = new ArrayList<>(limit);
      ByteArrayOutputStream reversedLine = new ByteArrayOutputStream();
      ByteBuffer block = ByteBuffer.allocate(TAIL_READ_BLOCK_SIZE);

      long position = channel.size();
      while (position > 0 && newestFirst.size() < limit) {
        int blockSize = (int) Math.min(block.capacity(), position);
        position -= blockSize;
        channel.position(position);

        block.clear();
        block.limit(blockSize);
        // A single read may fill only part of the block, so this loop repeats until blockSize
        // bytes are in.
        while (block.hasRemaining()) {
          channel.read(block);
        }

        byte[] bytes = block.array();
        // Stops partway through a block once enough lines are collected, and any partial line is
        // dropped.
        for (int index = blockSize - 1; index >= 0 && newestFirst.size() < limit; index--) {
          if (bytes[index] == '\n') {
            addReversedLine(newestFirst, reversedLine);
          } else {
            reversedLine.write(bytes[index]);
          }
        }
      }

      // The first line of the file has no newline before it, so it is flushed here when the scan
      // reaches the file start with room left.
      if (newestFirst.size() < limit) {
        addReversedLine(newestFirst, reversedLine);
      }

      return newestFirst;
    } catch (IOException e) {
      throw new RuntimeException("Failed to read file " + file, e);
    }
  }

  /**
   * Bytes are put back into file order before UTF-8 decoding, so multi-byte characters that
   * straddle two blocks decode intact; trim drops a trailing carriage return, and lines of only
   * whitespace are skipped.
   */
  private void addReversedLine(List<String> newestFirst, ByteArrayOutputStream reversedLine) {
    if (reversedLine.size() == 0) {
      return;
    }

    byte[] bytes = reversedLine.toByteArray();
    reversedLine.reset();

    for (int left = 0, right = bytes.length - 1; left < right; left++, right--) {
      byte value = bytes[left];
      bytes[left] = bytes[right];
      bytes[right] = value;
    }

    String line = new String(bytes, StandardCharsets.UTF_8).trim();
    if (!line.isEmpty()) {
      newestFirst.add(line);
    }
  }

  /**
   * Serves as a sort key; an IOException here is rethrown unchecked from inside the comparator, so
   * the caller's IOException handler does not catch it.
   */
  private FileTime lastModifiedTime(Path file) {
    try {
      return Files.readAttributes(file, BasicFileAttributes.class).lastModifiedTime();
    } catch (IOException e) {
      throw new RuntimeException("Failed to inspect log file " + file, e);
    }
  }

  /**
   * Maps fstub.log to 0 and fstub.N.log to N; a name that does not match, or whose digits overflow
   * an int, sorts last as Integer.MAX_VALUE.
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

  public synchronized void clear() {
    ringBuffer.clear();
  }
}
