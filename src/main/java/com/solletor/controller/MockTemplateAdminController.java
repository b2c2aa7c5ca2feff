/*
 * Admin endpoints under /__admin/templates that manage template folders, template files,
 * generation from logged interactions, generation settings and the template cache. Folder changes
 * follow one pattern: record the previous folders, apply the change, then rebuild the repository
 * directories and reload the cache. On failure, restoreFolders puts the previous folders back and
 * reloads again. File saves and bulk edits go through MockTemplateRepository, whose exceptions are
 * mapped to 400 or 409. Reads for administration come from TemplateCatalog and are rendered as
 * JSON by TemplateAdminDocumentWriter.
 */
package com.solletor.controller;

import com.solletor.config.MockTemplatesProperties;
import com.solletor.config.TemplateGenerationProperties;
import com.solletor.template.model.TemplatePropertyUpdate;
import com.solletor.template.repository.MockTemplateRepository;
import com.solletor.template.repository.TemplateCatalog;
import com.solletor.template.repository.TemplateValidationException;
import com.solletor.template.service.MockTemplateGenerationService;
import com.solletor.template.service.TemplateAdminDocumentWriter;
import com.solletor.template.service.TemplateGenerationAlgorithm;
import com.solletor.util.FileHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/__admin/templates")
public class MockTemplateAdminController {

    private final MockTemplatesProperties mockTemplatesProperties;
    private final MockTemplateGenerationService mockTemplateGenerationService;
    private final MockTemplateRepository mockTemplateRepository;
    private final TemplateCatalog templateCatalog;
    private final TemplateGenerationProperties templateGenerationProperties;
    private final TemplateAdminDocumentWriter adminDocumentWriter;

    public MockTemplateAdminController(MockTemplatesProperties mockTemplatesProperties,
                                       MockTemplateGenerationService mockTemplateGenerationService,
                                       MockTemplateRepository mockTemplateRepository,
                                       TemplateCatalog templateCatalog,
                                       TemplateGenerationProperties templateGenerationProperties,
                                       TemplateAdminDocumentWriter adminDocumentWriter) {
        this.mockTemplatesProperties = mockTemplatesProperties;
        this.mockTemplateGenerationService = mockTemplateGenerationService;
        this.mockTemplateRepository = mockTemplateRepository;
        this.templateCatalog = templateCatalog;
        this.templateGenerationProperties = templateGenerationProperties;
        this.adminDocumentWriter = adminDocumentWriter;
    }

    @GetMapping("/folder")
    public ResponseEntity<String> getFolder() {
        return ResponseEntity.ok(mockTemplatesProperties.getFolder());
    }

    @PostMapping("/folder")
    public ResponseEntity<String> setFolder(@RequestParam String folder) {
        // A blank folder is refused before anything changes, so no rollback is needed here.
        if (folder.isBlank()) {
            return ResponseEntity.badRequest().body("Template folder cannot be empty");
        }
        // Captured before any change so that a failure can restore it.
        var previousFolder = mockTemplatesProperties.getFolder();
        try {
            FileHelper.ensureDirectoryExists(folder.trim());
            // The trimmed value is stored, so " mocks " becomes "mocks".
            mockTemplatesProperties.setFolder(folder.trim());
            // Directories are rebuilt first, then the cache is reloaded; restoreFolders repeats
            // the same two calls.
            mockTemplateRepository.updateDirs();
            mockTemplateRepository.reloadCache();
            return ResponseEntity.noContent().build();
        } catch (IOException | RuntimeException exception) {
            // Restores the old primary folder alongside the current additional folders. Any
            // rollback failure is attached to the original exception, whose message becomes the
            // 400 body.
            restoreFolders(previousFolder, mockTemplatesProperties.getAdditionalFolders(), exception);
            return ResponseEntity.badRequest().body(exception.getMessage());
        }
    }

    @GetMapping("/folders")
    public ResponseEntity<List<String>> getAdditionalFolders() {
        return ResponseEntity.ok(mockTemplatesProperties.getAdditionalFolders());
    }

    @PostMapping("/folders")
    public ResponseEntity<String> setAdditionalFolders(@RequestBody List<String> folders) {
        // Each folder is trimmed and created before the whole list replaces the old one, so a null
        // body sets an empty list.
        var normalized = new ArrayList<String>();
        var previousFolders = mockTemplatesProperties.getAdditionalFolders();
        try {
            if (folders != null) {
                for (var folder : folders) {
                    if (folder == null || folder.isBlank()) {
                        // A null or blank entry stops the request with 400 before the properties
                        // change. Folders for earlier entries in the list may already have been
                        // created on disk by then.
                        return ResponseEntity.badRequest().body("Template folder cannot be empty");
                    }
                    var value = folder.trim();
                    FileHelper.ensureDirectoryExists(value);
                    normalized.add(value);
                }
            }
            mockTemplatesProperties.setAdditionalFolders(normalized);
            mockTemplateRepository.updateDirs();
            mockTemplateRepository.reloadCache();
            return ResponseEntity.noContent().build();
        } catch (IOException | RuntimeException exception) {
            // Keeps the current primary folder and puts back the additional folders recorded
            // before the change.
            restoreFolders(mockTemplatesProperties.getFolder(), previousFolders, exception);
            return ResponseEntity.badRequest().body(exception.getMessage());
        }
    }

    @DeleteMapping("/folders/{index}")
    public ResponseEntity<String> deleteAdditionalFolder(@PathVariable int index) {
        // Recorded before removal so that the old list can be restored if the rebuild or reload
        // fails.
        var previousFolders = mockTemplatesProperties.getAdditionalFolders();
        if (!mockTemplatesProperties.removeAdditionalFolder(index)) {
            // When removeAdditionalFolder reports nothing removed, the reply is 404 and the
            // repository is not touched.
            return ResponseEntity.notFound().build();
        }
        try {
            mockTemplateRepository.updateDirs();
            mockTemplateRepository.reloadCache();
            return ResponseEntity.noContent().build();
        } catch (RuntimeException exception) {
            restoreFolders(mockTemplatesProperties.getFolder(), previousFolders, exception);
            return ResponseEntity.badRequest().body(exception.getMessage());
        }
    }

    /**
     * Reapplies both folder settings, then rebuilds the directories and the cache. Runtime
     * failures during this rollback are added as suppressed to the original exception rather than
     * thrown, so the caller can still return the first error.
     */
    private void restoreFolders(String primaryFolder,
                                List<String> additionalFolders,
                                Exception originalFailure) {
        try {
            mockTemplatesProperties.setFolder(primaryFolder);
            mockTemplatesProperties.setAdditionalFolders(additionalFolders);
            mockTemplateRepository.updateDirs();
            mockTemplateRepository.reloadCache();
        } catch (RuntimeException rollbackFailure) {
            originalFailure.addSuppressed(rollbackFailure);
        }
    }

    @GetMapping("/files")
    public ResponseEntity<List<String>> listFiles() {
        return ResponseEntity.ok(mockTemplateRepository.listFileNames());
    }

    @GetMapping(value = "/files/{fileName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> readFile(@PathVariable String fileName) {
        return ResponseEntity.ok(mockTemplateRepository.readRawJson(fileName));
    }

    @PutMapping(value = "/files/{fileName}", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> saveFile(@PathVariable String fileName,
                                           @RequestHeader(value = "X-SolleTor-Previous-File-Name", required = false)
                                           String previousFileName,
                                           @RequestHeader(value = "X-SolleTor-Previous-Template-Id", required = false)
                                           String previousTemplateId,
                                           @RequestHeader(value = "X-SolleTor-Check-Template-Conflicts", defaultValue = "false")
                                           boolean checkTemplateConflicts,
                                           @RequestBody String rawJson) {
        try {
            // When the conflict check is off, both previous values go to the repository as null.
            // When it is on, a missing header becomes an empty string, so null always means the
            // check is off and an empty string means it is on without that header.
            return ResponseEntity.ok(mockTemplateRepository.saveRawJson(
                    fileName,
                    rawJson,
                    checkTemplateConflicts ? (previousFileName == null ? "" : previousFileName) : null,
                    checkTemplateConflicts ? (previousTemplateId == null ? "" : previousTemplateId) : null));
        } catch (TemplateValidationException exception) {
            // Validation failures become 400, with the message returned as the body.
            return ResponseEntity.badRequest().body(exception.getMessage());
        } catch (IllegalArgumentException exception) {
            // Any other IllegalArgumentException from the save becomes 409 Conflict.
            return ResponseEntity.status(HttpStatus.CONFLICT).body(exception.getMessage());
        }
    }

    @DeleteMapping("/files/{fileName}")
    public ResponseEntity<Void> deleteFile(@PathVariable String fileName) {
        mockTemplateRepository.deleteFile(fileName);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/generate")
    public ResponseEntity<?> generateTemplates(@RequestParam(defaultValue = "true") boolean replaceExisting,
                                               @RequestParam(defaultValue = "") String tag,
                                               @RequestParam(defaultValue = "") String folder,
                                               @RequestParam(defaultValue = "legacy") String algorithm) {
        // By default existing templates are replaced, tag and folder are empty, and the algorithm
        // name "legacy" is resolved by TemplateGenerationAlgorithm.from.
        return ResponseEntity.ok(mockTemplateGenerationService.generate(
                replaceExisting,
                tag,
                folder,
                TemplateGenerationAlgorithm.from(algorithm)));
    }

    @PostMapping("/generate/selected")
    public ResponseEntity<?> generateTemplatesFromSelectedLogs(
            @RequestParam(defaultValue = "true") boolean replaceExisting,
            @RequestParam(defaultValue = "") String tag,
            @RequestParam(defaultValue = "") String folder,
            @RequestParam(defaultValue = "legacy") String algorithm,
            @RequestBody List<String> interactionIds) {
        // Passes the interaction IDs from the request body along with the same options and
        // defaults as generate.
        return ResponseEntity.ok(mockTemplateGenerationService.generateSelected(
                interactionIds,
                replaceExisting,
                tag,
                folder,
                TemplateGenerationAlgorithm.from(algorithm)));
    }

    @GetMapping("/generation/settings")
    public ResponseEntity<TemplateGenerationSettings> getGenerationSettings() {
        return ResponseEntity.ok(currentGenerationSettings());
    }

    @PutMapping("/generation/settings")
    public ResponseEntity<?> updateGenerationSettings(@RequestBody TemplateGenerationSettings settings) {
        // A JSON null body is refused with 400.
        if (settings == null) {
            return ResponseEntity.badRequest().body("Template generation settings are required");
        }
        try {
            // The three numeric settings are always passed on, while an omitted
            // generateUnusedRequestVariables keeps its current value. Any IllegalArgumentException
            // from update becomes 400.
            templateGenerationProperties.update(
                    settings.textShapeSimilarityThreshold(),
                    settings.minOptionObservations(),
                    settings.maxInferredOptions(),
                    settings.generateUnusedRequestVariables() == null
                            ? templateGenerationProperties.isGenerateUnusedRequestVariables()
                            : settings.generateUnusedRequestVariables());
            // The reply is read back from the properties, so it shows what was actually stored.
            return ResponseEntity.ok(currentGenerationSettings());
        } catch (IllegalArgumentException exception) {
            return ResponseEntity.badRequest().body(exception.getMessage());
        }
    }

    private TemplateGenerationSettings currentGenerationSettings() {
        return new TemplateGenerationSettings(
                templateGenerationProperties.getTextShapeSimilarityThreshold(),
                templateGenerationProperties.getMinOptionObservations(),
                templateGenerationProperties.getMaxInferredOptions(),
                templateGenerationProperties.isGenerateUnusedRequestVariables());
    }

    /**
     * Shared by the GET and PUT settings endpoints. generateUnusedRequestVariables is a boxed
     * Boolean so that a request can leave it null.
     */
    public record TemplateGenerationSettings(double textShapeSimilarityThreshold, int minOptionObservations,
                                             int maxInferredOptions, Boolean generateUnusedRequestVariables) {
    }

    @PostMapping("/cache/invalidate")
    public ResponseEntity<Void> invalidateCache() {
        mockTemplateRepository.invalidateCache();
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/cache/reload")
    public ResponseEntity<Void> reloadCache() {
        mockTemplateRepository.reloadCache();
        return ResponseEntity.noContent().build();
    }

    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getTemplate(@PathVariable String id) {
        var template = templateCatalog.findForAdministration(id);
        // A null lookup result means no template has that id, and the reply is 404.
        return template == null ? ResponseEntity.notFound().build()
                : ResponseEntity.ok(adminDocumentWriter.write(template));
    }

    @PostMapping(value = "/bulk-edit", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> bulkEdit(@RequestBody List<TemplatePropertyUpdate> updates) {
        try {
            // An update the repository rejects with IllegalArgumentException becomes 400, with the
            // message as the body.
            return ResponseEntity.ok(mockTemplateRepository.updateProperties(updates));
        } catch (IllegalArgumentException exception) {
            return ResponseEntity.badRequest().body(exception.getMessage());
        }
    }

    @GetMapping(value = "/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> listTemplates() {
        // Renders every administration template as a single JSON string.
        return ResponseEntity.ok(adminDocumentWriter.write(templateCatalog.findAllForAdministration()));
    }
}
