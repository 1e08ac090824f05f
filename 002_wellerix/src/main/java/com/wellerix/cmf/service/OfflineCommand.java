/*
 * Builds and runs a multi-step command that takes selected worker roles of a decommissionable
 * service offline. constructWork checks the arguments and keeps only target roles that are
 * COMMISSIONED. It then chains these steps: mark the roles as offlining, add them to the offline
 * list with a timeout, refresh the RUNNING or BUSY masters, wait for and run the masters' monitor
 * command for each slave, and finally mark each slave finished and stop it. A trailing cleanup
 * sequence takes slaves still OFFLINING off the offline list and records in the context bag
 * whether that happened. A conditional step reads that bag value and then refreshes the masters
 * and recommissions those roles. The nested work classes are built through JsonCreator
 * constructors, hold only ids and strings, and reload roles through the entity manager when they
 * run.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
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
import com.wellerix.cmf.command.flow.work.DbBaseId;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.PollingWaitCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The command to offline HDFS nodes
 */
public class OfflineCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  /**
   * Shared by the nested cleanup work, which logs each role it finds still offlining.
   */
  public static final Logger LOG = Logger.getLogger(OfflineCommand.class);
  /**
   * Default offline role timeout in seconds.
   */
  public static final Long DEFAULT_OFFLINE_TIMEOUT = TimeUnit.HOURS.toSeconds(4);
  /**
   * The time to wait for a role to transition. 10 minutes as seconds.
   */
  public static final Long DEFAULT_TRANSITION_TIMEOUT = TimeUnit.MINUTES.toSeconds(10);

  /**
   * Bag key written by OfflineFinallyResetBlacklistCmdWork as "true" or "false" and read by the
   * ConditionalCmdWork in getFinallySteps; the master refresh and recommission run only when the
   * stored value equals Boolean.TRUE.toString().
   */
  static final String REFRESH_REQUIRED = "FINALLY_REFRESH_IS_REQUIRED";

  /**
   * Supplies the DecommissionMetadata (slave role type, refresh and monitor command names) and the
   * service type shown in help text.
   */
  private final DecommissionableServiceHandler sh;
  private final String name;
  /**
   * Cached once from the metadata for help and unavailable messages; constructWork reads the role
   * type from the metadata again instead of using this field.
   */
  private final Enum<?> slaveRoleType;

  /**
   * Each constant pairs a message key with the number of arguments it expects, so callers of
   * MessageWithArgs.of must pass that many values; for example WRONG_ROLE_TYPE takes one, the
   * humanized role type, and OFFLINE_FINALLY takes none.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    WRONG_ROLE_TYPE("message.offline.error.wrongRoleType", 1),
    OFFLINE_FAILED("message.offline.failure", 1),
    OFFLINE_FINALLY("message.offline.step.finally", 0),
    OFFLINE_SUCCESS("message.offline.success", 1),

    OFFLINE_STEP_UPDATEOFFLINELIST_DESCRIPTION("message.offline.step.updateofflinelist.description", 1),
    OFFLINE_STEP_UPDATEOFFLINELIST_SUCCESS("message.offline.step.updateofflinelist.success", 1),
    OFFLINE_STEP_REFRESH_DESCRIPTION("message.offline.step.refresh.description", 1),
    OFFLINE_STEP_MONITOR_DESCRIPTION("message.offline.step.monitor.description", 1),
    OFFLINE_STEP_MARK_ROLES_OFFLINE_DESCRIPTION("message.offline.step.markRolesOffline.description", 1),
    OFFLINE_STEP_MARK_ROLES_OFFLINE_SUCCESS("message.offline.step.markRolesOffline.success", 1),
    OFFLINE_STEP_MARK_ROLE_OFFLINE_DESCRIPTION("message.offline.step.markRoleOffline.description", 1),
    OFFLINE_STEP_MARK_ROLE_OFFLINE_SUCCESS("message.offline.step.markRoleOffline.success", 1),

    OFFLINE_FINALLY_RESET_OFFLINELIST_DESCRIPTION("message.offline.step.finally.reset.offlinelist.description", 0),
    OFFLINE_FINALLY_RESET_COMMISSION_STATE_DESCRIPTION("message.offline.step.finally.reset.commission.state.description",0),
    NO_SLAVES_TO_OFFLINE("message.offline.error.nothing.to.offline", 1),
    ARGS_ROLES_MISSING("message.offline.error.no.roles.to.offline", 0);

    private final String key;
    /**
     * Argument count reported through getNumArgs for the key above.
     */
    private final int argc;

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
   * The metadata is read here, so the handler must be non-null and already able to report its
   * decommission metadata when the command is created.
   */
  public OfflineCommand(DecommissionableServiceHandler sh,
      ServiceDataProvider sdp,
      String name) {
    super(sdp);
    this.sh = sh;
    this.name = name;
    this.slaveRoleType = sh.getDecommissionMetadata().slaveRoleType;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_OFFLINE;
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args) throws CmdNoopException {
    // The optional argument list may carry one value, the offline timeout in seconds; more than
    // one entry fails the precondition below with IllegalArgumentException.
    final List<String> arguments = args.getArgs();
    Preconditions.checkNotNull(service);
    Preconditions.checkArgument(arguments == null
        || arguments.isEmpty() || arguments.size() == 1);

    DecommissionMetadata metaData = sh.getDecommissionMetadata();

    // No target ids is an error, not a no-op, so the caller sees ARGS_ROLES_MISSING rather than a
    // silent success.
    if (args.targetRoleIds == null || args.targetRoleIds.isEmpty()) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.ARGS_ROLES_MISSING));
    }

    // sort targetRoles alphabetically by hostname
    List<DbRole> roles = Util.sortRolesByHostNames(args.targetRoles);

    // Default is four hours, i.e. 14400 seconds; an argument such as "600" replaces it with 600
    // seconds, and a non-numeric value makes Long.valueOf throw NumberFormatException.
    long timeout = DEFAULT_OFFLINE_TIMEOUT;
    if (arguments != null && arguments.size() >= 1) {
      timeout = Long.valueOf(arguments.get(0));
    }

    // The enum name is compared with each role's type string; a single role of another type aborts
    // the whole command, even if the other targets are valid.
    final String slaveRoleType = metaData.slaveRoleType.name();
    List<Long> slaveIds = Lists.newArrayList();
    List<DbRole> slaves = Lists.newArrayList();
    for (DbRole role : roles) {
      if (!slaveRoleType.equals(role.getRoleType())) {
        throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.WRONG_ROLE_TYPE,
            Humanize.humanizeRoleType(slaveRoleType)));
      }
      // Only implelement decommission code in the
      // commissioned case.
      if (role.getCommissionState() == CommissionState.COMMISSIONED) {
        // Roles in any other commission state are skipped without error; for example three targets
        // with one already OFFLINING leave two ids to process.
        slaveIds.add(role.getId());
        slaves.add(role);
      }
    }

    List<DbRole> runningMasters = Lists.newArrayList();
    // Masters are sorted by host so refresh and monitor works are built in a stable order; only
    // RUNNING or BUSY masters take part in any later step.
    List<DbRole> masters = Util.sortRolesByHostNames(CommissionHelpers.getMasters(sh, service));
    for (DbRole role : masters) {
      if (role.getConfiguredStatusEnum() == RoleState.RUNNING
          || role.getConfiguredStatusEnum() == RoleState.BUSY) {
        runningMasters.add(role);
      }
    }

    List<CmdStep> steps = new ArrayList<CmdStep>();

    // Checked only after the type check, so a wrong type still reports WRONG_ROLE_TYPE; when every
    // target was skipped the command is a no-op rather than a failure.
    if (slaveIds.isEmpty()) {
      throw new CmdNoopException(
          MessageWithArgs.of(I18nKeys.NO_SLAVES_TO_OFFLINE, Humanize.humanizeRoleType(slaveRoleType)));
    }

    // Mark the roles as offline
    steps.add(getUpdateStateStep(service, slaveIds, true, metaData));

    // Runs after the roles are marked offlining, so OperationsManager state is set before the
    // offline list changes; the timeout is still in seconds here and converted inside the work.
    steps.add(CmdStep.of(
        OfflineCommandUpdateOfflineListCmdWork.of(service.getId(), slaveRoleType, slaveIds, timeout),
        MessageWithArgs.of(I18nKeys.OFFLINE_STEP_UPDATEOFFLINELIST_DESCRIPTION, Humanize.humanizeRoleType(slaveRoleType))));

    // Refresh each master in parallel.
    if (!runningMasters.isEmpty()) {
      // With no running master this refresh step is left out entirely; otherwise the service-level
      // ScatterRoleCmdWithWait runs the refresh command on every running master.
      steps.add(CmdStep.of(
          ExecSvcCmdWork.of(service, "ScatterRoleCmdWithWait",
              ScatterRoleWaitCmdArgs.of(metaData.refreshCommandName,
                  ImmutableList.of(metaData.refreshCommandName),
                  ImmutableList.<String>of(), ImmutableSet.copyOf(runningMasters))),
          MessageWithArgs.of(I18nKeys.OFFLINE_STEP_REFRESH_DESCRIPTION, Humanize.humanizeRoleType(slaveRoleType))));
    }

    // wait and monitor
    steps.add(getWaitAndMonitorSteps(service, slaves, runningMasters, metaData));

    // The main steps run in order, and the cleanup sequence is passed separately as the second
    // argument so it is kept apart from the main chain.
    return SeqCmdWork.of(steps, CmdStep.of(SeqCmdWork.of(
        getFinallySteps(service, slaveRoleType, slaveIds, runningMasters, metaData))));
  }

  /**
   * Builds the cleanup chain: first reset the offline list for slaves still offlining, which also
   * sets REFRESH_REQUIRED, then a conditional block that refreshes the masters and recommissions
   * those slaves only if the bag says "true".
   */
  private List<CmdStep> getFinallySteps(DbService service,
      String slaveRoleType,
      List<Long> slaveIds,
      List<DbRole> runningMasters,
      DecommissionMetadata metaData) {
    List<CmdStep> steps = new ArrayList<CmdStep>();

    // Reset the offline list
    steps.add(CmdStep.of(
        OfflineFinallyResetBlacklistCmdWork.of(service.getId(), slaveRoleType, slaveIds),
        MessageWithArgs.of(I18nKeys.OFFLINE_FINALLY_RESET_OFFLINELIST_DESCRIPTION)));


    // Should we refresh the master if the slaves are no longer decommissioned?
    List<CmdStep> refreshSteps = new ArrayList<CmdStep>();

    // One refresh work per running master, run in parallel by ScatterCmdWork; with no running
    // masters the scatter is empty.
    List<CmdWork> scatterWorks = Lists.newArrayList();
    for (DbRole r : runningMasters) {
      scatterWorks.add(ExecRoleCmdWork.of(r, metaData.refreshCommandName, BasicCmdArgs.of()));
    }
    refreshSteps.add(CmdStep.of(ScatterCmdWork.of(scatterWorks),
        MessageWithArgs.of("message.command.scatterRoleWait.cmdStep", metaData.refreshCommandName)));

    // Placed after the refresh in the same sequence, so the masters see the updated list before
    // the roles' commission state is reset.
    refreshSteps.add(CmdStep.of(
        OfflineFinallyResetRoleDecommisionStateCmdWork.of(slaveRoleType, slaveIds),
        MessageWithArgs.of(I18nKeys.OFFLINE_FINALLY_RESET_COMMISSION_STATE_DESCRIPTION)));

    // The condition depends on the reset step having run earlier in this sequence and written the
    // bag key.
    CmdWork condWork = ConditionalCmdWork.onBag(SeqCmdWork.of(refreshSteps),
                                                REFRESH_REQUIRED, Boolean.TRUE.toString());
    steps.add(CmdStep.of(condWork));
    return steps;
  }

  /**
   * First wraps one RoleCommandWaitCmdWork per running master, all given the monitor command name,
   * in a PollingWaitCmdWork; only after that wait step does the per-slave monitor scatter run.
   */
  private CmdStep getWaitAndMonitorSteps(DbService service,
      List<DbRole> slaves,
      List<DbRole> runningMasters,
      DecommissionMetadata metaData) {
    // A single-element list, so the '/'-joined label in the wait message is just the monitor
    // command name.
    ImmutableList<String> waitFor = ImmutableList.<String>of(metaData.monitorOfflineCommandName);
    List<CmdWork> waiters = Lists.newArrayList();
    for (DbRole r : runningMasters) {
      waiters.add(RoleCommandWaitCmdWork.of(r, waitFor));
    }
    return CmdStep.of(
            SeqCmdWork.of(CmdStep.of(PollingWaitCmdWork.of(
                            ScatterCmdWork.of(waiters)),
                                     MessageWithArgs.of("message.command.scatterRoleWait.waitStep",
                                                        Joiner.on('/').join(waitFor))),
                          getMonitorSteps(service, slaves, runningMasters, metaData)));
  }


  /**
   * Builds one work per commissioned slave and scatters them, so the slaves are monitored, marked
   * and stopped in parallel rather than one after another.
   */
  private CmdStep getMonitorSteps(DbService service,
                                  List<DbRole> slaves,
                                  List<DbRole> runningMasters,
      DecommissionMetadata metaData) {
    List<CmdWork> cmdWorks = Lists.newArrayList();
    for (DbRole slave : slaves) {
      cmdWorks.add(getMonitorRoleWork(service, slave, runningMasters, metaData));
    }
    return CmdStep.of(ScatterCmdWork.of(cmdWorks),
                      MessageWithArgs.of("message.command.scatterRoleWait.cmdStep", "Offline Role"));
  }

  /**
   * Per slave, in order: the masters run the monitor command, the role is marked finished through
   * UpdateStateCmdWork with starting=false, then the role is sent Stop.
   */
  private CmdWork getMonitorRoleWork(DbService service,
      DbRole slave,
      List<DbRole> runningMasters,
      DecommissionMetadata metaData) {
    return SeqCmdWork.of(
        getMonitorRoleStep(service, slave, runningMasters, metaData),
        getUpdateStateStep(service, ImmutableList.of(slave.getId()), false, metaData),
        CmdStep.of(ExecRoleCmdWork.of(slave, "Stop", BasicCmdArgs.of(), true)));
  }

  /**
   * The step timeout comes from the OFFLINE_COMMAND_TIMEOUT parameter in seconds and is converted
   * to milliseconds; for example 600 becomes 600000 ms.
   */
  private CmdStep getMonitorRoleStep(DbService service,
                                     DbRole slave,
                                     List<DbRole> runningMasters,
                                     DecommissionMetadata metaData) {
    long transitionTimeout = sdp.getScmParamTrackerStore().get(ScmParams.OFFLINE_COMMAND_TIMEOUT);
    List<CmdWork> cmdWorks = Lists.newArrayList();
    // Each running master receives the monitor command with the slave's id, as a string, as its
    // only argument.
    for (DbRole r : runningMasters) {
      cmdWorks.add(ExecRoleCmdWork.of(r,
          metaData.monitorOfflineCommandName,
          BasicCmdArgs.of(slave.getId().toString())));
    }
    return CmdStep.of(ScatterCmdWork.of(cmdWorks),
                      MessageWithArgs.of(I18nKeys.OFFLINE_STEP_MONITOR_DESCRIPTION,
                                         slave.getDisplayName()),
                      false,
                      TimeUnit.SECONDS.toMillis(transitionTimeout)
                      );
  }

  /**
   * Picks the singular message with the role's display name for one id; for more ids it uses the
   * raw enum name, not the humanized one. A single id must belong to the given service, since it
   * is looked up there.
   */
  private CmdStep getUpdateStateStep(DbService service,
      List<Long> slaveIds, Boolean starting, DecommissionMetadata metaData) {
    String slaveRoleType = metaData.slaveRoleType.name();
    MessageWithArgs msg;
    if (slaveIds.size() == 1) {
      DbRole slave = service.getRoleWithId(slaveIds.get(0));
      msg = MessageWithArgs.of(I18nKeys.OFFLINE_STEP_MARK_ROLE_OFFLINE_DESCRIPTION,
             slave.getDisplayName());
    } else {
      msg = MessageWithArgs.of(I18nKeys.OFFLINE_STEP_MARK_ROLES_OFFLINE_DESCRIPTION,
          metaData.slaveRoleType.name());
    }
    return CmdStep.of(
        UpdateStateCmdWork.of(slaveRoleType, service, slaveIds, starting),
        msg);
  }

  /**
   * Infix used by the base class when it builds message keys for this command.
   */
  @Override
  protected String getMsgKeyInfix() {
    return "offline";
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.offline.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.offline.help",
                  Humanize.humanizeServiceType(sh.getServiceType()),
                  Humanize.humanizeRoleType(slaveRoleType.name()));
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.offline.error.unavailable",
                              Humanize.humanizeRoleType(slaveRoleType.name()));
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.OFFLINE;
  }

  /**
   * Authority the caller must hold to run this command.
   */
  @Override
  public String getAuthority() {
    return "AUTH_DECOMMISSION_OTHER";
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  /**
   * Availability depends only on the offline check made with sdp and sh; the service argument does
   * not affect the result.
   */
  @Override
  public boolean isAvailable(DbService service) {
    if (HdfsServiceHandler.isOfflineEnabled(sdp, sh)) {
      return true;
    }
    return false;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.OFFLINE_CMD_5_14;
  }

  /**
   * Adds the slaves to the service's offline list. It keeps ids and strings only, so it can be
   * rebuilt from JSON; the DbBaseId annotations tag slaveIds as role ids and serviceId as a
   * service id.
   */
  @VisibleForTesting
  static class OfflineCommandUpdateOfflineListCmdWork extends AbstractCmdWork {
    @DbBaseId(DbBaseId.IdType.ROLE_ID)
    private List<Long> slaveIds;

    @DbBaseId(DbBaseId.IdType.SERVICE_ID)
    private Long serviceId;

    private String slaveRoleType;
    private Long timeout;

    @JsonCreator
    OfflineCommandUpdateOfflineListCmdWork(
        @JsonProperty("serviceId") Long serviceId,
        @JsonProperty("slaveRoleType") String slaveRoleType,
        @JsonProperty("slaveIds") List<Long> slaveIds,
        @JsonProperty("timeout") Long timeout) {
      this.serviceId = serviceId;
      this.slaveRoleType = slaveRoleType;
      this.slaveIds = slaveIds;
      this.timeout = timeout;
    }

    /**
     * Reloads the service and its roles by id, then resolves the handler from the registry and
     * casts it to DecommissionableServiceHandler. A handler of another type fails with
     * ClassCastException.
     */
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      CmfEntityManager em = ctx.getCmfEM();
      DbService service = em.findService(serviceId);
      ServiceHandler sh = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);
      // Called with isOffline true and the timeout in milliseconds; the default 14400 seconds
      // becomes 14400000 ms.
      CommissionHelpers.updateOfflineList(
          (DecommissionableServiceHandler) sh,
          ctx.getServiceDataProvider(),
          em,
          "offline",
          service,
          em.findRoles(slaveIds),
          true, // isOffline
          TimeUnit.SECONDS.toMillis(timeout));
      return WorkOutputs.success(I18nKeys.OFFLINE_STEP_UPDATEOFFLINELIST_SUCCESS.getKey(),
          Humanize.humanizeRoleType(slaveRoleType));
    }

    /**
     * Takes a primitive long, so a null timeout cannot enter through this factory; it is boxed
     * into the Long field.
     */
    public static OfflineCommandUpdateOfflineListCmdWork of(Long serviceId,
                                                            String slaveRoleType,
                                                            List<Long> slaveIds,
                                                            long timeout) {
      return new OfflineCommandUpdateOfflineListCmdWork(serviceId, slaveRoleType, slaveIds, timeout);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.OFFLINE_STEP_UPDATEOFFLINELIST_DESCRIPTION,
           Humanize.humanizeRoleType(slaveRoleType));
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    @VisibleForTesting
    List<Long> getSlaveIds() {
      return slaveIds;
    }

    @VisibleForTesting
    Long getServiceId() {
      return serviceId;
    }

    @VisibleForTesting
    String getSlaveRoleType() {
      return slaveRoleType;
    }

    @VisibleForTesting
    Long getTimeout() {
      return timeout;
    }
  }

  /**
   * Command to update the {@link OperationsManager} with the state of
   * being offline for the given list of slave role ids.
   */
  @VisibleForTesting
  static class UpdateStateCmdWork extends AbstractCmdWork {
    /**
     * Ids of the roles to update; the list size also picks the singular or plural message keys.
     */
    @DbBaseId(DbBaseId.IdType.ROLE_ID)
    private final List<Long> slaveIds;
    private final Boolean starting;
    private final String roleNameOrType;

    @JsonCreator
    public UpdateStateCmdWork(
        @JsonProperty("slaveIds") List<Long> slaveIds,
        @JsonProperty("starting") Boolean starting,
        @JsonProperty("roleNameOrType") String roleNameOrType) {
      this.slaveIds = slaveIds;
      this.starting = starting;
      this.roleNameOrType = roleNameOrType;
    }

    /**
     * starting=true calls startOfflining on each role and false calls finishOfflining; because
     * starting is a Boolean, a null value would throw NullPointerException when unboxed.
     */
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      CmfEntityManager em = ctx.getCmfEM();
      OperationsManager om = ctx.getServiceDataProvider().getOperationsManager();
      for (DbRole r : em.findRoles(slaveIds)) {
        if (starting) {
          om.startOfflining(em, r);
        } else {
          om.finishOfflining(em, r);
        }
      }
      return WorkOutputs.success(getSuccessMsg().getKey(), roleNameOrType);
    }

    /**
     * Same size rule as in the factory: exactly one id gives the singular key, and any other
     * count, including zero, gives the plural key.
     */
    private I18nKey getSuccessMsg() {
      if (slaveIds.size() == 1) {
        return I18nKeys.OFFLINE_STEP_MARK_ROLE_OFFLINE_SUCCESS;
      } else {
        return I18nKeys.OFFLINE_STEP_MARK_ROLES_OFFLINE_SUCCESS;
      }
    }

    private I18nKey getDescription() {
      if (slaveIds.size() == 1) {
        return I18nKeys.OFFLINE_STEP_MARK_ROLE_OFFLINE_DESCRIPTION;
      } else {
        return I18nKeys.OFFLINE_STEP_MARK_ROLES_OFFLINE_DESCRIPTION;
      }
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(getDescription(), roleNameOrType);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    /**
     * roleNameOrType becomes the single role's display name when one id is given, otherwise the
     * role type string; for example ids [7] give role 7's name, while [7, 8] give the type name.
     */
    public static UpdateStateCmdWork of(// The slave role type.
                                        String slaveRoleType,
                                        // The service context
                                        DbService service,
                                        // The slave ids of the roles to offline.
                                        List<Long> slaveIds,
                                        // Marks roles as starting offline List
                                        Boolean starting) {
      String roleNameOrType = slaveRoleType;
      if (slaveIds.size() == 1) {
        DbRole slave = service.getRoleWithId(slaveIds.get(0));
        roleNameOrType = slave.getDisplayName();
      }
      return new UpdateStateCmdWork(slaveIds, starting, roleNameOrType);
    }

    @VisibleForTesting
    List<Long> getSlaveIds() {
      return slaveIds;
    }

    @VisibleForTesting
    Boolean getStarting() {
      return starting;
    }

    @VisibleForTesting
    String getRoleNameOrType() {
      return roleNameOrType;
    }
  }


  /**
   * Cleanup work that treats slaves still in OFFLINING as not offline and takes them back off the
   * offline list; it runs in the cleanup sequence after the main steps.
   */
  @VisibleForTesting
  static class OfflineFinallyResetBlacklistCmdWork extends AbstractCmdWork {
    private final Long serviceId;
    private final String slaveRoleType;
    @DbBaseId(DbBaseId.IdType.ROLE_ID)
    private final List<Long> slaveIds;

    @JsonCreator
    public OfflineFinallyResetBlacklistCmdWork(
        @JsonProperty("serviceId") Long serviceId,
        @JsonProperty("slaveRoleType") String slaveRoleType,
        @JsonProperty("slaveIds") List<Long> slaveIds) {
      this.serviceId = serviceId;
      this.slaveRoleType = slaveRoleType;
      this.slaveIds = slaveIds;
    }

    /**
     * For example, with three slaves of which one is still OFFLINING, only that one is passed to
     * updateOfflineList with isOffline false and no timeout, and the bag gets "true". If none are
     * offlining the list is left alone and the bag gets "false".
     */
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      CmfEntityManager em = ctx.getCmfEM();
      DbService service = em.findService(serviceId);
      ServiceHandler sh = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(service);

      List<DbRole> roles = new ArrayList<DbRole>();
      List<DbRole> slaveRoles = Util.sortRolesByHostNames(em.findRoles(slaveIds));
      for (DbRole slave : slaveRoles) {
        if (slave.getCommissionState() == CommissionState.OFFLINING) {
          roles.add(slave);
          LOG.info("Found " + slave.getName() + " not offline, will recommission");
        }
      }

      if (!roles.isEmpty()) {
        CommissionHelpers.updateOfflineList(
            (DecommissionableServiceHandler) sh,
            ctx.getServiceDataProvider(),
            em,
            "offline",
            service,
            roles,
            false,  // isOffline
            null);  // timeout
      }

      // Written on every run, even when nothing changed, so the later conditional always finds a
      // defined value for the key.
      ctx.putIntoBag(REFRESH_REQUIRED, Boolean.valueOf(!roles.isEmpty()).toString());
      // Reports OFFLINE_SUCCESS whether or not any role was reset.
      return WorkOutputs.success(I18nKeys.OFFLINE_SUCCESS.getKey(),
          Humanize.humanizeRoleType(slaveRoleType));
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.OFFLINE_FINALLY_RESET_OFFLINELIST_DESCRIPTION);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    public static OfflineFinallyResetBlacklistCmdWork of(Long serviceId,
                                                         String slaveRoleType,
                                                         List<Long> slaveIds) {
      return new OfflineFinallyResetBlacklistCmdWork(serviceId, slaveRoleType, slaveIds);
    }

    @VisibleForTesting
    Long getServiceId() {
      return serviceId;
    }

    @VisibleForTesting
    String getSlaveRoleType() {
      return slaveRoleType;
    }

    @VisibleForTesting
    List<Long> getSlaveIds() {
      return slaveIds;
    }
  }

  /**
   * Recommissions slaves still in OFFLINING through OperationsManager; it is only reached inside
   * the conditional block, after the running masters have been refreshed.
   */
  @VisibleForTesting
  static class OfflineFinallyResetRoleDecommisionStateCmdWork extends AbstractCmdWork {
    private final String slaveRoleType;
    @DbBaseId(DbBaseId.IdType.ROLE_ID)
    private final List<Long> slaveIds;

    @JsonCreator
    public OfflineFinallyResetRoleDecommisionStateCmdWork(
        @JsonProperty("slaveRoleType") String slaveRoleType,
        @JsonProperty("slaveIds") List<Long> slaveIds) {
      this.slaveRoleType = slaveRoleType;
      this.slaveIds = slaveIds;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      CmfEntityManager em = ctx.getCmfEM();
      OperationsManager om = ctx.getServiceDataProvider().getOperationsManager();

      List<DbRole> roles = new ArrayList<DbRole>();
      // The state is read again here rather than passed from the previous work, so roles that left
      // OFFLINING in the meantime are not recommissioned.
      List<DbRole> slaveRoles = Util.sortRolesByHostNames(em.findRoles(slaveIds));
      for (DbRole slave : slaveRoles) {
        if (slave.getCommissionState() == CommissionState.OFFLINING) {
          roles.add(slave);
        }
      }

      if (!roles.isEmpty()) {
        for (DbRole r : roles) {
          om.recommission(em, r);
        }
      }
      return WorkOutputs.success(I18nKeys.OFFLINE_SUCCESS.getKey(),
                                 Humanize.humanizeRoleType(slaveRoleType));
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.OFFLINE_FINALLY_RESET_COMMISSION_STATE_DESCRIPTION);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    public static OfflineFinallyResetRoleDecommisionStateCmdWork of(String slaveRoleType,
                                                         List<Long> slaveIds) {
      return new OfflineFinallyResetRoleDecommisionStateCmdWork(slaveRoleType, slaveIds);
    }

    @VisibleForTesting
    String getSlaveRoleType() {
      return slaveRoleType;
    }

    @VisibleForTesting
    List<Long> getSlaveIds() {
      return slaveIds;
    }
  }
  
  /**
   * Marks the command as internal to the command framework.
   */
  @Override
  public boolean isInternal() {
    return true;
  }
}
