/*
 * Adapts a HistoryEventIterator to an Iterator of API audits, converting each history event
 * through the shared ApiModelFactory only when next() is called.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.model.ApiAudit;
import com.wellerix.server.web.cmf.history.HistoryEvent;
import com.wellerix.server.web.cmf.history.HistoryEventIterator;

import java.util.Iterator;

public class ApiAuditIterator implements Iterator<ApiAudit> {
  private final HistoryEventIterator internalIterator;
  private final ApiModelFactory modelFactory;

  public ApiAuditIterator(HistoryEventIterator internalIterator,
      ApiModelFactory modelFactory) {
    this.internalIterator = internalIterator;
    this.modelFactory = modelFactory;
  }

  @Override
  public boolean hasNext() {
    // hasNext and next delegate directly, so exhaustion behaves exactly as in the underlying
    // iterator.
    return internalIterator.hasNext();
  }

  @Override
  public ApiAudit next() {
    HistoryEvent event =
        internalIterator.next();
    return modelFactory.newAudit(event);
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
