package com.wellerix.cmf.model;

/**
 * Provides the methods that are needed by the decommissioning process.
 */
public interface Decommissionable {
  /**
   * Operations the decommissioning process calls on an entity.
   */
  public EntityType<?> getEntityType();

  public void startDecommissioning();

  public void finishDecommissioning();

  public void recommission();

  /** Only roles can be taken offline. */
  public default void startOfflining() {
    throw new UnsupportedOperationException("Cannot take " + getEntityType() + " offline");
  }

  public default void finishOfflining() {
    throw new UnsupportedOperationException("Cannot take " + getEntityType() + " offline");
  }

  public CommissionState getCommissionState();

  public boolean isCommissioned();
}
