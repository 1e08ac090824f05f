package com.wellerix.server.web.cmf.history;

import com.wellerix.cmf.persist.CmfEntityManager;

/**
 * A wrapper whose event refers to entities that are looked up while wrapping.
 */
public interface HibernateHistoryEventWrapper<T> extends HistoryEventWrapper<T> {

  void wrap(CmfEntityManager cmfEntityManager, T event);
}
