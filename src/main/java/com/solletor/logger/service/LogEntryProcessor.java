/*
 * A single-method contract that takes a log entry and returns a boolean result.
 */
package com.solletor.logger.service;

import com.solletor.logger.model.LogEntry;

public interface LogEntryProcessor {
  boolean process(LogEntry logEntry);
}
