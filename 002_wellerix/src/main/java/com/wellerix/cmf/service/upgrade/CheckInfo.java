package com.wellerix.cmf.service.upgrade;

import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

/**
 * Entity to store information about a "check" we need to do with
 * respect to service/role upgrade
 */
public class CheckInfo implements Comparable<CheckInfo> {

  // The type of the check
  public MessageWithArgs type;

  // The level of the check
  public PreUpgradeCheckResult.State level;

  /**
   * The primary constructor. Only this constructor is capable of creating an
   * instance, can be used by Jackson to create instances.
   */
  @JsonCreator
  public CheckInfo(@JsonProperty("type") MessageWithArgs type,
      @JsonProperty("level") PreUpgradeCheckResult.State level) {
    this.type = type;
    this.level = level;
  }

  public MessageWithArgs getType() {
    return type;
  }

  public void setType(MessageWithArgs type) {
    this.type = type;
  }

  public PreUpgradeCheckResult.State getLevel() {
    return level;
  }

  public void setLevel(PreUpgradeCheckResult.State level) {
    this.level = level;
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash use both fields and allow nulls, matching compareTo.
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CheckInfo that = (CheckInfo) o;
    return Objects.equal(type, that.type) &&
        Objects.equal(level, that.level);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(type, level);
  }

  public static CheckInfo of(MessageWithArgs type,
      PreUpgradeCheckResult.State level) {
    return new CheckInfo(type, level);
  }

  @Override
  public int compareTo(CheckInfo that) {
    // Orders by type, then by level; nulls sort last in each, so comparing never throws on a null
    // field.
    return ComparisonChain.start().compare(type, that.type, Ordering.natural().nullsLast())
        .compare(level, that.level, Ordering.natural().nullsLast())
        .result();
  }
}
