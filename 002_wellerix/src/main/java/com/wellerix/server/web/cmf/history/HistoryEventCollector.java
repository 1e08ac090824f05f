package com.wellerix.server.web.cmf.history;

import java.util.concurrent.Callable;

/**
 * Reads the events of one source for one query; call returns them newest first.
 */
public interface HistoryEventCollector extends Callable<HistoryEventIterator> {

  /** Whether the source can answer the query's filters; an inapplicable collector is not called. */
  boolean isApplicable();
}
