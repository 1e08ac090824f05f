/*
 * Builds the work flow that returns slave roles of a decommissionable service to the commissioned
 * state, optionally starting them. constructWork validates the target roles, then lays out a
 * sequence of steps. These steps write progress markers (INITIAL, UPDATED_BLACKLIST,
 * MAIN_WORK_COMPLETED) into the command bag under a per-service key, remove the roles from the
 * blacklist and ask running masters to refresh. A finally step reads the last marker: on full
 * completion it marks roles commissioned, after a partial run it re-blacklists them, and otherwise
 * it reports failure. Role types that startBeforeRecommission accepts are started up front when
 * the handler names a start command; other types are started in the finally sequence, gated on the
 * completion marker.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ScatterRoleWaitCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.ConditionalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Command to move slave roles from one of the services to <tt>COMMISSIONED</tt>
 * mode.
 *
 */
public class RecommissionCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  /**
   * Bag values written by the status steps and compared by the finally work and the conditional
   * start; a value changed on one side alone no longer selects its branch.
   */
  private static final String STATE_MAIN_WORK_COMPLETE  = "MAIN_WORK_COMPLETED";
  private static final String STATE_UPDATED_BLACKLIST  = "UPDATED_BLACKLIST";
  private static final String STATE_INITIAL           = "INITIAL";

  /**
   * Internationalized keys for messages related to this command.
   */
  @VisibleForTesting
  static enum I18nKeys implements I18nKey {
    /**
     * The second constructor argument is the number of message arguments the key expects, reported
     * by getNumArgs.
     */
    WRONG_ROLE_TYPE("message.recommission.error.wrongRoleType", 1),
    RECOMMISSION_FAILED("message.command.recommission.failure", 0),
    RECOMMISSION_STEP_UNBLACKLIST("message.recommission.step.unblacklist", 1),
    RECOMMISSION_STEP_REFRESH("message.recommission.step.childProgress", 1),
    RECOMMISSION_STEP_MARK_COMMISSIONED("message.recommission.step.markCommissioned", 1),
    RECOMMISSION_SUCCESS("message.recommission.success", 1),
    RECOMMISSION_UNBLACKLIST_DESCRIPTION("message.recommission.step.unblacklist.description", 1),
    RECOMMISSION_MARKCOMMISSIONED_DESCRIPTION("message.recommission.step.markCommissioned.description", 1),
    RECOMMISSION_WAITROLESTART_DESCRIPTION("message.recommission.step.waitRoleStart.description", 0),
    RECOMMISSION_FINALLY_DESCRIPTION("message.recommission.step.finally.description", 0),
    RECOMMISSION_UPDATE_STATUS_DESCRIPTION("message.recommission.step.updateStatus.description", 1),
    RECOMMISSION_UPDATE_STATUS_SUCCESS("message.recommission.step.updateStatus.success", 1),

    MASTER_NOT_RUNNING("message.recommission.error.master.not.running", 0),
    WITH_START_NOT_SUPPORTED("message.recommission.with-start-not-supported", 2),


    RECOMMISSION_WITH_START_NAME("message.command.service.recommission-with-start.name", 0),
    RECOMMISSION_NAME("message.command.service.recommission.name", 0);

    private final String key;
    private final int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    @Override
    public int getNumArgs() {
      return this.argc;
    }
  }

  /**
   * Source of the decommission metadata: slave and master role types, refresh and start command
   * names, and whether the blacklist is skipped.
   */
  private final DecommissionableServiceHandler sh;
  private final String name;
  /**
   * True for the recommission-with-start variant; it selects the display name, help key, purpose
   * and message infix, and decides whether roles are started.
   */
  private final boolean startRoles;

  /**
   * Constructs and initializes this instance.
   */
  public RecommissionCommand(DecommissionableServiceHandler sh,
                             ServiceDataProvider sdp,
                             String name,
                             boolean startRoles) {
    super(sdp);
    this.sh = sh;
    this.name = name;
    this.startRoles = startRoles;
  }

  @Override
  public boolean isAvailable(DbService target) {
    return true;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getDisplayName() {
    if (this.startRoles) {
      return I18n.t(I18nKeys.RECOMMISSION_WITH_START_NAME);
    }
    return I18n.t(I18nKeys.RECOMMISSION_NAME);
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public String getHelp() {
    String key;
    if (this.startRoles) {
      key = "message.command.service.recommission-with-start.help";
    } else {
      key = "message.command.service.recommission.help";
    }
    // The help text receives the humanized service type and the slave role type humanized with a
    // count of 2.
    return I18n.t(key,
        Humanize.humanizeServiceType(sh.getServiceType()),
        Humanize.humanizeRoleTypeWithCount(sh.getDecommissionMetadata().slaveRoleType.name(), 2));
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.recommission.error.unavailable", Humanize.humanizeRoleType(
        sh.getDecommissionMetadata().slaveRoleType.name()));
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_RECOMMISSION;
  }

  @Override
  public CommandPurpose getPurpose() {
    if (this.startRoles) {
      return CommandPurpose.RECOMMISSION_WITH_START;
    }
    return CommandPurpose.RECOMMISSION;
  }

  @Override
  public boolean isInternal() {
    // Only the with-start variant reports itself as internal.
    if (CommandPurpose.RECOMMISSION_WITH_START == this.getPurpose()) {
      return true;
    }
    return false;
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args) throws CmdNoopException {

    List<String> arguments = args.getArgs();

    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(args.targetRoles);
    Preconditions.checkArgument(!args.targetRoles.isEmpty());
    // Extra string arguments are rejected; the command is driven only by targetRoles.
    Preconditions.checkArgument(arguments==null || arguments.isEmpty());
    Set<DbRole> roles = args.targetRoles;

    String slaveRoleType = sh.getDecommissionMetadata().slaveRoleType.name();
    List<Long> roleIds = Lists.newArrayList();
    List<Long> slaveIds = Lists.newArrayList();
    Set<DbRole> rolesToStart = Sets.newHashSet();

    for (DbRole role : roles) {
      // A single role of another type aborts the whole command as a no-op before any step is
      // built.
      if (!slaveRoleType.equals(role.getRoleType())) {
        throw new CmdNoopException(MessageWithArgs.of(I18nKeys.WRONG_ROLE_TYPE.getKey(),
            Humanize.humanizeRoleType(slaveRoleType)));
      } else if (role.getCommissionState() != CommissionState.COMMISSIONED) {
        slaveIds.add(role.getId());
        if (this.startRoles) {
          rolesToStart.add(role);
        }
      }
      // roleIds covers every target and feeds the blacklist step; slaveIds feeds the refresh, the
      // finally work and the commissioned marking.
      roleIds.add(role.getId());
    }

    Set<DbRole> runningMasters = Sets.newHashSet();

    // A master counts as running when its configured status is RUNNING or BUSY; only these receive
    // the refresh command.
    for (DbRole role : CommissionHelpers.getMasters(sh, service)) {
      if (role.getConfiguredStatusEnum() == RoleState.RUNNING || role.getConfiguredStatusEnum() == RoleState.BUSY) {
        runningMasters.add(role);
      }
    }

    // True only with startRoles and a role type whose locator is in ROLES_SUPPORTED, which lists
    // the HDFS DataNode locator alone.
    boolean addStartBefore = this.startRoles && startBeforeRecommission(
        service.getServiceType(), slaveRoleType);

    // A single bag key is shared by the status steps, the finally work and the conditional start;
    // for a service named hdfs1 it is recommissionStatus-hdfs1.
    String statusProperty = getStatusProperty(service);
    List<CmdStep> steps = new ArrayList<CmdStep>();

    // Give us a recovery checkpoint
    steps.add(RecommissionCommandStatusCmdWork.of(slaveRoleType, statusProperty, STATE_INITIAL));

    if (addStartBefore && sh.getDecommissionMetadata().startDecommissionedRolesCommandName != null) {
      // Starting before recommission needs a running master; with none, construction fails instead
      // of building a flow.
      if (runningMasters.isEmpty()) {
        throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.MASTER_NOT_RUNNING.getKey()));
      }
      steps.add(getStartDecommissionedRolesBeforeCommandStep(service,
          sh.getDecommissionMetadata().startDecommissionedRolesCommandName, rolesToStart));
    }

    // The blacklist update and refresh are left out when every target is already commissioned or
    // the handler skips the blacklist; the flow then records only INITIAL and MAIN_WORK_COMPLETED.
    if (!slaveIds.isEmpty() && !sh.getDecommissionMetadata().skipBlackList) {
      steps.add(RecommissionCommandUpdateBlackListCmdWork.of(service.getId(), name, slaveRoleType, roleIds));
      // Recorded right after the blacklist change, so if a later step fails the finally work sees
      // UPDATED_BLACKLIST and puts the slaves back on the blacklist.
      steps.add(RecommissionCommandStatusCmdWork.of(slaveRoleType, statusProperty, STATE_UPDATED_BLACKLIST));

      // With no running master the refresh is dropped, but the blacklist change and its marker
      // stay.
      if (!runningMasters.isEmpty()) {
        steps.add(getRecommissionCommandRefreshStep(service, slaveRoleType, slaveIds, runningMasters));
      }
    }

    // Set the status to MAIN_WORK_COMPLETE. This will be used in the finally clause.
    steps.add(RecommissionCommandStatusCmdWork.of(slaveRoleType, statusProperty, STATE_MAIN_WORK_COMPLETE));

    // Holds the steps that make up the finally part of the sequence; each one decides what to do
    // from the bag marker, not from the outcome of the main steps.
    List<CmdStep> finallySteps = Lists.newArrayList();
    // this are the final actions to be taken
    finallySteps.add(
        RecommissionCommandFinallyCmdWork.of(service.getId(), name, slaveRoleType, slaveIds, statusProperty)
    );
    // Start roles after the recommissioning has occurred.
    if (startRoles && !addStartBefore) {
      // Starting after recommission is built only when no start-before was chosen, and it runs
      // conditionally on the completion marker.
      finallySteps.add(getStartDecommissionedRolesAfterCommandStep(service, rolesToStart, statusProperty));
    }

    // Construct the finally step by giving it a list of sequential steps to execute.
    CmdStep finallyStep = CmdStep.of(SeqCmdWork.of(finallySteps));
    // Construct the final work.
    return SeqCmdWork.of(steps, finallyStep);
  }

  private CmdStep getRecommissionCommandRefreshStep(DbService service,
                                                    String slaveRoleType,
                                                    List<Long> slaveIds,
                                                    Set<DbRole> runningMasters) {
    // Packs the refresh command name, given twice, with empty extra arguments and the running
    // masters, for the service-level ScatterRoleCmdWithWait command.
    SvcCmdArgs cmdArgs = ScatterRoleWaitCmdArgs.of(
      sh.getDecommissionMetadata().refreshCommandName,
      ImmutableList.of(sh.getDecommissionMetadata().refreshCommandName),
      ImmutableList.<String>of(), runningMasters);

    return CmdStep.of(
      ExecSvcCmdWork.of(service, "ScatterRoleCmdWithWait", cmdArgs),
      MessageWithArgs.of(I18nKeys.RECOMMISSION_STEP_REFRESH.getKey(),
        Humanize.humanizeRoleType(sh.getDecommissionMetadata().masterRoleType.name())));
  }

  /**
   * CmdStep to construct the work to bring up decommissioned roles.
   */
  private CmdStep getStartDecommissionedRolesBeforeCommandStep(DbService service,
                                                               String command,
                                                               Set<DbRole> roles) {
    // The handler's start command receives the roles to start as its role set.
    SvcCmdArgs args = SvcCmdArgs.of(roles);
    return CmdStep.of(
        ExecSvcCmdWork.of(service, command, args),
        MessageWithArgs.of(I18nKeys.RECOMMISSION_WAITROLESTART_DESCRIPTION.getKey()));
  }

  /**
   * CmdStep to construct the work to bring up decommissioned roles.
   */
  private CmdStep getStartDecommissionedRolesAfterCommandStep(DbService service,
                                                              Set<DbRole> roles,
                                                              String statusPropRoot) {
    List<CmdWork> scatterWorks = Lists.newArrayList();
    for (DbRole r : roles) {
      // Roles on an uncommissioned host use BringUpDecommissionedRole; all others get a plain
      // Start.
      if (!r.getHost().isCommissioned()) {
        // Roles on a host that is not commissioned are brought up with a dedicated command.
        scatterWorks.add(
          ExecRoleCmdWork.of(r, "BringUpDecommissionedRole", BasicCmdArgs.of()));
      } else {
        scatterWorks.add(ExecRoleCmdWork.of(r, "Start", BasicCmdArgs.of()));
      }
    }
    // The scatter of per-role starts is gated by onBag on the statusPropRoot value and the
    // MAIN_WORK_COMPLETED marker, so a partial run does not start roles.
    return CmdStep.of(
        ConditionalCmdWork.onBag(
            ScatterCmdWork.of(scatterWorks), statusPropRoot, STATE_MAIN_WORK_COMPLETE
        )
    );
  }

  @Override
  public String getAuthority() {
    return "AUTH_DECOMMISSION_OTHER";
  }

  @Override
  protected String getMsgKeyInfix() {
    // Each variant gets its own infix, so the with-start variant resolves to separate message
    // keys.
    if (CommandPurpose.RECOMMISSION_WITH_START.equals(this.getPurpose())) {
      return "recommission-with-start";
    }
    return "recommission";
  }

  private static String getStatusProperty(DbService service) {
    String statusProp = "recommissionStatus-" + service.getName();
    return statusProp;
  }

  /**
   * Takes the given roles off the blacklist at run time (last updateBlacklist argument false); its
   * fields are Jackson properties, so the step can be serialized and rebuilt.
   */
  private static class RecommissionCommandUpdateBlackListCmdWork extends AbstractCmdWork {

    /**
     * Every target role id, including roles already commissioned.
     */
    private List<Long> roleIds;
    private Long serviceId;
    private String name;
    private String slaveRoleType;

    @JsonCreator @VisibleForTesting
    RecommissionCommandUpdateBlackListCmdWork(
        @JsonProperty("serviceId") Long serviceId,
        @JsonProperty("name") String name,
        @JsonProperty("slaveRoleType") String slaveRoleType,
        @JsonProperty("roleIds") List<Long> roleIds) {
      this.serviceId = serviceId;
      this.name = name;
      this.slaveRoleType = slaveRoleType;
      this.roleIds = roleIds;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // Roles are reloaded by id in the current entity manager; they are not carried as entities.
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      DbService service = ctx.getCmfEM().findService(serviceId);
      ServiceHandler sh = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);

      Set<DbRole> roles = new HashSet<DbRole>();
      for (DbRole role : em.findRoles(roleIds)) {
        roles.add(role);
      }

      // The cast assumes the registry returns a DecommissionableServiceHandler for this service.
      CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) sh,
                                         ctx.getServiceDataProvider(),
                                         em,
                                         this.name,
                                         service,
                                         roles,
                                         false);
      return WorkOutputs.success("message.recommission.success", Humanize.humanizeRoleType(slaveRoleType));
    }

    public static CmdStep of(Long serviceId, String name, String slaveRoleType, List<Long> roleIds) {
      return CmdStep.of(
        new RecommissionCommandUpdateBlackListCmdWork(serviceId, name, slaveRoleType, roleIds),
        MessageWithArgs.of(I18nKeys.RECOMMISSION_UNBLACKLIST_DESCRIPTION.getKey(), Humanize.humanizeRoleType(slaveRoleType))
      );
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.RECOMMISSION_UNBLACKLIST_DESCRIPTION.getKey(),
          Humanize.humanizeRoleType(slaveRoleType));
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }
  }

  // This is the static command for the finally part of the DatanodeRecommission command.
  private static class RecommissionCommandFinallyCmdWork extends AbstractCmdWork {


    private Long serviceId;
    private String name;
    private String slaveRoleType;
    /**
     * Ids of the roles that were not yet commissioned; only these are marked commissioned or
     * re-blacklisted.
     */
    private List<Long> slaveIds;
    private String statusPropRoot;

    @JsonCreator
    @VisibleForTesting
    public RecommissionCommandFinallyCmdWork(@JsonProperty("serviceId") Long serviceId,
                                             @JsonProperty("name") String name,
                                             @JsonProperty("slaveRoleType") String slaveRoleType,
                                             @JsonProperty("slaveIds") List<Long> slaveIds,
                                             @JsonProperty("statusPropRoot") String statusPropRoot) {
      this.serviceId = serviceId;
      this.name = name;
      this.slaveRoleType = slaveRoleType;
      this.slaveIds = slaveIds;
      this.statusPropRoot = statusPropRoot;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {

      String prop = this.statusPropRoot;
      // The marker holds the value written by the last status step that ran, which tells how far
      // the main sequence got.
      String propValue = ctx.getFromBag(prop);

      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

      DbService service = ctx.getCmfEM().findService(serviceId);
      ServiceHandler sh = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);

      // Three outcomes: MAIN_WORK_COMPLETED marks each slave commissioned and succeeds;
      // UPDATED_BLACKLIST re-adds the slaves to the blacklist and fails; INITIAL or any other
      // value fails with no changes.
      if (STATE_MAIN_WORK_COMPLETE.equals(propValue)) {
        // main flow completed. do the finalization action.
        // Mark roles as commissioned
        OperationsManager om = ctx.getServiceDataProvider().getOperationsManager();
        // Only slaveIds are marked, so roles that were already commissioned are not passed to
        // recommission again.
        for (DbRole r : em.findRoles(slaveIds)) {
          om.recommission(em, r);
        }
        return WorkOutputs.success("message.recommission.success", Humanize.humanizeRoleType(slaveRoleType));
      } else if (STATE_UPDATED_BLACKLIST.equals(propValue)) {
        // The blacklist was updated but the main work did not complete: add the roles back to the blacklist.
        CommissionHelpers.updateBlacklist((DecommissionableServiceHandler) sh,
                                           ctx.getServiceDataProvider(),
                                           em,
                                           this.name,
                                           service,
                                           em.findRoles(slaveIds),
                                           true);
      }

      // Reached for every marker except MAIN_WORK_COMPLETED, including after a successful
      // blacklist rollback, so the command reports failure.
      return WorkOutputs.failure(
        ctx.getCommandId(), "message.recommission.failure", Humanize.humanizeRoleType(slaveRoleType));
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.RECOMMISSION_FINALLY_DESCRIPTION.getKey());
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    public static CmdStep of(Long serviceId, String name, String slaveRoleType, List<Long> slaveIds, String statusProp) {
      return CmdStep.of(
        new RecommissionCommandFinallyCmdWork(serviceId, name, slaveRoleType, slaveIds, statusProp),
        MessageWithArgs.of(I18nKeys.RECOMMISSION_FINALLY_DESCRIPTION.getKey()));
    }
  }

  // Records the progress state of the command in the bag.
  private static class RecommissionCommandStatusCmdWork extends AbstractCmdWork {


    /**
     * Bag key to write, which is the per-service status property built by getStatusProperty.
     */
    private String statusPropName;
    private String slaveRoleType;
    private String statusPropValue;

    @JsonCreator
    @VisibleForTesting
    public RecommissionCommandStatusCmdWork(@JsonProperty("slaveRoleType")String slaveRoleType,
                                            @JsonProperty("statusPropName")String statusPropName,
                                            @JsonProperty("statusPropValue")String statusPropValue) {
      this.statusPropName = statusPropName;
      this.slaveRoleType = slaveRoleType;
      this.statusPropValue = statusPropValue;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {

      String prop = this.statusPropName;

      // Overwrites the single bag key, so only the latest marker survives for the finally work to
      // read.
      ctx.putIntoBag(prop, statusPropValue);

      return WorkOutputs.success(I18nKeys.RECOMMISSION_UPDATE_STATUS_SUCCESS.getKey(), statusPropValue);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.RECOMMISSION_UPDATE_STATUS_DESCRIPTION.getKey(), statusPropValue);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    /**
     * The step description carries the marker value being written, so each checkpoint shows
     * separately in progress output.
     */
    public static CmdStep of(String slaveRoleType, String statusProp, String statusValue) {
      return CmdStep.of(
        new RecommissionCommandStatusCmdWork(slaveRoleType, statusProp, statusValue),
        MessageWithArgs.of(I18nKeys.RECOMMISSION_UPDATE_STATUS_DESCRIPTION.getKey(), statusValue));
    }
  }

  /**
   * Role types that are started before recommissioning instead of after it; only the HDFS DataNode
   * locator is listed.
   */
  private static Set<ConfigLocator> ROLES_SUPPORTED = ImmutableSet.of(
      HdfsServiceHandler.RoleNames.DATANODE.getConfigLocator());
  public static boolean startBeforeRecommission(String serviceType, String roleType) {
    // Membership is tested on the locator built from both the service type and the role type, so
    // both must match the DataNode locator.
    ConfigLocator loc = ConfigLocator.getConfigLocator(serviceType, roleType);
    return ROLES_SUPPORTED.contains(loc);
  }
}
