package com.wellerix.parcel;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Counts the parcel products that require action across cluster parcel statuses.
 */
public class ParcelActionableCount {

  /** Count of parcel products requiring action */
  private int count;

  /** Whether all parcels seen so far are downloadable */
  private boolean allDownloadable = true;

  /**
   * Get the number of parcel actions required.
   *
   * Products whose latest parcel is not activated and which have any
   * actionable parcel are counted. Returns 0 if every parcel is downloadable.
   *
   * @return int Count of number of actionable parcel products
   */
  public int getCount() {
    // A single non-downloadable parcel in any added status is enough to let the accumulated count
    // through; if every parcel seen is downloadable, 0 is returned even when the count is
    // positive.
    return allDownloadable ? 0 : count;
  }

  /** Update the counts given a parcel status object */
  public void add(ClusterParcelStatus status) {
    count += computeCount(status);

    // Check if anything isn't downloadable
    for (ProductVersion pv : status.getParcels()) {
      ClusterParcelStatus.Info info = status.getInfo(pv);
      // Once false, this stays false for the lifetime of the object, since later adds can only AND
      // more values into it.
      allDownloadable &= info.isDownloadable();
    }
  }

  private int computeCount(ClusterParcelStatus status) {

    // Get prod -> parcel infos of this cluster
    Multimap<String, ClusterParcelStatus.Info> prod2infos = HashMultimap.create();
    for (ProductVersion pv : status.getParcels()) {
      ClusterParcelStatus.Info info = status.getInfo(pv);
      prod2infos.put(pv.product, info);
    }

    // Count number of "actionable" products
    int count = 0;
    // Each product adds at most 1, so a cluster with two products that both need action
    // contributes 2, however many versions each has.
    for (Collection<ClusterParcelStatus.Info> infos : prod2infos.asMap().values()) {
      count += computeCountOfProduct(infos);
    }

    return count;
  }

  private int computeCountOfProduct(Collection<ClusterParcelStatus.Info> infos) {
    // Every product key built by computeCount has at least one info, so this check guards against
    // direct callers only.
    Preconditions.checkArgument(!infos.isEmpty(),
      "At least one parcel info must be provided.");

    // Sort in increasing order of version
    LinkedList<ClusterParcelStatus.Info> sortedInfos = Lists.newLinkedList(infos);
    // If two parcels have equal versions, which one ends up last depends on the unsorted input
    // order.
    Collections.sort(sortedInfos, new Comparator<ClusterParcelStatus.Info>() {
      @Override
      public int compare(ClusterParcelStatus.Info left, ClusterParcelStatus.Info right) {
        return left.getParcel().version.compareTo(right.getParcel().version);
      }
    });

    // A product should be considered current if latest parcel is activated.
    if (sortedInfos.getLast().getStage() == ParcelStage.ACTIVATED) {
      return 0;
    }

    // Otherwise, require action if any parcels are actionable
    for (ClusterParcelStatus.Info info : sortedInfos) {
      if (info.getStage().isActionable()) {
        return 1;
      }
    }

    return 0;
  }
}
