/*
 * A single-method contract that consumes a log entry and returns nothing.
 */
package com.solletor.logger.service;

import com.solletor.logger.model.LogEntry;

public interface LogEventSink {
  void accept(LogEntry logEntry);
}
