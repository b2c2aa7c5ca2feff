package com.solletor.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Configuration class for serving static admin files.
 * <p>
 * This class configures Spring MVC to:
 * <ul>
 *   <li>Serve files from {@code /__admin/**} URL pattern from classpath:/static/__admin/</li>
 *   <li>Support SPA (Single Page Application) routing by forwarding base paths to index.html</li>
 * </ul>
 * </p>
 */
@Configuration
public class StaticAdminConfig implements WebMvcConfigurer {

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/__admin/**")
                .addResourceLocations("classpath:/static/__admin/");
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        registry.addViewController("/__admin").setViewName("forward:/__admin/index.html");
        registry.addViewController("/__admin/").setViewName("forward:/__admin/index.html");
        registry.addViewController("/__admin/docs").setViewName("forward:/__admin/index.html");
        registry.addViewController("/__admin/docs/").setViewName("forward:/__admin/index.html");
        registry.addViewController("/__admin/guide").setViewName("forward:/__admin/index.html");
        registry.addViewController("/__admin/guide/").setViewName("forward:/__admin/index.html");
        registry.addViewController("/__admin/reference").setViewName("forward:/__admin/index.html");
        registry.addViewController("/__admin/reference/").setViewName("forward:/__admin/index.html");
    }
}
