package com.wellerix.server.web.cmf.history;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads a collector's events page by page and wraps each in a new wrapper of the given class. The
 * next page is asked for at the previous offset plus the size of the page used up; an empty or
 * null page ends the iteration.
 */
public class HistoryEventWrappingIterator<T, W extends HistoryEventWrapper<T>>
    implements HistoryEventIterator {

  private final HistoryEventWrappingCollector<T> collector;
  private final Class<W> wrappingClass;
  private int offset;
  private Iterator<T> page;
  private boolean exhausted = false;

  public HistoryEventWrappingIterator(HistoryEventWrappingCollector<T> collector,
      int initialOffset, Class<W> wrappingClass) {
    this.collector = collector;
    this.offset = initialOffset;
    this.wrappingClass = wrappingClass;
  }

  /** Reads the page at the given offset. */
  protected Iterator<T> fetch(int offset) {
    return collector.getFromOffset(offset);
  }

  /** Wraps one event of the current page. */
  protected void wrap(W wrapper, T event) {
    wrapper.wrap(event);
  }

  /** Called once the last page has been read. */
  protected void onExhausted() {
  }

  @Override
  public boolean hasNext() {
    if (exhausted) {
      return false;
    }
    while (page == null || !page.hasNext()) {
      Iterator<T> next = fetch(offset);
      if (next == null || !next.hasNext()) {
        exhausted = true;
        page = null;
        onExhausted();
        return false;
      }
      page = next;
    }
    return true;
  }

  @Override
  public HistoryEvent next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    T event = page.next();
    offset++;
    W wrapper = newWrapper();
    wrap(wrapper, event);
    return wrapper;
  }

  private W newWrapper() {
    try {
      return wrappingClass.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() throws IOException {
    exhausted = true;
    page = null;
  }
}
