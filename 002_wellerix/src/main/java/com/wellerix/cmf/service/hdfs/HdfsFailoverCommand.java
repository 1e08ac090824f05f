/*
 * Internal service command that fails over from one NameNode to its HA partner, optionally forcing
 * the target to become active. executeImpl checks the three arguments (source name, target name,
 * force flag) and stores one or two steps as JSON internal state without starting anything. Each
 * update call hands those steps to CommandHelpers.listOfStepsUpdate, which starts them in turn
 * through StepUpdateCallerImpl as role commands on the target NameNode. The first step is
 * NameNodesFailover with arguments from NameNodesFailoverCommand.generateArgs; a forced failover
 * adds NameNodeTransitionToActive. Whether a failed failover step fails the whole command depends
 * on whether that second step follows.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;

/**
 * HdfsFailover command.  Fails over from one NameNode to its HA partner,
 * optionally forcing the target NameNode to become active.
 */
public class HdfsFailoverCommand extends AbstractServiceCommand<SvcCmdArgs> {

  /**
   * Message keys for this command; the second constructor argument is the number of message
   * arguments, 0 when omitted.
   */
  public enum I18nKeys implements I18nKey {
    MIN_ARGS("message.command.service.hdfs.hdfsHAFailover.minArgs"),
    MIN_NAMESERVICE(
        "message.command.service.hdfs.hdfsHAFailover.minOneHANameservice"),
    RUNNING_ACTIVE_NN(
        "message.command.service.hdfs.hdfsHAFailover.runningActiveNN"),
    NAME("message.command.service.hdfs.hdfsHAFailover.name"),
    HELP("message.command.service.hdfs.hdfsHAFailover.help"),
    INVALID_PAIR("message.command.service.hdfs.hdfsHAFailover.invalidPair"),
    FAILOVER("message.command.service.hdfs.hdfsFailover.desc.nameNodeFailover",
        2),
    TRANSITION_TO_ACTIVE("message.command.service.hdfs.hdfsFailover."
        + "desc.transitionToActive", 2),
    NOT_NN("message.command.service.hdfs.hdfsFailover.notNameNode", 2),
    NO_ROLE("message.command.cluster.generic.noRole", 1),
    SKIPPED("message.transitionToActive.skipped"),
    SUCCESS("message.command.service.hdfs.hdfsFailover.success"),
    FAILOVER_FAILED("message.command.service.hdfs.hdfsFailover.failoverFailed",
        2),
    FAILED("message.command.service.generic.failed", 2);

    private String key;
    private int argc;

    I18nKeys(String key) {
      this(key, 0);
    }

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    public String getKey() {
      return this.key;
    }

    public int getNumArgs() {
      return this.argc;
    }
  }

  /**
   * Resolved once, when the class is loaded.
   */
  @VisibleForTesting
  public static final String MIN_ARGS_MSG = I18n.t(I18nKeys.MIN_ARGS);

  /**
   * Steps are stored through their fields with getters ignored, so renaming a field changes the
   * stored JSON and breaks reading state written earlier.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  private static class Step implements CommandHelpers.StateStep {

    private String cmdName;
    private String cmdDesc;
    private long roleId;
    private List<String> arguments;

    /**
     * Id of the child command started for this step, set through setCmdId by the step runner.
     */
    private long cmdId;

    // Jackson deserialization constructor
    private Step() {
    }

    private Step(String cmdName, String cmdDesc, long roleId,
                 List<String> arguments) {
      this.cmdName = cmdName;
      this.cmdDesc = cmdDesc;
      this.roleId = roleId;
      this.arguments = arguments;

      // -1 marks a step whose child has not been started yet.
      cmdId = -1;
    }

    @Override
    public long getCmdId() {
      return cmdId;
    }

    @Override
    public void setCmdId(long id) {
      this.cmdId = id;
    }

    @Override
    public String getCmdDesc() {
      return cmdDesc;
    }
  }

  public static final String COMMAND_NAME = "HdfsFailover";

  private HdfsServiceHandler hdfsSH;

  public HdfsFailoverCommand(HdfsServiceHandler hdfsSH,
                             ServiceDataProvider sdp) {
    super(sdp);
    this.hdfsSH = hdfsSH;
  }

  /**
   * True as soon as one NameNode has an HA partner; a service with no NameNodes, or only unpaired
   * ones, cannot fail over.
   */
  @Override
  public boolean isAvailable(DbService target) {
    Set<DbRole> nns = hdfsSH.getNameNodes(target);
    if (nns.isEmpty()) {
      return false;
    }

    NameNodeRoleHandler nnRH = hdfsSH.getNameNodeRoleHandler();
    for (DbRole nn : nns) {
      DbRole haPartner = nnRH.getHAPartner(nn);
      if (haPartner != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean hasActiveCommands(DbService service, Set<DbRole> roles,
                                      DbCommand parent) {
    // The active-command check is delegated together with this command's name.
    return CommandUtils.hasActiveCommandsSkipReplication(service, roles, parent,
        getName());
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
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_FAILOVER;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME);
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP);
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_FAILOVER;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service,
      Set<DbRole> roles, SvcCmdArgs arg) {
    // Expected order: source NameNode name, target NameNode name, force flag.
    List<String> arguments = arg.getArgs();
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(arguments);

    // Exactly three arguments are required; any other count fails with MIN_ARGS_MSG.
    if (arguments.size() != 3) {
      cmd.fail(MIN_ARGS_MSG);
      return;
    }

    String fromNnName = arguments.get(0);
    String toNnName = arguments.get(1);
    // Only a case-insensitive "true" forces failover; any other text, such as "yes", means an
    // unforced failover.
    boolean forceFailover = Boolean.valueOf(arguments.get(2));

    DbRole fromNN = getNameNodeFromArg(service, fromNnName);
    if (fromNN == null) {
      cmd.fail(getNotNNFailCommand(service, fromNnName));
      return;
    }

    DbRole toNN = getNameNodeFromArg(service, toNnName);
    if (toNN == null) {
      cmd.fail(getNotNNFailCommand(service, toNnName));
      return;
    }

    // The target's configured status must be RUNNING, or the command fails before any step is
    // recorded.
    if (toNN.getConfiguredStatusEnum() != RoleState.RUNNING) {
      cmd.fail(I18n.t(I18nKeys.RUNNING_ACTIVE_NN));
      return;
    }

    // The cast relies on getNameNodeFromArg having confirmed that the source is a NameNode role.
    NameNodeRoleHandler nnRH = (NameNodeRoleHandler) sdp
        .getServiceHandlerRegistry().getRoleHandler(fromNN);
    DbRole partner = nnRH.getHAPartner(fromNN);
    // The target must be the source's HA partner by exact name; a running NameNode that is not the
    // partner is rejected.
    if (partner == null || !toNnName.equals(partner.getName())) {
      cmd.fail(I18n.t(I18nKeys.INVALID_PAIR));
      return;
    }
    List<String> args = NameNodesFailoverCommand.generateArgs(nnRH, fromNN,
        toNN, forceFailover);

    // Both steps carry the target's role id, so each child runs as a role command on the target
    // NameNode.
    List<Step> steps = Lists.newArrayList(new Step("NameNodesFailover",
        I18n.t(I18nKeys.FAILOVER, fromNN.getDisplayName(),
        toNN.getDisplayName()), toNN.getId(), args));

    if (forceFailover) {
      steps.add(new Step("NameNodeTransitionToActive",
          I18n.t(I18nKeys.TRANSITION_TO_ACTIVE, fromNN.getDisplayName(),
              toNN.getDisplayName()), toNN.getId(), ImmutableList.<String>of()));

    }

    // Only the plan is stored here; the first child starts on the next update call.
    cmd.setInternalStateToJson(steps);
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    // The step list is read back from JSON on every call, in the same LinkedList form that
    // getChildFailureMessage and getFailIfChildFailed read.
    CommandHelpers.listOfStepsUpdate(cmfEM, command,
        new StepUpdateCallerImpl(), new TypeReference<LinkedList<Step>>() {});
  }

  /**
   * Returns the NameNode from the argument if the argument corresponds to a
   * valid NameNode in the service, otherwise null.
   */
  @VisibleForTesting
  public DbRole getNameNodeFromArg(DbService service, String arg) {
    // A non-HDFS service throws IllegalArgumentException rather than returning null.
    Preconditions.checkArgument("HDFS".equals(service.getServiceType()));
    String nnTypeName = HdfsServiceHandler.RoleNames.NAMENODE.name();
    DbRole role = service.getRoleWithName(arg);
    // The name must match a role of NAMENODE type; e.g. the name of a DataNode returns null.
    if (role != null && nnTypeName.equals(role.getRoleType())) {
      return role;
    }
    return null;
  }

  private String getNotNNFailCommand(DbService service, String arg) {
    return I18n.t(I18nKeys.NOT_NN, arg, service.getName());
  }

  private class StepUpdateCallerImpl
      implements CommandHelpers.StepUpdateCaller<Step> {
    @Override
    public DbCommand startChild(CmfEntityManager em, DbCommand parent,
                                Step step) {
      // The role is reloaded by id, and if it no longer exists the parent fails with NO_ROLE.
      DbRole role = em.findRole(step.roleId);
      if (role == null) {
        return CommandHelpers.failCmd(parent,
            I18n.t(I18nKeys.NO_ROLE, String.valueOf(step.roleId)));
      }

      // When the first step starts the parent has no children and the failover runs; when the
      // forced second step starts, the first child is the failover, so its result decides between
      // skipping and running the transition.
      DbCommand child =
          Iterables.getFirst(parent.getChildren(), null);
      if (child != null && child.isSuccess()) {
        // A first step that already succeeded is recorded as a skipped
        // command instead of running this step.
        child = CommandUtils.createCommand(role.getService(), step.cmdName);
        // The skipped command is persisted and finished as successful, so it counts as a completed
        // step.
        em.persistCommand(child);
        child.setParent(parent);
        child.finish(Enums.CommandState.FINISHED, true,
            I18n.t(I18nKeys.SKIPPED));
      } else {
        child = sdp.getServiceHandlerRegistry().executeRoleCommand(role,
          step.cmdName, BasicCmdArgs.of(step.arguments), parent);
      }
      // Flushes pending changes, including a persisted skipped child, before the child is linked
      // to the parent.
      em.flush();
      parent.getChildren().add(child);
      return child;
    }

    @Override
    public String getSuccessMessage(DbCommand parent) {
      return I18n.t(I18nKeys.SUCCESS);
    }

    @Override
    public String getChildFailureMessage(DbCommand child) {
      Preconditions.checkNotNull(child);
      // The failover-specific failure message is used only when failover is the sole step, i.e.
      // the command was not forced.
      if (child.getName().equals("NameNodesFailover")) {
        List<Step> steps = child.getParent().getInternalStateFromJson(
            new TypeReference<LinkedList<Step>>() {});
        if (steps.size() == 1) {
          return I18n.t(I18nKeys.FAILOVER_FAILED, child.getName(),
              child.getService().getName());
        }
      }
      return I18n.t(I18nKeys.FAILED, child.getName(),
          child.getService().getName());
    }

    @Override
    public boolean getFailIfChildFailed(DbCommand child) {
      Preconditions.checkNotNull(child);
      if (child.getName().equals("NameNodesFailover")) {
        List<Step> steps = child.getParent().getInternalStateFromJson(
            new TypeReference<LinkedList<Step>>() {});
        // A failed failover fails the parent only without force; with force it returns false and
        // the transition step still runs, starting the real transition because the failover did
        // not succeed.
        return steps.size() == 1;
      }
      // Any other child's failure, such as the transition step, fails the parent.
      return true;
    }
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    // Shown when isAvailable is false, i.e. no NameNode has an HA partner.
    return MessageWithArgs.of(I18nKeys.MIN_NAMESERVICE);
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return Collections.emptySet();
  }
}
