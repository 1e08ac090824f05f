package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.CommandReapMetadata;
import com.wellerix.cmf.command.CommandScheduler;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * A base class for common functionality of command handlers.
 */
public abstract class AbstractCommandHandler<T extends DbBase, A extends CmdArgs>
    implements BasicCommandHandler<T, A> {
  protected ServiceDataProvider sdp;

  /**
   *  Constant to represent no timeout.
   *  If getTimeoutInSeconds() equals NO_TIMEOUT, timeout logic is never
   *  triggered.
   */
  public static final int NO_TIMEOUT = 0;

  /** The list of command states that are retriable. */
  private static final Set<CommandState> COMMAND_RETRIABLE_STATES
      = new ImmutableSet.Builder<CommandState>()
          .add(CommandState.FINISHED)
          .add(CommandState.CANCELLED)
          .build();
  /** Increments a timeout by a set value to help with workaround extra wait. */
  private static final int WORKAROUND_TIMEOUT_INCREMENT = Integer.getInteger(
      "com.wellerix.cmf.service.AbstractCommandHandler.WORKAROUND_TIMEOUT_INTERVAL",
      0 /* no increment */);

  protected AbstractCommandHandler(ServiceDataProvider sdp) {
    this.sdp = sdp;
  }

  /**
   * The default timeout is "no timeout"
   * <p/>
   * Handlers that wish to timeout their commands after a period of time must
   * override this method.
   */
  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // A value of 0 means no timeout; subclasses that want one override this method.
    return NO_TIMEOUT;
  }

  @Override
  public CommandPurpose getPurpose() {
    return null;
  }

  @Override
  public String getPublicName() {
    return null;
  }

  protected MessageWithArgs checkTargetHealth(T target) {
    return null;
  }

  protected boolean isHostHealthy(DbHost host) {
    return sdp.getServiceHandlerRegistry().getHostHandler().isHostHealthy(host);
  }

  protected MessageWithArgs getUnhealthyTargetMessage(T target) {
    return MessageWithArgs.of("message.command.failure.targetBadHealth", getDisplayName());
  }

  /**
   * Returns the only child command with the given name, or null if there is
   * none. Throws if more than one child has that name.
   */
  protected DbCommand getChildCommandWithName(DbCommand parent, String name) {
    // All matches are collected first so that a duplicate child name can be reported instead of
    // returning an arbitrary one.
    List<DbCommand> possibilities = Lists.newArrayList();
    for (DbCommand child : parent.getChildren()) {
      if (child.getName().equals(name)) {
        possibilities.add(child);
      }
    }
    if (possibilities.isEmpty()) {
      return null;
    }
    if (possibilities.size() == 1) {
      return possibilities.iterator().next();
    }
    throw new IllegalStateException(
        "There are multiple child commands with the same name: " + possibilities);
  }

  /**
   * Adjusts a command timeout with slack time for the heartbeat interval of the
   * agent. In addition, a configurable workaround increment is added.
   *
   * @param baseTimeout expected time the command will take
   * @return baseTimeout plus slack time for the heartbeat interval of the agent
   *         and the workaround increment
   */
  @VisibleForTesting
  public static long getHBAdjustedTimeout(long baseTimeout) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    long hb = ScmHandler.getScmConfigValue(ScmParams.HEARTBEAT_INTERVAL, em.
      getScmConfigProvider()).
      longValue();
    // Two heartbeat intervals of slack plus the system-property increment. With base 60, heartbeat
    // 15 and increment 0, this gives 90 seconds.
    return baseTimeout + 2 * hb + WORKAROUND_TIMEOUT_INCREMENT;
  }

  /**
   * Adjusts a command timeout from "all host" time.  The
   * timeout will be modified with the agent heartbeat interval and the classic
   * WORKAROUND_TIMEOUT_INCREMENT as in {@link #getHBAdjustedTimeout(long)}. To
   * adjust for the number of hosts, we will also add the perHostIncrementSeconds  *
   * numHosts to the timeout.
   * @param baseTimeout base per-agent timeout exclusive of hosts
   * @param perHostIncrementSeconds increment to add for each host
   * @return adjusted timeout to account for the heartbeat interval, the number of hosts,
   * and WORKAROUND_TIMEOUT_INCREMENT.
   */
  protected static long getSizeAdjustedTimeout(long baseTimeout,
      double perHostIncrementSeconds) {
    long withHbAdjustment = getHBAdjustedTimeout(baseTimeout);
    // Counts every host the entity manager knows, not only the hosts of the command's cluster.
    long hostCount = CmfEntityManager.currentCmfEntityManager().countHosts();
    // The per-host part is truncated to a whole second. With 0.5 s per host and 5 hosts that adds
    // 2, so an HB-adjusted 90 becomes 92.
    long withHostAdjustment = withHbAdjustment + (long)(perHostIncrementSeconds * hostCount);
    return withHostAdjustment;
  }

  /**
   * Returns true if there are any active commands in the cluster after
   * ignoring a particular one. The parent command is ignored if it is a
   * self or an ancestor.
   */
  protected static boolean hasActiveCommands(DbCluster cluster,
      DbCommand parent) {
    // The command being run, and any command it descends from, are skipped so that a command does
    // not block itself. Entries that are no longer active are skipped too.
    for (DbCommand c : cluster.getActiveCommands()) {
      if ((parent != null) && (c.getId().equals(parent.getId())
          || parent.isDescendantOf(c))) {
        // Ignore the parent action
        continue;
      } else if (!c.isActive()) {
        // Ignore inactive
        continue;
      } else {
        // If there are active non-parent commands, we're busy
        return true;
      }
    }

    // The exclusive-lock version of the cluster is bumped only when no other active command was
    // found.
    CommandUtils.exclusiveLockVersionBump(cluster);
    return false;
  }

  /**
   * Returns true if there are any active commands in the role's service
   * involving the role. The parent command is ignored if it is a self or an
   * ancestor.
   */
  protected boolean hasActiveCommands(DbRole role, DbCommand parent) {
    return CommandUtils.hasActiveCommands(role.getService(),
                                          ImmutableSet.of(role),
                                          parent);
  }

  /**
   * Returns true if there are any active commands in the service involving at
   * least one of the provided roles, ignoring a particular one. The parent
   * command is ignored if it is a self or an ancestor.
   */
  protected boolean hasActiveCommands(DbService service, Set<DbRole> hitRoles,
      DbCommand parent) {
    return CommandUtils.hasActiveCommands(service, hitRoles, parent);
  }

  /**
   * Returns {@code true} if a command handled by this {@code CommandHandler}
   * needs the entire cluster in which its targets are located to itself,
   * {@code false} otherwise. The default is {@code true}.
   */
  protected boolean isExclusive() {
    return true;
  }

  /**
   * Returns true to indicate that the command is internal to the server.
   * @return false by default.
   */
  @Override
  public boolean isInternal() {
    return false;
  }

  /**
   * Returns true if the command should not be shown up in any UI. Command
   * should be still created.
   * @return false by default
   */
  @Override
  public boolean isHidden() {
    return false;
  }

  /**
   * Returns true if the command changes the state of a role.
   */
  @Override
  public boolean changesRoleState() {
    return false;
  }

  /**
   * The progress of a command, which is the progress of all of it's
   * children.
   */
  @Override
  public List<ProgressSummary> getProgress(CmfEntityManager em, DbCommand cmd) {
    List<DbCommand> children = Lists.newArrayList(cmd.getChildren());
    // Children are shown in start order. A child whose start instant is null would make this sort
    // throw.
    Collections.sort(children, new Comparator<DbCommand>() {
        @Override
        public int compare(DbCommand o1, DbCommand o2) {
          return o1.getStartInstant().compareTo(o2.getStartInstant());
        }
      });
    List<ProgressSummary> summaries = Lists.newArrayList();
    for (DbCommand child : children) {
      summaries.add(toProgressSummary(child, em));
    }
    return summaries;
  }

  private ProgressSummary toProgressSummary(DbCommand cmd,
      CmfEntityManager em) {
    ProgressSummary prog = new ProgressSummary();
    prog.setStartFromInstant(cmd.getStartInstant());
    prog.setEndFromInstant(cmd.getEndInstant());
    // FINISHED maps to SUCCEEDED or FAILED by its success flag, and CANCELLED always counts as
    // FAILED. Any other state is rejected, since only started or ended children are expected here.
    switch (cmd.getStateEnum()) {
    case STARTED:
      prog.setState(ProgressSummary.State.RUNNING);
      break;
    case FINISHED:
      if (!cmd.isSuccess()) {
        prog.setState(ProgressSummary.State.FAILED);
      } else {
        prog.setState(ProgressSummary.State.SUCCEEDED);
      }
      break;
    case CANCELLED:
      prog.setState(ProgressSummary.State.FAILED);
      break;
    default:
      throw new IllegalStateException("Unexpected new command state");
    }
    CommandHandler ch =
      sdp.getServiceHandlerRegistry().getCommandHandler(cmd);
    if (ch != null) {
      // The handler's help text is preferred as the description, then its display name. A command
      // with no handler falls back to its raw name.
      prog.setDescription(ch.getHelp() == null ? ch.getDisplayName()
                          : ch.getHelp());
    } else {
      prog.setDescription(cmd.getName());
    }
    prog.setOutcome(cmd.getResultMessage());
    prog.setIgnoreError(false);
    prog.addCommand(cmd, sdp.getServiceHandlerRegistry(),
                    sdp.getOperationsManager(), sdp.getCurrentUserManager(),
                    em);
    for (DbProcess proc : cmd.getProcesses()) {
      prog.addContext(proc);
    }
    // One extra context entity is attached to match the command scope. GLOBAL and UNKNOWN scopes
    // attach nothing.
    switch (cmd.getCommandScope()) {
    case HOST:
      prog.addContext(cmd.getHost());
      break;
    case CLUSTER:
      prog.addContext(cmd.getCluster());
      break;
    case ROLE:
      prog.addContext(cmd.getRole());
      break;
    case SERVICE:
      prog.addContext(cmd.getService());
      break;
    case GLOBAL:
    case UNKNOWN:
      // Currently nothing to do here.
      break;
    default:
      throw new IllegalStateException("Unexpected new command scope");
    }
    return prog;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(T target, A args) {
    throw new UnsupportedOperationException(
        "Provide custom message by overriding this method");
  }

  /**
   * Default implementation of checkAvailability that calls the legacy
   * checkAvailabilityImpl
   */
  @Override
  public final MessageWithArgs checkAvailability(T target) {
    ProductState.Feature feature = getFeature();
    if (feature != null) {
      FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
      if (!fm.hasFeature(feature)) {
        return MessageWithArgs.of("message.license.commandBelongsToUnlicensedFeature",
                getDisplayName(),
                I18n.t(feature.getDescID()));
      }
    }

    // Version matching only applies to service and role targets; every other target type goes
    // straight to checkAvailabilityImpl.
    if (target instanceof DbService) {
      // If this is a service target, check the service/cluster versions match.
      DbService service = (DbService) target;
      MessageWithArgs message = verifyVersion(service);
      if (message != null) {
        return message;
      }
    } else if (target instanceof DbRole) {
      // If this is a role target, check the service/cluster versions match.
      DbRole role = (DbRole) target;
      DbService service = role.getService();
      MessageWithArgs message = verifyVersion(service);
      if (message != null) {
        return message;
      }
    }

    return checkAvailabilityImpl(target);
  }

  /**
   * Verifies that the service and parent cluster have the same version.
   * Returns the appropriate message to be shown if not matching.
   */
  private MessageWithArgs verifyVersion(DbService service) {
    if (!CommandUtils.isServiceAndClusterVersionSame(service)) {
      return MessageWithArgs
              .of("message.service.serviceAndClusterVersionsNotMatching",
                  getDisplayName(),
                  service.getServiceVersion().toString(),
                  service.getCluster().getCdhVersion().toString());
    }
    return null;
  }

  /**
   * Implementation of command availability check similar to the legacy
   * isAvailable() but instead returning a String message to be shown if
   * the command is not available.
   */
  protected MessageWithArgs checkAvailabilityImpl(T target) {
    // isAvailable and checkAvailabilityImpl call each other by default. A subclass must override
    // one of them, or the call recurses without end.
    if (isAvailable(target)) {
      // Command is available
      return null;
    } else {
      return getUnavailableMessage();
    }
  }

  /**
   * Legacy method. Use checkAvailability(T target) instead if extensibility
   * is needed.
   */
  @Override
  public boolean isAvailable(T target) {
    return checkAvailabilityImpl(target) == null;
  }

  /**
   * Generates a message indicating that a command isn't available.
   */
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.unavailable", getDisplayName());
  }

  @Override
  public ProductState.Feature getFeature() {
    return null;
  }

  @Override
  public Set<ConfigScope> getValidationScopes() {
    return Collections.emptySet();
  }

  @Override
  public String getAuthority() {
    return "ROLE_ADMIN";
  }

  @Override
  public boolean hasSensitiveArgs() {
    return false;
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em, DbCommand cmd) {
    return ImmutableList.of();
  }

  @Override
  public CommandReapMetadata getCommandReapMetadata() {
    return null;
  }

  @Override
  public CommandScheduler getCommandScheduler() {
    return null;
  }

  /**
   * Convert a command into a runnable command. By default throw an exception so that
   * non-hooked up commands do not fail later during execution.
   */
  @Override
  public DbCommand prepareForRetry(DbCommand command, boolean dryRun) {
    throw new UnsupportedOperationException(
        String.format("Command %s(%s) does not support retry. CommandHandler: %s, dryRun: %s",
        command.getId(), command.getName(), this.getClass().getName(), dryRun));
  }

  /**
   * A simple retry strategy which deletes the failed command after checking
   * the retry preconditions.
   */
  protected final DbCommand simpleRetry(DbCommand cmd, boolean dryRun) {
    // Check preconditions
    retryPreconditions(cmd);
    // A dry run only checks the preconditions; nothing is deleted. Both paths return null.
    if (dryRun) {
      return null;
    }

    // Delete the command
    CmfEntityManager.currentCmfEntityManager().getCommandDao().delete(cmd);
    return null;
  }

  /**
   * Check preconditions for a command to be retried. This method should only be used
   * by a CommandHandler which can retry "itself" without any preparation.
   */
  protected void retryPreconditions(DbCommand cmd) {
    // Only FINISHED or CANCELLED commands can be retried.
    Preconditions.checkArgument(COMMAND_RETRIABLE_STATES.contains(cmd.getStateEnum()),
        "Command %s(%s) is in state %s. It cannot be retried.",
        cmd.getId(), cmd.getName(), cmd.getState());
    // Check that the command was not successful.
    Preconditions.checkArgument(!cmd.isSuccess(),
        "Command %s(%s) has already finished successfully.",
        cmd.getId(), cmd.getName());
    // Check that the command is not still active
    Preconditions.checkArgument(!cmd.isActive(),
        "Command %s(%s) is still active", cmd.getId(), cmd.getName());
  }

  public void setUserGroup(DbProcess process, String user, String group) {
    process.setUser(user);
    process.setGroup(group);
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    checkNotNullArgsAndTxState(cmd);

    // Only a top-level command decides its own scope. Children use their parent's handler,
    // recursing up the command tree to the root.
    DbCommand parent = cmd.getParent();
    if (parent == null) {
      return getGlobalAuthScope(cmd);
    }

    // A child command uses the auth scope of its parent.
    CommandHandler ch = sdp.getServiceHandlerRegistry().getCommandHandler(
                                                         parent);
    return ch.getAuthScope(parent);
  }

  protected AuthScope getGlobalAuthScope(DbCommand cmd) {
    checkNotNullArgsAndTxState(cmd);
    return AuthScope.global();
  }

  protected void checkNotNullArgsAndTxState(Object... objs) {
    // This requires a current entity manager, meaning an open transaction context, and throws
    // IllegalStateException without one. Each argument must also be non-null.
    Preconditions.checkState(CmfEntityManager.currentCmfEntityManager() != null);

    for (Object o : objs) {
      Preconditions.checkNotNull(o);
    }
  }
}
