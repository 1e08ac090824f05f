/*
 * Defines a per-role-type diagnostics command whose name, display name and help come from the role
 * type and a support bundle descriptor. Availability depends only on whether the role's service
 * type is in ServiceDiagnosticsCommand's supported set. The timeout comes from the role's
 * diagnostics timeout setting, and constructWork turns the descriptor's runner into a
 * RoleDiagnosticsCmdWork that always requests a fetch of its output.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.datacollection.ServiceDiagnosticsCommand;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.wellerix.csd.descriptors.supportBundle.SupportBundleDescriptor;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Role command that runs the support bundle runner of a role through a
 * {@link RoleDiagnosticsCmdWork} and collects its diagnostic output.
 */
public class RoleDiagnosticsCommand
        extends AbstractRoleCmdWorkCommand<CmdArgs> {

  private static final Logger LOG = LoggerFactory
          .getLogger(RoleDiagnosticsCommand.class);

  /**
   * Infix for message keys.
   */
  private static final String KEY_INFIX = "datacollection.RoleDiagnosticsCommand";

  /**
   * The role type is used only to build the command name and display name; the work itself takes
   * the role passed to constructWork.
   */
  private final String roleType;
  private final SupportBundleDescriptor supportBundleDescriptor;

  protected RoleDiagnosticsCommand(ServiceDataProvider sdp, String roleType,
                                   SupportBundleDescriptor supportBundleDescriptor) {
    super(sdp);

    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(supportBundleDescriptor);
    // A blank description is rejected with IllegalStateException at construction, which lets
    // getHelp return it without a check.
    Preconditions.checkState(StringUtils.isNotBlank(supportBundleDescriptor.getDescription()));

    this.supportBundleDescriptor = supportBundleDescriptor;
    this.roleType = roleType;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ROLE_DIAGNOSTICS;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.DIAGNOSTICS;
  }

  @Override
  public String getName() {
    // For role type SERVER this yields SERVER_Diagnostics, while getDisplayName uses the humanized
    // role type instead.
    return String.format("%s_Diagnostics", roleType);
  }

  @Override
  public String getDisplayName() {
    return String.format("%s Diagnostics", Humanize.humanizeRoleType(roleType));
  }

  @Override
  public String getHelp() {
    return this.supportBundleDescriptor.getDescription();
  }

  @Override
  protected String getMsgKeyInfix() {
    return KEY_INFIX;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.SERVICE_DIAGNOSTICS;
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbRole role, CmdArgs args) {
    // Success and failure messages take the same two arguments: the command display name and the
    // role display name.
    return ImmutableList.of(getDisplayName(), role.getDisplayName());
  }

  @Override
  protected List<String> getFailureMsgArgs(DbRole role, CmdArgs args) {
    return ImmutableList.of(getDisplayName(), role.getDisplayName());
  }

  @Override
  public boolean isAvailable(DbRole role) {
    // The role type is not compared here; only the membership of the role's service type in the
    // supported set decides availability.
    return ServiceDiagnosticsCommand.SUPPORTED_SERVICE_TYPES
            .contains(role.getService().getServiceType());
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand cmd) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    DbRole role = cmd.getRole();
    RoleHandler rh = shr.getRoleHandler(role);
    // The timeout setting is held in milliseconds and converted to seconds on return.
    NumericParamSpec timeoutPs = rh.getConfigSpec()
            .getParam(DynamicDaemonRoleHandler.ROLE_DIAGNOSTICS_TIMEOUT_PS_ID);
    Long timeoutInMillis;
    try {
      timeoutInMillis = timeoutPs.extract(role);
    } catch (ParamParseException exception) {
      LOG.error(String.format("Failed to parse ParamSpec '%s', using the default value '%s'.",
              DynamicDaemonRoleHandler.ROLE_DIAGNOSTICS_TIMEOUT_PS_ID.getTemplateName(),
              String.valueOf(60000L)), exception);
      // On a parse failure the error is logged and a default of 60000 ms is used, which converts
      // to 60 seconds.
      timeoutInMillis = 60000L;
    }
    // toSeconds truncates, so 1500 ms becomes 1 second and anything below 1000 ms becomes 0.
    return TimeUnit.MILLISECONDS.toSeconds(timeoutInMillis);
  }

  @Override
  public CmdWork constructWork(DbRole role, CmdArgs args) throws CmdNoopException {
    RunnerDescriptor runner = supportBundleDescriptor.getRunner();
    DbService service = role.getService();
    // A fetch is always requested, and the runner's program, arguments and environment are passed
    // straight from the support bundle descriptor.
    return RoleDiagnosticsCmdWork.of(
            service.getServiceType(),
            service.getName(), role.getId(), role.getName(),
            true,
            runner.getProgram(),
            runner.getArgs(),
            runner.getEnvironmentVariables());
  }
}
