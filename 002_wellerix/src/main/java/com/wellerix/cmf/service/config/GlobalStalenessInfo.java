package com.wellerix.cmf.service.config;

import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs.RolesToInclude;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ClusterStalenessInfo.ClusterStalenessDiffInfo;
import com.wellerix.cmf.service.config.ClusterStalenessInfo.StaleRole;
import com.wellerix.cmf.service.config.ClusterStalenessInfo.StaleService;
import com.wellerix.cmf.service.config.ClusterStalenessInfo.StaleServiceDetails;
import com.wellerix.cmf.service.config.ClusterStalenessInfo.StalenessDiffInfo;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Captures the staleness (and rolling restartability) for the entire CM
 * managed cluster.
 */
public class GlobalStalenessInfo {
  public ClusterStalenessInfo managementServiceStaleness;
  public Map<Long, ClusterStalenessInfo> clusterStaleness = Maps.newHashMap();

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    /**
     * Key that groups stale service details by cluster, then diff, then service; equals and
     * compareTo must agree so the TreeMap merges equal keys.
     */
    private static class DiffKey implements Comparable<DiffKey> {
      private final Long clusterId;
      private final ConfigDiff diff;
      private final Long serviceId;

      private DiffKey(Long clusterId, ConfigDiff diff, Long serviceId) {
        this.clusterId = clusterId;
        this.diff = diff;
        this.serviceId = serviceId;
      }

      @Override
      public boolean equals(Object o) {
        if (!(o instanceof DiffKey)) {
          return false;
        }
        DiffKey other = (DiffKey) o;
        return Objects.equal(clusterId, other.clusterId) &&
            Objects.equal(serviceId, other.serviceId) &&
            Objects.equal(diff, other.diff);
      }

      @Override
      public int hashCode() {
        return Objects.hashCode(clusterId, serviceId, diff);
      }

      public static DiffKey of(Long clusterId, Long serviceId,
          ConfigDiff diff) {
        return new DiffKey(clusterId, diff, serviceId);
      }

      @Override
      public int compareTo(DiffKey o) {
        // A null cluster id (management services) sorts as -1, so the management entries come
        // before every real cluster in build().
        Long thisClusterID = clusterId == null ? -1 : clusterId;
        Long otherClusterID = o.clusterId == null ? -1 : o.clusterId;
        return ComparisonChain.start()
            .compare(thisClusterID, otherClusterID)
            .compare(diff, o.diff)
            .compare(serviceId, o.serviceId)
            .result();
      }
    }

    /**
     * Filled by determineClusterRollingRestartability before any lookup;
     * updateRollingRestartRolesToInclude unboxes get() and would throw if the cluster were absent.
     */
    private final Map<Long, Boolean> clusterRollingRestartable =
        Maps.newLinkedHashMap();
    private final Map<Long, RolesToInclude> rolesToRollingRestart =
        Maps.newLinkedHashMap();
    /**
     * LinkedHashMultimap drops duplicate entries per cluster, so adding the same role or service
     * twice stores it once, and insertion order is kept.
     */
    private final Multimap<Long, StaleRole> refreshableRoles =
        LinkedHashMultimap.create();
    private final Multimap<Long, StaleService> staleServices =
        LinkedHashMultimap.create();
    private final Multimap<Long, StaleService> servicesWithStaleClientConfigs =
        LinkedHashMultimap.create();
    private final Multimap<Long, ClusterStalenessDiffInfo> staleClusterConfigs =
        LinkedHashMultimap.create();

    /**
     * Sort the StaleServiceDetails by cluster, then diff, and then service id.
     */
    private final TreeMap<DiffKey, StaleServiceDetails> staleServiceDetails =
        Maps.newTreeMap();

    /**
     * Adds staleness information about a {@code DbRole}. To make
     * human consumption easier, staleness information about
     * the {@code DbRole} is grouped by the differences.
     *
     * @param shr The scoped service handler registry
     * @param role The role in question
     * @param status The staleness status of the role
     * @param diffs The list of differences in question
     */
    public void addStalenessInfo(ServiceHandlerRegistry shr,
        DbRole role, ConfigStalenessStatus status, List<ConfigDiff> diffs) {
      Preconditions.checkNotNull(shr);
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(status);
      Preconditions.checkNotNull(diffs);

      // An empty diff list records nothing at all, not even the service as stale.
      if (diffs.isEmpty()) {
        return;
      }

      final DbService service = role.getService();
      final DbCluster cluster = service.getCluster();
      final Long clusterId = cluster == null ? null : cluster.getId();

      // Rolling restart data is only tracked for real clusters; management services have a null
      // cluster and get no entry here.
      if (cluster != null) {
        // We only need to do this when the role belongs to a real cluster. This
        // is not applicable for management services.
        determineClusterRollingRestartability(shr, cluster);
        updateRollingRestartRolesToInclude(shr, cluster, role);
      }

      staleServices.put(clusterId, new StaleService(service.getId(),
          service.getName(), service.getDisplayName(), service.getServiceType()));
      final StaleRole staleRole = new StaleRole(role.getDisplayName(),
          Humanize.humanizeRoleType(role.getRoleType()), role.getId(), status);

      if (status == ConfigStalenessStatus.STALE_REFRESHABLE) {
        refreshableRoles.put(clusterId, staleRole);
      }

      // The same StaleRole is added under every diff it has, so one role can appear in several
      // diff groups.
      for (ConfigDiff cd : diffs) {
        StaleServiceDetails staleService =
            getStaleServiceDetails(DiffKey.of(clusterId, service.getId(), cd),
                service.getId(), service.getName(), service.getDisplayName(),
                service.getServiceType());
        staleService.staleRoles.add(staleRole);
      }
    }

    /**
     * Updates the set of roles that should be rolling restarted (along with the
     * given role).
     */
    private void updateRollingRestartRolesToInclude(
        ServiceHandlerRegistry shr, DbCluster cluster, DbRole role) {
      final RoleHandler rh = shr.getRoleHandler(role);
      final Long clusterId = cluster.getId();

      // If the cluster doesn't support rolling restart or the service doesn't
      // support rolling restart then there's nothing to update here.
      if (!clusterRollingRestartable.get(clusterId) || rh.getServiceHandler()
          .getServiceCommand(CommandPurpose.ROLLING_RESTART) == null) {
        return;
      }

      final RolesToInclude currentConfiguration =
          rolesToRollingRestart.get(clusterId);
      final ServiceHandler sh = rh.getServiceHandler();
      // Check if the current role handled by rh is the actual role for which we
      // should invoke batch command, or its complement.
      final RolesToInclude configurationForRole =
          rh.getRoleName().equals(
              sh.getRollingRestartProvider().getRoleTypeForBatchRestart()) ?
                  RolesToInclude.SLAVES_ONLY : RolesToInclude.NON_SLAVES_ONLY;

      if (currentConfiguration == null) {
        rolesToRollingRestart.put(clusterId, configurationForRole);
      } else {
        if (currentConfiguration != configurationForRole) {
          // We must rolling restart everything. Cannot rely on batch commands
          rolesToRollingRestart.put(clusterId, RolesToInclude.ALL_ROLES);
        }
      }
    }

    /**
     * Determines and caches the rolling restartability for the given cluster.
     */
    private void determineClusterRollingRestartability(
        ServiceHandlerRegistry shr, DbCluster cluster) {
      final Long id = cluster.getId();
      // Computed once per cluster; later roles of the same cluster reuse the cached answer.
      if (clusterRollingRestartable.containsKey(id)) {
        return;
      }
      final ClusterCommandHandler<?> cch =
          shr.getClusterHandlerByVersion(cluster.getVersion())
              .getClusterCommand(CommandPurpose.ROLLING_RESTART);
      Preconditions.checkNotNull(cch);
      // A null from checkAvailability means the command is available, so the cluster counts as
      // rolling restartable.
      clusterRollingRestartable.put(id, cch.checkAvailability(cluster) == null);
    }


    /**
     * Adds staleness information about a cluster's client configuration. The
     * client configuration affects all services (that need client config).
     *
     * @param cluster The cluster in question
     * @param hosts The list of hosts in cluster for which client config
     *              is stale
     * @param diffs The list of differences in question
     */
    public void addClientConfigStalenessInfo(DbCluster cluster,
        List<DbHost> hosts, List<ConfigDiff> diffs) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(hosts);
      Preconditions.checkNotNull(diffs);
      // An empty host list is rejected, even when diffs is also empty.
      Preconditions.checkArgument(!hosts.isEmpty());

      if (diffs.isEmpty()) {
        return;
      }

      final Long clusterId = cluster.getId();

      // The same host name list instance is shared by every ClusterStalenessDiffInfo made below.
      List<String> clientConfigHosts = Lists.newArrayList();
      for (DbHost host : hosts) {
        clientConfigHosts.add(host.getName());
      }
      for (ConfigDiff diff : diffs) {
        staleClusterConfigs.put(clusterId,
            new ClusterStalenessDiffInfo(diff, clientConfigHosts));
      }
    }

    /**
     * Adds staleness information for a service's client configuration.
     *
     * @param service The service in question
     * @param hosts The list of hosts for which client config is stale
     * @param diffs The list of differences in question
     */
    public void addClientConfigStalenessInfo(DbService service,
        Set<DbHost> hosts, List<ConfigDiff> diffs) {
      Preconditions.checkNotNull(service);
      Preconditions.checkNotNull(hosts);
      Preconditions.checkNotNull(diffs);
      Preconditions.checkArgument(!hosts.isEmpty());

      if (diffs.isEmpty()) {
        return;
      }

      final DbCluster cluster = service.getCluster();
      final Long clusterId = cluster == null ? null : cluster.getId();

      servicesWithStaleClientConfigs.put(clusterId,
          new StaleService(service.getId(), service.getName(),
              service.getDisplayName(), service.getServiceType()));

      // A linked set keeps host order and drops duplicate names before they are added to each
      // diff's details.
      Set<String> clientConfigHosts = Sets.newLinkedHashSet();
      for (DbHost host : hosts) {
        clientConfigHosts.add(host.getName());
      }
      for (ConfigDiff cd : diffs) {
        StaleServiceDetails staleService =
            getStaleServiceDetails(DiffKey.of(clusterId, service.getId(), cd),
                service.getId(), service.getName(), service.getDisplayName(),
                service.getServiceType());
        staleService.staleClientConfigHosts.addAll(clientConfigHosts);
      }
    }

    // Creates a new StaleServiceDetails if it doesn't exist yet.
    private StaleServiceDetails getStaleServiceDetails(DiffKey diffKey,
        long serviceId, String serviceName,
        String serviceDisplayName, String serviceType) {
      StaleServiceDetails staleService = staleServiceDetails.get(diffKey);
      if (staleService == null) {
        staleService = new StaleServiceDetails(serviceId, serviceName,
            serviceDisplayName, serviceType);
        staleServiceDetails.put(diffKey, staleService);
      }
      return staleService;
    }

    /**
     * Builds a valid {@code GlobalStalenessInfo} instance.
     */
    public GlobalStalenessInfo build() {
      GlobalStalenessInfo gsi = new GlobalStalenessInfo();

      // TreeMap key order is the sort order, so all keys of one cluster are contiguous and, within
      // it, all keys with the same diff are adjacent; the grouping below depends on this.
      List<DiffKey> orderedKeys = Lists.newArrayList(staleServiceDetails.keySet());
      ClusterStalenessInfo csi = null;
      StalenessDiffInfo stalenessDiffInfo = null;

      for (DiffKey key : orderedKeys) {
        // Breaking diff info into clusterId, diff, stale service. We want to
        // make sure that the cluster that corresponds to this diff is the same.
        // If not, we must create a new cluster info as long as it's not the
        // same as the previous cluster
        if (csi == null || !Objects.equal(key.clusterId, csi.clusterId)) {
          // Clusters never seen by addStalenessInfo, and management services, are reported as not
          // rolling restartable.
          boolean rollingRestartable = key.clusterId != null &&
              clusterRollingRestartable.containsKey(key.clusterId) ?
                  clusterRollingRestartable.get(key.clusterId) : false;
          csi = new ClusterStalenessInfo(key.clusterId,
              rollingRestartable,
              rolesToRollingRestart.get(key.clusterId),
              ImmutableList.copyOf(staleClusterConfigs.get(key.clusterId)));
          // The null cluster id holds management service staleness, kept apart from the per
          // cluster map.
          if (csi.clusterId == null) {
            gsi.managementServiceStaleness = csi;
          } else {
            gsi.clusterStaleness.put(csi.clusterId, csi);
          }
          csi.refreshableRoles.addAll(refreshableRoles.get(csi.clusterId));
          csi.staleServices.addAll(staleServices.get(csi.clusterId));
          csi.servicesWithStaleClientConfigs
              .addAll(servicesWithStaleClientConfigs.get(csi.clusterId));

          // Reset so the first diff of a new cluster always starts a fresh group, even if it
          // equals the previous cluster's last diff.
          stalenessDiffInfo = null;
        }

        // We must create a new diff info next only if the current diff differs
        // from the top of diffInfos
        if (stalenessDiffInfo == null ||
            !key.diff.equals(stalenessDiffInfo.diff)) {
          stalenessDiffInfo = new StalenessDiffInfo(key.diff);
          csi.diffs.add(stalenessDiffInfo);
        }

        // We must add this stale service to the diffInfo's stale services since
        // that is the invariant
        stalenessDiffInfo.staleServiceDetails.add(staleServiceDetails.get(key));
      }

      return gsi;
    }
  }
}
