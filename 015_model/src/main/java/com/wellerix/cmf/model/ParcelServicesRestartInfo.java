package com.wellerix.cmf.model;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * What a parcel says must be restarted when it is upgraded: for each version it can be upgraded
 * from, the services to restart and how far the restart reaches. Read from the parcel's JSON.
 */
public class ParcelServicesRestartInfo {
  private Map<String, VersionInfo> versionInfo = Maps.newHashMap();

  public ParcelServicesRestartInfo() {
  }

  public ParcelServicesRestartInfo(Map<String, VersionInfo> versionInfo) {
    this.versionInfo = versionInfo;
  }

  public Map<String, VersionInfo> getVersionInfo() {
    return versionInfo;
  }

  public void setVersionInfo(Map<String, VersionInfo> versionInfo) {
    this.versionInfo = versionInfo;
  }

  /**
   * The restarts an upgrade from one version needs, and the versions around it.
   */
  public static class VersionInfo {
    /**
     * Which services a restart takes in.
     */
    public enum RestartScope {
      SERVICE_ONLY,
      DEPENDENTS_ONLY,
      SERVICE_AND_DEPENDENTS
    }

    private Map<String, RestartScope> serviceInfo = Maps.newHashMap();
    private String parentVersion;
    private String childVersion;

    public VersionInfo() {
    }

    public VersionInfo(Map<String, RestartScope> serviceInfo, String parentVersion,
        String childVersion) {
      this.serviceInfo = serviceInfo;
      this.parentVersion = parentVersion;
      this.childVersion = childVersion;
    }

    /**
     * The service types to restart, each with its scope.
     */
    public Map<String, RestartScope> getServiceInfo() {
      return serviceInfo;
    }

    public void setServiceInfo(Map<String, RestartScope> serviceInfo) {
      this.serviceInfo = serviceInfo;
    }

    public String getParentVersion() {
      return parentVersion;
    }

    public void setParentVersion(String parentVersion) {
      this.parentVersion = parentVersion;
    }

    public String getChildVersion() {
      return childVersion;
    }

    public void setChildVersion(String childVersion) {
      this.childVersion = childVersion;
    }
  }
}
