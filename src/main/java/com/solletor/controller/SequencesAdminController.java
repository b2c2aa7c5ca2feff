/*
 * Serves a single admin GET that returns, as JSON, the string-keyed map of AtomicInteger counters
 * obtained from the variable generator service.
 */
package com.solletor.controller;

import com.solletor.mock.service.VariableGeneratorService;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/__admin/sequences")
public class SequencesAdminController {

    private final VariableGeneratorService variableGeneratorService;

    public SequencesAdminController(VariableGeneratorService variableGeneratorService) {
        this.variableGeneratorService = variableGeneratorService;
    }

    @GetMapping
    public ResponseEntity<Map<String, AtomicInteger>> snapshot() {
        // The body is whatever map sequencesSnapshot hands back, serialized by Spring's JSON
        // message converter.
        return ResponseEntity.ok(variableGeneratorService.sequencesSnapshot());
    }
}
