/*
 * Carries the counts of processed interactions and generated templates together with the templates
 * themselves.
 */
package com.solletor.template.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class TemplatesResponse {

  private int interactionsProcessed;
  private int templatesGenerated;
  private List<MockTemplate> templates;
}
