/*
 * Holds the arguments for a rolling cluster restart: batch size, failure threshold, sleep seconds,
 * stale-config and un-upgraded filters, role selection, redeploy flag, target services and an
 * upgrade range. toStringHelper, equals and hashCode each fold in every one of these fields
 * together with the superclass state. validate checks the fields in a fixed order and returns the
 * first localized error, or null when all checks pass. The nested RolesToInclude enum turns a
 * service handler into the set of role type names to restart, split around the role type that its
 * rolling restart provider batches.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;

public class RollingRestartClusterCmdArgs
  extends CmdArgs {

  /**
   * Defines the roles to include in the restart.
   */
  public static enum RolesToInclude {
    SLAVES_ONLY("label.slavesOnly"),
    NON_SLAVES_ONLY("label.nonSlavesOnly"),
    ALL_ROLES("label.allRoles");

    private final String displayKey;

    private RolesToInclude(String displayKey) {
      this.displayKey = displayKey;
    }

    public String getDisplayKey() {
      return displayKey;
    }

    /**
     * Only the single role type reported by the rolling restart provider counts as the batch role.
     * For role types X, Y and Z with Y batched, SLAVES_ONLY yields {Y}, NON_SLAVES_ONLY yields
     * {X,Z} and ALL_ROLES yields {X,Y,Z}.
     */
    public Set<String> toRoleTypes(ServiceHandler sh) {
      Set<String> roleTypes = Sets.newHashSet();
      for (RoleHandler rh : sh.getRoleHandlers()) {
        boolean isBatchRole = rh.getRoleName().equals(
          sh.getRollingRestartProvider().getRoleTypeForBatchRestart());

        // && binds tighter than ||, so this skips non-batch roles under SLAVES_ONLY and batch
        // roles under NON_SLAVES_ONLY; ALL_ROLES never skips.
        if (this.equals(SLAVES_ONLY) && !isBatchRole ||
            this.equals(NON_SLAVES_ONLY) && isBatchRole) {
          continue;
        }
        roleTypes.add(rh.getRoleName());
      }
      return roleTypes;
    }
  };

  /**
   * The default of 1 already satisfies validate's positive-size check, and rolesToInclude defaults
   * to SLAVES_ONLY.
   */
  private int slaveBatchSize = 1;
  /**
   * This field and sleepSeconds default to 0, which validate accepts since it only rejects
   * negatives.
   */
  private int slaveFailCountThreshold;
  private int sleepSeconds;
  private boolean staleConfigsOnly;
  private boolean unUpgradedOnly;
  private RolesToInclude rolesToInclude = RolesToInclude.SLAVES_ONLY;
  private boolean redeployClientConfigs;
  private Set<Long> targetServices;
  private UpgradeRange upgradeRange;

  /**
   * Starts with an empty target set, so validate rejects a freshly built instance until targets
   * are supplied; the inherited args list is also initialized here.
   */
  public RollingRestartClusterCmdArgs() {
    targetServices = Sets.newHashSet();
    args = Lists.newArrayList();
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
           .add("slaveBatchSize", slaveBatchSize)
           .add("slaveFailCountThreshold", slaveFailCountThreshold)
           .add("sleepSeconds", sleepSeconds)
           .add("staleConfigsOnly", staleConfigsOnly)
           .add("unUpgradedOnly", unUpgradedOnly)
           .add("redeployClientConfigs", redeployClientConfigs)
           .add("rolesToInclude", rolesToInclude)
           .add("targetServices", targetServices)
           .add("upgradeRange", upgradeRange);
  }

  @Override
  public int hashCode() {
    // Includes super.hashCode so the result stays consistent with equals, which also defers to the
    // superclass first.
    return Objects.hashCode(
        super.hashCode(),
        slaveBatchSize,
        slaveFailCountThreshold,
        sleepSeconds,
        staleConfigsOnly,
        unUpgradedOnly,
        redeployClientConfigs,
        rolesToInclude,
        targetServices,
        upgradeRange);
  }

  @Override
  public boolean equals(Object obj) {
    // A false result from the superclass comparison settles the answer before any field of obj is
    // read.
    if (!super.equals(obj)) {
      return false;
    }

    RollingRestartClusterCmdArgs that = (RollingRestartClusterCmdArgs) obj;
    // Objects.equal boxes the primitive fields and compares their values, with null-safe handling
    // for the object fields.
    return Objects.equal(slaveBatchSize, that.slaveBatchSize) &&
        Objects.equal(slaveFailCountThreshold, that.slaveFailCountThreshold) &&
        Objects.equal(sleepSeconds, that.sleepSeconds) &&
        Objects.equal(staleConfigsOnly, that.staleConfigsOnly) &&
        Objects.equal(unUpgradedOnly, that.unUpgradedOnly) &&
        Objects.equal(redeployClientConfigs, that.redeployClientConfigs) &&
        Objects.equal(rolesToInclude, that.rolesToInclude) &&
        Objects.equal(targetServices, that.targetServices) &&
        Objects.equal(upgradeRange, that.upgradeRange);
  }

  public int getSlaveBatchSize() {
    return slaveBatchSize;
  }

  public void setSlaveBatchSize(int slaveBatchSize) {
    this.slaveBatchSize = slaveBatchSize;
  }

  public int getSlaveFailCountThreshold() {
    return slaveFailCountThreshold;
  }

  public void setSlaveFailCountThreshold(int slaveFailCountThreshold) {
    this.slaveFailCountThreshold = slaveFailCountThreshold;
  }

  public int getSleepSeconds() {
    return sleepSeconds;
  }

  public void setSleepSeconds(int sleepSeconds) {
    this.sleepSeconds = sleepSeconds;
  }

  public boolean isStaleConfigsOnly() {
    return staleConfigsOnly;
  }

  public void setStaleConfigsOnly(boolean staleConfigsOnly) {
    this.staleConfigsOnly = staleConfigsOnly;
  }

  public boolean isUnUpgradedOnly() {
    return unUpgradedOnly;
  }

  public void setUnUpgradedOnly(boolean unUpgradedOnly) {
    this.unUpgradedOnly = unUpgradedOnly;
  }

  public boolean isRedeployClientConfigs() {
    return redeployClientConfigs;
  }

  public void setRedeployClientConfigs(boolean redeployClientConfigs) {
    this.redeployClientConfigs = redeployClientConfigs;
  }

  public RolesToInclude getRolesToInclude() {
    return rolesToInclude;
  }

  public void setRolesToInclude(RolesToInclude rolesToInclude) {
    this.rolesToInclude = rolesToInclude;
  }

  public Set<Long> getTargetServices() {
    return targetServices;
  }

  /**
   * Accepts null; validate treats null and empty alike.
   */
  public void setTargetServices(Set<Long> targetServices) {
    this.targetServices = targetServices;
  }

  public UpgradeRange getUpgradeRange() {
    return upgradeRange;
  }

  public void setUpgradeRange(UpgradeRange upgradeRange) {
    this.upgradeRange = upgradeRange;
  }

  /**
   * Excluded from JSON so the validation message is never serialized as a property.
   */
  @JsonIgnore
  public String validate() {
    boolean targetServicesAbsent =
      targetServices == null || targetServices.isEmpty();
    // Checks run in order and stop at the first failure: empty targets together with a batch size
    // of 0 reports only the missing-services message.
    if (targetServicesAbsent) {
      return I18n
          .t("message.rollingRestartClusterCmdArgs.validate.noServicesSpecified");
    } else if (slaveBatchSize <= 0) {
      // Batch size must be at least 1, whereas sleep seconds and the failure threshold may be 0.
      return I18n.t("message.rollingRestartCmdArgs.validate.invalidSlaveBatchSize");
    } else if (sleepSeconds < 0) {
      return I18n.t("message.rollingRestartCmdArgs.validate.invalidSleepSeconds");
    } else if (slaveFailCountThreshold < 0) {
      return I18n.t("message.rollingRestartCmdArgs.validate.invalidSlaveFailCountThreshold");
    }

    // Null means the arguments passed every check.
    return null;
  }
}
