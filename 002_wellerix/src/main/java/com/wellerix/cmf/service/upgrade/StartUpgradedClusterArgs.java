/*
 * Holds the arguments for the command that starts a cluster after an upgrade, with Jackson
 * annotations so an instance can be serialized and rebuilt through the JsonCreator constructor.
 * The static factory of derives the values from an UpgradeContext and the upgrade command's
 * arguments: it requires a target release, turns step names found in the argument list into skip
 * flags, and reduces the added services to their names.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.Release;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Arguments for starting a cluster after an upgrade.
 */
public class StartUpgradedClusterArgs extends BasicCmdArgs {
  public final Release oldRelease;
  public final Release targetRelease;
  public final ClusterRollingUpgradeArgs ruArgs;
  public final boolean skipDeployClientConfigs;
  public final boolean skipStartAllServices;
  public final Set<String> addedServices;

  @JsonCreator
  public StartUpgradedClusterArgs(@JsonProperty("oldRelease") Release oldRelease,
      @JsonProperty("targetRelease") Release targetRelease,
      @JsonProperty("ruArgs") ClusterRollingUpgradeArgs ruArgs,
      @JsonProperty("skipDeployClientConfigs") boolean skipDeployClientConfigs,
      @JsonProperty("skipStartAll") boolean skipStartAll,
      @JsonProperty("addedServices") Set<String> addedServices) {
    this.oldRelease = oldRelease;
    this.targetRelease = targetRelease;
    this.ruArgs = ruArgs;
    this.skipDeployClientConfigs = skipDeployClientConfigs;
    // The JSON property is skipStartAll while the field is skipStartAllServices, and only this
    // constructor maps one to the other.
    this.skipStartAllServices = skipStartAll;
    this.addedServices = addedServices;
  }

  /**
   * Constructs {@link StartUpgradedClusterArgs} instance from the given
   * {@link UpgradeContext} instance.
   * @param uc upgrade context
   * @param arg upgrade command args
   * @return {@link StartUpgradedClusterArgs} instance from the given
   * {@link UpgradeContext} instance
   */
  public static StartUpgradedClusterArgs of(UpgradeContext uc,
      ClusterUpgradeCmdArgs arg) {
    // Throws NullPointerException when the command carries no target release.
    Release targetRelease =
        Preconditions.checkNotNull(arg.getTargetRelease());
    // A flag is true when the step name appears in the command's args; for example, args holding
    // DeployClientConfig but not StartAllServices give skipDeployCC=true and skipStartAll=false.
    boolean skipDeployCC = arg.getArgs().contains(
        "DeployClientConfig");
    boolean skipStartAll = arg.getArgs().contains(
        "StartAllServices");
    // Only service names are kept, so services sharing a name collapse into one set entry.
    Set<String> serviceNames = uc.addedServices.stream()
            .map(DbService::getName)
            .collect(Collectors.toSet());

    return new StartUpgradedClusterArgs(uc.oldRelease, targetRelease, arg.ruArgs,
        skipDeployCC, skipStartAll, serviceNames);
  }
}
