/*
 * Runs the parent's start-with-failovers plan under the START_ON_DECOMMISSIONED_HOST purpose,
 * which the parent hands to getRolesToStart when choosing which NameNodes get an RPC wait. It
 * differs from the parent only in its command name and in being internal.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.ServiceDataProvider;

/**
 * An internal instance of HdfsStartWithFailoversCommand.
 */
public class HdfsStartWithFailoversOnDecommissionedHostCommand extends
    HdfsStartWithFailoversCommand {

  public static final String START_ON_DECOMMISSIONED_HOST_COMMAND_NAME =
      "HdfsStartOnDecommissionedHostWithFailovers";

  public HdfsStartWithFailoversOnDecommissionedHostCommand(
      HdfsServiceHandler sh, ServiceDataProvider sdp,
      AbstractBringUpBringDownCommands.GenericBringUpServiceCommand bringUp,
      HdfsMultiFailoverCommand multiFailover) {
    super(sh, sdp, bringUp, multiFailover,
        CommandPurpose.START_ON_DECOMMISSIONED_HOST);
  }

  /**
   * Returns a name distinct from the parent's COMMAND_NAME, so the two commands do not share a
   * name.
   */
  @Override
  public String getName() {
    return START_ON_DECOMMISSIONED_HOST_COMMAND_NAME;
  }

  /**
   * The parent returns false here.
   */
  @Override
  public boolean isInternal() {
    return true;
  }

}
