/*
 * Looks up templates by id, with a revision counter that is 0 unless overridden and administration
 * lookups that default to the ordinary ones.
 */
package com.solletor.template.repository;

import com.solletor.template.model.MockTemplate;

import java.util.List;

public interface TemplateCatalog {

    MockTemplate find(String id);

    List<MockTemplate> findAll();

    default long revision() {
        return 0L;
    }

    default MockTemplate findForAdministration(String id) {
        return find(id);
    }

    default List<MockTemplate> findAllForAdministration() {
        return findAll();
    }
}
