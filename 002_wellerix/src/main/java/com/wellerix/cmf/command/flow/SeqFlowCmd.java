package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.command.CmdExecException;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives a {@link SeqCmdWork} as the work of a command. Between runs, the
 * flow, the bag of its context and the custom result messages are kept as
 * JSON in the command's internal state. When the flow has finished, the
 * command is finished with the flow's outcome.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE,
    setterVisibility = Visibility.NONE,
    fieldVisibility = Visibility.ANY)
public class SeqFlowCmd {

  private static final Logger LOG = LoggerFactory.getLogger(SeqFlowCmd.class);

  static final String ABORTED_MSG = "Aborted command";

  @JsonIgnore
  private DbCommand cmd;
  private SeqCmdWork flow;
  private MessageWithArgs successMsg;
  private MessageWithArgs failureMsg;
  private Map<String, String> bag = Maps.newHashMap();
  private boolean aborted;

  // For JSON.
  private SeqFlowCmd() {
  }

  private SeqFlowCmd(DbCommand cmd, SeqCmdWork flow) {
    this.cmd = cmd;
    this.flow = flow;
  }

  /**
   * Starts a flow for a command that has no internal state yet.
   */
  public static SeqFlowCmd of(DbCommand cmd, SeqCmdWork flow) {
    Preconditions.checkNotNull(cmd);
    Preconditions.checkNotNull(flow);
    byte[] state = cmd.getInternalState();
    Preconditions.checkArgument(state == null || state.length == 0,
        "Command already has an internal state");
    return new SeqFlowCmd(cmd, flow);
  }

  /**
   * Reads the flow back from the command's internal state.
   */
  public static SeqFlowCmd from(DbCommand cmd) {
    Preconditions.checkNotNull(cmd);
    byte[] state = cmd.getInternalState();
    Preconditions.checkArgument(state != null && state.length > 0,
        "Command %s has no internal state", cmd.getId());
    SeqFlowCmd flowCmd = JsonUtil2.valueFromBytes(SeqFlowCmd.class, state);
    flowCmd.cmd = cmd;
    if (flowCmd.bag == null) {
      flowCmd.bag = Maps.newHashMap();
    }
    return flowCmd;
  }

  /**
   * Runs the flow of the command once more.
   */
  public static void update(DbCommand cmd, CmfEntityManager em,
      ServiceDataProvider sdp) {
    // A command without internal state holds no flow to run.
    if (hasInternalState(cmd)) {
      from(cmd).run(em, sdp);
    }
  }

  /**
   * Aborts the flow of the command.
   */
  public static void abort(DbCommand cmd, CmfEntityManager em,
      ServiceDataProvider sdp) {
    if (hasInternalState(cmd)) {
      from(cmd).abort(em, sdp);
    }
  }

  private static boolean hasInternalState(DbCommand cmd) {
    byte[] state = cmd.getInternalState();
    return state != null && state.length > 0;
  }

  /**
   * The progress of the steps of the command's flow; empty when the command
   * has no readable internal state.
   */
  public static List<ProgressSummary> getProgress(DbCommand cmd,
      CmfEntityManager em, ServiceDataProvider sdp) {
    byte[] state = cmd.getInternalState();
    if (state == null || state.length == 0) {
      return Collections.emptyList();
    }
    SeqFlowCmd flowCmd;
    try {
      flowCmd = from(cmd);
    } catch (RuntimeException e) {
      LOG.warn("Unable to read the internal state of command " + cmd.getId(), e);
      return Collections.emptyList();
    }
    return flowCmd.flow.getProgressSummaries(flowCmd.newCtx(em, sdp));
  }

  /**
   * Makes a finished command run again: the steps that succeeded are kept,
   * the others are retried. A dry run only checks that the flow can be
   * retried.
   */
  public static void prepareForRetry(DbCommand cmd, CmfEntityManager em,
      ServiceDataProvider sdp, boolean dryRun) {
    SeqFlowCmd flowCmd = from(cmd);
    CmdWorkCtx ctx = flowCmd.newCtx(em, sdp);
    SeqCmdWork retried = flowCmd.flow.retry(ctx, dryRun);
    if (dryRun) {
      return;
    }
    flowCmd.flow = retried;
    // What the works noted in the bag while being retried is kept.
    flowCmd.bag = Maps.newHashMap(ctx.getBag());
    flowCmd.aborted = false;
    cmd.setStateEnum(CommandState.STARTED);
    cmd.setActive(true);
    cmd.setSuccess(null);
    cmd.setResultMessage(null);
    cmd.setEndInstant(null);
    cmd.setInternalState(JsonUtil2.valueAsBytes(flowCmd));
  }

  public void setSuccessMsg(MessageWithArgs successMsg) {
    this.successMsg = successMsg;
  }

  public void setFailureMsg(MessageWithArgs failureMsg) {
    this.failureMsg = failureMsg;
  }

  public SeqCmdWork getFlow() {
    return flow;
  }

  public Map<String, String> getBag() {
    return ImmutableMap.copyOf(bag);
  }

  /**
   * The output of the flow.
   */
  public WorkOutput getOutput() {
    return flow;
  }

  /**
   * Runs the flow; the command is saved first if it has no id yet.
   *
   * @throws CmdExecException if the flow throws
   */
  public void run(CmfEntityManager em, ServiceDataProvider sdp) {
    if (cmd.getId() == null) {
      em.persistCommand(cmd);
    }
    CmdWorkCtx ctx = newCtx(em, sdp);
    try {
      flow.doWork(ctx);
    } catch (RuntimeException e) {
      throw new CmdExecException(e, cmd, this);
    }
    afterWork(ctx);
  }

  /**
   * Aborts the flow. A finally step still runs; the command is cancelled once
   * the flow is no longer in wait.
   *
   * @throws CmdExecException if the flow throws
   */
  public void abort(CmfEntityManager em, ServiceDataProvider sdp) {
    CmdWorkCtx ctx = newCtx(em, sdp);
    aborted = true;
    try {
      flow.onAbort(ctx);
      if (flow.inWait()) {
        flow.update(ctx);
      }
    } catch (RuntimeException e) {
      throw new CmdExecException(e, cmd, this);
    }
    afterWork(ctx);
  }

  private CmdWorkCtx newCtx(CmfEntityManager em, ServiceDataProvider sdp) {
    CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, em);
    ctx.populateBag(bag);
    return ctx;
  }

  /**
   * Saves the state in the command, then finishes the command if the flow is
   * over.
   */
  private void afterWork(CmdWorkCtx ctx) {
    bag = Maps.newHashMap(ctx.getBag());
    cmd.setInternalState(JsonUtil2.valueAsBytes(this));
    if (!flow.inWait()) {
      finish(ctx);
    }
  }

  private void finish(CmdWorkCtx ctx) {
    // The custom result messages, if set, stand in for the flow's own.
    WorkOutput out = WorkOutputs.withMessages(flow, successMsg, failureMsg);
    try {
      flow.onFinish(out, ctx);
    } catch (RuntimeException e) {
      LOG.warn("Exception in onFinish of the flow of command " + cmd.getId(), e);
    }
    if (aborted) {
      cmd.finish(CommandState.CANCELLED, false, ABORTED_MSG);
    } else {
      MessageWithArgs msg = out.getMessage();
      cmd.finish(CommandState.FINISHED, out.getType() == WorkOutputType.SUCCESS,
          msg == null ? null : I18n.t(msg));
    }
  }
}
