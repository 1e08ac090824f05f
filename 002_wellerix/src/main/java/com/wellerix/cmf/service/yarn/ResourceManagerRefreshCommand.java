/*
 * Defines the Refresh command for a ResourceManager role. The command is offered only while the
 * role is configured as running, asks for confirmation with a localized message, and builds a
 * ResourceManagerRefreshCmdWork for the target. That work carries one flag, whether queues are
 * refreshed, taken from the handler's Queue Manager and ZooKeeper-store check. The timeout comes
 * from the graceful decommission timeout when the service version supports that parameter;
 * otherwise it starts from a fixed 60 seconds.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamParseException;
import com.google.common.base.Throwables;

public class ResourceManagerRefreshCommand extends AbstractRoleCmdWorkCommand<CmdArgs> {
  public static final String COMMAND_NAME = "Refresh";

  private ResourceManagerRoleHandler roleHandler;


  public ResourceManagerRefreshCommand(ResourceManagerRoleHandler roleHandler,
                                       ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ROLE_REFRESH;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.REFRESH;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    return getTimeoutInSeconds(roleHandler, command.getRole());
  }

  /**
   * Worked through the code: a supported version with a configured value of 3600 gives 3660 before
   * heartbeat adjustment. A negative value gives 0, which is returned unadjusted. An unsupported
   * version keeps 60. A parse failure also keeps 60, which then gains the extra 60 to give 120.
   */
  public static long getTimeoutInSeconds(ResourceManagerRoleHandler rh,
      DbRole role) {
    Long timeout = 60L;
    if (YarnParams.YARN_NM_GRACEFUL_DECOM_TIMEOUT
        .supportsVersion(rh.getServiceHandler().getVersion())) {
      // Start from the configured graceful decommission timeout.
      try {
        timeout = YarnParams.YARN_NM_GRACEFUL_DECOM_TIMEOUT.extract(role);
      } catch (ParamParseException e) {
        // use default
      }
      if (timeout >= 0) {
        // Add a safety interval on top of the configured timeout
        timeout = timeout + 60L;
      } else {
        timeout = 0L;
      }
    }
    // A zero timeout is left as is; others are adjusted for heartbeats.
    if (timeout != 0) {
      timeout = getHBAdjustedTimeout(timeout);
    }
    return timeout;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole role, CmdArgs args) {
    return ConfirmCommandInfo.i18n(
        "message.roleInstance.commandConfirm.yarn.resourceManager.refresh",
        role.getDisplayName());
  }
  @Override
  public boolean isAvailable(DbRole target) {
    // Only the configured status is checked, and any value other than RUNNING hides the command.
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args) throws CmdNoopException {
    boolean refreshQueues = true;
    try {
      // The handler is looked up from the registry for the target role, not taken from the field.
      // The cast means the target must resolve to a ResourceManager role handler.
      ResourceManagerRoleHandler rh = (ResourceManagerRoleHandler) sdp.getServiceHandlerRegistry()
          .getRoleHandler(target);
      if (rh.isQMAndZKStoreUsed(target)) {
        // Queues are not refreshed when Queue Manager uses the ZK store
        refreshQueues = false;
      }
    } catch (ConfigGenException e) {
      // An evaluation failure is rethrown unchecked through Guava's Throwables.propagate rather
      // than falling back to refreshing queues.
      Throwables.propagate(e);
    }
    return ResourceManagerRefreshCmdWork.of(target, refreshQueues);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.yarn.resourceManagerRefresh";
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }


}
