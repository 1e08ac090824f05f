/*
 * Defines a scatter-gather service command that starts a NameNodesFailover role command on
 * NameNode roles. The command is offered only when the service has more than one NameNode. For
 * each role, createChild looks up its HA partner through the NameNode role handler, builds
 * failover arguments from the pair, and runs the role command through the service handler registry
 * under the parent command.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ScatterGatherRolesCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * On-demand command to fail over all active NNs to their standby
 * counterparts.
 */
public class HdfsMultiFailoverCommand
    extends ScatterGatherRolesCommand {

  /**
   * Kept so that createChild can find HA partners and build failover arguments.
   */
  private final NameNodeRoleHandler nnRH;

  public static final String COMMAND_NAME = "HdfsMultiFailover";

  public HdfsMultiFailoverCommand(HdfsServiceHandler hdfsSH,
      ServiceDataProvider sdp) {
    super(
        sdp,
        hdfsSH,
        hdfsSH.getNameNodeRoleHandler(),
        hdfsSH.getNameNodeRoleHandler().getRoleCommand(
            "NameNodesFailover"),
        true,
        true);
    this.nnRH = hdfsSH.getNameNodeRoleHandler();
  }

  @Override
  public boolean isAvailable(DbService service) {
    // A service with a single NameNode gives a count of 1, so the command is unavailable.
    return service.getRolesWithType(
        HdfsServiceHandler.RoleNames.NAMENODE.name()).size() > 1;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.hdfsHaMultiFailover.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.hdfsHaMultiFailover.help");
  }

  @Override
  protected DbCommand createChild(DbRole role, SvcCmdArgs args,
      DbCommand parent) {
    Preconditions.checkNotNull(role);
    DbRole haPartner = nnRH.getHAPartner(role);
    // A NameNode with no HA partner returns null, and no failover command is issued for it.
    if (haPartner == null) {
      return null;
    }
    List<String> failoverArgs =
        NameNodesFailoverCommand.generateArgs(nnRH, haPartner, role, true);
    DbCommand child = sdp.getServiceHandlerRegistry()
        .executeRoleCommand(role, cmdHandler.getName(),
            BasicCmdArgs.of(failoverArgs), parent);
    return child;
  }
}
