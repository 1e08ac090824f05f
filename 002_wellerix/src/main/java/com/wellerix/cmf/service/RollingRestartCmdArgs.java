/*
 * Holds the options of a rolling restart command on top of the base service command arguments. The
 * options are slave batch size, slave failure threshold, sleep seconds, the stale-configs and
 * un-upgraded filters, role types to restart, and an upgrade range. equals and hashCode cover all
 * of these plus the base class state. toStringHelper gives a readable form, and validate returns
 * the first problem message found, or null when the options are acceptable.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Arguments for a RollingRestart command.
 */
public class RollingRestartCmdArgs extends SvcCmdArgs {
  /**
   * Defaults to 1, the smallest value validate accepts; the other numeric options default to 0,
   * which validate also accepts.
   */
  private int slaveBatchSize = 1;
  private int slaveFailCountThreshold;
  private int sleepSeconds;
  private boolean staleConfigsOnly;
  private boolean unUpgradedOnly;
  /**
   * Starts as an empty set, so leaving it unset counts as absent in validate.
   */
  private Set<String> restartRoleTypes = Sets.newHashSet();
  private UpgradeRange upgradeRange;

  public void setSlaveBatchSize(int slaveBatchSize) {
    this.slaveBatchSize = slaveBatchSize;
  }

  public void setSlaveFailCountThreshold(int slaveFailCountThreshold) {
    this.slaveFailCountThreshold = slaveFailCountThreshold;
  }

  public void setStaleConfigsOnly(boolean staleConfigsOnly) {
    this.staleConfigsOnly = staleConfigsOnly;
  }

  public void setUnUpgradedOnly(boolean unUpgradedOnly) {
    this.unUpgradedOnly = unUpgradedOnly;
  }

  public void setRestartRoleTypes(Set<String> restartRoleTypes) {
    // Stores the caller's set itself rather than a copy, so later changes to that set show through
    // this object.
    this.restartRoleTypes = restartRoleTypes;
  }

  public int getSlaveBatchSize() {
    return slaveBatchSize;
  }

  public int getSlaveFailCountThreshold() {
    return slaveFailCountThreshold;
  }

  public boolean getStaleConfigsOnly() {
    return staleConfigsOnly;
  }

  public boolean getUnUpgradedOnly() {
    return unUpgradedOnly;
  }

  public Set<String> getRestartRoleTypes() {
    return restartRoleTypes;
  }

  public int getSleepSeconds() {
    return sleepSeconds;
  }

  public void setSleepSeconds(int sleepSeconds) {
    this.sleepSeconds = sleepSeconds;
  }

  /**
   * @return the upgrade range specified in a rolling restart.
   */
  public UpgradeRange getUpgradeRange() {
    return upgradeRange;
  }

  /**
   * Sets the upgrade range for the rolling restart.
   */
  public void setUpgradeRange(UpgradeRange upgradeRange) {
    this.upgradeRange = upgradeRange;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
        .add("slaveBatchSize", slaveBatchSize)
        .add("slaveFailCountThreshold", slaveFailCountThreshold)
        .add("sleepSeconds", sleepSeconds)
        .add("staleConfigsOnly", staleConfigsOnly)
        .add("unUpgradedOnly", unUpgradedOnly)
        .add("restartRoleTypes", Joiner.on(',').join(restartRoleTypes))
        .add("upgradeRange", upgradeRange);
  }

  @Override
  public int hashCode() {
    // Includes super.hashCode() to stay consistent with equals, which also requires super.equals.
    return Objects.hashCode(super.hashCode(),
                            slaveBatchSize,
                            slaveFailCountThreshold,
                            sleepSeconds,
                            staleConfigsOnly,
                            unUpgradedOnly,
                            restartRoleTypes,
                            upgradeRange);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // An exact class comparison means an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != obj.getClass()) {
      return false;
    }
    RollingRestartCmdArgs that = (RollingRestartCmdArgs) obj;
    // Primitive fields are boxed by Objects.equal and compared by value; the set and the upgrade
    // range use their own equals.
    return super.equals(that) &&
        Objects.equal(slaveBatchSize, that.slaveBatchSize) &&
        Objects.equal(slaveFailCountThreshold, that.slaveFailCountThreshold) &&
        Objects.equal(sleepSeconds, that.sleepSeconds) &&
        Objects.equal(staleConfigsOnly, that.staleConfigsOnly) &&
        Objects.equal(unUpgradedOnly, that.unUpgradedOnly) &&
        Objects.equal(restartRoleTypes, that.restartRoleTypes) &&
        Objects.equal(upgradeRange, that.upgradeRange);
  }

  /**
   * Marked JsonIgnore so JSON mapping skips it.
   */
  @JsonIgnore
  public String validate() {

    // targetRoles is inherited from the base arguments; null and empty are treated alike.
    boolean targetRolesAbsent = (targetRoles == null || targetRoles.isEmpty());
    boolean restartRoleTypesAbsent = (restartRoleTypes == null || restartRoleTypes.isEmpty());

    // Checks run in this order and only the first failure is reported; for example, with both
    // target roles and role types set and a batch size of 0, only the both-present message is
    // returned. Giving neither roles nor role types passes this check.
    if (!targetRolesAbsent && !restartRoleTypesAbsent) {
      return I18n.t("message.rollingRestartCmdArgs.validate.bothRoleAndRoleTypesPresent");
    } else if (slaveBatchSize <= 0) {
      return I18n.t("message.rollingRestartCmdArgs.validate.invalidSlaveBatchSize");
    } else if (sleepSeconds < 0) {
      return I18n.t("message.rollingRestartCmdArgs.validate.invalidSleepSeconds");
    } else if (slaveFailCountThreshold < 0) {
      return I18n.t("message.rollingRestartCmdArgs.validate.invalidSlaveFailCountThreshold");
    } else {
      // null signals that every check passed.
      return null;
    }

  }
}
