/*
 * Runs host configuration over SSH as a polled command. execute checks the argument list,
 * registers a request for the host with the NodeConfiguratorService singleton, and stores only the
 * request id as JSON internal state. update and abort later read that id back and look up the
 * request's single configurator. update then finishes the command from the configurator's
 * progress, and abort cancels it. The configurator lives only in the singleton, so if the request
 * is missing from the service, update fails the command.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.cmf.node.NodeConfigurator;
import com.wellerix.server.cmf.node.NodeConfiguratorProgress;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that configures a host for CDH use.
 * This command requires SSH credentials to the host being configured, which may be provided to the command in two ways:
 * - an SSH user and password
 * - an SSH user, SSH private key, and passphrase to access the SSH private key.
 */
public class ConfigureNodeCommand extends AbstractCommandHandler<ServiceHandlerRegistry>
  implements ServiceHandler.GlobalCommand {

  private static Logger LOG = LoggerFactory.getLogger(ConfigureNodeCommand.class);
  public final static String COMMAND_NAME = "Configure Node";

  public ConfigureNodeCommand() {
  }

  /** State persisted in the DbCommand. */
  @JsonAutoDetect(
      getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  private static class State {
    /**
     * The only persisted field. Jackson reads and writes it directly, because the annotation hides
     * getters and exposes fields of any visibility.
     */
    private int id;

    /**
     * No-argument constructor for Jackson, used when getConfigurator reads the state back.
     */
    private State() {
    }

    private State(int id) {
      this.id = id;
    }

    private int getId() {
      return id;
    }
  }

  @Override
  public boolean changesRoleState() {
    return false;
  }

  @Override
  public String getHelp() {
    return "Configures a remote host for use by CDH";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return getName();
  }

  @Override
  public boolean isAvailable(ServiceHandlerRegistry shr) {
    return true;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public DbCommand execute(ServiceHandlerRegistry shr,
      List<String> arguments, DbCommand parent) {
    DbCommand cmd = new DbCommand(COMMAND_NAME);
    cmd.setParent(parent);

    // If the command is supplied with an SSH password, we expect three arguments.
    // If the command is supplied with an SSH private key passphrase, we expect five arguments,
    // including the private SSH key and the public SSH key.
    if (arguments.size() != 3 && arguments.size() != 5) {
      failCmd(cmd, getDisplayName() + " needs 3 arguments: "
          + "(hostname, SSH username, SSH password) or 5 arguments: "
          + "(hostname, SSH username, SSH private key passphrase, "
          + "SSH private key, SSH public key");
      return cmd;
    }

    String hostname = arguments.get(0);
    String sshUser = arguments.get(1);
    // With five arguments this value is the private key passphrase, which is passed last to the
    // key-based add.
    String sshPassword = arguments.get(2);

    // Both keys stay null with three arguments, which selects the password-based add below.
    String privateKey = arguments.size() == 5 ? arguments.get(3) : null;
    String publicKey = arguments.size() == 5 ? arguments.get(4) : null;

    LOG.info("{} creating configurator for {}", getDisplayName(), hostname);
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfiguratorService.Request req = ncs.createRequest();
    if (publicKey != null && privateKey != null) {
      // Private key access
      req.add(hostname, sshUser, privateKey, publicKey, sshPassword);
    } else {
      req.add(hostname, sshUser, sshPassword);
    }

    // The command is not finished here; update or abort finishes it later using this id.
    cmd.setInternalStateToJson(new State(req.getId()));
    return cmd;
  }

  @Override
  public void update(DbCommand command) throws CommandException {
    // A null configurator means the singleton no longer holds a request with the stored id.
    NodeConfigurator configurator = getConfigurator(command);
    if (configurator == null) {
      failCmd(command, "Configurator not found for command with id " +
          command.getId() + ". Perhaps the server was restarted?");
      return;
    }

    NodeConfiguratorProgress progress = configurator.getProgress();
    // Returning without finishing leaves the command unfinished, so a later update call checks
    // again.
    if (!progress.getIsDone()) {
      LOG.debug("Configuration of node " + configurator.getHostname() +
          " is still in progress");
      return;
    }

    String failed = progress.getFailedState();
    // An empty failed state means success; any other value is named in the failure message.
    // Calling equals requires getFailedState to return a non-null string.
    if (failed.equals("")) {
      LOG.info("{} finished configuring {}", getDisplayName(), configurator.getHostname());
      command.finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, /*success=*/true,
          progress.getDisplayState());

    } else {
      failCmd(command, getDisplayName() + " failed in state: " + failed);
    }
  }

  @Override
  public synchronized void abort(DbCommand command)
      throws CommandException {
    // A command that is no longer active is left unchanged, so a second abort does nothing.
    if (!command.isActive()) {
      return;
    }

    NodeConfigurator configurator = getConfigurator(command);
    // The command is cancelled even when the configurator is gone.
    if (configurator != null) {
      configurator.abort();
    }

    LOG.info("Aborting {} command ({})", getDisplayName(), command.getId());
    command.finish(com.wellerix.cmf.model.Enums.CommandState.CANCELLED, /*success=*/false,
        "Aborted command");
  }

  private NodeConfigurator getConfigurator(DbCommand command) {
    // Reads back the State written in execute; the anonymous TypeReference carries the target type
    // for Jackson.
    State state = command.getInternalStateFromJson(
        new TypeReference<State>() { });
    NodeConfiguratorService ncs = NodeConfiguratorService.getSingleton();
    NodeConfiguratorService.Request req = ncs.getRequest(state.getId());

    if (req == null) {
      return null;
    }

    Collection<NodeConfigurator> configurators = req.getConfigurators().values();
    // Each request built in execute adds one host, so exactly one configurator is expected; any
    // other count makes checkArgument throw IllegalArgumentException.
    Preconditions.checkArgument(configurators.size() == 1);
    NodeConfigurator configurator = configurators.iterator().next();

    return configurator;
  }

  private void failCmd(DbCommand cmd, String message) {
    LOG.warn(message);
    // Argument and configuration failures end as FINISHED with success false, unlike abort, which
    // uses CANCELLED.
    cmd.finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, /*success=*/false, message);
  }
}
