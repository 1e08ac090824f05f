/*
 * Counts, for each parcel release, how many distinct hosts, roles and services have processes
 * using it. of builds this for one cluster over its activated and managed releases, and
 * getGlobalSummary builds one summary per cluster from a single process lookup, grouping each
 * process by its host's cluster. Both gather per-release sets in InfoState so that repeats
 * collapse, then turn the set sizes into Info counts keyed by ProductVersion. Releases that no
 * process uses still get an entry with all counts zero. Callers read the results through getInfo.
 */
package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Provides a high level summary of the usage of parcels distributed across
 * a cluster, in particular, the number of hosts, roles and services whose processes
 * are using a particular parcel.
 */
public class ParcelUsageSummary {
  /**
   * Each count is the size of a set, so a host running two processes that use the same parcel
   * counts once.
   */
  public static class Info {
    private final long hostCount;
    private final long roleCount;
    private final long serviceCount;

    private Info(long hostCount, long roleCount, long serviceCount) {
      this.hostCount = hostCount;
      this.roleCount = roleCount;
      this.serviceCount = serviceCount;
    }

    public long getHostCount() {
      return hostCount;
    }

    public long getRoleCount() {
      return roleCount;
    }

    public long getServiceCount() {
      return serviceCount;
    }
  }

  private final Map<ProductVersion, Info> infos;

  private ParcelUsageSummary(Map<ProductVersion, Info> infos) {
    this.infos = infos;
  }

  @VisibleForTesting
  Map<ProductVersion, Info> getInfos() {
    return infos;
  }

  /**
   * Returns null for a product and version that has no entry, for example any lookup on a summary
   * built by createEmpty.
   */
  public Info getInfo(ProductVersion pv) {
    return infos.get(pv);
  }

  public static ParcelUsageSummary createEmpty() {
    return new ParcelUsageSummary(Maps.<ProductVersion, Info>newHashMap());
  }

  /**
   * Hash sets collapse repeats, so a role or service reached through several processes counts
   * once.
   */
  private static class InfoState {
    Set<DbRole> roles = Sets.newHashSet();
    Set<DbService> services = Sets.newHashSet();
    Set<DbHost> hosts = Sets.newHashSet();
  }

  public static ParcelUsageSummary of(CmfEntityManager em, DbCluster cluster) {
    // A null cluster throws NullPointerException here; em is passed on to the helper unchecked.
    Preconditions.checkNotNull(cluster);

    Map<ProductVersion, Info> infos = Maps.newHashMap();

    // The union removes repeats, so a release that is both activated and managed is handled once.
    Set<DbRelease> releases = Sets.union(
        cluster.getActivatedReleases(),
        cluster.getManagedReleases());
    // Maps each process to the releases from this set that it uses.
    Map<DbProcess, Set<DbRelease>> processes =
        ParcelHelpers.findProcessesUsingParcels(em, cluster, releases);

    Map<DbRelease, InfoState> perReleaseInfo = Maps.newHashMap();
    // An empty map only skips the loop; every release then gets a zero Info in the loops below.
    if (!processes.isEmpty()) {
      for (Map.Entry<DbProcess, Set<DbRelease>> entry : processes.entrySet()) {
        DbProcess process = entry.getKey();
        Set<DbRelease> parcels = entry.getValue();
        for (DbRelease release : parcels) {
          // Creates the accumulator the first time a release is seen, so the get below never
          // returns null.
          if (!perReleaseInfo.containsKey(release)) {
            perReleaseInfo.put(release, new InfoState());
          }
          InfoState is = perReleaseInfo.get(release);
          // The service is reached through the role, so the same service counts once across all of
          // its roles.
          is.hosts.add(process.getHost());
          is.services.add(process.getRole().getService());
          is.roles.add(process.getRole());
        }
      }
    }

    // All releases of this cluster, regardless of their usages, are represented in
    // the final summary object.
    Set<DbRelease> unusedReleases = Sets.newHashSet(releases);

    for (Map.Entry<DbRelease, InfoState> entry : perReleaseInfo.entrySet()) {
      DbRelease release = entry.getKey();
      // Removing each used release leaves only unused ones for the zero-count loop.
      unusedReleases.remove(release);
      InfoState is = entry.getValue();
      infos.put(
          new ProductVersion(release.getProduct(), release.getVersion()),
          new Info(is.hosts.size(), is.roles.size(), is.services.size()));
    }

    // For example, with releases {A, B}, where only A is used on one host by two roles of one
    // service, A gets Info(1, 2, 1) and B gets Info(0, 0, 0).
    for (DbRelease release : unusedReleases) {
      infos.put(
          new ProductVersion(release.getProduct(), release.getVersion()),
          new Info(0, 0, 0));
    }

    return new ParcelUsageSummary(infos);
  }

  public static Map<DbCluster, ParcelUsageSummary> getGlobalSummary(CmfEntityManager em) {
    // Passes null for both the cluster and the releases, and the results are grouped below by the
    // cluster of each process's host.
    Map<DbProcess, Set<DbRelease>> processes =
        ParcelHelpers.findProcessesUsingParcels(em, null, null);

    // Group the per-release usage of all processes by cluster.
    Map<DbCluster, Map<DbRelease, InfoState>> infoState = Maps.newHashMap();
    for (Map.Entry<DbProcess, Set<DbRelease>> entry : processes.entrySet()) {
      DbProcess process = entry.getKey();
      DbCluster cluster = process.getHost().getCluster();
      if (!infoState.containsKey(cluster)) {
        infoState.put(cluster, Maps.<DbRelease, InfoState>newHashMap());
      }
      Map<DbRelease, InfoState> perReleaseInfo = infoState.get(cluster);
      Set<DbRelease> parcels = entry.getValue();
      for (DbRelease release : parcels) {
        if (!perReleaseInfo.containsKey(release)) {
          perReleaseInfo.put(release, new InfoState());
        }
        InfoState is = perReleaseInfo.get(release);
        is.hosts.add(process.getHost());
        is.services.add(process.getRole().getService());
        is.roles.add(process.getRole());
      }
    }

    Map<DbCluster, ParcelUsageSummary> ret = Maps.newHashMap();
    // Only clusters returned here get a summary, and usage grouped under any other cluster is
    // dropped.
    for (DbCluster cluster : em.findAllClusters()) {
      Set<DbRelease> releases = Sets.union(
          cluster.getActivatedReleases(),
          cluster.getManagedReleases());

      // Gives clusters with no using process an empty map, so every release below falls into the
      // zero-count branch.
      if (!infoState.containsKey(cluster)) {
        infoState.put(cluster, Maps.<DbRelease, InfoState>newHashMap());
      }
      Map<DbRelease, InfoState> perReleaseInfo = infoState.get(cluster);
      Map<ProductVersion, Info> infos = Maps.newHashMap();
      // Only the cluster's activated and managed releases are reported; usage of any other release
      // is not included in this summary.
      for (DbRelease release : releases) {
        // A null here means no process in this cluster uses the release.
        InfoState is = perReleaseInfo.get(release);
        if (is == null) {
          infos.put(
              new ProductVersion(release.getProduct(), release.getVersion()),
              new Info(0, 0, 0));
        } else {
          infos.put(
              new ProductVersion(release.getProduct(), release.getVersion()),
              new Info(is.hosts.size(), is.roles.size(), is.services.size()));
        }
      }

      ret.put(cluster, new ParcelUsageSummary(infos));
    }
    return ret;
  }
}
