package com.wellerix.cmf.service;

import com.wellerix.api.model.ApiHostRecommissionType;
import com.wellerix.cmf.command.HostsCmdArgs;

import java.util.List;

/**
 * Arguments for the HostsRecommissionAndExitMaintenanceModeCommand
 */
public class HostsRecommissionAndExitMaintenanceModeCmdArgs extends HostsCmdArgs {

  // The type of recommission to be performed.
  private ApiHostRecommissionType recommissionType;

  /**
   * Construct the cmd args for a hosts recommission and
   * exit maintenance mode command.
   *
   * @param hosts The list of hostnames for the hosts to be recommissioned.
   * @param recommissionType The type of recommission action to be performed.
   */
  public HostsRecommissionAndExitMaintenanceModeCmdArgs(List<String> hosts, ApiHostRecommissionType recommissionType) {
    // Management roles are never skipped for this command.
    this.skipManagementRoles = false;
    this.args = hosts;
    this.recommissionType = recommissionType;
  }

  /**
   * Constructor for JSON deserialization
   */
  public HostsRecommissionAndExitMaintenanceModeCmdArgs() {
  }

  public ApiHostRecommissionType getRecommissionType() {
    return recommissionType;
  }

  public void setRecommissionType(ApiHostRecommissionType recommissionType) {
    this.recommissionType = recommissionType;
  }

  /**
   * Arguments for the HostsRecommissionAndExitMaintenanceModeCommand.
   * The default type of recommission action to be performed if not passed in.
   *
   * @param hosts The hosts on which to perform the recommission and exit maintenance mode command.
   * @return The HostsRecommissionAndExitMaintenanceModeCmdArgs object
   * for the specified hosts.
   */
  public static HostsRecommissionAndExitMaintenanceModeCmdArgs of(List<String> hosts) {
    // A plain recommission is used when no type is given.
    return of(hosts, ApiHostRecommissionType.RECOMMISSION);
  }

  /**
   * Arguments for the HostsRecommissionAndExitMaintenanceModeCommand
   *
   * @param hosts The hosts on which to perform the recommission and exit maintenance mode command.
   * @param type The type of recommission action to be performed.
   * @return The HostsRecommissionAndExitMaintenanceModeCmdArgs object
   * for the specified hosts and recommission type.
   */
  public static HostsRecommissionAndExitMaintenanceModeCmdArgs of(List<String> hosts, ApiHostRecommissionType type) {
    HostsRecommissionAndExitMaintenanceModeCmdArgs args =
            new HostsRecommissionAndExitMaintenanceModeCmdArgs(hosts, type);
    return args;
  }
}
