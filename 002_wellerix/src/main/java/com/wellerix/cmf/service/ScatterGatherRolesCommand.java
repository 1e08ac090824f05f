/*
 * Wraps one role command so it runs as a service command across the roles of the role handler's
 * type. The factory methods look the role command up by name on the role handler and fix whether
 * the wrapper is internal and exclusive. The name (with the "ScatterGather" prefix), display name,
 * help, event code and authority all come from that role command. The base class drives the run
 * and calls createChild for each role; createChild filters by type and availability, then starts
 * the child through the registry. The parent, post-scatter and post-gather hooks do nothing here.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * This is a service-level command that runs the corresponding {@link RoleCommandHandler}
 * against all roles of a given type for a service.
 */
public class ScatterGatherRolesCommand extends AbstractScatterGatherServiceRolesCommand<SvcCmdArgs> {

  /**
   * Prepended to the role command's name to form this command's name.
   */
  private static final String COMMAND_NAME_PREFIX = "ScatterGather";

  private final ServiceHandler serviceHandler;
  private final RoleHandler roleHandler;
  /**
   * Role command that every child runs; it is protected so subclasses can reach it.
   */
  protected final RoleCommandHandler<?> cmdHandler;
  private final boolean internal;
  private final boolean exclusive;

  protected ScatterGatherRolesCommand(ServiceDataProvider sdp,
      ServiceHandler sh, RoleHandler rh, RoleCommandHandler<?> ch,
      boolean internal, boolean ex) {
    super(sdp);
    this.serviceHandler = sh;
    this.roleHandler = rh;
    this.cmdHandler = ch;
    this.internal = internal;
    this.exclusive = ex;
  }

  @Override
  public boolean isAvailable(DbService target) {
    // The service counts as available as soon as one role of the handler's type can run the
    // command; a service with no such roles yields false.
    for (DbRole role : target.getRolesWithType(roleHandler.getRoleName())) {
      if (cmdHandler.isAvailable(role)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected DbCommand createChild(DbRole role, SvcCmdArgs args, DbCommand parent) {
    // Returning null skips this role, either because it has another type or because the role
    // command can't run on it now.
    if (!roleHandler.getRoleName().equals(role.getRoleType()) || !cmdHandler.isAvailable(role)) {
      return null;
    }
    // calling this actually starts the child command.
    return sdp.getServiceHandlerRegistry().executeRoleCommand(role,
        cmdHandler.getName(), args, parent);
  }

  @Override
  protected void createParent(DbCommand cmd, DbService service,
      Set<DbRole> roles, SvcCmdArgs arguments) {

  }

  @Override
  protected void postScatter(DbCommand command) {
  }

  @Override
  protected void postGather(DbCommand command) {
  }

  @Override
  protected ServiceHandler getServiceHandler() {
    return serviceHandler;
  }

  @Override
  public String getName() {
    // For example, a role command named "Restart" gives "ScatterGatherRestart"; getCommandName
    // builds the same string for lookups.
    return getCommandName(cmdHandler.getName());
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return cmdHandler.getCommandEventCode();
  }

  @Override
  public String getDisplayName() {
    return cmdHandler.getDisplayName();
  }

  @Override
  public String getHelp() {
    return cmdHandler.getHelp();
  }

  @Override
  public boolean isInternal() {
    return internal;
  }

  @Override
  public CommandPurpose getPurpose() {
    // Internal wrappers report a null purpose whatever the role command's purpose is.
    return isInternal() ? null : cmdHandler.getPurpose();
  }

  @Override
  protected boolean isExclusive() {
    return exclusive;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService target, SvcCmdArgs arg) {
    // The count in the message covers all roles of the type, including unavailable ones, which are
    // also listed separately in naRoles.
    Collection<DbRole> roles = target.getRolesWithType(roleHandler.getRoleName());
    List<DbRole> naRoles = Lists.newArrayList();
    for (DbRole role : roles) {
      if (!cmdHandler.isAvailable(role)) {
        naRoles.add(role);
      }
    }
    String msg = I18n.t("message.service.commandConfirm.roles",
        getDisplayName(), Humanize.humanizeRoleTypeWithCount(
            roleHandler.getRoleName(), roles.size()),
        target.getDisplayName());
    ConfirmCommandInfo info = ConfirmCommandInfo.create(msg);
    info.naRoles = naRoles;
    return info;
  }

  @Override
  public String getAuthority() {
    return cmdHandler.getAuthority();
  }

  public static String getCommandName(String roleCommand) {
    return COMMAND_NAME_PREFIX + roleCommand;
  }

  /**
   * External wrappers are not internal and are exclusive.
   */
  public static ScatterGatherRolesCommand external(ServiceDataProvider sdp,
      ServiceHandler sh, RoleHandler rh, String cmdName) {
    return create(sdp, sh, rh, cmdName, false, true);
  }

  /**
   * Internal wrappers are internal and not exclusive.
   */
  public static ScatterGatherRolesCommand internal(ServiceDataProvider sdp,
      ServiceHandler sh, RoleHandler rh, String cmdName) {
    return create(sdp, sh, rh, cmdName, true, false);
  }

  public static ScatterGatherRolesCommand create(ServiceDataProvider sdp,
      ServiceHandler sh, RoleHandler rh, String cmdName,
      boolean internal, boolean exclusive) {
    // If no command is registered under cmdName, checkNotNull throws NullPointerException before
    // any wrapper is built; a command that isn't a RoleCommandHandler fails the cast with
    // ClassCastException.
    RoleCommandHandler<?> ch = (RoleCommandHandler<?>)rh.getRoleCommand(cmdName);
    Preconditions.checkNotNull(ch);
    return new ScatterGatherRolesCommand(sdp, sh, rh, ch, internal, exclusive);
  }
}
