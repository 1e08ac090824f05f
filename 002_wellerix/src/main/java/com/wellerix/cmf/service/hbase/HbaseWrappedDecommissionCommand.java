package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;

/**
 * Decommissions region servers the way HBase's graceful stop does, as a sequence of child
 * commands driven by update():
 * <ol>
 * <li>switch the balancer off on a running Master, so that no regions move onto the servers;</li>
 * <li>with a Master still running, run HbaseDecommission, which unloads the regions of each
 * running region server and stops it;</li>
 * <li>mark the servers decommissioned and switch the balancer back on.</li>
 * </ol>
 * Stopped region servers (or all of them, when the service is stopped) are decommissioned at
 * once, with no children. When a child fails or the command is aborted after the balancer was
 * switched off, the servers are recommissioned and the balancer is switched back on before the
 * command ends without success.
 */
public class HbaseWrappedDecommissionCommand extends AbstractServiceCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "HbaseWrappedDecommission";

  private static final String TOGGLE_BALANCER = HbaseToggleBalancerCommand.NAME;

  enum Step {
    BALANCER_OFF,
    DECOMMISSION,
    BALANCER_ON,
    DONE
  }

  /** The command's progress, kept as its internal state between update() calls. */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  static class State {
    Step step;
    /** The region servers being decommissioned. */
    List<Long> ids;
    /** The child of the current step, or -1 while none was started. */
    long childId = -1;
    /** Set once the command failed or was aborted; the balancer-on step is then a cleanup. */
    String failure;

    State() {
    }

    State(List<Long> ids) {
      this.step = Step.BALANCER_OFF;
      this.ids = ids;
    }
  }

  private final HbaseServiceHandler sh;

  public HbaseWrappedDecommissionCommand(HbaseServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service, Set<DbRole> roles,
      SvcCmdArgs args) {
    if (!HBaseDecommissionHelpers.hbaseDecommissionAvailable(sdp, service, roles)) {
      cmd.fail(I18n.t("message.command.service.hbase.hbaseWrappedDecommission.badRoleState"));
      return;
    }
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    OperationsManager om = sdp.getOperationsManager();
    Set<DbRole> running = service.hasRunningRoles()
        ? HBaseDecommissionHelpers.preProcessRegionServersBeforeDecom(em, om, roles)
        : decommissionAll(em, om, roles);
    if (running.isEmpty()) {
      cmd.succeed(I18n.t("message.decommission.success", String.valueOf(roles.size())));
      return;
    }
    List<Long> ids = Lists.newArrayList();
    for (DbRole r : running) {
      om.startDecommissioning(em, r);
      ids.add(r.getId());
    }
    cmd.setInternalStateToJson(new State(ids));
  }

  private static Set<DbRole> decommissionAll(CmfEntityManager em, OperationsManager om,
      Set<DbRole> roles) {
    for (DbRole r : roles) {
      om.startDecommissioning(em, r);
      om.finishDecommissioning(em, r);
    }
    return Sets.newHashSet();
  }

  @Override
  public void update(CmfEntityManager em, DbCommand cmd) throws CommandException {
    State state = cmd.getInternalStateFromJson(new TypeReference<State>() {});
    DbCommand child = state.childId < 0 ? null : em.findCommand(state.childId);
    if (child != null && child.isActive()) {
      return;
    }
    boolean childFailed = child != null && !child.isSuccess();
    switch (state.step) {
      case BALANCER_OFF:
        if (child == null) {
          startBalancerToggle(em, cmd, state, "false");
        } else if (childFailed) {
          // The balancer was not switched off, so there is nothing to undo but the state.
          recommission(em, state);
          CommandHelpers.failCmd(cmd,
              I18n.t("message.command.service.hbase.hbaseWrappedDecommission.balancerFailed"));
        } else {
          state.step = Step.DECOMMISSION;
          state.childId = -1;
          startDecommission(em, cmd, state);
        }
        break;
      case DECOMMISSION:
        if (childFailed) {
          cleanUp(em, cmd, state,
              I18n.t("message.command.service.hbase.hbaseWrappedDecommission.failed"));
        } else {
          OperationsManager om = sdp.getOperationsManager();
          for (DbRole r : em.findRoles(state.ids)) {
            om.finishDecommissioning(em, r);
          }
          state.step = Step.BALANCER_ON;
          state.childId = -1;
          startBalancerToggle(em, cmd, state, "true");
        }
        break;
      case BALANCER_ON:
        state.step = Step.DONE;
        if (state.failure != null) {
          CommandHelpers.failCmd(cmd, state.failure);
        } else if (childFailed) {
          CommandHelpers.failCmd(cmd,
              I18n.t("message.command.service.hbase.hbaseWrappedDecommission.balancerFailed"));
        } else {
          cmd.succeed(I18n.t("message.decommission.success", String.valueOf(state.ids.size())));
        }
        break;
      default:
        throw new CommandException("Unknown step " + state.step);
    }
    cmd.setInternalStateToJson(state);
  }

  /**
   * Aborts the running child. Once the balancer was switched off, the command stays active until
   * it is switched on again.
   */
  @Override
  public void abort(DbCommand cmd) throws CommandException {
    CommandHelpers.recursiveAbortNoFinish(sdp, cmd);
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    State state = cmd.getInternalStateFromJson(new TypeReference<State>() {});
    if (state == null || state.step == Step.DONE) {
      cmd.finish(com.wellerix.cmf.model.Enums.CommandState.CANCELLED, false, "Aborted command");
      return;
    }
    String message = I18n.t("message.command.service.hbase.hbaseWrappedDecommission.aborted");
    if (state.step == Step.BALANCER_OFF) {
      recommission(em, state);
      cmd.finish(com.wellerix.cmf.model.Enums.CommandState.CANCELLED, false, message);
      return;
    }
    if (state.step == Step.BALANCER_ON) {
      // The toggle child was aborted as well; switch the balancer on again, its end finishes
      // the command.
      state.failure = message;
      state.childId = -1;
      startBalancerToggle(em, cmd, state, "true");
    } else {
      cleanUp(em, cmd, state, message);
    }
    cmd.setInternalStateToJson(state);
  }

  /** Puts the servers back in service and switches the balancer back on. */
  private void cleanUp(CmfEntityManager em, DbCommand cmd, State state, String failure) {
    recommission(em, state);
    state.failure = failure;
    state.step = Step.BALANCER_ON;
    state.childId = -1;
    startBalancerToggle(em, cmd, state, "true");
  }

  private void recommission(CmfEntityManager em, State state) {
    OperationsManager om = sdp.getOperationsManager();
    for (DbRole r : em.findRoles(state.ids)) {
      om.recommission(em, r);
    }
  }

  private void startBalancerToggle(CmfEntityManager em, DbCommand cmd, State state,
      String on) {
    DbRole master = sh.getARunningMaster(cmd.getService());
    if (master == null) {
      noMaster(em, cmd, state);
      return;
    }
    addChild(em, cmd, state, sdp.getServiceHandlerRegistry().executeRoleCommand(master,
        TOGGLE_BALANCER, BasicCmdArgs.of(on), cmd));
  }

  private void startDecommission(CmfEntityManager em, DbCommand cmd, State state) {
    if (sh.getARunningMaster(cmd.getService()) == null) {
      noMaster(em, cmd, state);
      return;
    }
    addChild(em, cmd, state, sdp.getServiceHandlerRegistry().executeCommand(cmd.getService(),
        HbaseScatterCommands.HbaseDecommissionCommand.COMMAND_NAME,
        SvcCmdArgs.of(Sets.newHashSet(em.findRoles(state.ids))), cmd));
  }

  /** With no running Master nothing can be asked of HBase: the command ends here. */
  private void noMaster(CmfEntityManager em, DbCommand cmd, State state) {
    if (state.step != Step.BALANCER_ON) {
      recommission(em, state);
    }
    state.step = Step.DONE;
    CommandHelpers.failCmd(cmd, I18n.t("message.decommission.error.noMastersRunning",
        cmd.getService().getName()));
  }

  private static void addChild(CmfEntityManager em, DbCommand cmd, State state,
      DbCommand child) {
    cmd.getChildren().add(child);
    em.flush();
    state.childId = child.getId();
  }

  @Override
  public boolean isAvailable(DbService service) {
    return true;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hbase.hbaseWrappedDecommission.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hbase.hbaseWrappedDecommission.help");
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hbase.hbaseWrappedDecommission.unavailable");
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  /** Run by name, and wrapped by the service's DECOMMISSION command. */
  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_WRAPPED_DECOMMISSION;
  }
}
