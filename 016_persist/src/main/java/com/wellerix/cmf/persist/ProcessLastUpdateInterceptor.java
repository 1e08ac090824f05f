/*
 * Sets a process entity's updatedInstant to the current time when it is saved or changed, writing
 * the same instant into the state array it is handed and onto the entity object. Collection events
 * and the transaction callbacks do nothing.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbProcess;

import java.io.Serializable;

import org.joda.time.Instant;

/**
 * Stamps a process with the time it is saved or changed, in its updatedInstant.
 */
public class ProcessLastUpdateInterceptor implements DatabaseInterceptor.Interceptor {
  private static final String UPDATED_INSTANT = "updatedInstant";

  @Override
  public boolean intercept(Object entity, Serializable id, Object[] currentState,
      Object[] previousState, String[] propertyNames, DatabaseInterceptor.Reason reason) {
    // Other entity types and deletes are left alone and report no change.
    if (!(entity instanceof DbProcess) || reason == DatabaseInterceptor.Reason.DELETE) {
      return false;
    }
    for (int i = 0; i < propertyNames.length; i++) {
      if (UPDATED_INSTANT.equals(propertyNames[i])) {
        Instant now = new Instant();
        // The state array and the entity get one shared instant, so the two values agree.
        currentState[i] = now;
        ((DbProcess) entity).setUpdatedInstant(now);
        // True is returned only when the state array was changed.
        return true;
      }
    }
    // An entity with no updatedInstant property is left unchanged.
    return false;
  }

  @Override
  public boolean intercept(Object collection, DatabaseInterceptor.Reason reason) {
    return false;
  }

  @Override
  public void afterTransactionBegin() {
  }

  @Override
  public void beforeTransactionCompletion() {
  }

  @Override
  public void afterTransactionCompletion(boolean committed) {
  }
}
