/*
 * Carries the home page data that the controller writes as JSON: cluster displays grouped by
 * cluster type, counts, monitoring failure flags, and the current user's permissions and license
 * state. Most fields are fixed by the constructor. The two monitoring URLs are set later through
 * setters. The permission and license flags are computed inside the constructor, so they reflect
 * the user and license state at the moment the object is built.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.server.web.common.CurrentUser;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * UI model class for the CM Home page.
 */
public class CMHomeDisplay {

  @JsonProperty
  private final Map<ClusterType, List<ClusterDisplayModel>> clusterDisplayByTypeMap;
  @JsonProperty
  private final int numDataContext;
  @JsonProperty
  private final String globalConfigSeverity;
  @JsonProperty
  private final int numGlobalConfigIssues;
  @JsonProperty
  private final TopLevelSummary topLevelSummary;
  @JsonProperty
  private final List<UnattachedServiceDisplayModel> unattachedServiceList;
  @JsonProperty
  private final boolean smonFailed;
  @JsonProperty
  private final boolean hmonFailed;
  @JsonProperty
  private final boolean enableEmbeddedDBCheck;
  @JsonProperty
  private final String installingDbUrl;
  /**
   * Null until the controller calls the setter, and stays null when no monitoring role exists.
   */
  @JsonProperty
  private String serviceMonitoringNozzleUrl;
  @JsonProperty
  private String hostMonitoringNozzleUrl;
  @JsonProperty
  private boolean hasGlobalAdminAuthority;
  @JsonProperty
  private boolean hasGlobalViewAuthority;
  @JsonProperty
  private boolean hasGlobalCreateClusterAuthority;
  @JsonProperty
  private boolean isLicensed;

  /**
   * The map and list are stored as the references passed in, so changes the caller makes to them
   * later show up in the serialized output.
   */
  public CMHomeDisplay(Map<ClusterType, List<ClusterDisplayModel>> clusterDisplayByTypeMap,
                       int numDataContext, String globalConfigSeverity, int numGlobalConfigIssues,
                       TopLevelSummary topLevelSummary,
                       List<UnattachedServiceDisplayModel> unattachedServiceList,
                       boolean smonFailed, boolean hmonFailed, boolean enableEmbeddedDBCheck,
                       String installingDbUrl) {
    this.clusterDisplayByTypeMap = clusterDisplayByTypeMap;
    this.numDataContext = numDataContext;
    this.globalConfigSeverity = globalConfigSeverity;
    this.numGlobalConfigIssues = numGlobalConfigIssues;
    this.topLevelSummary = topLevelSummary;
    this.unattachedServiceList = unattachedServiceList;
    this.smonFailed = smonFailed;
    this.hmonFailed = hmonFailed;
    this.enableEmbeddedDBCheck = enableEmbeddedDBCheck;
    this.installingDbUrl = installingDbUrl;

    // Each authority is checked once, for whichever user CurrentUser reports while the constructor
    // runs; later changes are not seen.
    hasGlobalAdminAuthority = CurrentUser.hasGlobalAuthority("ROLE_ADMIN");
    hasGlobalViewAuthority = CurrentUser.hasGlobalAuthority("ROLE_USER");
    hasGlobalCreateClusterAuthority = CurrentUser.hasGlobalAuthority
      ("AUTH_CREATE_CLUSTER");

    // License state is captured at construction like the authority flags.
    this.isLicensed = LicenseData.isLicensed();
  }

  /**
   * Called by the controller after the helper has built the object.
   */
  public void setServiceMonitoringNozzleUrl(String serviceMonitoringNozzleUrl ) {
    this.serviceMonitoringNozzleUrl = serviceMonitoringNozzleUrl;
  }

  public void setHostMonitoringNozzleUrl(String hostMonitoringNozzleUrl ) {
    this.hostMonitoringNozzleUrl = hostMonitoringNozzleUrl;
  }

  public Map<ClusterType, List<ClusterDisplayModel>> getClusterDisplayByTypeMap() {
    return clusterDisplayByTypeMap;
  }

  public int getNumDataContext() {
    return numDataContext;
  }

  public String getGlobalConfigSeverity() {
    return globalConfigSeverity;
  }
  public int getNumGlobalConfigIssues() {
    return numGlobalConfigIssues;
  }
  public TopLevelSummary getTopLevelSummary() {
    return topLevelSummary;
  }

  public List<UnattachedServiceDisplayModel> getUnattachedServiceList() {
    return unattachedServiceList;
  }

  public boolean getSmonFailed() {
    return smonFailed;
  }

  public boolean getHmonFailed() {
    return hmonFailed;
  }

  public boolean getEnableEmbeddedDBCheck() {
    return enableEmbeddedDBCheck;
  }

  public String getInstallingDbUrl() {
    return installingDbUrl;
  }

  public String getServiceMonitoringNozzleUrl() {
    return serviceMonitoringNozzleUrl;
  }

  public String getHostMonitoringNozzleUrl() {
    return hostMonitoringNozzleUrl;
  }

  public boolean getHasGlobalAdminAuthority() {
    return hasGlobalAdminAuthority;
  }

  public boolean getHasGlobalViewAuthority() {
    return hasGlobalViewAuthority;
  }

  public boolean getIsLicensed() {
    return isLicensed;
  }
}
