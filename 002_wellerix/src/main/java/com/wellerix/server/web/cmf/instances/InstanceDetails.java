package com.wellerix.server.web.cmf.instances;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.server.web.cmf.include.RoleHelper;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents basic information about a particular instance that we need to
 * represent on the Instances page. This class doesn't really know about
 * HTML, but it does return human-readable Strings for things like role
 * states rather than just constants (e.g. translatable text).
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
class InstanceDetails {

  // The ID of the role
  @JsonProperty
  private Long id;

  // The name of the hostname where the role instance resides.
  @JsonProperty
  private String hostName;

  // The ID of the hostname where the role instance resides.
  @JsonProperty
  private Long hostId;

  // The display name of the role config group
  @JsonProperty
  private String roleGroup;

  // The service ID of the role instance
  @JsonProperty
  private Long serviceId;

  // The rack that the role instance is resident on.
  @JsonProperty
  private String rackId;

  // The role type
  @JsonProperty
  private String roleType;

  // The human-readable version of the role type
  @JsonProperty
  private String humanizedRoleType;

  // The role active state
  @JsonProperty
  private String roleActiveState;

  // The role health summary's human-readable string
  @JsonProperty
  private String roleHealthText;

  // The role health summary's encoded visual representation
  @JsonProperty
  private String roleHealthTag;

  // The role status's human-readable string
  @JsonProperty
  private String roleStatusText;

  // The role status's encoded visual representation
  @JsonProperty
  private String roleStatusTag;

  // The role state's (deployed state) human-readable string
  @JsonProperty
  private String roleStateText;

  // The role state's (deployed state) encoded visual representation
  @JsonProperty
  private String roleStateTag;

  // The role staleness status encoded visual representation
  @JsonProperty
  private String roleStalenessTag;

  // The role staleness status human-readable string
  @JsonProperty
  private String roleStalenessText;

  // Whether or not the role is in maintenance mode
  @JsonProperty
  private String roleMaintenanceMode;

  // The commission state
  @JsonProperty
  private String commissionState;

  /**
   * Role, its host and service, status and its commission state must all be non-null; only the
   * role group and the two status values below have fallbacks.
   */
  InstanceDetails(DbRole role, RoleStatus status) {
    id = role.getId();
    hostName = role.getHost().getName();
    hostId = role.getHost().getId();
    if (role.getRoleConfigGroup() != null) {
      this.roleGroup = role.getRoleConfigGroup().getDisplayName();
    }
    serviceId = role.getService().getId();
    rackId = role.getHost().getRackId();
    roleType = role.getRoleType();
    humanizedRoleType = Humanize.humanizeRoleType(roleType);
    roleActiveState = RoleHelper.getActiveState(status, role);

    HealthTestResult.Summary roleHealthSummary = status.getRoleHealthSummary();
    // A missing health summary shows as NOT_AVAIL instead of failing.
    if (roleHealthSummary == null) {
      roleHealthSummary = HealthTestResult.Summary.NOT_AVAIL;
    }
    roleHealthText = I18n.t(roleHealthSummary.getResourceId());
    roleHealthTag = roleHealthSummary.tag();

    DisplayStatus displayStatus = status.getDisplayStatus();
    // A missing display status shows as UNKNOWN.
    if (displayStatus == null) {
      displayStatus = DisplayStatus.UNKNOWN;
    }
    roleStatusText = I18n.t(displayStatus.resourceId);
    roleStatusTag = displayStatus.toString();

    RoleState roleState = status.getScmRoleState();
    ConfigStalenessStatus stalenessStatus = status.getConfigStalenessStatus();
    // roleState and stalenessStatus must not be null; both are dereferenced here and below.
    roleStateText = getRoleStateText(roleState, stalenessStatus);
    roleStateTag = getExtendedRoleState(roleState, stalenessStatus);

    roleStalenessText = getStalenessStatusLabel(stalenessStatus);
    roleStalenessTag = stalenessStatus.toString();

    // Sent as the strings "yes"/"no", which the response also translates under those keys.
    roleMaintenanceMode = status.isInActualMaintenanceMode() ? "yes" : "no";

    this.commissionState = status.getCommissionState().toString();
  }

  public String getHumanizedRoleType() {
    return humanizedRoleType;
  }

  public String getRackId() {
    return rackId;
  }

  public String getRoleGroup() {
    return roleGroup;
  }

  public String getRoleType() {
    return roleType;
  }

  private static String getRoleStateText(RoleState roleState,
      ConfigStalenessStatus stalenessStatus) {
    // Any result other than FRESH appends the outdated label to the state text.
    if (roleState.getConfigStalenessStatus(stalenessStatus) != ConfigStalenessStatus.FRESH) {
      return I18n.t(roleState.resourceId) + " " + I18n.t("label.outdated");
    }
    return I18n.t(roleState.resourceId);
  }

  private static String getExtendedRoleState(RoleState roleState,
      ConfigStalenessStatus stalenessStatus) {
    if (roleState.getConfigStalenessStatus(stalenessStatus) != ConfigStalenessStatus.FRESH) {
      // This tag matches the "OUTDATED" key that the response maps to a translated label.
      return "OUTDATED";
    }
    return roleState.toString();
  }

  /**
   * Returns a user friendly staleness status string.
   *
   * @param configStalenessStatus The status.
   * @return Localized text explaining the staleness status.
   */
 static String getStalenessStatusLabel(
     ConfigStalenessStatus configStalenessStatus) {
   // Only the three known values are accepted; any other value throws, and a null argument throws
   // as well.
   switch (configStalenessStatus) {
     case STALE_REFRESHABLE:
       return I18n.t("label.needsRefresh");
     case STALE:
       return I18n.t("label.needsRestart");
     case FRESH:
       return I18n.t("label.active");
     default:
       throw new IllegalArgumentException(configStalenessStatus.name());
   }
 }
}
