/*
 * Service command that builds one generation work for client configurations covering chosen roles
 * of a service. constructWork takes the target roles from the arguments when any are given,
 * otherwise every role of the service. It throws CmdNoopException when that set is empty, and
 * passes the role ids to a single GenerateClientConfigsCmdWork. That work runs inside a one-step
 * SeqCmdWork with a 300-second heartbeat-adjusted timeout in milliseconds. Availability is decided
 * by the service's client config handler, and the remaining overrides return fixed name, event,
 * purpose, scope and authority values.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Provides a command on a service to create client configuration deployment commands for the gateways of a service.
 */
public class DeployServiceClientConfigsCommand extends
                                               AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  /**
   * Also forms the message key infix, so renaming it changes every message key built from
   * getMsgKeyInfix.
   */
  public static final String COMMAND_NAME = "deployClientConfig";

  public DeployServiceClientConfigsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args) throws
      CmdNoopException {
    // The no-roles key here becomes "message.command.service.deployClientConfig.noRoles".
    final Set<DbRole> roles = getGatewayRoles(service, args);
    if (roles.isEmpty()) {
      throw new CmdNoopException(MessageWithArgs.of(
          "message.command." + getMsgKeyInfix() + ".noRoles"));
    }
    // A single work covers all targeted roles of the service.
    final GenerateClientConfigsCmdWork gatewayConfigs = new GenerateClientConfigsCmdWork(
        service.getId(), getRoleIds(roles));
    // Run it as one sequential step with a heartbeat-adjusted timeout.
    return SeqCmdWork.of(ImmutableList.of(
        CmdStep.of(gatewayConfigs, null, false,
            TimeUnit.SECONDS.toMillis(getHBAdjustedTimeout(300)))));
  }

  /**
   * Explicit target roles are used only when non-null and non-empty; an empty targetRoles set
   * falls through to service.getRoles().
   */
  private Set<DbRole> getGatewayRoles(DbService service, SvcCmdArgs args) {
    if ((args.targetRoles != null) && !args.targetRoles.isEmpty()) {
      return args.targetRoles;
    } else {
      return service.getRoles();
    }
  }

  /**
   * Ids are collected in the set's iteration order into a new mutable list.
   */
  private List<Long> getRoleIds(Set<DbRole> gateways) {
    List<Long> gatewayIds = Lists.newArrayList();
    for (DbRole role : gateways) {
      gatewayIds.add(role.getId());
    }
    return gatewayIds;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service." + COMMAND_NAME;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_DEPLOY_CLIENT_CONFIG;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Returns null when the handler reports creation available, and the unavailable message
    // otherwise.
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    ClientConfigHandler cch = sh.getClientConfigHandler();
    // Uses the entity manager bound to the current thread, since none is passed in.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    return cch.isCreateClientConfigAvailable(cmfEM, service) ? null
        : getUnavailableMessage();
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.DEPLOY_CLIENT_CONFIG;
  }

  @Override
  public Set<ConfigScope> getValidationScopes() {
    return ImmutableSet.of(ConfigScope.CLUSTER, ConfigScope.SERVICE);
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return true;
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }

  @Override
  public boolean isExclusive() {
    // Not exclusive, so this command does not claim to run alone.
    return false;
  }
}
