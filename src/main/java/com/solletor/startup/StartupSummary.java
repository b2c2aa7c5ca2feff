/*
 * Prints a console summary once the root application context is ready. It covers the listening
 * port and scheme, admin path, routing mode and proxy targets, templates, traffic logs, error
 * file, plugin folder, Kafka, and the state and sanitised settings of each configured protocol
 * instance. Every configured value passes through `StartupDisplay` before printing. Protocol
 * startup errors are logged in full to the class logger, while the console shows only their count.
 */
package com.solletor.startup;

import com.solletor.config.FStubProperties;
import com.solletor.config.KafkaMockProperties;
import com.solletor.config.LoggerProperties;
import com.solletor.config.MockTemplatesProperties;
import com.solletor.protocol.config.ProtocolManagerProperties;
import com.solletor.protocol.runtime.ProtocolManagerStatus;
import com.solletor.protocol.runtime.ProtocolPluginManager;
import com.solletor.template.repository.TemplateCatalog;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class StartupSummary {
    private static final Logger CONSOLE = LoggerFactory.getLogger("solletor.console");
    private static final Logger LOG = LoggerFactory.getLogger(StartupSummary.class);
    private final Environment environment;
    private final FStubProperties routing;
    private final MockTemplatesProperties templates;
    private final LoggerProperties traffic;
    private final KafkaMockProperties kafka;
    private final ProtocolManagerProperties protocols;
    private final ProtocolPluginManager protocolManager;
    private final TemplateCatalog catalog;

    @EventListener
    public void ready(ApplicationReadyEvent event) {
        // Ready events from a context with a parent are ignored, so only the root context prints
        // the summary.
        if (event.getApplicationContext().getParent() != null) {
            return;
        }
        int templateCount = catalog.findAll().size();
        Integer port = environment.getProperty("local.server.port", Integer.class);
        // The port is absent or zero when no embedded web server published one, and the listening
        // and admin lines are then skipped.
        if (port != null && port > 0) {
            String protocol = environment.getProperty("server.ssl.enabled", Boolean.class, false) ? "HTTPS" : "HTTP";
            CONSOLE.info("[OK] {} runtime listening on :{}", protocol, port);
            // Trailing slashes are stripped from the context path, so "/api/" gives
            // "/api/__admin/" and an empty path gives "/__admin/".
            CONSOLE.info("[OK] Admin ready at {}/__admin/", StartupDisplay.text(environment.getProperty("server.servlet.context-path", "")).replaceAll("/+$", ""));
        }
        // Enum names are lowercased with underscores turned into hyphens, so a constant named
        // `A_B` prints as "a-b".
        CONSOLE.info("  Mode: {}", routing.getMode() == null ? "not configured" : routing.getMode().name().toLowerCase(Locale.ROOT).replace('_', '-'));
        CONSOLE.info("  Proxy URL: {}", routing.getProxyBaseUrl() == null || routing.getProxyBaseUrl().isBlank() ? "not configured" : StartupDisplay.text(routing.getProxyBaseUrl()));
        routing.getProxyTargets().forEach(target -> CONSOLE.info("    {} -> {}", StartupDisplay.text(target.getPathRegex()), StartupDisplay.text(target.getUrl())));
        CONSOLE.info("  Templates: {} available; folder: {}", templateCount, StartupDisplay.text(templates.getFolder()));
        templates.getAdditionalFolders().forEach(folder -> CONSOLE.info("    Additional folder: {}", StartupDisplay.text(folder)));
        CONSOLE.info("  Traffic logs: {}; folder: {}", traffic.isEnabled() ? "on" : "off", StartupDisplay.text(traffic.getLogDir()));
        // Uses the same property and default as `StartupFailureReporter`, so both show the same
        // path.
        CONSOLE.info("  Errors: {}", StartupDisplay.text(environment.getProperty("solletor.logging.error-file", "error.log")));
        CONSOLE.info("  Protocol plugins: {}; folder: {}", protocols.isExternalEnabled() ? "on" : "off", StartupDisplay.text(protocols.getPluginDirectory()));
        CONSOLE.info("  Kafka: {}", kafka.isEnabled() ? "enabled" : "disabled");
        if (kafka.isEnabled()) {
            CONSOLE.info("    Brokers: {}; topics: {}", StartupDisplay.text(environment.getProperty("spring.kafka.bootstrap-servers")), StartupDisplay.text(kafka.getListenTopics()));
        }
        ProtocolManagerStatus status = protocolManager.status();
        // Each configured instance is matched by id against the runtime status. A disabled
        // configuration prints "disabled" whatever the runtime reports; an enabled one prints its
        // lowercased health state, or "unavailable" when the manager lists no instance with that
        // id.
        protocols.getInstances().forEach((id, configuration) -> {
            var instance = status.instances().stream().filter(item -> item.id().equals(id)).findFirst();
            String state = !configuration.isEnabled() ? "disabled" : instance.map(item -> item.health().state().name().toLowerCase(Locale.ROOT)).orElse("unavailable");
            CONSOLE.info("    {} ({}): {} {}", StartupDisplay.text(id), StartupDisplay.text(configuration.getProtocol()), state, StartupDisplay.settings(configuration.getSettings()));
        });
        // Error details go only to the error logger; the console gets a count and a pointer.
        if (!status.errors().isEmpty()) {
            LOG.error("Protocol startup issues: {}", status.errors());
            CONSOLE.info("[WARN] {} protocol startup issue(s). See the error log for details.", status.errors().size());
        }
    }
}
