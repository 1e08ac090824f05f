package com.wellerix.server.web.cmf.history;

/**
 * Presents a source's own event type as a {@link HistoryEvent}.
 */
public interface HistoryEventWrapper<T> extends HistoryEvent {

  void wrap(T event);
}
