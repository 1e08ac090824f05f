package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.AbstractGatherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

/**
 * Command output for the gather state of a scatter-gather. Handles 3
 * different states for the overall output: waiting, success, and
 * failure / abort.
 */
public class GatherInstallOutput extends AbstractGatherWorkOutput {

  /**
   * Do not make a default constructor public.
   */
  private GatherInstallOutput() {
  }

  /**
   * Copies the outputs into a new list, so later changes to the caller's iterable are not seen.
   */
  public GatherInstallOutput(Iterable<? extends WorkOutput> outs) {
    this.outs = Lists.newArrayList(outs);
  }

  @Override
  public final WorkOutputType getType() {
    // If all subchildren are successful, then the overall output is a success.
    if (getNonWaitCount(WorkOutputType.SUCCESS) == outs.size()) {
      return WorkOutputType.SUCCESS;
    }

    // If some children represent an abort, then the whole handler is aborted.
    for (WorkOutput out: this.getOutputs()) {
      // Reaching here with a child still waiting breaks the caller's contract and throws
      // IllegalStateException.
      Preconditions.checkState(!out.inWait());
      if (out.getType() == WorkOutputType.ABORTED) {
        return WorkOutputType.ABORTED;
      }
    }

    // No abort among finished, non-all-success children means failure.
    return WorkOutputType.FAILURE;
  }

  @Override
  public MessageWithArgs getMessage() {
    // Reports finished children out of total, e.g. 3 of 5 done.
    if (inWait()) {
      return MessageWithArgs.of(
          "message.command.flow.output.gather.wait",
          String.valueOf(getNonWaitCount(null)),
          String.valueOf(outs.size()));
    } else if (getNonWaitCount(WorkOutputType.SUCCESS) == outs.size()) {
      return MessageWithArgs.of(
          "message.command.flow.output.gather.msg",
          String.valueOf(outs.size()));
    }

    // Only the first non-successful child's message is shown; it stays empty if none has a
    // message.
    String msg = "";
    for (WorkOutput out: this.getOutputs()) {
      if (out.getType() != WorkOutputType.SUCCESS && out.getMessage() != null) {
        msg = I18n.t(out.getMessage());
        break;
      }
    }
    // Failed count is total minus successes, e.g. 5 outputs with 3 successes reports 2 failures.
    return MessageWithArgs.of(
        "message.command.globalHostInstall.scatter.failure",
        String.valueOf(outs.size() - getNonWaitCount(WorkOutputType.SUCCESS)),
        String.valueOf(outs.size()), msg);
  }
}
