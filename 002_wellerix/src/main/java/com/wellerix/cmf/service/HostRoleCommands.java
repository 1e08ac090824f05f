/*
 * Host actions that each run one named global command against a single host. Each subclass looks
 * up its global command by a fixed name in the service handler registry when it is built. The
 * shared base reports that command's name, display name, help and event code as its own. Execution
 * passes the registry a host list holding only the target host. Subclasses decide availability
 * from the host's commission state or its roles' states, and all but the keytab command name an
 * authority string.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableList;

/**
 * A collection of commands for running a global command restricted to a single
 * host that show up under host actions.
 */
public class HostRoleCommands {

  /**
   * A host rolecommand implementation for host roles.
   */
  private static abstract class AbstractHostRoleCommand extends AbstractHostCommand<CmdArgs> {
    /**
     * The wrapped global command, fixed at construction. It supplies every descriptive getter and
     * is the command run by name in executeImpl.
     */
    private final GlobalCommandHandler<?> ch;

    protected AbstractHostRoleCommand(
        ServiceDataProvider sdp,
        GlobalCommandHandler<?> ch) {
      super(sdp);
      this.ch = ch;
    }

    @Override
    public void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
      // Always throws, naming the wrapped global command, so updates to a command started here are
      // expected to go through that global command instead.
      throw new CommandException("The update should have been handled by global command: "
          + ch.getName());
    }

    @Override
    public void abort(DbCommand command) throws CommandException {
      // Same rule as update: abort always fails here.
      throw new CommandException("The abort should have been handled by global command: "
          + ch.getName());
    }

    @Override
    public String getName() {
      return ch.getName();
    }

    @Override
    public String getDisplayName() {
      return ch.getDisplayName();
    }

    @Override
    public String getHelp() {
      return ch.getHelp();
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return ch.getCommandEventCode();
    }

    @Override
    protected DbCommand executeImpl(DbHost host, CmdArgs arguments) {
      // The host name is wrapped in a one-element immutable list, so the global command targets
      // only this host. The registry's DbCommand is returned unchanged.
      DbCommand cmd = sdp.getServiceHandlerRegistry()
          .executeGlobalCommand(ch.getName(),
              HostsCmdArgs.of(ImmutableList.of(host.getName())));
      return cmd;
    }
  }

  /**
   * The regenerate keytab role command.
   */
  public static class HostRegenerateKeytabCommand extends AbstractHostRoleCommand {
    protected HostRegenerateKeytabCommand(HostHandler hh, ServiceDataProvider sdp) {
      // The constructor hands the base class the global command registered as
      // "HostsRegenerateKeytab"; each sibling does the same with its own name.
      super(sdp, sdp.getServiceHandlerRegistry()
          .getGlobalCommand("HostsRegenerateKeytab"));
    }

    @Override
    public boolean isAvailable(DbHost target) {
      // Can always generate per host.
      return true;
    }
  }

  /**
   * The decommission role command.
   */
  public static class HostDecommissionCommand extends AbstractHostRoleCommand {
    protected HostDecommissionCommand(HostHandler hh, ServiceDataProvider sdp) {
      super(sdp, sdp.getServiceHandlerRegistry()
          .getGlobalCommand("HostsDecommission"));
    }

    @Override
    public boolean isAvailable(DbHost target) {
      // Offered only while the host is commissioned, so it disappears once the host is
      // decommissioned.
      return target.isCommissioned();
    }

    @Override
    public String getAuthority() {
      return "AUTH_DECOMMISSION_HOST";
    }
  }

  /**
   * The recommission role command.
   */
  public static class HostRecommissionCommand extends AbstractHostRoleCommand {
    protected HostRecommissionCommand(HostHandler hh, ServiceDataProvider sdp) {
      super(sdp, sdp.getServiceHandlerRegistry()
          .getGlobalCommand("HostsRecommission"));
    }

    @Override
    public boolean isAvailable(DbHost target) {
      // This is a strict equality test, so the host's state must be exactly DECOMMISSIONED; any
      // other non-commissioned state does not qualify.
      return target.getCommissionState() == CommissionState.DECOMMISSIONED;
    }

    @Override
    public String getAuthority() {
      return "AUTH_DECOMMISSION_OTHER";
    }
  }

  /**
   * The bring up role command.
   */
  public static class HostStartRolesCommand extends AbstractHostRoleCommand {
    protected HostStartRolesCommand(HostHandler hh, ServiceDataProvider sdp) {
      super(sdp, sdp.getServiceHandlerRegistry()
          .getGlobalCommand("HostsBringUp"));
    }

    @Override
    public boolean isAvailable(DbHost target) {
      // The commission check comes first, so a decommissioned host is refused even if it has
      // stopped roles.
      if (!target.isCommissioned()) {
        // Can't start if the host isn't commissioned.
        return false;
      }
      // One stopped role is enough. For example, a commissioned host with one RUNNING and one
      // STOPPED role returns true.
      return CommandHelpers.anyRolesWithState(target.getRoles(), RoleState.STOPPED);
    }

    @Override
    public String getAuthority() {
      // Start and stop share this authority.
      return "AUTH_POWER_OPS";
    }
  }

  /**
   * The bring down role command.
   */
  public static class HostStopRolesCommand extends AbstractHostRoleCommand {
    protected HostStopRolesCommand(HostHandler hh, ServiceDataProvider sdp) {
      super(sdp, sdp.getServiceHandlerRegistry()
          .getGlobalCommand("HostsBringDown"));
    }

    @Override
    public boolean isAvailable(DbHost target) {
      // Unlike start, there is no commission check: any host with a running role, commissioned or
      // not, can be brought down.
      return CommandHelpers.anyRolesWithState(target.getRoles(), RoleState.RUNNING);
    }

    @Override
    public String getAuthority() {
      return "AUTH_POWER_OPS";
    }
  }
}
