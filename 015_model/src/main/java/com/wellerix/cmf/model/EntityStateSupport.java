package com.wellerix.cmf.model;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A helper class that has special state support for an entity (such as the
 * number of times an entity enters special state).
 */
public class EntityStateSupport {
  /**
   * A counter of nested entries into a special state, such as maintenance mode; the entity is in
   * that state while the count is above zero.
   */
  private boolean multipleEntryAllowed;
  private AtomicLong count = new AtomicLong();

  public EntityStateSupport() {
    this(true);
  }

  public EntityStateSupport(boolean multipleEntryAllowed) {
    this.multipleEntryAllowed = multipleEntryAllowed;
  }

  public boolean isSpecialState() {
    return count.get() > 0;
  }

  public void enterSpecialState() {
    if (!multipleEntryAllowed) {
      // When only single entry is allowed, entering a second time throws IllegalStateException.
      Preconditions.checkState(count.get() == 0);
    }
    count.incrementAndGet();
  }

  public void leaveSpecialState() {
    // The check and the decrement are two separate steps, so two concurrent leaves can both pass
    // the check and drive the count below zero.
    Preconditions.checkState(count.get() > 0);
    count.decrementAndGet();
  }

  public long getCount() {
    return count.get();
  }

  public void setCount(long count) {
    // Sets the count directly without any range check.
    this.count.set(count);
  }

  public void reset() {
    setCount(0);
  }
}
