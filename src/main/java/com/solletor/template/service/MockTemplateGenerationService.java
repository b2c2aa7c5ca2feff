/*
 * Turns recorded interactions into mock templates and stores them. Each public overload fills in
 * defaults (empty tag and folder, the LEGACY algorithm) and ends in the private generate. That
 * method loads either every recorded interaction or only those with the given ids, has the
 * analyzer build templates and stamps tag and folder on them. It then asks the coverage service
 * which stored templates each new one covers. Covered stored templates are deleted when
 * replaceExisting is true; otherwise the new template is dropped. The remaining templates are
 * saved, then the repository cache is reloaded, so the reload sees both the deletions and the
 * saves.
 */
package com.solletor.template.service;

import com.solletor.logger.model.MockInteraction;
import com.solletor.logger.repository.RecordedInteractionRepository;
import com.solletor.template.model.MockTemplate;
import com.solletor.template.model.TemplateAnalysisResult;
import com.solletor.template.repository.MockTemplateRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MockTemplateGenerationService {

    private static final Logger log = LoggerFactory.getLogger(MockTemplateGenerationService.class);

    private final RecordedInteractionRepository recordedInteractionRepository;
    private final RecordedInteractionAnalyzer recordedInteractionAnalyzer;
    private final MockTemplateRepository mockTemplateRepository;
    private final MockTemplateCoverageService mockTemplateCoverageService;

    public MockTemplateGenerationService(
            RecordedInteractionRepository recordedInteractionRepository,
            RecordedInteractionAnalyzer recordedInteractionAnalyzer,
            MockTemplateRepository mockTemplateRepository,
            MockTemplateCoverageService mockTemplateCoverageService
    ) {
        this.recordedInteractionRepository = recordedInteractionRepository;
        this.recordedInteractionAnalyzer = recordedInteractionAnalyzer;
        this.mockTemplateRepository = mockTemplateRepository;
        this.mockTemplateCoverageService = mockTemplateCoverageService;
    }

   /**
    * Shortest form: no tag, no folder, the LEGACY algorithm, over every recorded interaction.
    */
   public GenerationResult generate(boolean replaceExisting) {
        return generate(replaceExisting, "", "");
    }

    public GenerationResult generate(boolean replaceExisting, String tag, String folder) {
        return generate(replaceExisting, tag, folder, TemplateGenerationAlgorithm.LEGACY);
    }

    /**
     * Feeds every recorded interaction from the repository into the analysis, not only those from
     * a single session or source.
     */
    public GenerationResult generate(boolean replaceExisting, String tag, String folder, TemplateGenerationAlgorithm algorithm) {
        List<MockInteraction> interactions = recordedInteractionRepository.findAll();
        return generate(interactions, replaceExisting, tag, folder, algorithm);
    }

    public GenerationResult generateSelected(List<String> interactionIds, boolean replaceExisting) {
        return generateSelected(interactionIds, replaceExisting, "", "");
    }

    public GenerationResult generateSelected(List<String> interactionIds, boolean replaceExisting, String tag, String folder) {
        return generateSelected(interactionIds, replaceExisting, tag, folder, TemplateGenerationAlgorithm.LEGACY);
     }

    /**
     * Only interactions that findByIds returns for the given ids are analysed, so
     * interactionsProcessed reflects what the repository returned, not how many ids were passed.
     */
    public GenerationResult generateSelected(List<String> interactionIds, boolean replaceExisting, String tag, String folder, TemplateGenerationAlgorithm algorithm) {
        return generate(
                recordedInteractionRepository.findByIds(interactionIds),
                replaceExisting,
                tag,
                folder,
                algorithm
        );
    }

    private GenerationResult generate(List<MockInteraction> interactions, boolean replaceExisting, String tag, String folder, TemplateGenerationAlgorithm algorithm) {
        log.debug("Generating templates for {} interactions, replaceing: {}", interactions.size(), replaceExisting);
        TemplateAnalysisResult analysisResult = recordedInteractionAnalyzer.analyze(interactions, algorithm);
        List<MockTemplate> templates = analysisResult.getTemplates();
        applyDestination(templates, tag, folder);

        // Stored templates are read once, before any delete or save, so new templates are checked
        // only against what existed before this run and never against each other.
        List<MockTemplate> existingTemplates = mockTemplateRepository.findAll();
        Set<String> mockTemplateIdsToSkip = new HashSet<>();
        for(MockTemplate newTemplate : templates) {
            List<MockTemplate> coveredTemplates = mockTemplateCoverageService.getCoveredTemplates(existingTemplates, newTemplate);
            if(coveredTemplates != null && !coveredTemplates.isEmpty()) {
                if (replaceExisting) {
                    mockTemplateRepository.deleteAll(coveredTemplates);
                } else {
                    // The skip set is keyed by id, so the filter below drops every new template
                    // whose id is in it.
                    mockTemplateIdsToSkip.add(newTemplate.getId());
                }
            }
        }

        List<MockTemplate> templatesToSave = templates.stream()
            .filter(t -> !mockTemplateIdsToSkip.contains(t.getId()))
            .toList();
        // Saving happens only after the coverage loop, which is why new templates in the same
        // batch cannot cover one another.
        mockTemplateRepository.saveAll(templatesToSave);
        mockTemplateRepository.reloadCache();

        log.debug("Generated {} templates for {} interactions, skipped {} templates due to existing coverage", 
            templatesToSave.size(), interactions.size(), mockTemplateIdsToSkip.size());

        // interactionsProcessed counts every input interaction, while templatesGenerated counts
        // only the saved templates, so skipped ones are excluded.
        return new GenerationResult(
                interactions.size(),
                templatesToSave.size(),
                templatesToSave
        );
    }

    /**
     * A blank or null tag leaves each template's tags unchanged, and a non-blank tag is added at
     * most once. The folder is always overwritten, with "" when the folder is blank.
     */
    private void applyDestination(List<MockTemplate> templates, String tag, String folder) {
        String normalizedTag = tag == null ? "" : tag.trim();
        String normalizedFolder = normalizeFolder(folder);

        for (MockTemplate template : templates) {
            if (!normalizedTag.isEmpty()) {
                // The tags are copied into a new list so the add never touches the list getTags
                // returned; a null list becomes an empty one.
                List<String> tags = new ArrayList<>(template.getTags() == null ? List.of() : template.getTags());
                if (!tags.contains(normalizedTag)) {
                    tags.add(normalizedTag);
                }
                template.setTags(tags);
            }
            template.setFolder(normalizedFolder);
        }
    }

    /**
     * The folder is trimmed, backslashes become slashes, empty and "." segments are dropped, and
     * the result gets a single leading slash. For example, " a\b/./c/ " becomes "a/b/./c/", which
     * gives "/a/b/c". A ".." segment is kept as it is.
     */
    private String normalizeFolder(String folder) {
        if (folder == null || folder.isBlank()) {
            return "";
        }
        String[] segments = folder.trim().replace('\\', '/').split("/");
        List<String> normalized = new ArrayList<>();
        for (String segment : segments) {
            String value = segment.trim();
            if (!value.isEmpty() && !".".equals(value)) {
                normalized.add(value);
            }
        }
        return normalized.isEmpty() ? "" : "/" + String.join("/", normalized);
    }

    /**
     * Result returned to callers: the count of input interactions, the count of saved templates
     * and the saved templates themselves.
     */
    public record GenerationResult(
            int interactionsProcessed,
            int templatesGenerated,
            List<MockTemplate> templates
    ) {
    }
}
