package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Starts the HDFS service, waits for the started NameNodes to answer RPC
 * and, when all roles were started, fails over the NameNodes of HA pairs
 * that do not have auto-failover enabled.
 */
public class HdfsStartWithFailoversCommand
    extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "HdfsStartWithFailovers";

  /**
   * The NameNode role handler is fetched once here and reused when deciding whether failover is
   * needed.
   */
  private final HdfsServiceHandler sh;
  private final NameNodeRoleHandler nnRH;
  private final AbstractBringUpBringDownCommands.GenericBringUpServiceCommand bringUp;
  private final HdfsMultiFailoverCommand multiFailover;
  /**
   * START by default; the decommissioned-host subclass passes its own purpose, which also changes
   * which roles get started.
   */
  protected final CommandPurpose purpose;

  public enum I18nKeys implements I18nKey {
    START_DESC("message.command.service.hdfs.hdfsStartWithFailovers.desc.startService", 0),
    NN_WAIT_DESC("message.command.service.hdfs.hdfsStartWithFailovers.desc.nnWait", 0),
    MULTIFAILOVER_DESC("message.command.service.hdfs.hdfsStartWithFailovers.desc.multiFailover", 0),
    NAME("message.command.service.hdfs.hdfsStartWithFailovers.name", 0),
    HELP("message.command.service.hdfs.hdfsStartWithFailovers.help", 0),
    SUCCESS("message.command.service.hdfs.hdfsStartWithFailovers.success", 0),
    FAILED("message.command.service.hdfs.hdfsStartWithFailovers.failure", 0);

    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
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
   * Creates a new start with failover command with no commandPurpose specified
   * so that the default START is used.
   *
   * @param sh The handler of the HDFS service
   * @param sdp Data provider
   * @param bringUp Command that brings up HDFS service
   * @param multiFailover Command that conditionally performs NameNode failover
   */
  public HdfsStartWithFailoversCommand(HdfsServiceHandler sh,
                              ServiceDataProvider sdp,
                              AbstractBringUpBringDownCommands.GenericBringUpServiceCommand bringUp,
                              HdfsMultiFailoverCommand multiFailover) {
    this(sh, sdp, bringUp, multiFailover, CommandPurpose.START);
  }

  /**
   * Creates a new start with failover command.
   *
   * @param sh The handler of the HDFS service
   * @param sdp Data provider
   * @param bringUp Command that brings up HDFS service
   * @param multiFailover Command that conditionally performs NameNode failover
   * @param purpose Command purpose
   */
  public HdfsStartWithFailoversCommand(HdfsServiceHandler sh,
                              ServiceDataProvider sdp,
                              AbstractBringUpBringDownCommands.GenericBringUpServiceCommand bringUp,
                              HdfsMultiFailoverCommand multiFailover,
                              CommandPurpose purpose) {
    super(sdp);
    this.sh = sh;
    this.nnRH = sh.getNameNodeRoleHandler();
    this.bringUp = bringUp;
    this.multiFailover = multiFailover;
    this.purpose = purpose;
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs arg) {
    Preconditions.checkNotNull(service);

    List<CmdStep> steps = Lists.newArrayList();

    // Step 1. Start the NNs, JNs and DNs
    steps.add(CmdStep.of(ExecSvcCmdWork.of(service, bringUp.getName(), arg),
                         MessageWithArgs.of(I18nKeys.START_DESC)));

    // Step 1.1 Wait for all NNs to be up
    List<CmdWork> rpcWaitWorks = Lists.newArrayList();
    // Only roles the bring-up command would actually start are waited on, using the same purpose,
    // so a NameNode left stopped is never polled for RPC.
    List<DbRole> rolesToStart = AbstractBringUpBringDownCommands.GenericBringUpServiceCommand.getRolesToStart(
        sdp, sh, service, arg, purpose);
    for (DbRole role : rolesToStart) {
      // Role types are compared by enum name; roles of any other type in the start set get no wait
      // work.
      if (role.getRoleType().equals(HdfsServiceHandler.RoleNames.NAMENODE.name())) {
        rpcWaitWorks.add(ExecRoleCmdWork.of(role, "NamenodeRpcWait",
            BasicCmdArgs.of()));
      }
    }
    // Do not add it if nameNodes is actually empty. This can happen when
    // this command was run on a role that is not a NameNode.
    if (!rpcWaitWorks.isEmpty()) {
      // All RPC waits run in one scatter step, so the step finishes only after every started
      // NameNode answers.
      steps.add(CmdStep.of(ScatterCmdWork.of(rpcWaitWorks),
                           MessageWithArgs.of(I18nKeys.NN_WAIT_DESC)));
    }

    // Step 2. If all roles were started and some NameNodes are in an HA pair without auto-failover, fail over.
    if (HdfsStartWithFailoversCommandHelpers.needFailoverAfterStart(nnRH, service, arg.targetRoles)) {
      // The failover set is taken from every nameservice of the service, not only from the roles
      // just started.
      Set<DbRole> roles = HdfsStartWithFailoversCommandHelpers.getNameNodesForFailover(sh, service);
      // The multi-failover command receives the chosen NameNodes as its target roles.
      steps.add(CmdStep.of(ExecSvcCmdWork.of(service, multiFailover.getName(), SvcCmdArgs.of(roles)),
                           MessageWithArgs.of(I18nKeys.MULTIFAILOVER_DESC)));
    }

    // Steps run in order: start, then the RPC wait, then failover, so failover never runs before
    // the NameNodes answer.
    return SeqCmdWork.of(steps);
  }

  @Override
  public boolean isAvailable(DbService service) {
    // Availability, role-instance scope and validation scopes follow the wrapped bring-up command,
    // so this command is offered exactly where that one is.
    return bringUp.isAvailable(service);
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return bringUp.isApplicableToAllRoleInstances();
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return bringUp.getValidationScopes();
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    // Reports a service-started event, the same as a plain start.
    return CommandEventCode.EV_SERVICE_STARTED;
  }

  @Override
  public CommandPurpose getPurpose() {
    return purpose;
  }

  @Override
  public String getDisplayName() {
    // The display name and help text are looked up with the same keys as I18nKeys.NAME and
    // I18nKeys.HELP.
    return I18n.t("message.command.service.hdfs.hdfsStartWithFailovers.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.hdfsStartWithFailovers.help");
  }

  @Override
  public boolean changesRoleState() {
    // Starting roles changes their state, which the command framework is told here.
    return true;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(
        "message.command.service.hdfs.hdfsStartWithFailovers.unavailable");
  }

  @Override
  public String getAuthority() {
    return "AUTH_POWER_OPS";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // A retry reruns the command as it stands; steps that already completed are built again.
    return simpleRetry(cmd, dryRun);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hdfs.hdfsStartWithFailovers";
  }
}
