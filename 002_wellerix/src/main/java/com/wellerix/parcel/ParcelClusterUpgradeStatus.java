/*
 * Determines which of the given parcels a cluster could upgrade to from its current CDH release,
 * using the upgrade handler registry. The factory `of` creates the instance and evaluates every
 * parcel at once, filling a set that `clusterNeedsUpgrading` then answers from; no other method
 * adds to that set.
 */
package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
Helper class used to determine if any upgradeable parcels exist.
 */
public class ParcelClusterUpgradeStatus {
  static Logger LOG = LoggerFactory.getLogger(ParcelClusterUpgradeStatus.class);

  private final DbCluster dbCluster;
  private final UpgradeHandlerRegistry uhr;

  // Parcels the cluster could upgrade to
  private final Set<ProductVersion> parcelsNeedingUpgrade = Sets.newHashSet();

  /**
   * List of product names for which we'll check for upgrades.
   */
  private final Set<String> productsToCheck = ImmutableSet.of("CDH");

  private final List<MessageWithArgs> warnings = Lists.newArrayList();

  private ParcelClusterUpgradeStatus(DbCluster dbCluster, UpgradeHandlerRegistry uhr) {
    this.dbCluster = dbCluster;
    this.uhr = uhr;
  }

  private void evaluateParcel(ProductVersion pv) {
    Preconditions.checkNotNull(pv);

    // Only products in `productsToCheck` (just "CDH") are compared, so any other product is never
    // recorded and `clusterNeedsUpgrading` returns false for it.
    if (!productsToCheck.contains(pv.product)) {
      LOG.debug(String.format("Skipping upgrade check for product %s", pv.product));
      return;
    }

    Release fromRelease = dbCluster.getCdhVersion();
    Release toRelease;
    // A version that fails to parse is logged and skipped rather than thrown, so one malformed
    // parcel does not abort the loop in `of`.
    try {
      toRelease = Release.parse(pv.product, pv.version);
    } catch (Exception e) {
      LOG.debug(String.format("Skipping upgrade check for invalid parcel %s-%s",
              pv.product, pv.version));
      return;
    }

    UpgradeHandlerRegistry.UpgradeAvailability availability = uhr.checkAvailability(fromRelease, toRelease);
    // UPGRADE, MAINTENANCE and NEW_SERVICE mark the parcel as upgradeable; NO_CHANGE, DOWNGRADE
    // and ERROR leave it out. Any other type throws, which makes `of` fail.
    switch (availability.getType()) {
    case UPGRADE:
    case MAINTENANCE:
    case NEW_SERVICE:
      parcelsNeedingUpgrade.add(pv);
      break;
    case NO_CHANGE:
    case DOWNGRADE:
    case ERROR:
      break;
    default:
      throw new RuntimeException(
              "Unhandled UpgradeType : " + availability.getType());
    }
  }

  /**
   * Returns true if the cluster can upgrade to the specified parcel
   */
  public boolean clusterNeedsUpgrading(ProductVersion pv) {
    Preconditions.checkNotNull(pv);
    // Matching depends on `ProductVersion` equality with the parcel passed to `of`.
    return parcelsNeedingUpgrade.contains(pv);
  }

  public static ParcelClusterUpgradeStatus of(DbCluster dbCluster, Set<ProductVersion> parcels,
      UpgradeHandlerRegistry uhr) {
    ParcelClusterUpgradeStatus status = new ParcelClusterUpgradeStatus(dbCluster, uhr);
    for (ProductVersion parcel : parcels) {
      status.evaluateParcel(parcel);
    }
    return status;
  }

  public List<MessageWithArgs> getWarnings() {
    return warnings;
  }

}
