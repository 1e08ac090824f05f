package com.wellerix.server.web.cmf.history;

import java.util.Iterator;

/**
 * A collector that serves its source's events in pages, read by a
 * {@link HistoryEventWrappingIterator}.
 */
public interface HistoryEventWrappingCollector<T> extends HistoryEventCollector {

  /** The page that starts at the given offset; empty or null when there are no more events. */
  Iterator<T> getFromOffset(int offset);
}
