/*
 * An immutable value for one check outcome, built by the ok, warning and error factories. Equality
 * covers all four fields. compareTo gives the order used where results are kept in TreeSets, such
 * as the report's innermost sets. A message is compared by its id and then by its arguments
 * rendered as a string, since the ordering never compares MessageWithArgs objects themselves.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.util.Arrays;

/**
 * The outcome of one pre-upgrade check on one context (a role, or a service): which check, how
 * severe, and the message describing it. Results travel between commands as JSON.
 */
public class PreUpgradeCheckResult implements Comparable<PreUpgradeCheckResult> {

  /**
   * The severity of a result, least severe first: the merger takes the highest ordinal as the
   * level of a check.
   */
  public enum State {
    /**
     * Ordering.natural on this enum follows declaration order, so OK sorts before WARNING and
     * ERROR. Reordering the constants changes both result ordering and severity.
     */
    OK,
    WARNING,
    ERROR
  }

  private final PreUpgradeCheckContext context;
  private final CheckInfo checkInfo;
  private final State state;
  private final MessageWithArgs description;

  /**
   * Jackson builds results from JSON through these property names, so renaming one stops earlier
   * JSON from being read back.
   */
  @JsonCreator
  public PreUpgradeCheckResult(@JsonProperty("context") PreUpgradeCheckContext context,
      @JsonProperty("checkInfo") CheckInfo checkInfo,
      @JsonProperty("state") State state,
      @JsonProperty("description") MessageWithArgs description) {
    this.context = context;
    this.checkInfo = checkInfo;
    this.state = state;
    this.description = description;
  }

  public static PreUpgradeCheckResult ok(PreUpgradeCheckContext context, CheckInfo checkInfo,
      MessageWithArgs description) {
    return new PreUpgradeCheckResult(context, checkInfo, State.OK, description);
  }

  public static PreUpgradeCheckResult warning(PreUpgradeCheckContext context,
      CheckInfo checkInfo, MessageWithArgs description) {
    return new PreUpgradeCheckResult(context, checkInfo, State.WARNING, description);
  }

  public static PreUpgradeCheckResult error(PreUpgradeCheckContext context, CheckInfo checkInfo,
      MessageWithArgs description) {
    return new PreUpgradeCheckResult(context, checkInfo, State.ERROR, description);
  }

  public PreUpgradeCheckContext getContext() {
    return context;
  }

  public CheckInfo getCheckInfo() {
    return checkInfo;
  }

  public State getState() {
    return state;
  }

  public MessageWithArgs getDescription() {
    return description;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PreUpgradeCheckResult that = (PreUpgradeCheckResult) o;
    return Objects.equal(context, that.context)
        && Objects.equal(checkInfo, that.checkInfo)
        && state == that.state
        && Objects.equal(description, that.description);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(context, checkInfo, state, description);
  }

  /**
   * Orders by context, check, state and then message; nulls sort last.
   */
  @Override
  public int compareTo(PreUpgradeCheckResult that) {
    // ComparisonChain stops at the first field that differs, so a later field only breaks ties.
    return ComparisonChain.start()
        .compare(context, that.context, Ordering.natural().nullsLast())
        .compare(checkInfo, that.checkInfo, Ordering.natural().nullsLast())
        .compare(state, that.state, Ordering.natural().nullsLast())
        .compare(messageId(), that.messageId(), Ordering.natural().nullsLast())
        .compare(messageArgs(), that.messageArgs(), Ordering.natural().nullsLast())
        .result();
  }

  /**
   * A result with no description yields null here, so it sorts after every result that has one.
   */
  private String messageId() {
    return description == null ? null : description.messageId;
  }

  /**
   * The arguments are compared as text rather than element by element, so ["10"] renders as "[10]"
   * and sorts before "[9]", because '1' comes before '9'.
   */
  private String messageArgs() {
    return description == null || description.args == null
        ? null : Arrays.toString(description.args);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("context", context)
        .add("checkInfo", checkInfo)
        .add("state", state)
        .add("description", description)
        .toString();
  }
}
