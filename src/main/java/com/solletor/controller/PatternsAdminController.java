/*
 * Read-only admin endpoint under /__admin/patterns that returns the pattern list snapshot from
 * PatternsRepository with status 200.
 */
package com.solletor.controller;

import com.solletor.template.repository.PatternsRepository;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/__admin/patterns")
public class PatternsAdminController {

    private final PatternsRepository patternsRepository;

    public PatternsAdminController(PatternsRepository patternsRepository) {
        this.patternsRepository = patternsRepository;
    }

    @GetMapping
    public ResponseEntity<List<String>> snapshot() {
        // No request parameters are read; each call delegates to the repository's snapshot with no
        // filtering here.
        return ResponseEntity.ok(patternsRepository.snapshot());
    }
}
