/*
 * Records which entities put a target in maintenance mode, whether the target itself or others
 * whose owners are merged in with include.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class MaintenanceMode
{
  private Maintainable target;
  private Set<Maintainable> owners = Sets.newHashSet();
  
  private MaintenanceMode(Maintainable target)
  {
    this.target = target;
  }
  
  public Maintainable getTarget() {
    return this.target;
  }
  
  /**
   * On only when the target is among its own owners, while isEffectivelyOn counts any owner at
   * all.
   */
  public boolean isOn() {
    return this.owners.contains(this.target);
  }
  
  public boolean isEffectivelyOn() {
    return !this.owners.isEmpty();
  }
  
  public Collection<Maintainable> getOwners() {
    return Collections.unmodifiableSet(this.owners);
  }
  
  public void addOwner(Maintainable owner) {
    Preconditions.checkNotNull(owner);
    this.owners.add(owner);
  }
  
  /**
   * Copies the owners of another mode, so the target inherits maintenance from it.
   */
  public void include(MaintenanceMode target) {
    this.owners.addAll(target.owners);
  }
  
  public static MaintenanceMode off(Maintainable target) {
    return new MaintenanceMode(target);
  }
}
