/*
 * Admin endpoints under /__admin/logger that read and change the logging settings held in
 * LoggerProperties. They also expose the in-memory log buffer, retry a logged interaction and
 * clear stored logs. Setting changes are written straight to the shared properties object.
 * Changing the log folder also restarts the file logger and repoints the recorded interaction
 * repository.
 */
package com.solletor.controller;

import com.solletor.config.LoggerProperties;
import com.solletor.config.enums.Mode;
import com.solletor.logger.model.LogEntry;
import com.solletor.logger.repository.RecordedInteractionRepository;
import com.solletor.logger.service.AsyncFileRequestResponseLogger;
import com.solletor.logger.service.LogBuffer;
import com.solletor.logger.service.LogRetryService;
import com.solletor.util.FileHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/__admin/logger")
public class LoggerAdminController {

    private final LoggerProperties loggerProperties;
    private final LogBuffer logBuffer;
    private final AsyncFileRequestResponseLogger logger;
    private final RecordedInteractionRepository recordedInteractionRepository;
    private final LogRetryService logRetryService;

    public LoggerAdminController(LoggerProperties loggerProperties,
                                 LogBuffer logBuffer,
                                 AsyncFileRequestResponseLogger logger,
                                 RecordedInteractionRepository recordedInteractionRepository,
                                 LogRetryService logRetryService) {
        this.loggerProperties = loggerProperties;
        this.logBuffer = logBuffer;
        this.logger = logger;
        this.recordedInteractionRepository = recordedInteractionRepository;
        this.logRetryService = logRetryService;
    }

    @GetMapping("/enabled")
    public ResponseEntity<Boolean> enabled() {
        return ResponseEntity.ok(loggerProperties.isEnabled());
    }

    @PostMapping("/enable")
    public ResponseEntity<Void> enable() {
        loggerProperties.setEnabled(true);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/disable")
    public ResponseEntity<Void> disable() {
        loggerProperties.setEnabled(false);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/unmatched-proxy-enabled")
    public ResponseEntity<Boolean> unmatchedProxyEnabled() {
        return ResponseEntity.ok(loggerProperties.isLogUnmatchedAndProxied());
    }

    /**
     * Spring converts the path segment to a boolean, so /unmatched-proxy/true turns the flag on.
     */
    @PostMapping("/unmatched-proxy/{state}")
    public ResponseEntity<Void> setUnmatchedProxyLogging(@PathVariable boolean state) {
        loggerProperties.setLogUnmatchedAndProxied(state);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/folder")
    public ResponseEntity<String> getFolder() {
        return ResponseEntity.ok(loggerProperties.getLogDir());
    }

    /**
     * Steps run in order: create the folder if needed, store it, restart the file logger, then
     * point the recorded interaction repository at it.
     */
    @PostMapping("/folder")
    public ResponseEntity<String> setFolder(@RequestParam String folder) {
        try {
            FileHelper.ensureDirectoryExists(folder);
        } catch (IOException e) {
            // If the folder cannot be created, the error text is returned with 500 and no setting
            // has been changed.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getLocalizedMessage());
        }
        loggerProperties.setLogDir(folder);
        logger.restart();
        recordedInteractionRepository.updateLogDir();
        return ResponseEntity.noContent().build();
    }

    @GetMapping(value = "/logs", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<List<LogEntry>> logs() {
        return ResponseEntity.ok(logBuffer.getLogs());
    }

    @GetMapping("/max-payload-size")
    public ResponseEntity<Integer> getMaxPayloadSize() {
        return ResponseEntity.ok(loggerProperties.getMaxPayloadSize());
    }

    @PostMapping("/max-payload-size")
    public ResponseEntity<Integer> setMaxPayloadSize(@RequestParam int bytes) {
        // Zero is accepted; only negative sizes are refused with 400.
        if (bytes < 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Maximum payload size must be non-negative");
        }
        loggerProperties.setMaxPayloadSize(bytes);
        // The reply is the value read back from the properties after it was set.
        return ResponseEntity.ok(loggerProperties.getMaxPayloadSize());
    }

    @PostMapping(value = "/logs/{id}/retry", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<LogEntry> retry(@PathVariable String id,
                                          @RequestParam(required = false) String mode,
                                          @RequestParam(required = false) Boolean target) {
        // The mode and the legacy target flag are resolved to a single Mode before the retry
        // service runs.
        return ResponseEntity.ok(logRetryService.retry(id, retryMode(mode, target)));
    }

    /**
     * An explicit mode wins over the legacy flag. For example, " proxy-on-miss " is trimmed, its
     * hyphens become underscores and it is uppercased with the root locale, giving PROXY_ON_MISS.
     */
    private Mode retryMode(String mode, Boolean legacyTarget) {
        if (mode != null && !mode.isBlank()) {
            try {
                return Mode.valueOf(mode.trim().replace('-', '_').toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                // Any text that names no Mode constant becomes a 400 instead of a server error.
                throw new ResponseStatusException(
                        HttpStatus.BAD_REQUEST, "Retry mode must be mock, proxy, or proxy-on-miss");
            }
        }
        // With no usable mode, target=true means PROXY, and false or absent means MOCK.
        return Boolean.TRUE.equals(legacyTarget) ? Mode.PROXY : Mode.MOCK;
    }

    @DeleteMapping("/logs")
    public ResponseEntity<Void> clearLogs() {
        // Files in the current log folder are cleared first, then the in-memory buffer.
        logger.clearCurrentFolder();
        logBuffer.clear();
        return ResponseEntity.noContent().build();
    }
}
