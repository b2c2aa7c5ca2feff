/*
 * Read-only report of the route snapshot: the revision and generation it was built from, when it
 * was built, template and bucket counts per protocol, and preparation errors.
 */
package com.solletor.protocol.runtime;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public record ProtocolRoutingStatus(long catalogRevision,
                                    long pluginGeneration,
                                    Instant preparedAt,
                                    int templateCount,
                                    Map<String, Integer> templatesByProtocol,
                                    Map<String, Integer> bucketsByProtocol,
                                    List<String> errors) {
}
