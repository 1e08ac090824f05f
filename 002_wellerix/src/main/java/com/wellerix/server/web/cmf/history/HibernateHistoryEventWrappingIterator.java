package com.wellerix.server.web.cmf.history;

import com.wellerix.cmf.persist.CmfEntityManager;

import java.io.IOException;
import java.util.Iterator;

import javax.persistence.EntityManagerFactory;

/**
 * A {@link HistoryEventWrappingIterator} whose wrappers look up entities: each page is wrapped
 * with an entity manager of its own, opened once the page is read and closed when the next page
 * is read, when the events run out, or on close. The first page is read on construction.
 */
public class HibernateHistoryEventWrappingIterator<T, W extends HibernateHistoryEventWrapper<T>>
    extends HistoryEventWrappingIterator<T, W> {

  private final EntityManagerFactory entityManagerFactory;
  CmfEntityManager cmfEntityManager;
  private boolean managerOpen = false;

  public HibernateHistoryEventWrappingIterator(EntityManagerFactory entityManagerFactory,
      HistoryEventWrappingCollector<T> collector, int initialOffset, Class<W> wrappingClass)
      throws SourceUnavailableException {
    super(collector, initialOffset, wrappingClass);
    this.entityManagerFactory = entityManagerFactory;
    try {
      hasNext();
    } catch (RuntimeException e) {
      closeCmfEntityManager();
      throw new SourceUnavailableException("Unable to read history events.", e);
    }
  }

  /** Opens the read-only entity manager of one page. */
  protected CmfEntityManager openCmfEntityManager() {
    CmfEntityManager cmfEM = new CmfEntityManager(entityManagerFactory);
    cmfEM.beginForRollbackAndReadonly();
    return cmfEM;
  }

  private void closeCmfEntityManager() {
    if (managerOpen) {
      managerOpen = false;
      cmfEntityManager.close();
    }
  }

  @Override
  protected Iterator<T> fetch(int offset) {
    closeCmfEntityManager();
    // The collector reads the page with an entity manager of its own, so this one opens after.
    Iterator<T> page = super.fetch(offset);
    cmfEntityManager = openCmfEntityManager();
    managerOpen = true;
    return page;
  }

  @Override
  protected void wrap(W wrapper, T event) {
    wrapper.wrap(cmfEntityManager, event);
  }

  @Override
  protected void onExhausted() {
    closeCmfEntityManager();
  }

  @Override
  public void close() throws IOException {
    super.close();
    closeCmfEntityManager();
  }

  /** Closes the entity manager of an iterator that was not closed. */
  @Override
  protected void finalize() throws Throwable {
    try {
      closeCmfEntityManager();
    } finally {
      super.finalize();
    }
  }
}
