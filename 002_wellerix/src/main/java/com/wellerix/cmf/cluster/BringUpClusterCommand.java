package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/*
 * Starts all of the services in the cluster in dependency order. The order is
 * core services (such as Zookeeper first) to the more derived services (such as
 * HBase).
 */
public class BringUpClusterCommand extends AbstractParallelClusterServiceCommand {
  /**
   * Starts in dependency order, so that core services come up before the services that depend on
   * them.
   */
  public static final String COMMAND_NAME = "Start";

  public BringUpClusterCommand(ServiceDataProvider sdp) {
    // Services without start support are skipped; one failing service fails the command.
    super(sdp,
        false, // in correct order
        false, // not all services required
        true,  // fail this step if one service fails
        false  // honor untracked dependencies
        );
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_STARTED;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    // Cluster and service configuration are both validated before start.
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }

  @Override
  public String getAuthority() {
    return "AUTH_POWER_OPS";
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.START;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.start";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retries use the advanced retry path.
    return advancedRetry(cmd, dryRun);
  }
}
