/*
 * Builds the estimators for a diagnostics collection command. The arguments are cast to
 * GlobalCollectHostStatCmdArgs, and the cluster is resolved by name when one is given. Services
 * and their roles come from that cluster, or from everywhere when no cluster is named, and the
 * roles can be narrowed by a list of role names. The log search parameters of the remaining roles
 * feed a single RoleLogEstimator, so the returned list always holds exactly one estimator.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.log.LogInfo;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates estimators for command args.
 */
public class DataEstimatorFactory {

  private static final Logger LOG = LoggerFactory.getLogger(
      DataEstimatorFactory.class);


  public DataEstimatorFactory() {

  }

  /**
   * Create estimators based on the arguments.
   */
  public List<DataEstimator> createEstimators(DiagnosticsDataUploadCmdArgs arguments, CmdWorkCtx ctx) {
    // Null arguments are rejected, and any argument type other than GlobalCollectHostStatCmdArgs
    // fails the cast with ClassCastException.
    Preconditions.checkNotNull(arguments);
    return createEstimatorsForGlobalHostStatisticsSupportBundle((GlobalCollectHostStatCmdArgs) arguments, ctx);
  }

  private List<DataEstimator> createEstimatorsForGlobalHostStatisticsSupportBundle(
      GlobalCollectHostStatCmdArgs arguments, CmdWorkCtx ctx) {

    List<DataEstimator> estimators = Lists.newArrayList();
    ServiceDataProvider sdp = ctx.getServiceDataProvider();

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    EntityManagerFactory emf = sdp.getEntityManagerFactory();
    CmfEntityManager em = ctx.getCmfEM();

    // Returns null when no cluster name is given, which widens the search to all services and
    // roles. An unknown name throws CommandException instead.
    DbCluster cluster = findCluster(arguments, em);

    // Find services
    List<DbService> services = cluster == null ?
        em.findAllServices() :
        em.findServicesInCluster(cluster);

    // Find roles based on the found services
    List<DbRole> roles;
    // With a cluster, roles are gathered service by service from that cluster's services. Without
    // one, every role is loaded directly and the service list is not consulted.
    if (cluster != null) {
      roles = Lists.newArrayList();
      for (DbService service : services) {
        roles.addAll(em.findRolesByService(service));
      }
    } else {
      roles = em.findAllRoles();
    }

    // Filter roles if specified
    roles = filterRolesById(roles, arguments.getRoles());

    // Create Estimators as necessary and populate output
    estimators.add(createRoleLogEstimators(arguments, shr, emf, roles));

    return estimators;
  }

  private DataEstimator createRoleLogEstimators(GlobalCollectHostStatCmdArgs arguments,
      ServiceHandlerRegistry shr, EntityManagerFactory emf, List<DbRole> roles) {

    // A start time and an end time are both required; a missing one throws NullPointerException
    // before any log search.
    Preconditions.checkNotNull(arguments.getStartTime());
    Preconditions.checkNotNull(arguments.getEndTime());

    // Maps each host to the log descriptions of the given roles on it. The estimator's host set is
    // exactly this map's keys.
    Map<DbHost, Set<LogInfo>> searchParams =
        LogSearcher.getSearchParams(shr, roles);

    // Example: a requested bundle size of 20 GB is cut to 10737418240 bytes, while a request of
    // 524288000 bytes is kept as it is.
    long maxBytes =
        Math.min(DataCollectionConstants.LOG_DATA_CAP_IN_BYTES, arguments.getBundleSizeBytes());
    return RoleLogEstimator.builder()
        .setStartTime(arguments.getStartTime())
        .setEndTime(arguments.getEndTime())
        .setMaxBytes(maxBytes)
        .setSearchParams(searchParams)
        .setHosts(searchParams.keySet())
        .setShr(shr)
        .setEmf(emf)
        .build();
  }

  private DbCluster findCluster(DiagnosticsDataUploadCmdArgs args, CmfEntityManager cmfEM) {
    if (!(args instanceof GlobalCollectHostStatCmdArgs)) {
      return null;
    }
    GlobalCollectHostStatCmdArgs arguments = (GlobalCollectHostStatCmdArgs) args;

    DbCluster cluster = null;
    // A blank or null name means no cluster filter. A non-blank name that matches no cluster is
    // logged and raised as a localized CommandException.
    if (StringUtils.isNotBlank(arguments.getClusterName())) {
      cluster = cmfEM.findClusterByName(arguments.getClusterName());
      if (cluster == null) {
        LOG.warn("No cluster found for name " + arguments.getClusterName());
        throw new CommandException(
            I18n.t("message.command.datacollection.errorFindingCluster",
                arguments.getClusterName()));
      }
    }
    return cluster;
  }

  private List<DbHost> findHosts(DbCluster cluster, CmfEntityManager cmfEM) {
    List<DbHost> hosts;
    // Returns the hosts of the given cluster, or every host when the cluster is null.
    if (cluster != null) {
      hosts = cmfEM.findHostsInCluster(cluster);
    } else {
      hosts = cmfEM.findAllHosts();
    }
    // Load the processes while the hosts are still attached to the entity manager.
    for (DbHost h : hosts) {
      h.getImmutableProcesses();
    }
    return hosts;
  }

  private List<DbRole> filterRolesById(List<DbRole> roles, Collection<String> keepList) {
    // A null or empty keep-list means no filtering, and the same list is returned.
    if (keepList == null || keepList.isEmpty()) {
      return roles;
    }
    List<DbRole> ret = Lists.newArrayList();
    // Role names are matched exactly against a set, so duplicate entries in the keep-list have no
    // effect.
    Set<String> keep = Sets.newHashSet(keepList);
    for (DbRole r : roles) {
      if (keep.contains(r.getName())) {
        ret.add(r);
      }
    }
    // Filtering everything out is not an error: an empty list is returned and only a warning is
    // logged.
    if (ret.isEmpty()) {
      LOG.warn("No logs will be estimated because all roles are filtered out by filter list: {}", keepList);
    }
    return ret;
  }
}
