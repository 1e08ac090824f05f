/*
 * Read-only view of a cluster: database id, name, display name, release version and maintenance
 * flag.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;

public interface ReadOnlyClusterDescriptor {
  public Long getId();
  public String getName();
  public String getDisplayName();
  public Release getVersion();
  public boolean isInMaintenanceMode();
}
