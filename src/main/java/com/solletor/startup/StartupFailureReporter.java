/*
 * Reports startup failures by listening to Spring application events. On the environment-prepared
 * event it remembers the configured error-file path. On a failed event it logs the exception with
 * its stack trace to the class logger and prints a one-line console pointer to that path. A
 * failure raised before the environment is prepared shows the default "error.log".
 */
package com.solletor.startup;

import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.boot.context.event.SpringApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;

public final class StartupFailureReporter implements ApplicationListener<SpringApplicationEvent>, Ordered {
    private String errorFile = "error.log";

    public int getOrder() {
        // Runs ahead of same-event listeners with a larger order value.
        return Ordered.HIGHEST_PRECEDENCE + 19;
    }

    @Override
    public void onApplicationEvent(SpringApplicationEvent event) {
        if (event instanceof ApplicationEnvironmentPreparedEvent prepared) {
            errorFile = prepared.getEnvironment().getProperty("solletor.logging.error-file", "error.log");
        } else if (event instanceof ApplicationFailedEvent failed) {
            // The full exception goes to the normal logger, while the console line carries only
            // the sanitised file path.
            LoggerFactory.getLogger(StartupFailureReporter.class).error("Application startup failed", failed.getException());
            LoggerFactory.getLogger("solletor.console").info("[ERROR] Startup failed. Details: {}", StartupDisplay.text(errorFile));
        }
    }
}
