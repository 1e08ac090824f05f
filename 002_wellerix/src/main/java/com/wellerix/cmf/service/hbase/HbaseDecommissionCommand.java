/*
 * Scatters a graceful RegionServer shutdown across a requested set of HBase roles. createParent
 * rejects the request with a failed command when the service has no running roles or when a
 * requested role is not a REGIONSERVER. Otherwise it returns an empty parent command. createChild
 * starts one HbaseGracefulShutdownRegionServer role command per role and passes the original
 * argument list through. The post-scatter and post-gather hooks do nothing.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractScatterGatherServiceRolesCommand;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.Set;

public class HbaseDecommissionCommand extends
    AbstractScatterGatherServiceRolesCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "HbaseDecommission";
  public static final String UNAVAILABLE_MSG =
    "Service has no running roles to decommission.";
  public static final String WRONG_ROLE_FORMAT = "Role '%s' is not a Region Server";

  /**
   * Returned by getServiceHandler and set once in the constructor.
   */
  private HbaseServiceHandler serviceHandler;

  public HbaseDecommissionCommand(HbaseServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    this.serviceHandler = serviceHandler;
  }

  @Override
  protected DbCommand createChild(DbRole role, SvcCmdArgs args) {
    // Only the plain argument list is forwarded, re-wrapped as BasicCmdArgs; the role set carried
    // by SvcCmdArgs is not passed to the child.
    DbCommand child = sdp.getServiceHandlerRegistry().executeRoleCommand(role,
        "HbaseGracefulShutdownRegionServer", BasicCmdArgs.of(args.getArgs()));
    return child;
  }

  @Override
  protected DbCommand createParent(DbService service, Set<DbRole> roles,
      SvcCmdArgs arguments) {
    // Check if parent command can be executed
    if (!isAvailable(service)) {
      // The service-wide check comes first, so a service with no running roles fails with
      // UNAVAILABLE_MSG before any role type is examined.
      return CommandUtils.createFailedCommand(getName(), service,
          UNAVAILABLE_MSG);
    }

    // Check if we can use this command with the requested set of roles
    for (DbRole role : roles) {
      String roleType = role.getRoleType();
      // The loop stops at the first role that is not a RegionServer. For example, a set with one
      // RegionServer and one Master fails with a message naming the Master. An empty set passes
      // this check.
      if (!HbaseServiceHandler.RoleNames.REGIONSERVER.name().equals(roleType)) {
        String message = String.format(WRONG_ROLE_FORMAT, role.getName());
        return CommandUtils.createFailedCommand(getName(), service, message);
      }
    }

    // The parent has no children yet; they come from createChild.
    DbCommand parentCmd = new DbCommand(service, getName());
    return parentCmd;
  }

  @Override
  protected ServiceHandler getServiceHandler() {
    return serviceHandler;
  }

  /**
   * No extra work is done after scattering or after gathering.
   */
  @Override
  protected void postScatter(DbCommand command) {
  }

  @Override
  protected void postGather(DbCommand command) {
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public boolean isAvailable(DbService service, Set<DbRole> roles) {
    // Returns true as soon as any role is configured RUNNING. An empty set, or a set with no
    // running role, gives false. The precondition throws IllegalArgumentException for a role of
    // another service, but only for roles checked before the first running one.
    for (DbRole role : roles) {
      Preconditions.checkArgument(role.getService().equals(service));
      if (role.getConfiguredStatusEnum() == RoleState.RUNNING) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isAvailable(DbService service) {
    // This is the check createParent uses, and it ignores which roles were requested.
    return service.hasRunningRoles();
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hbase.hbaseDecommission.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hbase.hbaseDecommission.help");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_DECOMMISSION;
  }
}
