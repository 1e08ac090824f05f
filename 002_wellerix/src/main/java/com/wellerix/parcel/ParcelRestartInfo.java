package com.wellerix.parcel;

import com.google.common.base.Objects;

import java.util.List;

/** Represents info about the restart status of a cluster.
 *
 */
public class ParcelRestartInfo {
  /**
   * Lists and strings start as null, and equals dereferences them without null checks, so every
   * field must be set before instances are compared.
   */
  private List<String> servicesToRestart;
  private List<String> serviceDisplayNames;
  private String clusterDisplayName;
  private String clusterName;
  private ProductVersion intendedVersion;

  private boolean clusterRestartNeeded = false;
  private boolean rollingRestartAvailable = false;
  private boolean restartAvailable = false;

  /**
   * Returns the list of services needing restart.
   * @return the list of services needing restart
   */
  public List<String> getServicesToRestart() {
    return servicesToRestart;
  }

  /**
   * Set the list of services needing restart.
   * @param servicesToRestart the list of services needing restart
   */
  public void setServicesToRestart(List<String> servicesToRestart) {
    this.servicesToRestart = servicesToRestart;
  }

  /**
   * Returns the intended version to be activated in the cluster.
   * @return the intended version
   */
  public ProductVersion getIntendedVersion() {
    return intendedVersion;
  }

  /**
   * Sets the intended version to be activated in the cluster.
   * @param intendedVersion the intended version
   */
  public void setIntendedVersion(ProductVersion intendedVersion) {
    this.intendedVersion = intendedVersion;
  }

  /**
   * Returns whether or not a cluster restart is needed. False by default.
   * @return whether or not a cluster restart is needed
   */
  public boolean isClusterRestartNeeded() {
    return clusterRestartNeeded;
  }

  /**
   * Sets whether or not a cluster restart is needed. False by default.
   * @param clusterRestartNeeded whether or not a cluster restart is needed
   */
  public void setClusterRestartNeeded(boolean clusterRestartNeeded) {
    this.clusterRestartNeeded = clusterRestartNeeded;
  }

  /**
   * Returns whether or not a rolling restart is available. False by default.
   * @return whether or not a rolling restart is available
   */
  public boolean isRollingRestartAvailable() {
    return rollingRestartAvailable;
  }

  /**
   * Sets whether or not a rolling restart is available. False by default.
   * @param available whether or not a rolling restart is available
   */
  public void setRollingRestartAvailable(boolean available) {
    this.rollingRestartAvailable = available;
  }

  /**
   * Return whether or not a full restart is available. False by default.
   * @return whether or not a full restart is available
   */
  public boolean isRestartAvailable() {
    return restartAvailable;
  }

  /**
   * Sets whether or not a full restart is available. False by default.
   * @param restartAvailable whether or not a full restart is available
   */
  public void setRestartAvailable(boolean restartAvailable) {
    this.restartAvailable = restartAvailable;
  }

  /**
   * Compares every field; it throws NullPointerException if this object's lists, intendedVersion
   * or names are unset, though the other object's fields may be null.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ParcelRestartInfo)) {
      return false;
    }
    ParcelRestartInfo other = (ParcelRestartInfo) obj;

    return clusterRestartNeeded == other.clusterRestartNeeded
           && servicesToRestart.equals(other.servicesToRestart)
           && serviceDisplayNames.equals(other.serviceDisplayNames)
           && this.restartAvailable == other.restartAvailable
           && this.rollingRestartAvailable == other.rollingRestartAvailable
           && this.intendedVersion.equals(other.intendedVersion)
           && this.clusterDisplayName.equals(other.clusterDisplayName)
           && this.clusterName.equals(other.clusterName);
  }

  /**
   * Hashes the same fields that equals compares, so the two stay consistent; Objects.hashCode
   * tolerates nulls even where equals does not.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(clusterRestartNeeded, servicesToRestart,
               serviceDisplayNames, restartAvailable, rollingRestartAvailable,
               intendedVersion, clusterDisplayName, clusterName);
  }

  public List<String> getServiceDisplayNames() {
    return serviceDisplayNames;
  }

  public void setServiceDisplayNames(List<String> serviceDisplayNames) {
    this.serviceDisplayNames = serviceDisplayNames;
  }

  public String getClusterDisplayName() {
    return clusterDisplayName;
  }

  public void setClusterDisplayName(String clusterDisplayName) {
    this.clusterDisplayName = clusterDisplayName;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }
}
