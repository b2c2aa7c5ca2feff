/*
 * Admin REST endpoints over the shared CorrelationStore under /__admin/correlations. They read a
 * trimmed snapshot or the store statistics, and clear either every list or one named list. Each
 * handler makes a single store call and wraps its result in a response.
 */
package com.solletor.controller;

import com.solletor.template.service.CorrelationStore;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/__admin/correlations")
public class CorrelationAdminController {

    private final CorrelationStore correlationStore;

    public CorrelationAdminController(CorrelationStore correlationStore) {
        this.correlationStore = correlationStore;
    }

    /** Snapshot of every stored correlation list, trimmed by {@code trim}. */
    @GetMapping
    public ResponseEntity<Map<String, Map<String, String>>> snapshot(
            @RequestParam(required = false, defaultValue = "128") int trim) {
        // A missing trim parameter defaults to 128 before it is handed to the store.
        return ResponseEntity.ok(correlationStore.snapshot(trim));
    }

    /** Remove every item of every list. */
    @DeleteMapping
    public ResponseEntity<Void> clearAll() {
        // Replies 204 with no body once the store call has returned.
        correlationStore.clear();
        return ResponseEntity.noContent().build();
    }

    /** Remove every item of a single list. */
    @DeleteMapping("/{listName}")
    public ResponseEntity<Void> clearList(@PathVariable String listName) {
        // The list name comes straight from the URL path segment and is the only list passed to
        // the store.
        correlationStore.clear(listName);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/stats")
    public ResponseEntity<CorrelationStore.StoreStats> stats() {
        return ResponseEntity.ok(correlationStore.stats());
    }
}
