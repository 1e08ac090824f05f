/*
 * Entity that can enter or leave maintenance mode and report its current MaintenanceMode.
 */
package com.wellerix.cmf.model;

public abstract interface Maintainable extends TypedDbBase
{
  public abstract EntityType<?> getEntityType();
  
  public abstract void enterMaintenanceMode();
  
  public abstract void leaveMaintenanceMode();
  
  public abstract MaintenanceMode checkMaintenanceMode();
}
