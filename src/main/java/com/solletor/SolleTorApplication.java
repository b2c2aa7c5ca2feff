package com.solletor;

import com.solletor.protocol.tool.ProtocolPluginTool;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Main application class for SolleTor.
 * This class is the entry point for the Spring Boot application.
 */
@EnableScheduling
@SpringBootApplication
public class SolleTorApplication {

    /**
     * Main method to start the Spring Boot application.
     * @param args Command-line arguments
     */
    public static void main(final String[] args) throws Exception {
        if (ProtocolPluginTool.run(args)) {
            return;
        }
        SpringApplication.run(SolleTorApplication.class, args);
    }

}
