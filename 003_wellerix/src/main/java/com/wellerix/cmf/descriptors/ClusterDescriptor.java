/*
 * Mutable cluster descriptor exposing an id, name, display name, release version and maintenance
 * flag through the read-only interface. Objects are created either directly through the
 * constructors or through Builder, which collects the required values plus an optional maintenance
 * flag and then calls the four-argument constructor. That constructor copies the name into the
 * display name. Public setters let callers change any field afterwards, without re-running the
 * constructors' checks.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;

/**
 * Simple POJO implementation of the cluster descriptor interface in order to
 * allow programmatic creation of a cluster descriptor.
 */
public class ClusterDescriptor implements ReadOnlyClusterDescriptor {
  public static class Builder {
    /**
     * Builder rejects a null version, but the constructors accept one and check only name.
     */
    public Builder(long id, String name, Release version) {
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(version);

      this.id = id;
      this.name = name;
      this.version = version;
    }

    public Builder setInMaintenanceMode(boolean inMaintenanceMode) {
      this.inMaintenanceMode = inMaintenanceMode;
      return this;
    }

    public ClusterDescriptor build() {
      return new ClusterDescriptor(id, name, version, inMaintenanceMode);
    }

    /**
     * This Long is always filled from a primitive long, so build never unboxes a null.
     */
    private Long id;
    private String name;
    private Release version;
    private boolean inMaintenanceMode = false;
  }

  public ClusterDescriptor(long id, String name, Release version,
      boolean inMaintenanceMode) {
    // The display name defaults to the name, e.g. name "c1" also gives displayName "c1".
    this(id, name, name, version, inMaintenanceMode);
  }

  public ClusterDescriptor(long id, String name, String displayName, Release
      version, boolean inMaintenanceMode) {
    Preconditions.checkNotNull(name);

    this.id = id;
    this.name = name;
    this.displayName = displayName;
    this.version = version;
    this.inMaintenanceMode = inMaintenanceMode;
  }

  /**
   * Leaves every reference field null and the flag false, and it is reachable only from inside
   * this class.
   */
  private ClusterDescriptor() {
  }

  // Methods implementing ReadOnlyClusterDescriptor.
  @Override
  public Long getId() {
    return id;
  }

  /**
   * The setters skip validation, so setName(null) is accepted here even though the constructors
   * reject a null name.
   */
  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public Release getVersion() {
    return version;
  }

  public void setVersion(Release version) {
    this.version = version;
  }

  @Override
  public boolean isInMaintenanceMode() {
    return inMaintenanceMode;
  }

  public void setInMaintenanceMode(boolean inMaintenanceMode) {
    this.inMaintenanceMode = inMaintenanceMode;
  }

  private Long id;
  private String name;
  private String displayName;
  private Release version;
  private boolean inMaintenanceMode;
}
