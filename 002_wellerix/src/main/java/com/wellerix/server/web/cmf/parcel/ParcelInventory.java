/*
 * Reports parcel status per cluster from a fixed set of inputs given at construction. These are
 * the entity manager, all known parcels, download info keyed by string, the host handler, the
 * upgrade handler registry and an active-status provider. Every query builds fresh
 * ClusterParcelStatus objects from those inputs, so results are not cached between calls. Status
 * is turned into ProductVersionAndState records, each pairing a product version with its display
 * name, description, stage and state, upgrade need and release notes. These records feed the
 * activation check and the per-cluster summaries.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.ParcelDownloader;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ParcelStatusProvider;
import com.wellerix.parcel.ProductVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reports on the status of parcels in clusters. Each query computes the
 * status anew from the given parcels and download infos.
 */
public class ParcelInventory {
  /**
   * Passed to every ClusterParcelStatus computation, so it has to remain open for as long as
   * queries are made on this inventory.
   */
  private final CmfEntityManager em;
  private final List<DbParcel> allParcels;
  private final Set<DbCluster> clusters;
  private final Map<String, ParcelDownloader.ParcelDownloadInfo> downloadInfos;
  private final HostHandler hostHandler;
  private final UpgradeHandlerRegistry uhr;
  private final ParcelStatusProvider parcelActiveStatusProvider;

  public ParcelInventory(CmfEntityManager em,
                         List<DbParcel> allParcels,
                         Set<DbCluster> clusters,
                         Map<String, ParcelDownloader.ParcelDownloadInfo> downloadInfos,
                         HostHandler hh,
                         UpgradeHandlerRegistry uhr,
                         ParcelStatusProvider parcelActiveStatusProvider) {
    this.em = em;
    this.allParcels = allParcels;
    this.clusters = clusters;
    this.downloadInfos = downloadInfos;
    this.hostHandler = hh;
    this.uhr = uhr;
    this.parcelActiveStatusProvider = parcelActiveStatusProvider;
  }

  /**
   * Recomputes this cluster's status on each call by delegating to ClusterParcelStatus.of with the
   * stored inputs.
   */
  public ClusterParcelStatus getParcelStatus(DbCluster cluster) {
    return ClusterParcelStatus.of(em, cluster, allParcels,
        downloadInfos, hostHandler, uhr, parcelActiveStatusProvider);
  }

  public List<ClusterProductVersionAndState.ProductVersionAndState>
      getProductVersionAndStates(DbCluster cluster) {
    ClusterParcelStatus status = getParcelStatus(cluster);

    List<ClusterProductVersionAndState.ProductVersionAndState> productVersionStates =
        Lists.newArrayList();
    // Builds one record per product version that the status reports, in the order getParcels
    // yields them.
    for(ProductVersion pv : status.getParcels()) {
      ClusterParcelStatus.Info info = status.getInfo(pv);
      boolean isUpgradeNeeded = info.clusterNeedsUpgrading();
      String releaseNotes = info.getReleaseNotes();
      productVersionStates.add(
          new ClusterProductVersionAndState.ProductVersionAndState(
              pv.product, pv.version, info.getParcelDisplayName(),
              info.getParcelDescription(),
              new ParcelStageAndState(status.getInfo(pv)), isUpgradeNeeded, releaseNotes));
    }
    return productVersionStates;
  }

  /**
   * Check if a particular product is activated in the cluster.
   */
  public boolean isProductAlreadyActivated(DbCluster cluster, String product) {
    // Builds the full record list for the cluster and then scans it, so each call costs one
    // complete status computation.
    List<ClusterProductVersionAndState.ProductVersionAndState> pvStates =
        getProductVersionAndStates(cluster);
    for (ClusterProductVersionAndState.ProductVersionAndState pv : pvStates) {
      // Matches on the product name alone, so any version counts. With versions 1.0 DISTRIBUTED
      // and 2.0 ACTIVATED, the loop returns true at 2.0. A null product throws
      // NullPointerException here when the list is not empty.
      if (product.equals(pv.getProduct())) {
        if (ParcelStage.ACTIVATED.equals(pv.getState().getStage())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Package-visible for tests. Wraps one cluster's records together with the cluster.
   */
  @VisibleForTesting
  ClusterProductVersionAndState getClusterProductVersionAndState(DbCluster cluster) {
    return new ClusterProductVersionAndState(cluster, getProductVersionAndStates(cluster));
  }

  public List<ClusterProductVersionAndState> getClusterProductVersionAndStates() {
    List<ClusterProductVersionAndState> clusterStates = Lists.newArrayList();

    // Computes status for all clusters in a single getGlobalStatus call, not once per cluster
    // through ClusterParcelStatus.of.
    Map<DbCluster, ClusterParcelStatus> parcelStatus =
        ClusterParcelStatus.getGlobalStatus(em, allParcels,
            downloadInfos, hostHandler, uhr, parcelActiveStatusProvider);
    Map<DbCluster, List<ClusterProductVersionAndState.ProductVersionAndState>> productVersionAndStates =
        Maps.newHashMap();

    for (Map.Entry<DbCluster, ClusterParcelStatus> parcelStatusEntry : parcelStatus.entrySet()) {
      DbCluster cluster = parcelStatusEntry.getKey();
      ClusterParcelStatus status = parcelStatusEntry.getValue();
      List<ClusterProductVersionAndState.ProductVersionAndState> productVersionStates =
          Lists.newArrayList();

      // The same record-building as in getProductVersionAndStates, applied to each cluster in the
      // global map.
      for(ProductVersion pv : status.getParcels()) {
        ClusterParcelStatus.Info info = status.getInfo(pv);
        boolean isUpgradeNeeded = info.clusterNeedsUpgrading();
        String releaseNotes = info.getReleaseNotes();
        productVersionStates.add(
            new ClusterProductVersionAndState.ProductVersionAndState(
                pv.product, pv.version, info.getParcelDisplayName(),
                info.getParcelDescription(), new ParcelStageAndState(status.getInfo(pv)),
                isUpgradeNeeded, releaseNotes));
      }
      productVersionAndStates.put(cluster, productVersionStates);
    }

    // The result order follows HashMap iteration, so callers cannot rely on cluster order. A
    // cluster that is absent from the global status map gets no entry.
    for (Map.Entry<DbCluster, List<ClusterProductVersionAndState.ProductVersionAndState>> entry : productVersionAndStates.entrySet()) {
      DbCluster cluster = entry.getKey();
      clusterStates.add(
          new ClusterProductVersionAndState(cluster, entry.getValue()));
    }

    return clusterStates;
  }

}
