/*
 * Blocks the calling thread for a mock delay, either fixed or drawn at random from a min–max
 * range. resolveDelayMs is also used on its own to settle a delay ahead of time.
 */
package com.solletor.mock.service;

import com.solletor.template.model.MockTemplate;

import java.security.SecureRandom;

import org.springframework.stereotype.Service;

@Service
public class LatencySimulationService {

    private final SecureRandom random = new SecureRandom();

    public void simulate(MockTemplate template) {
        if (template == null) return;
        simulate(template.getDelayMs(), template.getMinDelayMs(), template.getMaxDelayMs());
    }

    public void simulate(Long delayMs, Long minDelayMs, Long maxDelayMs) {
        long resolvedDelayMs = resolveDelayMs(delayMs, minDelayMs, maxDelayMs);

        if (resolvedDelayMs <= 0) return;

        try {
            Thread.sleep(resolvedDelayMs);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers can still see it; the delay ends early and
            // execution continues.
            Thread.currentThread().interrupt();
        }
    }

    public long resolveDelayMs(Long delayMs, Long minDelayMs, Long maxDelayMs) {
        if (delayMs != null) return delayMs;
        if (minDelayMs == null || maxDelayMs == null) return 0;

        // Both bounds are inclusive, so min 100 and max 200 draw from 101 values, 100 to 200. When
        // max is not above min, min is returned.
        return maxDelayMs <= minDelayMs
                ? minDelayMs
                : minDelayMs + random.nextLong((maxDelayMs - minDelayMs) + 1);
    }
}
