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

  public CommissionState getCommissionState();

  public boolean isCommissioned();
}
