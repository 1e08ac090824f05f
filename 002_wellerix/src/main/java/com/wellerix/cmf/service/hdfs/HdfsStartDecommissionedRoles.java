/*
 * Builds a two-step sequential command that starts the target slave roles that are not
 * commissioned and then runs a service-level wait for their recommissioning. constructWork checks
 * the arguments, rejects any target whose role type differs from the handler's decommission slave
 * role type, and collects the roles whose state is not COMMISSIONED. The start step scatters a
 * BringUpDecommissionedRole role command over those roles, skipping any the current user lacks
 * power-state authority for or whose handler lacks that command. The wait step runs
 * "HdfsDnLiveWaitCommandForRecommission" on the service with the same role set.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Starts the decommissioned slave roles, then waits for them to recommission.
 */
public class HdfsStartDecommissionedRoles extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "HdfsStartDecommissionedRolesCommand";

  /**
   * Each constant pairs a message key with its argument count; WRONG_ROLE_TYPE takes one argument,
   * the humanized slave role type.
   */
  public enum I18nKeys implements I18nKey {
    WRONG_ROLE_TYPE("message.recommission.error.wrongRoleType", 1),
    START_DECOMMISSIONED_ROLES("message.recommission.start_decommissioned_roles", 0),
    DATANODES_ALREADY_RUNNING("message.recommission.error.datanodes.already.running", 0);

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

  private static final String MSG_KEY_INFIX = "recommission.start_decommissioned_roles";
  private HdfsServiceHandler sh;

  protected HdfsStartDecommissionedRoles(HdfsServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args) throws CmdNoopException {
    List<CmdStep> steps = new ArrayList<CmdStep>();
    List<String> arguments = args.getArgs();

    // The service and a non-empty targetRoles set are required, and no free-form arguments are
    // accepted: a null or empty args list passes, anything else throws IllegalArgumentException.
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(args.targetRoles);
    Preconditions.checkArgument(!args.targetRoles.isEmpty());
    Preconditions.checkArgument(arguments == null || arguments.isEmpty());
    Set<DbRole> roles = args.targetRoles;
    // The slave role type comes from the handler's decommission metadata, so the accepted role
    // type is set by the service handler, not by this command.
    String slaveRoleType = sh.getDecommissionMetadata().slaveRoleType.name();
    List<Long> roleIds = Lists.newArrayList();
    List<Long> slaveIds = Lists.newArrayList();
    Set<DbRole> slaveRoles = Sets.newHashSet();

    for (DbRole role : roles) {
      // The check throws on the first target of the wrong type, so a mixed set builds no work at
      // all, even for its valid roles.
      if (!slaveRoleType.equals(role.getRoleType())) {
        throw new CmdNoopException(MessageWithArgs.of(
            I18nKeys.WRONG_ROLE_TYPE.getKey(), Humanize.humanizeRoleType(slaveRoleType)));
      }

      // Example: with two DataNodes targeted, one COMMISSIONED and one in any other state, only
      // the second goes into slaveRoles and gets started and waited for.
      if (role.getCommissionState() != CommissionState.COMMISSIONED) {
        slaveIds.add(role.getId());
        slaveRoles.add(role);
      }
      roleIds.add(role.getId());
    }

    // 1) start decommissioned roles;
    steps.add(getStartDecommissionedRolesStep(service, slaveRoles));

    // 2) wait for the recommissioning to complete;
    steps.add(getRecommissionCommandWaitStep(service, "HdfsDnLiveWaitCommandForRecommission", slaveRoles));

    // SeqCmdWork runs the steps in list order, so the wait step follows the start step.
    return SeqCmdWork.of(steps);
  }

  /**
   * Builds one step that runs BringUpDecommissionedRole on each eligible slave in parallel through
   * a ScatterCmdWork, or returns null when no slave yields a step.
   */
  private CmdStep getStartDecommissionedRolesStep(DbService service, Set<DbRole> slaves) {
    List<CmdStep> cmdSteps = Lists.newArrayList();
    AuthScope authScope = Authorizer.getServiceAuthScope(service);

    for (DbRole r : slaves) {
      RoleHandler rh = sh.getRoleHandler(r.getRoleType());
      // Roles the current user may not change the power state of are skipped without error rather
      // than failing the command.
      if (!sdp.getCurrentUserManager().hasAuthority(authScope, rh.getAuthorityForPowerState())) {
        continue;
      }

      RoleCommandHandler<?> rch = rh.getRoleCommand("BringUpDecommissionedRole");
      if (rch == null) {
        continue;
      }

      // A null result from checkAvailability means the command can run on the role; any other
      // result aborts construction with DATANODES_ALREADY_RUNNING.
      if (rch.checkAvailability(r) == null) {
        CmdArgs bringUpArgs = BasicCmdArgs.of();
        cmdSteps.add(CmdStep.of(ExecRoleCmdWork.of(r, "BringUpDecommissionedRole", bringUpArgs),
                                MessageWithArgs.of(I18nKeys.START_DECOMMISSIONED_ROLES.getKey())));
      } else {
        throw new CmdWorkCreationException(MessageWithArgs.of(
                I18nKeys.DATANODES_ALREADY_RUNNING.getKey()));
      }
    }

    if (!cmdSteps.isEmpty()) {
      return CmdStep.of(ScatterCmdWork.<CmdStep>ofSteps(cmdSteps));
    }
    return null;
  }

  private CmdStep getRecommissionCommandWaitStep(DbService service, String waitCommand, Set<DbRole> slaves) {
    // The wait runs over the full slaveRoles set, including roles the start step skipped for lack
    // of authority or command.
    SvcCmdArgs args = SvcCmdArgs.of(slaves);
    return CmdStep.of(ExecSvcCmdWork.<SvcCmdArgs>of(service, waitCommand, args));
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  /**
   * Always available and marked internal, so it is meant to be run from other commands, not
   * offered on its own.
   */
  @Override
  public boolean isAvailable(DbService target) {
    return true;
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
