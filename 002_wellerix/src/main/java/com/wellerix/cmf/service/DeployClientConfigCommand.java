/*
 * Service command that rebuilds and stores a service's client configuration, then runs a host
 * command of the same name on the target hosts. createParent checks availability through the
 * client config handler and builds and saves the config. On any failure it returns an
 * already-failed command. Otherwise it returns a fresh parent command. createChild sends each host
 * the service id as the argument of the matching host command. The post-scatter and post-gather
 * hooks do nothing.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.I18n;

import java.util.Set;

public class DeployClientConfigCommand extends
    AbstractScatterGatherServiceHostsCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "deployClientConfig";
  /**
   * The service's handler, used both for availability checks and as the handler reported to the
   * base class.
   */
  private final ServiceHandler serviceHandler;

  public DeployClientConfigCommand(ServiceHandler serviceHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    this.serviceHandler = serviceHandler;
  }

  @Override
  public boolean isAvailable(DbService target) {
    // Availability is decided entirely by the handler's client config handler for the current
    // entity manager.
    return serviceHandler.getClientConfigHandler()
        .isCreateClientConfigAvailable(CmfEntityManager.currentCmfEntityManager(), target);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.deployClientConfig.name");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_DEPLOY_CLIENT_CONFIG;
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.deployClientConfig.help");
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.DEPLOY_CLIENT_CONFIG;
  }

  /**
   * Each child is a host-level command named deployClientConfig, run through the host handler,
   * whose only argument is the service id as a string.
   */
  @Override
  protected DbCommand createChild(DbService service, DbHost host,
      SvcCmdArgs arg) {
    // use host command
    return sdp.getServiceHandlerRegistry().executeHostCommand(
        sdp.getHostHandler(), host, COMMAND_NAME,
        BasicCmdArgs.of(service.getId().toString()));
  }

  @Override
  protected DbCommand createParent(DbService service, Set<DbRole> roles,
      SvcCmdArgs arg) {

    // An unavailable service produces a failed command rather than an exception, so callers always
    // get a DbCommand back.
    if (!isAvailable(service)) {
      return CommandUtils.createFailedCommand(getName(), service, I18n.t(
          "message.command.service.deployClientConfig.unavailable"));
    }
    // update the client config
    try {

      // build a client config for the service
      DbClientConfig cc = sdp
          .getOperationsManager()
          .buildServiceClientConfig(CmfEntityManager.currentCmfEntityManager(), service);

      // store it as the service's client config
      sdp.getOperationsManager().setServiceClientConfig(
          CmfEntityManager.currentCmfEntityManager(), service, cc);

    } catch (Exception e) {
      // Any exception from building or storing the config becomes a failed command whose message
      // includes the exception's text; no parent command is created then.
      return CommandUtils.createFailedCommand(getName(), service, I18n.t(
          "message.command.service.deployClientConfig.failed", e.getMessage()));
    }

    // A new parent is created only after the client config has been built and stored.
    DbCommand parentCmd = new DbCommand(service, getName());

    return parentCmd;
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
  protected boolean isExclusive() {
    // Non-exclusive, unlike commands that would return true here.
    return false;
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return true;
  }

  @Override
  public boolean isValidationNeeded() {
    return true;
  }
}
