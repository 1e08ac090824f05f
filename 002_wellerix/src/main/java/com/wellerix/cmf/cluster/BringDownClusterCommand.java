package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

/**
 * Stops all the services in a cluster, following the reverse of the
 * dependency ordering.
 */
public class BringDownClusterCommand extends AbstractParallelClusterServiceCommand {
  public static final String COMMAND_NAME = "Stop";

  public BringDownClusterCommand(ServiceDataProvider sdp) {
    // Stops in reverse dependency order, skips services without stop support, and fails when any
    // service fails.
    super(sdp,
        true, // reverse order
        false, // all services required
        true, // if even one fails stop the command
        false // honor untracked dependencies
        );
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_STOPPED;
  }

  @Override
  public String getAuthority() {
    return "AUTH_POWER_OPS";
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.STOP;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.stop";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retries use the advanced retry path.
    return advancedRetry(cmd, dryRun);
  }

}
