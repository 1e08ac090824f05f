package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.HaUtils;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 * Base of the HDFS HA and federation commands that run as a persisted list of steps. Executing
 * the command checks its arguments and stores the planned steps; each later call of update runs
 * the current step. A step either acts at once and moves on, or starts one child command and
 * moves on once that child has finished; a failed child fails the command unless its step
 * ignores failures.
 *
 * @param <A> the arguments of the command
 * @param <S> the persisted state of the command
 */
public abstract class AbstractHaFedCommand<A extends HaFedCommandArguments,
    S extends AbstractHaFedCommandState> extends AbstractServiceCommand<A> {

  /** Messages shared by the HA and federation commands. */
  public static enum I18nKeys implements I18nKey {
    ILLEGAL_ARGUMENT("message.command.service.hdfs.ha.illegalArgument", 0),
    MISSING_SERVICE("message.command.service.hdfs.ha.missingService", 1),
    MISSING_ROLE("message.command.service.hdfs.ha.missingRole", 1),
    CHILD_FAILED("message.command.service.hdfs.ha.childFailed", 1),
    NO_SBN_NAME_DIRS("message.command.service.hdfs.ha.noSbnNameDirs", 1),
    FAILOVER_FAILED("message.command.service.hdfs.ha.failoverFailed", 0),
    START_ROLE_FAILED("message.command.service.hdfs.ha.startRoleFailed", 1);

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * What a step does; implemented by an enum of each command.
   */
  public interface StepDesc {
    /** The message that describes the step. */
    String getMsgId();

    /** Whether the command goes on when the child command of this step fails. */
    boolean ignoreFailure();
  }

  /**
   * One planned step and the child command it started, if any.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class Step {
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.WRAPPER_ARRAY)
    StepDesc desc;

    // Id of the child command of this step, NOT_A_COMMAND while none was started.
    long id = CommandHelpers.NOT_A_COMMAND;

    Step() {
      // Jackson
    }

    public Step(StepDesc desc) {
      this.desc = Preconditions.checkNotNull(desc);
    }

    public StepDesc getDesc() {
      return desc;
    }
  }

  protected final HdfsServiceHandler hdfsSH;
  protected final NameNodeRoleHandler nnRH;

  public AbstractHaFedCommand(HdfsServiceHandler hdfsSH, ServiceDataProvider sdp) {
    super(sdp);
    this.hdfsSH = hdfsSH;
    this.nnRH = hdfsSH.getNameNodeRoleHandler();
  }

  /** The HA and federation wizards and the API run these commands by name. */
  @Override
  public boolean isInternal() {
    return true;
  }

  /** The steps to run, in order. */
  protected abstract List<Step> prepareSteps(CmfEntityManager cmfEM, DbService service, A args);

  /** The initial persisted state of a command with the given steps. */
  protected abstract S createInternalState(DbService service, Set<DbRole> roles, A args,
      List<Step> steps);

  /** Null when the command may run on these roles with these arguments, else the reason. */
  protected abstract String checkArguments(Set<DbRole> roles, A args);

  /** Whether the command can run with these arguments; true by default. */
  protected boolean isAvailable(A args) {
    return true;
  }

  /** The type of the persisted state, to read it back. */
  protected abstract TypeReference<S> getInternalStateType();

  /** The localized description of a step. */
  protected abstract String getDescription(StepDesc stepDesc, S state);

  /** Text appended to the message of a failed step; empty by default. */
  protected String getFailureMessageAddOn() {
    return "";
  }

  @Override
  public boolean isAvailable(DbService service) {
    return true;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service, Set<DbRole> roles, A args) {
    if (args == null) {
      CommandHelpers.failCmd(cmd, I18n.t(I18nKeys.ILLEGAL_ARGUMENT.getKey()));
      return;
    }
    String error;
    try {
      error = checkArguments(roles, args);
    } catch (ClassCastException e) {
      // Arguments of another type than the command takes.
      error = I18n.t(I18nKeys.ILLEGAL_ARGUMENT.getKey());
    }
    if (error != null) {
      CommandHelpers.failCmd(cmd, error);
      return;
    }
    if (!isAvailable(args)) {
      CommandHelpers.failCmd(cmd, I18n.t(getUnavailableMessage()));
      return;
    }
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<Step> steps = Lists.newArrayList(prepareSteps(cmfEM, service, args));
    S state = createInternalState(service, roles, args, steps);
    cmd.setInternalState(JsonUtil2.valueAsBytes(state));
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
  }

  /** Reads the persisted state of the command. */
  protected S getInternalStateFromJson(DbCommand cmd) {
    return JsonUtil2.valueFromBytes(getInternalStateType(), cmd.getInternalState());
  }

  @Override
  public List<ProgressSummary> getProgress(CmfEntityManager em, DbCommand cmd) {
    List<ProgressSummary> ret = Lists.newArrayList();
    if (ArrayUtils.isEmpty(cmd.getInternalState())) {
      return ret;
    }
    S state;
    try {
      state = getInternalStateFromJson(cmd);
    } catch (RuntimeException e) {
      // An unreadable state shows no progress.
      return ret;
    }
    if (state == null || state.steps == null) {
      return ret;
    }
    for (int i = 0; i < state.steps.size(); i++) {
      Step s = state.steps.get(i);
      ProgressSummary p = new ProgressSummary();
      p.setDescription(getDescription(s.desc, state));
      p.setCommand(em.findCommand(s.id));
      if (i < state.currentStep) {
        p.setState(ProgressSummary.State.SUCCEEDED);
      } else if (i > state.currentStep) {
        p.setState(ProgressSummary.State.NOT_RUN);
      } else if (cmd.isActive()) {
        p.setState(ProgressSummary.State.RUNNING);
      } else if (cmd.isSuccess()) {
        p.setState(ProgressSummary.State.SUCCEEDED);
      } else {
        p.setState(ProgressSummary.State.FAILED);
        p.setOutcome(cmd.getResultMessage());
      }
      ret.add(p);
    }
    return ret;
  }

  /**
   * Runs the current step through one child command: starts it on the first call, waits while it
   * is active, then moves to the next step, or fails the parent when the child failed and the step
   * does not ignore failures.
   */
  private void childStep(CmfEntityManager cmfEM, DbCommand parent, S state,
      String failureMessage, ChildStarter starter) {
    Step step = state.steps.get(state.currentStep);
    DbCommand child = step.id == CommandHelpers.NOT_A_COMMAND ? null
        : cmfEM.findCommand(step.id);
    if (child == null) {
      child = starter.start();
      if (child == null) {
        // Nothing to run for this step.
        state.currentStep++;
        return;
      }
      parent.getChildren().add(child);
      step.id = child.getId();
      return;
    }
    if (child.isActive()) {
      return;
    }
    if (child.isSuccess() || step.desc.ignoreFailure()) {
      state.currentStep++;
      return;
    }
    String message = failureMessage != null ? failureMessage
        : I18n.t(I18nKeys.CHILD_FAILED.getKey(), getDescription(step.desc, state));
    String addOn = getFailureMessageAddOn();
    CommandHelpers.failCmd(parent,
        addOn == null || addOn.isEmpty() ? message : message + " " + addOn);
  }

  private interface ChildStarter {
    DbCommand start();
  }

  /**
   * The role of that name, or null after failing the parent when it doesn't exist.
   */
  protected DbRole findRole(CmfEntityManager cmfEM, DbCommand parent, String roleName) {
    DbRole role = roleName == null ? null : cmfEM.findRoleByName(roleName);
    if (role == null) {
      CommandHelpers.failCmd(parent, I18n.t(I18nKeys.MISSING_ROLE.getKey(), roleName));
    }
    return role;
  }

  /** Creates a role of the given type on the given host; a role of that name is kept. */
  protected DbRole createRole(CmfEntityManager cmfEM, DbCommand parent, String serviceName,
      String roleName, String roleType, DbHost host) {
    Preconditions.checkNotNull(host);
    DbRole existing = cmfEM.findRoleByName(roleName);
    if (existing != null) {
      return existing;
    }
    return sdp.getOperationsManager().createNamedRole(cmfEM, roleName, serviceName,
        host.getHostId(), host.getName(), roleType, false);
  }

  /** Deletes the role of that name. */
  protected void deleteRole(CmfEntityManager cmfEM, String roleName) {
    sdp.getOperationsManager().deleteRole(cmfEM, roleName);
  }

  /**
   * Sets the given configs, keyed by template name, on the role, else on the role config group,
   * else on the service. A config work must have been begun.
   */
  protected void configureRoleOrService(CmfEntityManager cmfEM, DbCommand parent,
      DbService service, DbRole role, DbRoleConfigGroup rcg, Map<String, String> configs) {
    if (configs == null || configs.isEmpty()) {
      return;
    }
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ConfigSpec cs;
    if (role != null) {
      cs = shr.getRoleHandler(role).getConfigSpec();
    } else if (rcg != null) {
      cs = shr.getRoleHandler(rcg).getConfigSpec();
    } else {
      cs = shr.get(service).getConfigSpec();
    }
    OperationsManager om = sdp.getOperationsManager();
    for (Map.Entry<String, String> e : configs.entrySet()) {
      ParamSpec<?> ps = cs.getParam(e.getKey());
      Preconditions.checkState(ps != null, "Unknown parameter %s", e.getKey());
      if (e.getValue() == null) {
        om.deleteConfigIfFound(cmfEM, ps, service, role, rcg, null, null);
      } else {
        om.setConfigUnsafe(cmfEM, ps, e.getValue(), service, role, rcg, null, null);
      }
    }
  }

  /** Runs a role command on the role as the child of the current step. */
  protected void roleStep(CmfEntityManager cmfEM, final DbCommand parent, final DbRole role,
      final String commandName, final List<String> args, String failureMessage, S state) {
    final RoleCommandHandler<CmdArgs> rch =
        sdp.getServiceHandlerRegistry().getRoleHandler(role).getRoleCommandUnsafe(commandName);
    Preconditions.checkState(rch != null, "No command %s for role %s", commandName,
        role.getName());
    childStep(cmfEM, parent, state, failureMessage, new ChildStarter() {
      @Override
      public DbCommand start() {
        return rch.execute(role, BasicCmdArgs.of(args), parent);
      }
    });
  }

  /** Runs a service command on the service, for the given roles, as the child of the step. */
  protected void serviceStep(CmfEntityManager cmfEM, final DbCommand parent,
      final DbService service, final String commandName, final SvcCmdArgs args,
      String failureMessage, S state) {
    final ServiceCommandHandler<SvcCmdArgs> sch =
        sdp.getServiceHandlerRegistry().get(service).getServiceCommandUnsafe(commandName);
    Preconditions.checkState(sch != null, "No command %s for service %s", commandName,
        service.getName());
    childStep(cmfEM, parent, state, failureMessage, new ChildStarter() {
      @Override
      public DbCommand start() {
        return sch.execute(service, args, parent);
      }
    });
  }

  /**
   * Runs a cluster command of the given purpose on the services that depend on the HDFS service:
   * on the running ones to stop them, else on all of them; the step is done at once when there
   * are none.
   */
  private void dependentServicesStep(final CmfEntityManager cmfEM, final DbCommand parent,
      final CommandPurpose purpose, final String serviceName, S state) {
    childStep(cmfEM, parent, state, null, new ChildStarter() {
      @Override
      public DbCommand start() {
        DbService service = cmfEM.findServiceByName(serviceName);
        ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
        List<DbService> deps = purpose == CommandPurpose.STOP
            ? HaUtils.getRunningDependents(service, cmfEM, shr, false)
            : DependencyUtils.getDependentServices(cmfEM, shr, service, false);
        List<String> names = Lists.newArrayList();
        for (DbService dep : deps) {
          if (!dep.equals(service)) {
            names.add(dep.getName());
          }
        }
        if (names.isEmpty()) {
          return null;
        }
        DbCluster cluster = service.getCluster();
        @SuppressWarnings("unchecked")
        ClusterCommandHandler<CmdArgs> cch =
            (ClusterCommandHandler<CmdArgs>) shr.get(cluster).getClusterCommand(purpose);
        return cch.execute(cluster, BasicCmdArgs.of(names), parent);
      }
    });
  }

  /** Stops the services that depend on the HDFS service. */
  protected void stopCluster(CmfEntityManager cmfEM, DbCommand parent,
      HaFedCommandState<A> state) {
    dependentServicesStep(cmfEM, parent, CommandPurpose.STOP, state.serviceName, asS(state));
  }

  /** Starts the services that depend on the HDFS service. */
  protected void startCluster(CmfEntityManager cmfEM, DbCommand parent,
      HaFedCommandState<A> state) {
    dependentServicesStep(cmfEM, parent, CommandPurpose.START, state.serviceName, asS(state));
  }

  /** Deploys the client configurations of the cluster of the HDFS service. */
  protected void deployClientConfigs(final CmfEntityManager cmfEM, final DbCommand parent,
      final HaFedCommandState<A> state) {
    childStep(cmfEM, parent, asS(state), null, new ChildStarter() {
      @Override
      public DbCommand start() {
        DbCluster cluster = cmfEM.findServiceByName(state.serviceName).getCluster();
        @SuppressWarnings("unchecked")
        ClusterCommandHandler<CmdArgs> cch = (ClusterCommandHandler<CmdArgs>)
            sdp.getServiceHandlerRegistry().get(cluster)
                .getClusterCommand(CommandPurpose.DEPLOY_CLIENT_CONFIG);
        return cch.execute(cluster, BasicCmdArgs.of(), parent);
      }
    });
  }

  /** Starts the given roles of the service; done at once when there are none. */
  protected void startRoles(CmfEntityManager cmfEM, DbCommand parent, DbService service,
      Collection<DbRole> roles, S state) {
    rolesStep(cmfEM, parent, service, "Start", roles, null, state);
  }

  /** Stops the given roles of the service; done at once when there are none. */
  protected void stopRoles(CmfEntityManager cmfEM, DbCommand parent, DbService service,
      Collection<DbRole> roles, S state) {
    rolesStep(cmfEM, parent, service, "Stop", roles, null, state);
  }

  /** Restarts the given roles of the service; done at once when there are none. */
  protected void restartRoles(CmfEntityManager cmfEM, DbCommand parent, DbService service,
      Collection<DbRole> roles, S state) {
    rolesStep(cmfEM, parent, service, "Restart", roles,
        I18n.t("message.command.service.hdfs.ha.restartRolesFailed.doNotRetry"), state);
  }

  private void rolesStep(CmfEntityManager cmfEM, DbCommand parent, DbService service,
      String commandName, Collection<DbRole> roles, String failureMessage, S state) {
    if (roles.isEmpty()) {
      state.currentStep++;
      return;
    }
    serviceStep(cmfEM, parent, service, commandName, SvcCmdArgs.of(Sets.newHashSet(roles)),
        failureMessage, state);
  }

  /** Starts one role. */
  protected void startRole(CmfEntityManager cmfEM, DbCommand parent, DbRole role, S state) {
    startRole(cmfEM, parent, role,
        I18n.t(I18nKeys.START_ROLE_FAILED.getKey(), role.getDisplayName()), state);
  }

  /** Starts one role, failing with the given message. */
  protected void startRole(CmfEntityManager cmfEM, DbCommand parent, DbRole role,
      String failureMessage, S state) {
    serviceStep(cmfEM, parent, role.getService(), "Start", SvcCmdArgs.ofRoles(role),
        failureMessage, state);
  }

  /** Waits until the NameNode answers RPCs. */
  protected void waitForNameNodeToStart(CmfEntityManager cmfEM, DbCommand parent, DbRole nn,
      S state) {
    roleStep(cmfEM, parent, nn, NameNodeRPCWaitCommand.COMMAND_NAME, ImmutableList.<String>of(),
        null, state);
  }

  /**
   * Moves on once no generation of Kerberos credentials is running any more.
   */
  protected void waitForGenerateCredentials(CmfEntityManager cmfEM, S state) {
    for (DbCommand cmd : cmfEM.findCommandsByName("GenerateCredentials")) {
      if (cmd.isActive()) {
        return;
      }
    }
    state.currentStep++;
  }

  /** Formats the name directories of the NameNode. */
  protected void format(CmfEntityManager cmfEM, DbCommand parent, DbRole nn, S state) {
    roleStep(cmfEM, parent, nn, NameNodeFormatCommand.COMMAND_NAME, ImmutableList.<String>of(),
        null, state);
  }

  /** Initializes the shared edits directory from the NameNode. */
  protected void initializeSharedEdits(CmfEntityManager cmfEM, DbCommand parent, DbRole nn,
      S state) {
    roleStep(cmfEM, parent, nn, NameNodeInitializeSharedEditsCommand.COMMAND_NAME,
        ImmutableList.<String>of(), null, state);
  }

  /** Copies the namespace of the active NameNode to the standby. */
  protected void bootstrapSBN(CmfEntityManager cmfEM, DbCommand parent, DbRole sbn, S state) {
    roleStep(cmfEM, parent, sbn, BootstrapStandbyNameNodeCommand.COMMAND_NAME,
        ImmutableList.<String>of(), null, state);
  }

  /**
   * Makes the first NameNode active, failing over from the second one.
   */
  protected void failover(CmfEntityManager cmfEM, DbCommand parent, DbService service,
      DbRole ann, DbRole sbn, S state) {
    roleStep(cmfEM, parent, ann, NameNodesFailoverCommand.COMMAND_NAME,
        NameNodesFailoverCommand.generateArgs(nnRH, sbn, ann, !nnRH.isAutofailoverEnabled(ann)),
        I18n.t(I18nKeys.FAILOVER_FAILED.getKey()), state);
  }

  /**
   * The name directories of the standby NameNode, or null after failing the parent when it has
   * none.
   */
  protected List<String> getSbnDirsForValidation(DbCommand parent, DbRole sbn) {
    List<String> dirs = nnRH.getNameDirectories(sbn);
    if (dirs == null || dirs.isEmpty()) {
      CommandHelpers.failCmd(parent,
          I18n.t(I18nKeys.NO_SBN_NAME_DIRS.getKey(), sbn.getDisplayName()));
      return null;
    }
    return dirs;
  }

  /** Checks that the name directories of the NameNode are writable and empty. */
  protected void validateWritableEmptyDirs(CmfEntityManager cmfEM, DbCommand parent, DbRole nn,
      S state) {
    roleStep(cmfEM, parent, nn, ValidateWritableEmptyDirsCommand.COMMAND_NAME,
        ImmutableList.of(Boolean.FALSE.toString()), null, state);
  }

  /** The DataNodes and HttpFS roles of the service, which follow the nameservices. */
  protected Set<DbRole> getDNsAndHttpfs(DbService service) {
    Set<DbRole> roles = Sets.newHashSet();
    roles.addAll(service.getRolesWithType(HdfsServiceHandler.RoleNames.DATANODE.name()));
    roles.addAll(service.getRolesWithType(HdfsServiceHandler.RoleNames.HTTPFS.name()));
    return roles;
  }

  @SuppressWarnings("unchecked")
  private S asS(HaFedCommandState<A> state) {
    return (S) state;
  }

}
