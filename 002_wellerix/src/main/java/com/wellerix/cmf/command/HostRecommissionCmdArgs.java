/*
 * Holds the host arguments for a recommission along with a flag that says whether roles should be
 * restarted. The flag can be set only through the factories or JSON creation.
 */
package com.wellerix.cmf.command;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Argument bean for HostRecommission command.
 *
 */
public class HostRecommissionCmdArgs extends BasicCmdArgs {
  boolean restartRoles = false;

  @JsonCreator
  private HostRecommissionCmdArgs(
      @JsonProperty("restartRoles") boolean restartRoles,
      @JsonProperty("args") List<String> args) {
    this.args = args;
    this.restartRoles = restartRoles;
  }

  /**
   * of leaves restartRoles false, while ofWithStart sets it true, and both keep the given list as
   * args.
   */
  public static HostRecommissionCmdArgs of(List<String> args) {
    return new HostRecommissionCmdArgs(false, args);
  }

  public static HostRecommissionCmdArgs ofWithStart(List<String> args) {
    return new HostRecommissionCmdArgs(true, args);
  }

  public boolean isRestartRoles() {
    return restartRoles;
  }

}
