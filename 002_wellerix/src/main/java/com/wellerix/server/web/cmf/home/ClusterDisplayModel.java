/*
 * Builds the JSON view of one cluster for the home page. The constructor copies identity and
 * display fields as given. It reduces a ClusterHealth and an ActionableModel to a severity and an
 * issue count each, and it makes the paired stale and maintenance flags mutually exclusive.
 * Jackson serializes the @JsonProperty fields. The three authority flags are looked up through
 * CurrentUser during construction, so a model reflects whoever was the current user when it was
 * built.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.menu.MenuItem;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

public class ClusterDisplayModel {
  @JsonProperty
  private final long id;
  @JsonProperty
  private final String name;
  @JsonProperty
  private final String displayName;
  @JsonProperty
  private final String version;
  @JsonProperty
  private final String statusIcon;
  @JsonProperty
  private List<ServiceDisplayModel> serviceList;
  @JsonProperty
  private final long numHosts;
  @JsonProperty
  private final boolean usingParcels;
  @JsonProperty
  private final boolean isCDHCluster;
  @JsonProperty
  private final String healthSeverity;
  @JsonProperty
  private final int numHealthIssues;
  @JsonProperty
  private final String configSeverity;
  @JsonProperty
  private final int numConfigIssues;
  @JsonProperty
  private final boolean isStale;
  @JsonProperty
  private final boolean isStaleRefreshable;
  @JsonProperty
  private final boolean isClientStale;
  @JsonProperty
  private final boolean isClusterMaintenanceModeOn;
  @JsonProperty
  private final boolean isAnyServiceMaintenanceModeOn;
  @JsonProperty
  private final MenuItem menuItem;
  @JsonProperty
  private final List<DataContextDisplayModel> dataContextList;
  @JsonProperty
  private boolean hasClusterAdminAuthority;
  @JsonProperty
  private boolean hasServiceConfigAuthority;

  @JsonProperty
  private boolean hasPowerOpsAuthority;

  public ClusterDisplayModel(long id,
                             String name,
                             String displayName,
                             String version,
                             String statusIcon,
                             List<ServiceDisplayModel> serviceList,
                             long numHosts,
                             boolean usingParcels,
                             boolean isCDHCluster,
                             ClusterHealth clusterHealth,
                             ActionableModel configIssues,
                             boolean isStale,
                             boolean isStaleRefreshable,
                             boolean isClientStale,
                             boolean isClusterMaintenanceModeOn,
                             boolean isAnyServiceMaintenanceModeOn,
                             MenuItem menuItem,
                             List<DataContextDisplayModel> dataContextList) {
    this.id = id;
    this.name = name;
    this.displayName = displayName;
    this.version = version;
    this.statusIcon = statusIcon;
    this.serviceList = serviceList;
    this.numHosts = numHosts;
    this.usingParcels = usingParcels;
    this.isCDHCluster = isCDHCluster;
    // clusterHealth must be non-null. Only one level and its count survive, typically the worst
    // level found by CompleteClusterHealth.getMostSevere, so lesser issues are not shown.
    this.healthSeverity = clusterHealth.health.tag();
    this.numHealthIssues = clusterHealth.count;
    // configIssues must be non-null. As with health, only the highest severity and the number of
    // issues at that severity are kept, not the total across all severities.
    this.configSeverity = configIssues.getMaxSeverity();
    this.numConfigIssues = configIssues.getMaxSeverityNumIssues();
    this.isStale = isStale;
    // A stale cluster never also reports refreshable staleness, so at most one of the two flags is
    // true. For example, isStale=true with isStaleRefreshable=true stores false here, while
    // isStale=false with isStaleRefreshable=true stores true.
    this.isStaleRefreshable = !isStale && isStaleRefreshable;
    this.isClientStale = isClientStale;
    this.isClusterMaintenanceModeOn = isClusterMaintenanceModeOn;
    // Cluster-wide maintenance mode takes precedence. With the cluster flag on, the per-service
    // flag is forced to false, so the two flags are never both true.
    this.isAnyServiceMaintenanceModeOn = !isClusterMaintenanceModeOn && isAnyServiceMaintenanceModeOn;
    this.menuItem = menuItem;
    // A null list becomes an empty one, so getNumDataContext and serialization never dereference
    // null. A non-null list is stored as passed, not copied.
    this.dataContextList = dataContextList != null ? dataContextList : Lists.<DataContextDisplayModel>newArrayList();

    // Authorities are checked by cluster name, not id, and evaluated once here. Later changes to
    // the user's grants are not reflected in an existing model.
    this.hasClusterAdminAuthority = CurrentUser.hasAuthorityForClusterWithName(name, "ROLE_ADMIN");
    this.hasServiceConfigAuthority = CurrentUser.hasAuthorityForClusterWithName(name, "AUTH_SERVICE_CONFIG");
    this.hasPowerOpsAuthority = CurrentUser.hasAuthorityForClusterWithName(name, "AUTH_POWER_OPS");
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getVersion() {
    return version;
  }

  public String getStatusIcon() {
    return statusIcon;
  }

  /**
   * Returns the same list instance the constructor received, so callers share it with whoever
   * built the model.
   */
  public List<ServiceDisplayModel> getServiceList() {
    return serviceList;
  }

  public long getNumHosts() {
    return numHosts;
  }

  public boolean getUsingParcels() {
    return usingParcels;
  }

  public boolean getIsCDHCluster() {
    return isCDHCluster;
  }

  public String getHealthSeverity() {
    return healthSeverity;
  }

  public int getNumHealthIssues() {
    return numHealthIssues;
  }

  public String getConfigSeverity() { return configSeverity; }

  public int getNumConfigIssues() {
    return numConfigIssues;
  }

  public boolean getIsStale() {
    return isStale;
  }

  public boolean getIsStaleRefreshable() {
    return isStaleRefreshable;
  }

  public boolean getIsClientStale() {
    return isClientStale;
  }
  
  public boolean getIsClusterMaintenanceModeOn() {
    return isClusterMaintenanceModeOn;
  }

  public boolean getIsAnyServiceMaintenanceModeOn() {
    return isAnyServiceMaintenanceModeOn;
  }

  public MenuItem getMenuItem() {
    return menuItem;
  }

  /**
   * Derived from the list on each call. It is safe on a null argument because the constructor
   * substitutes an empty list; for example, a null list gives 0.
   */
  public long getNumDataContext() {
    return dataContextList.size();
  }

  public List<DataContextDisplayModel> getDataContextList() {
    return dataContextList;
  }
}
