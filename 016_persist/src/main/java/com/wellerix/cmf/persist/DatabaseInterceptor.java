package com.wellerix.cmf.persist;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.hibernate.type.Type;

/**
 * The Hibernate interceptor of the server's sessions (one per session, see PersistConfiguration).
 * It hands every entity save, delete and dirty flush to the registered interceptors, which may
 * change the state written, and asks the registered listeners whether the entity is interesting;
 * once a transaction with an interesting change commits, the listeners are told.
 */
public class DatabaseInterceptor extends EmptyInterceptor {
  private static final long serialVersionUID = 1L;

  /** Why an entity or collection is written. */
  public enum Reason {
    SAVE,
    DELETE,
    FLUSHDIRTY,
    COLLECTION_RECREATE,
    COLLECTION_REMOVE
  }

  /**
   * Wants to know when a transaction that changed an interesting entity has committed.
   */
  public interface Listener {
    boolean isInterestingEntity(Object entity, Reason reason);

    void interestingTransactionCompleted();
  }

  /**
   * Sees every write and the transaction boundaries of every session.
   */
  public interface Interceptor {
    /**
     * Returns true when it changed currentState.
     */
    boolean intercept(Object entity, Serializable id, Object[] currentState,
        Object[] previousState, String[] propertyNames, Reason reason);

    boolean intercept(Object collection, Reason reason);

    void afterTransactionBegin();

    void beforeTransactionCompletion();

    void afterTransactionCompletion(boolean committed);
  }

  private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<Listener>();
  private static final List<Interceptor> INTERCEPTORS =
      new CopyOnWriteArrayList<Interceptor>();

  public static void addListener(Listener listener) {
    LISTENERS.add(listener);
  }

  public static void removeListener(Listener listener) {
    LISTENERS.remove(listener);
  }

  public static void addInterceptor(Interceptor interceptor) {
    INTERCEPTORS.add(interceptor);
  }

  public static void removeInterceptor(Interceptor interceptor) {
    INTERCEPTORS.remove(interceptor);
  }

  public static void removeAllInterceptor() {
    INTERCEPTORS.clear();
  }

  /** Whether the session's current transaction changed an interesting entity. */
  private boolean interesting = false;

  private boolean handle(Object entity, Serializable id, Object[] currentState,
      Object[] previousState, String[] propertyNames, Reason reason) {
    for (Listener l : LISTENERS) {
      if (l.isInterestingEntity(entity, reason)) {
        interesting = true;
      }
    }
    boolean modified = false;
    for (Interceptor i : INTERCEPTORS) {
      modified |= i.intercept(entity, id, currentState, previousState, propertyNames, reason);
    }
    return modified;
  }

  private void handle(Object collection, Reason reason) {
    for (Interceptor i : INTERCEPTORS) {
      i.intercept(collection, reason);
    }
  }

  @Override
  public boolean onSave(Object entity, Serializable id, Object[] state,
      String[] propertyNames, Type[] types) {
    return handle(entity, id, state, null, propertyNames, Reason.SAVE);
  }

  @Override
  public void onDelete(Object entity, Serializable id, Object[] state,
      String[] propertyNames, Type[] types) {
    handle(entity, id, state, null, propertyNames, Reason.DELETE);
  }

  @Override
  public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState,
      Object[] previousState, String[] propertyNames, Type[] types) {
    return handle(entity, id, currentState, previousState, propertyNames, Reason.FLUSHDIRTY);
  }

  @Override
  public void onCollectionRecreate(Object collection, Serializable key) {
    handle(collection, Reason.COLLECTION_RECREATE);
  }

  @Override
  public void onCollectionRemove(Object collection, Serializable key) {
    handle(collection, Reason.COLLECTION_REMOVE);
  }

  @Override
  public void onCollectionUpdate(Object collection, Serializable key) {
    // an element added to or removed from a stored collection is a dirty flush of its owner
    handle(collection, Reason.FLUSHDIRTY);
  }

  @Override
  public void afterTransactionBegin(Transaction tx) {
    interesting = false;
    for (Interceptor i : INTERCEPTORS) {
      i.afterTransactionBegin();
    }
  }

  @Override
  public void beforeTransactionCompletion(Transaction tx) {
    for (Interceptor i : INTERCEPTORS) {
      i.beforeTransactionCompletion();
    }
  }

  @Override
  public void afterTransactionCompletion(Transaction tx) {
    boolean committed = tx.getStatus() == TransactionStatus.COMMITTED;
    for (Interceptor i : INTERCEPTORS) {
      i.afterTransactionCompletion(committed);
    }
    if (committed && interesting) {
      for (Listener l : LISTENERS) {
        l.interestingTransactionCompleted();
      }
    }
    interesting = false;
  }
}
