/*
 * Wraps one CmdStep and runs it only when a single bag entry equals an expected value. doWork
 * reads the entry from the context's bag and, depending on the result, fails, runs the step and
 * returns it as the output, or reports a skip as success. The description and the child step list
 * both come from the wrapped step. A retry builds a new conditional around the inner work's retry
 * with the same key, value and skip message.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.CompositeCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Work that is only executed if a bag key has a certain value.
 */
public class ConditionalCmdWork extends AbstractCmdWork implements CompositeCmdWork {

  protected final CmdStep cmdStep;
  private final String bagKey;
  private final String bagValue;
  /**
   * Omitted from JSON when null, in which case a generic skip message is used.
   */
  @JsonInclude(Include.NON_NULL)
  protected final String skipMsgKey;

  @JsonCreator
  protected ConditionalCmdWork(
      @JsonProperty("step") CmdStep step,
      @JsonProperty("bagKey") String bagKey,
      @JsonProperty("bagValue") String bagValue,
      @JsonProperty("skipMsgKey") String skipMsgKey) {
    this.cmdStep = step;
    this.bagKey = bagKey;
    this.bagValue = bagValue;
    this.skipMsgKey = skipMsgKey;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    String value = ctx.getFromBag(bagKey);
    // A missing bag entry is treated as an error, not as a skip.
    if (value == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.command.flow.work.conditional.bagValueNotFound", bagKey);
    } else if (value.equals(bagValue)) {
      cmdStep.doWork(ctx);
      return cmdStep;
    } else {
      // The default message carries both the found and the expected value; for example, a found
      // "no" against an expected "yes" reports both strings.
      if (skipMsgKey == null) {
        return WorkOutputs.success(
            "message.command.flow.work.conditional.skipped", value, bagValue);
      } else {
        return WorkOutputs.success(skipMsgKey);
      }
    }
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return cmdStep.getWork().getDescription(ctx);
  }

  /**
   * Does nothing on finish; results are handled by the wrapped step.
   */
  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  public CmdWork getWork() {
    return cmdStep.getWork();
  }

  public String getSkipMsgKey() {
    return skipMsgKey;
  }
  
  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // Goes through the static factory, which calls the protected constructor directly, so it
    // passes no checks on the key, value or message.
    return onBag(getWork().retry(ctx, dryRun), bagKey, bagValue, skipMsgKey);
  }

  public static CmdWork onBag(CmdWork work, String bagKey, String bagValue) {
    return onBag(work, bagKey, bagValue, null);
  }

  public static CmdWork onBag(CmdWork work, String bagKey, String bagValue, String msgKey) {
    return new ConditionalCmdWork(CmdStep.of(work), bagKey, bagValue, msgKey);
  }

  @Override
  public List<CmdStep> getSteps() {
    return Collections.singletonList(cmdStep);
  }

  @Override
  public List<ProgressSummary> getProgressSummaries(CmdWorkCtx ctx) {
    return Collections.singletonList(cmdStep.getProgressSummary(ctx));
  }

  /**
   * Ignores the given list, so the single step stays unchanged.
   */
  @Override
  public void updateSteps(List<CmdStep> steps) {
  }

  @Override
  public boolean isParallel() {
    return false;
  }

}
