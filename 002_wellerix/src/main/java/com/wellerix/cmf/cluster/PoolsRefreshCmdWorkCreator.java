/*
 * Walks the cluster's YARN, IMPALA and HIVE services and creates a refresh work item for each
 * ResourceManager, Impala daemon, Llama and HiveServer2 role that passes the caller's predicate.
 * YARN services older than CDH5_0_0 and Hive services older than IMPORT_FAIR_SCHEDULER_RULES_SINCE
 * are skipped, while Impala services have no version check. The per-role factory methods are
 * public and overridable, so tests can substitute their own work items. Results come out in this
 * order: YARN first, then for each Impala service its daemons before its Llamas, then Hive.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.hive.HiveServer2RefreshCmdWork;
import com.wellerix.cmf.service.hive.HiveServer2RoleHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.impala.ImpaladRefreshCmdWork;
import com.wellerix.cmf.service.impala.LlamaRefreshCmdWork;
import com.wellerix.cmf.service.yarn.ResourceManagerRefreshCmdWork;
import com.wellerix.cmf.service.yarn.ResourceManagerRoleHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Creates command work for pools refresh processes across the cluster.
 */
public class PoolsRefreshCmdWorkCreator {

  private final ServiceDataProvider sdp;

  public PoolsRefreshCmdWorkCreator(ServiceDataProvider sdp) {
    this.sdp = sdp;
  }

  /**
   * Creates the set of refresh command work for all the resource
   * management roles in cluster that match the predicate.
   */
  public List<CmdWork> constructRoleRefreshes(CmfEntityManager cmfEM,
      DbCluster cluster, Predicate<DbRole> refreshRole) {
    // Stays empty when no service or role matches, and callers such as PoolsRefreshCommand treat
    // that as nothing to do.
    List<CmdWork> roleRefreshes = Lists.newArrayList();
    // YARN services refresh pools.
    for (DbService yarnService : cmfEM.findServicesInClusterByType(cluster, "YARN")) {
      // YARN services below CDH5_0_0 contribute no work at all, whatever their roles.
      if (yarnService.getServiceVersion().lessThan(CdhReleases.CDH5_0_0)) {
        continue;
      }
      for (DbRole rm : yarnService.getRolesWithType(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name())) {
        if (refreshRole.apply(rm)) {
          roleRefreshes.add(makeRmRefreshCmdWork(rm));
        }
      }
    }

    // Impala services refresh pools.
    for (DbService impalaService : cmfEM.findServicesInClusterByType(cluster, "IMPALA")) {
      for (DbRole impalad : impalaService.getRolesWithType(ImpalaServiceHandler.RoleNames.IMPALAD.name())) {
        if (refreshRole.apply(impalad)) {
          roleRefreshes.add(makeImpaladRefreshCmdWork(impalad));
        }
      }
      for (DbRole llama : impalaService.getRolesWithType(
          ImpalaServiceHandler.RoleNames.LLAMA.name())) {
        if (refreshRole.apply(llama)) {
          roleRefreshes.add(makeLlamaRefreshCmdWork(llama));
        }
      }
    }

    // Hive services refresh HS2 pools.
    for (DbService hiveService : cmfEM.findServicesInClusterByType(cluster, "HIVE")) {
      // HiveServer2 refreshes are only created once the service version reaches
      // IMPORT_FAIR_SCHEDULER_RULES_SINCE.
      if (hiveService.getServiceVersion().lessThan(HiveServer2RoleHandler.IMPORT_FAIR_SCHEDULER_RULES_SINCE)) {
        continue;
      }
      for (DbRole hs2 : hiveService.getRolesWithType(HiveServiceHandler.RoleNames.HIVESERVER2.name())) {
        if (refreshRole.apply(hs2)) {
          roleRefreshes.add(makeHs2RefreshCmdWork(hs2));
        }
      }
    }

    return roleRefreshes;
  }

  @VisibleForTesting
  public CmdWork makeLlamaRefreshCmdWork(DbRole llama) {
    return LlamaRefreshCmdWork.of(llama);
  }

  @VisibleForTesting
  public CmdWork makeImpaladRefreshCmdWork(DbRole impalad) {
    return ImpaladRefreshCmdWork.of(impalad);
  }

  @VisibleForTesting
  public CmdWork makeRmRefreshCmdWork(DbRole rm) {
    // The cast relies on the registry returning a ResourceManagerRoleHandler for a RESOURCEMANAGER
    // role.
    ResourceManagerRoleHandler rh =
        (ResourceManagerRoleHandler) sdp.getServiceHandlerRegistry()
        .getRoleHandler(rm);
    try {
      // Queues are refreshed only when isQMAndZKStoreUsed reports false for this role.
      boolean refreshQueues = !rh.isQMAndZKStoreUsed(rm);
      return ResourceManagerRefreshCmdWork.of(rm, refreshQueues);
    } catch (ConfigGenException e) {
      // The checked ConfigGenException is wrapped unchecked, so one bad ResourceManager config
      // aborts building the whole list.
      throw new RuntimeException(e);
    }
  }

  @VisibleForTesting
  public CmdWork makeHs2RefreshCmdWork(DbRole hs2) {
    return HiveServer2RefreshCmdWork.of(hs2);
  }

}
