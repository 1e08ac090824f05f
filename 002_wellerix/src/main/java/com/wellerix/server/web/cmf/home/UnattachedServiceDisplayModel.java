/*
 * Flattens one service and its computed health values into a JSON display model for the home page.
 * The constructor copies the id, names, maintenance state and version text from the DbService and
 * takes the status values as given. Config issues arrive later through setConfigIssues. Until that
 * call, configSeverity is null and numConfigIssues is 0, and both are serialized that way.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.menu.MenuItem;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UnattachedServiceDisplayModel {

  @JsonProperty
  private final Long id;

  @JsonProperty
  private final String name;

  @JsonProperty
  private final String displayName;

  @JsonProperty
  private final String statusIcon;

  @JsonProperty
  private final String healthSeverity;

  @JsonProperty
  private final int numHealthIssues;

  @JsonProperty
  private final String version;

  @JsonProperty
  private final boolean isStale;

  @JsonProperty
  private final boolean isStaleRefreshable;

  @JsonProperty
  private final boolean isClientStale;

  @JsonProperty
  private final boolean isAnyServiceMaintenanceModeOn;

  @JsonProperty
  private final MenuItem menuItem;

  /**
   * Not final, because setConfigIssues fills it after construction.
   */
  @JsonProperty
  private String configSeverity;

  @JsonProperty
  private int numConfigIssues;

  public UnattachedServiceDisplayModel(
      DbService service,
      String statusIcon,
      String healthSeverity,
      int numHealthIssues,
      boolean isStale,
      boolean isStaleRefreshable,
      boolean isClientStale,
      MenuItem menuItem) {
    this.id = service.getId();
    this.name = service.getName();
    this.displayName = service.getDisplayName();
    this.statusIcon = statusIcon;
    this.healthSeverity = healthSeverity;
    this.numHealthIssues = numHealthIssues;
    this.isStale = isStale;
    // The model is marked refreshable only when it is not stale. For example, isStale true with
    // isStaleRefreshable true stores false, so at most one of the two flags is ever set.
    this.isStaleRefreshable = !isStale && isStaleRefreshable;
    this.isClientStale = isClientStale;
    // The maintenance state is read once at construction and does not follow later changes.
    this.isAnyServiceMaintenanceModeOn = service.checkMaintenanceMode().isOn();
    // The config release must be non-null; its toString becomes the version text.
    final Release version = service.getConfigRelease();
    this.version = version.toString();
    this.menuItem = menuItem;
  }

  /**
   * Each call overwrites the previous values with the highest severity and the number of issues at
   * that severity.
   */
  public void setConfigIssues(ActionableModel configIssues) {
    this.configSeverity = configIssues.getMaxSeverity();
    this.numConfigIssues = configIssues.getMaxSeverityNumIssues();
  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getStatusIcon() {
    return statusIcon;
  }

  public String getHealthSeverity() {
    return healthSeverity;
  }

  public int getNumHealthIssues() {
    return numHealthIssues;
  }

  public String getVersion() {
    return version;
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

  public boolean getIsAnyServiceMaintenanceModeOn() {
    return isAnyServiceMaintenanceModeOn;
  }

  public MenuItem getMenuItem() {
    return menuItem;
  }

  public String getConfigSeverity() {
    return configSeverity;
  }

  public int getNumConfigIssues() {
    return numConfigIssues;
  }
}
