/*
 * Stops a whole service by first running a service-level graceful stop described by a
 * GracefulStopDescriptor, then the ordinary Stop command on all roles. constructWork takes this
 * two-step path only when the requested target roles equal every role of the service; for a subset
 * it issues only the ordinary Stop on those roles. The graceful step's timeout comes from the
 * service's stop_timeout config, and confirmation, authority and retry are delegated to shared
 * helpers.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.csd.descriptors.GracefulStopDescriptor;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that executes the service role command described in a {@link
 * com.wellerix.csd.descriptors.GracefulStopDescriptor}. This command performs the graceful
 * shutdown of a service by invoking the graceful shutdown command denoted as the target role type
 */

public class GracefulStopServiceCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "GracefulStopService";

  private static Logger LOG = LoggerFactory.getLogger(GracefulStopServiceCommand.class);

  private final ServiceHandler serviceHandler;
  /**
   * Required at construction; supplies the runner, the relevant role types and the master role for
   * the graceful step.
   */
  private final GracefulStopDescriptor desc;

  public GracefulStopServiceCommand(ServiceDataProvider sdp, ServiceHandler serviceHandler,
                                    GracefulStopDescriptor stopDesc) {
    super(sdp);
    this.serviceHandler = serviceHandler;
    this.desc = Preconditions.checkNotNull(stopDesc);
  }

  @Override
  public boolean isAvailable(DbService service) {
    // Offered while at least one role is configured RUNNING; a service with no roles, or none
    // running, gives false.
    for (DbRole role : service.getRoles()) {
      if (role.getConfiguredStatusEnum() == RoleState.RUNNING) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SERVICE_STOPPED;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.STOP;
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return true;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService service, SvcCmdArgs args) {
    // Uses the same confirmation builder as the generic service stop, passing this command's
    // display name.
    return AbstractBringUpBringDownCommands.GenericBringDownServiceCommand
        .makeConfirmCommandInfoForStop(service, args, getDisplayName(), sdp);
  }

  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args) throws CmdNoopException {
    // Equality with the full role set decides the path; stopping 2 of 3 roles, for example, skips
    // the graceful runner entirely.
    if (target.getRoles().equals(args.targetRoles)) {
      final List<CmdStep> steps = Lists.newArrayList();
      final String serviceType = target.getServiceType();
      final String master = desc.getMasterRole();
      // The descriptor's role types are passed as a copy, and the step timeout is read from the
      // service config.
      steps.add(CmdStep.of(StopServiceCmdWork.of(target, "GracefulStop", desc.getRunner(),
          convertRoleTypes(serviceType, desc.getRelevantRoleTypes()), master),
          null,
          true,
          getStopTimeout(target)));
      // The second step stops all roles abruptly under the resortToAbrupt message; it uses the
      // service's full role set, which on this path equals args.targetRoles.
      steps.add(CmdStep.of(ExecSvcCmdWork.of(target, "Stop", SvcCmdArgs.of(target.getRoles()), true),
          MessageWithArgs.of("message.command.csd.service.stop.resortToAbrupt")));
      return SeqCmdWork.of(steps);
    } else {
      return ExecSvcCmdWork.of(target, "Stop", SvcCmdArgs.of(args.targetRoles));
    }
  }

  /**
   * Copies the role types in iteration order without changing them; null stays null.
   */
  private List<String> convertRoleTypes(String serviceType,
                                        Collection<String> roleTypes) {
    if (roleTypes == null) {
      return null;
    }

    List<String> convertedRoleType = Lists.newArrayList();
    for (String roleType : roleTypes) {
      convertedRoleType.add(roleType);
    }
    return convertedRoleType;
  }

  private long getStopTimeout(DbService target) {
    // The stop_timeout spec comes from the service's own handler and is read from the service
    // config map without a version; a parse error is logged and gives 0.
    final ServiceHandler sh = sdp.getServiceHandlerRegistry().get(target);
    NumericParamSpec ps = (NumericParamSpec) sh.getConfigSpec().getParam(
        "stop_timeout");
    try {
      return ps.extractFromStringMapNoVersion(target.getServiceConfigsMap()).longValue();
    } catch (ParamParseException e) {
      LOG.error("Error parsing stop timeout", e);
      return 0;
    }
  }

  @Override
  protected String getMsgKeyInfix() {
    return "csd.service.stop";
  }

  @Override
  public String getAuthority() {
    // Requires the same authority the service handler asks for power-state changes.
    return serviceHandler.getAuthorityForPowerState();
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }
}
