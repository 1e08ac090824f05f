package com.wellerix.server.web.cmf.history;

import java.io.Closeable;
import java.util.Iterator;

/**
 * Iterates over history events, newest first; close releases what the sources hold open.
 */
public interface HistoryEventIterator extends Iterator<HistoryEvent>, Closeable {
}
