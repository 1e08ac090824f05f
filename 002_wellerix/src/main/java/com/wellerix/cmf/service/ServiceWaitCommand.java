/*
 * Implements an internal, non-exclusive service command that completes once no active command it
 * should wait for remains on its service. executeImpl stores the argument names as a set in the
 * JSON internal state. On each call, update loads that set, gathers this command and its
 * ancestors, and scans the service's active commands. It finishes successfully only if none of
 * them blocks, and an empty name set makes every other active command block.
 */
package com.wellerix.cmf.service;

import static com.google.common.base.Preconditions.checkArgument;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;

/**
 * A command to inspect one or more commands and complete if none of them are
 * active. 
 *
 */
public class ServiceWaitCommand extends AbstractServiceCommand<SvcCmdArgs> {
  private final ServiceHandler sh;

  public static final String COMMAND_NAME = "ServiceWaitCommand";

  /**
   * Only fields are serialized, so serviceCmdsToWaitFor is the persisted internal state.
   */
  @JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE,
      fieldVisibility=JsonAutoDetect.Visibility.ANY)
  public static class State {
    /**
     * Names of the service commands to wait for. An empty set means waiting
     * for all active service commands.
     */
    private Set<String> serviceCmdsToWaitFor;

    State() {}
    
    State (Set<String> serviceCmdsToWaitFor) {
      this.serviceCmdsToWaitFor = serviceCmdsToWaitFor;
    }

    public Set<String> getServiceCmdsToWaitFor() {
      return serviceCmdsToWaitFor;
    }

    public void setServiceCmdsToWaitFor(Set<String> serviceCmdsToWaitFor) {
      this.serviceCmdsToWaitFor = serviceCmdsToWaitFor;
    }
  }

  public ServiceWaitCommand(ServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isAvailable(DbService target) {
    return true;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
          throws CommandException {
    // Reads the state that executeImpl wrote through makeState; a set built there is never null.
    State state = command.getInternalStateFromJson(new TypeReference<State>() { });

    boolean otherCmdsFinished = true;
    // build a set of command and its parents to compare with currently active
    // service commands.
    // don't wait for any of the commands in this set
    Set<DbCommand> cmdChain = Sets.newHashSet();
    cmdChain.add(command);
    DbCommand parent = command.getParent();
    // Walks up to the root, so a wait command nested inside a larger command never waits for its
    // own parents.
    while (parent != null) {
      cmdChain.add(parent);
      parent = parent.getParent();
    }
    
    Collection<DbCommand> activeCommandList = cmfEM.getCommandDao().getActiveServiceCommands(command.getService());
    for (DbCommand activeCommand : activeCommandList) {
      // Commands in the chain are skipped. Wait commands with a higher id are also skipped, so of
      // two concurrent wait commands only the later one waits on the earlier, and they cannot
      // block each other. That id check is not applied when either id is null.
      if (cmdChain.contains(activeCommand)) {
        continue;
      // don't wait for later instances of this command:
      } else if (activeCommand.getName().equals(COMMAND_NAME) &&
              activeCommand.getId() != null &&
              command.getId() != null &&
              activeCommand.getId() > command.getId()) {
        continue;
      }
      // The flag is overwritten for each remaining command, but the loop breaks as soon as it
      // turns false, so it ends true only if no command blocked. With an empty active list it
      // stays true. Example: waiting for {"Restart"} with active commands Deploy then Restart,
      // Deploy leaves it true, and Restart sets it false and stops the scan.
      if (!state.getServiceCmdsToWaitFor().isEmpty()) {
        otherCmdsFinished = !state.getServiceCmdsToWaitFor().contains(activeCommand.getName());
      } else {
        // If the set of command names is empty, wait for all commands
        otherCmdsFinished = false;
      }
      if (!otherCmdsFinished) {
        break;
      }
    }

    if (otherCmdsFinished) {
      command.finish(CommandState.FINISHED, true,
          I18n.t("message.command.serviceWaitCommand.success"));
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.serviceWaitCommand.name");
  }

  @Override
  public String getHelp() {
    return null;
  }

  @Override
  protected void executeImpl(DbCommand cmd,
                             DbService service,
                             Set<DbRole> roles,
                             SvcCmdArgs arg) {
    checkArgument(service.getServiceType().equals(sh.getServiceType()));

    cmd.setInternalStateToJson(makeState(service, arg));
  }

  @VisibleForTesting
  State makeState(DbService service, SvcCmdArgs arg) {
    // A null argument list becomes an empty set, which means waiting for all active commands;
    // duplicate names collapse into one entry.
    List<String> argsList = arg.args;
    if (argsList == null) {
      argsList = Lists.newArrayList();
    }
    return new State(Sets.newHashSet(argsList));
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isExclusive() {
    return false;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }
}
