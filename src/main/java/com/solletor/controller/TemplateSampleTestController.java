/*
 * Accepts a raw JSON template document on an admin POST, parses it into a tree and passes it to
 * the sample replay service. The service's result is returned as 200. A parse failure and any
 * IllegalArgumentException from the service both become 400 responses with a text message.
 */
package com.solletor.controller;

import com.solletor.template.service.TemplateSampleReplayService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TemplateSampleTestController {

    private final TemplateSampleReplayService service;
    private final ObjectMapper mapper;

    public TemplateSampleTestController(TemplateSampleReplayService service, ObjectMapper mapper) {
        this.service = service;
        this.mapper = mapper;
    }

    @PostMapping("/__admin/templates/test-sample")
    public ResponseEntity<?> test(@RequestBody String document) {
        try {
            // Parsing is done here from a raw String rather than bound by Spring. That way
            // malformed JSON reaches the handler below and gets a fixed readable message instead
            // of the framework's error.
            return ResponseEntity.ok(this.service.test(this.mapper.readTree(document)));
        } catch (JsonProcessingException exception) {
            return ResponseEntity.badRequest().body("The template is not valid JSON.");
        } catch (IllegalArgumentException exception) {
            // The service reports invalid input through IllegalArgumentException, and its message
            // is returned to the caller as is.
            return ResponseEntity.badRequest().body(exception.getMessage());
        }
    }
}
