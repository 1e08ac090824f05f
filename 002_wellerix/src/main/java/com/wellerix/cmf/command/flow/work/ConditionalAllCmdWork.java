/*
 * Extends the single-key conditional so that several bag keys must all hold their expected values
 * before the wrapped step runs. Keys and values are parallel lists that are compared by position.
 * Unlike the parent, a missing bag entry is not an error: it matches only when the expected value
 * is null. When any pair fails to match, the work succeeds with the skip message.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Work executed based on multiple conditions
 */
public class ConditionalAllCmdWork extends ConditionalCmdWork{

  private final List<String> bagKeys;
  private final List<String> bagValues;

  @JsonCreator
  protected ConditionalAllCmdWork(
    @JsonProperty("step") CmdStep step,
    @JsonProperty("bagKeys") List<String> bagKeys,
    @JsonProperty("bagValues") List<String> bagValues,
    @JsonProperty("skipMsgKey") String skipMsgKey) {
    // The parent's single key and value are left null, because matching here uses only the lists
    // below.
    super(step, null, null, skipMsgKey);
    Preconditions.checkNotNull(bagKeys, "Key keys cannot be null");
    Preconditions.checkNotNull(bagValues, "Key values cannot be null");
    Preconditions.checkArgument(bagKeys.size() == bagValues.size(),
      "Number of keys and values should match");
    // Keys must be non-null, but values may be null, meaning the key must be absent from the bag.
    for (int i = 0; i < bagKeys.size(); i++) {
      Preconditions.checkNotNull(bagKeys.get(i), "Key " + i + " cannot be null");
    }
    this.bagKeys = bagKeys;
    this.bagValues = bagValues;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // With empty lists every check passes, so the step always runs.
    boolean allAreMatched = true;
    allAreMatched = bagValuesMatch(ctx);
    if (allAreMatched) {
      cmdStep.doWork(ctx);
      return cmdStep;
    } else {
      return WorkOutputs.success(skipMsgKey);
    }
  }

  /**
   * Stops at the first mismatch. For example, with keys [a, b] and values [x, null], a bag holding
   * a=x with no b matches, while a bag that also holds b=y does not.
   */
  private boolean bagValuesMatch(CmdWorkCtx ctx) {
    boolean allAreMatched = true;
    String value;
    String targetValue;
    for (int i = 0; i < bagKeys.size(); i++) {
      value = ctx.getFromBag(bagKeys.get(i));
      targetValue = bagValues.get(i);
      if (value != null) {
        if (!value.equals(targetValue)) {
          allAreMatched = false;
          return allAreMatched;
        }
      } else {
        if (targetValue != null) {
          allAreMatched = false;
          return allAreMatched;
        }
      }
    }
    return allAreMatched;
  }

  /**
   * Unlike the parent factory, this one requires a skip message key, because doWork uses it for
   * every skip.
   */
  public static CmdWork onBag(CmdWork work, List<String> bagKeys, List<String> bagValues, String skipMsgKey) {
    Preconditions.checkArgument(bagKeys != null, "bagkeys cannot be null");
    Preconditions.checkArgument(bagValues != null, "bagValues cannot be null");
    Preconditions.checkArgument(bagKeys.size() == bagValues.size(), "Number of bagKeys and bagValues must match");
    Preconditions.checkArgument(skipMsgKey != null, "Skip message must be supplied");
    return new ConditionalAllCmdWork(CmdStep.of(work), bagKeys, bagValues,
      skipMsgKey);
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // Rebuilds the condition around the retried inner work, keeping the same keys, values and skip
    // message.
    return onBag(getWork().retry(ctx, dryRun), bagKeys, bagValues, skipMsgKey);
  }
}
