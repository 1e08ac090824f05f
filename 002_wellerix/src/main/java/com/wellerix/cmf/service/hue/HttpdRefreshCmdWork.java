/*
 * Builds the work item that refreshes a Hue load balancer role. It runs common/httpd_common.sh
 * with "hue", "refresh" and the pid of the role's daemon, and sends no special files. of() checks
 * the role and keeps only its id. When the arguments are built, getRolePid walks from the role to
 * its first daemon process, then the heartbeat, the status and finally the pid. It aborts creation
 * with a CmdWorkCreationException at the first missing link, and each case has its own message
 * naming the role.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.AbstractRefreshCmdWork;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Command work for refreshing Hue's Httpd load balancers.
 *
 */
public class HttpdRefreshCmdWork extends AbstractRefreshCmdWork<HueLoadBalancerRoleHandler> {

  static final String PROC_NAME = "hue-HUE_LOAD_BALANCER-refresh";

  /**
   * Message keys for the failures in getRolePid. Each takes one argument, the role's display name,
   * and maps to a lowercase key, so MISSING_PID becomes
   * "message.command.service.hue.httpdRefresh.missing_pid".
   */
  public enum I18nKeys implements I18nKey {
    MISSING_PROCESS(1), MISSING_HEARTBEAT(1), MISSING_STATUS(1), MISSING_PID(1);

    private final int argc;

    I18nKeys(int argc) { this.argc = argc; }

    @Override
    public String getKey() {
      return "message.command.service.hue.httpdRefresh." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Private so that instances come from of(); the JsonProperty name lets Jackson rebuild the work
   * from its stored roleId.
   */
  private HttpdRefreshCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  protected String getProgram() {
    return "common/httpd_common.sh";
  }

  @Override
  protected List<String> getArguments(HueLoadBalancerRoleHandler rh, DbRole role) {
    // The pid is read only when the arguments are built, so a pid of 4321 gives the list ["hue",
    // "refresh", "4321"].
    return ImmutableList.of("hue", "refresh", Integer.toString(getRolePid(role)));
  }

  @Override
  protected List<SpecialFileInfo> getSpecialFileInfo(ScmParamTrackerStore scmParamTrackerStore,
      DbRole role, HueLoadBalancerRoleHandler rh, Map<String, Object> confData) {
    return ImmutableList.of();
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  public static HttpdRefreshCmdWork of(DbRole role) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getId());
    // Only HUE_LOAD_BALANCER roles are accepted; any other role type fails here with
    // IllegalArgumentException.
    Preconditions.checkArgument(HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name().equals(role.getRoleType()));
    return new HttpdRefreshCmdWork(role.getId());
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.hue.httpdRefresh.help");
  }

  private int getRolePid(DbRole role) {
    String roleDisplayName = role.getDisplayName();
    DbProcess daemonProcess = role.getFirstDaemonProcess();
    if (daemonProcess == null) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.MISSING_PROCESS, roleDisplayName));
    }
    DbProcessHeartbeat heartbeat = daemonProcess.getProcessHeartbeat();
    if (heartbeat == null) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.MISSING_HEARTBEAT, roleDisplayName));
    }
    ProcessStatus status = heartbeat.getStatus();
    if (status == null) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.MISSING_STATUS, roleDisplayName));
    }

    Integer pid = status.getPid();
    // A pid of 0 is rejected the same way as null, so the script never receives 0 as its target.
    if (pid == null || pid == 0) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.MISSING_PID, roleDisplayName));
    }
    return pid;
  }

}
