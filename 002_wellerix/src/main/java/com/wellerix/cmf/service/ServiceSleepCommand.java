/*
 * Implements an internal, non-exclusive service command that sleeps without blocking. executeImpl
 * records the requested duration in milliseconds as the command's JSON internal state. Each later
 * call to update reads that state back and finishes the command successfully once more time than
 * that has passed since the command's start instant. abort delegates to a recursive abort of the
 * command, and the command is available for every service.
 */
package com.wellerix.cmf.service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.I18n;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Simple generic service level sleep command. It finishes once the number of
 * milliseconds given as its only argument has passed since it started.
 */
public class ServiceSleepCommand extends AbstractServiceCommand<SvcCmdArgs> {
  /**
   * Handler whose service type must equal the target service's type in executeImpl.
   */
  private final ServiceHandler sh;
  public static final String COMMAND_NAME="SleepCommand";

  /**
   * Jackson serializes this holder by its fields only and ignores getters, so sleepTime is the
   * value stored in and read from the command's internal state.
   */
  @JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE,
      fieldVisibility=JsonAutoDetect.Visibility.ANY)
  public static class State {
    private long sleepTime;

    /**
     * No-argument constructor used when the state is read back from JSON in update.
     */
    State() {
    }

    State(long sleepTime) {
      this.sleepTime = sleepTime;
    }

    public long getSleepTime() {
      return sleepTime;
    }

    public void setSleepTime(long sleepTime) {
      this.sleepTime = sleepTime;
    }
  }

  public ServiceSleepCommand(ServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isAvailable(DbService target) {
    return true;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.sleep.name");
  }

  @Override
  public String getHelp() {
    return null;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  protected void executeImpl(DbCommand cmd,
                             DbService service,
                             Set<DbRole> roles,
                             SvcCmdArgs arg) {
    // Rejects a service of a different type than the handler, then requires exactly one argument.
    // Long.parseLong throws NumberFormatException if that argument is not a decimal long; for
    // example, "5000" becomes a 5000 ms sleep.
    checkArgument(service.getServiceType().equals(sh.getServiceType()));
    checkNotNull(arg);
    checkNotNull(arg.getArgs());
    checkArgument(arg.getArgs().size() == 1);
    cmd.setInternalStateToJson(new State(Long.parseLong(arg.getArgs().get(0))));
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
    State state = command.getInternalStateFromJson(new TypeReference<State>() {});
    Duration duration = new Duration(command.getStartInstant(), new Instant());
    // The comparison is strictly greater: with sleepTime 5000, an update at 5000 ms elapsed leaves
    // the command running, and one at 5001 ms finishes it.
    if (duration.getMillis() > state.sleepTime) {
      command.finish(CommandState.FINISHED, true,
          I18n.t("message.command.service.sleep.success"));
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isExclusive() {
    return false;
  }
}
