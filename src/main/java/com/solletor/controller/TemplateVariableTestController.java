/*
 * Tests one variable of a template on an admin POST. The body is parsed into a Request record
 * holding the template document and the index of the variable to test, and both are passed to the
 * variable test service. Malformed JSON, a null request and service-side IllegalArgumentException
 * each end in a 400 with a text message.
 */
package com.solletor.controller;

import com.solletor.template.service.TemplateVariableTestService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TemplateVariableTestController {

    private final TemplateVariableTestService service;
    private final ObjectMapper mapper;

    public TemplateVariableTestController(TemplateVariableTestService service, ObjectMapper mapper) {
        this.service = service;
        this.mapper = mapper;
    }

    @PostMapping("/__admin/templates/test-variable")
    public ResponseEntity<?> test(@RequestBody String body) {
        try {
            Request request = this.mapper.readValue(body, Request.class);
            // A body of just "null" parses to a null record rather than failing. Throwing here
            // sends that case through the same 400 handler as other invalid input.
            if (request == null) {
                throw new IllegalArgumentException("The variable test request must be a JSON object.");
            }
            // Either field may be null when the JSON omits it. It is handed to the service without
            // a check here.
            return ResponseEntity.ok(this.service.test(request.document(), request.variableIndex()));
        } catch (JsonProcessingException exception) {
            return ResponseEntity.badRequest().body("The variable test request is not valid JSON.");
        } catch (IllegalArgumentException exception) {
            return ResponseEntity.badRequest().body(exception.getMessage());
        }
    }

    /**
     * Binding target for the request body: the template as an untyped JSON tree, and a nullable
     * variable index.
     */
    public record Request(JsonNode document, Integer variableIndex) {}
}
