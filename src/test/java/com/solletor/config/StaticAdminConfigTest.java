package com.solletor.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Serves the admin page through {@link StaticAdminConfig} alone, without the application context.
 */
@SpringJUnitWebConfig({StaticAdminConfigTest.Mvc.class, StaticAdminConfig.class})
class StaticAdminConfigTest {

    @Configuration
    @EnableWebMvc
    static class Mvc {
    }

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @BeforeEach
    void setUp() {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    void rootAndGuideServeTheAdminPage() throws Exception {
        for (String path : new String[] {"/__admin/", "/__admin/guide"}) {
            String target = mvc.perform(get(path)).andExpect(status().isOk())
                    .andReturn().getResponse().getForwardedUrl();
            assertThat(target).as(path).isEqualTo("/__admin/index.html");
            String page = mvc.perform(get(target)).andExpect(status().isOk())
                    .andReturn().getResponse().getContentAsString();
            assertThat(page).as(path).contains("/__admin/status", "/__admin/templates/list", "/__admin/ws");
        }
    }
}
