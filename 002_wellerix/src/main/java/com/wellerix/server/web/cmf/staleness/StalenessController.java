/*
 * Serves the pages and JSON that show stale configuration, either for one cluster or for the
 * management service (path id 0). The two page handlers check the user's authority and render
 * Jamon templates. The two JSON handlers call getStalenessInfo, which walks each service's logical
 * role groups and client configs, diffs what is deployed against freshly generated processes and
 * configs, and collects the results in a GlobalStalenessInfo builder. Every handler opens its own
 * entity manager, begins a read-only rollback transaction first, and closes it in a finally block.
 */
package com.wellerix.server.web.cmf.staleness;

import com.wellerix.cmf.cluster.ClusterRollingRestartHelpers;
import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ClientConfigDiffer;
import com.wellerix.cmf.service.config.ClusterStalenessInfo;
import com.wellerix.cmf.service.config.ConfigDiff;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.GlobalStalenessInfo;
import com.wellerix.cmf.service.config.ProcessDiffer;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.rr.ClusterRRArgsJsonHelper;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for displaying stale configs.
 */
@Controller
@RequestMapping(value = "/*")
public class StalenessController extends WebController {
  private static final Logger LOG = LoggerFactory.getLogger(StalenessController.class);

  /**
   * A path id equal to this value selects the management service instead of a real cluster, in
   * both the page and the wizard handlers.
   */
  private static final Long MGMT_CLUSTER_ID = 0L;

  /**
   * One shared diff is reported for every host that should have a client config but has none;
   * package visibility lets tests compare against it.
   */
  @VisibleForTesting
  static final ConfigDiff UNDEPLOYED_DIFF = ConfigDiff.of("Client configuration",
      I18n.t("message.staleness.diff.noFiles"));

  /**
   * Supplies the process differs and client config differs that getStalenessInfo runs on each
   * stale role or client config.
   */
  @Autowired
  private ProcessStalenessDetector psd;

  /**
   * View stale configs of the roles in a cluster.
   */
  @RequestMapping("clusters/{clusterId}/staleness/view")
  public ModelAndView viewStaleConfigPage(@PathVariable Long clusterId,
      @RequestParam(value = "service", defaultValue = "") String serviceFilter,
      @RequestParam(value = "returnUrl", required = false, defaultValue = "/cmf/home") String returnUrl) {
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      DbCluster cluster = null;
      DbService mgmtService = null;
      // Starts as the management handler's default authority and is kept only for the management
      // case; a real cluster replaces it below.
      String requiredAuthority = serviceProvider.getServiceHandlerRegistry().getMgmtHandler()
          .getDefaultAuthorityForParamSpecs();
      if (MGMT_CLUSTER_ID.equals(clusterId)) {
        List<DbService> mgmts = em.findServicesByType("MGMT");
        // The first MGMT service found is used; when none exists, mgmtService stays null.
        mgmtService = mgmts.isEmpty() ? null : mgmts.get(0);

        verifyUserAnyAuth(mgmtService, "ROLE_ADMIN");
      } else {
        cluster = validateCluster(em, clusterId);
        verifyUserAllAuth(cluster, "AUTH_SERVICE_CONFIG", "AUTH_POWER_OPS");

        requiredAuthority = "AUTH_SERVICE_CONFIG";
      }

      // Exactly one of cluster and mgmtService is set here: cluster is null on the management
      // path, and mgmtService is null on the cluster path.
      return JamonModelAndView.of(new StaleConfigPage().makeRenderer(cluster, mgmtService,
          serviceFilter, requiredAuthority, returnUrl));

    } finally {
      em.close();
    }
  }

  /**
   * View rolling restart wizard for this cluster.
   *
   * @param clusterId The cluster, or 0 for the management service.
   * @param returnUrl Where to return to on completion.
   * @return The ModelAndView for this page.
   */
  @RequestMapping("clusters/{clusterId}/staleness/restartWizard")
  public ModelAndView viewRestartClusterWizard(@PathVariable Long clusterId,
      @RequestParam(value = "returnUrl", required = false, defaultValue = "/cmf/home") String returnUrl) {
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();

      // Rolling restart the management service
      if (MGMT_CLUSTER_ID.equals(clusterId)) {
        List<DbService> mgmts = em.findServicesByType("MGMT");
        DbService mgmtService = mgmts.isEmpty() ? null : mgmts.get(0);
        verifyUserAnyAuth(mgmtService, "ROLE_ADMIN");

        // The management wizard gets no cluster and an empty JSON string, because the cluster
        // rolling-restart defaults below apply only to real clusters.
        return JamonModelAndView.of(new StaleConfigRestartWizard().makeRenderer((DbCluster)null,
            "", returnUrl));
      }

      DbCluster cluster = validateCluster(em, clusterId);

      verifyUserAllAuth(cluster, "AUTH_SERVICE_CONFIG", "AUTH_POWER_OPS");

      ServiceHandlerRegistry shr = getServiceHandlerRegistry();

      // Gather up all the default info for the cluster rolling restart
      RollingRestartClusterCmdArgs arguments = ClusterRollingRestartHelpers.makeDefaultRRArgs(em,
          shr, cluster);
      // Turns the default rolling-restart arguments into JSON that the wizard page starts from.
      String rollingRestartJson = ClusterRRArgsJsonHelper.getJsonForClusterRRArgs(em, shr, cluster,
          arguments);

      return JamonModelAndView.of(new StaleConfigRestartWizard().makeRenderer(cluster,
          rollingRestartJson, returnUrl));
    } finally {
      em.close();
    }
  }

  /**
   * Unlike the page handlers, this takes either a cluster name or an id, and it resolves it
   * through validateClusterByNameOrId.
   */
  @RequestMapping("clusters/{clusterNameOrId}/staleness/clusterStalenessInfo")
  @ResponseBody
  public JsonResponse<ClusterStalenessInfo> clusterStalenessInfo(@PathVariable String clusterNameOrId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // This may be a slow operation. So, enable cache so that queries would return.
      serviceProvider.getConfigHelper().enableCache(cmfEM);

      DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterNameOrId);
      verifyUserAllAuth(cluster, "AUTH_SERVICE_CONFIG", "AUTH_POWER_OPS");
      return new JsonResponse<>(
          getStalenessInfo(cmfEM, cmfEM.findServicesInCluster(cluster), cluster.getId()));
    } finally {
      // Disables the cache turned on above before the entity manager is closed, so the pairing
      // also holds when validation or authority checks throw.
      serviceProvider.getConfigHelper().disableCache(cmfEM);
      cmfEM.close();
    }
  }

  /**
   * The management staleness JSON needs no cluster lookup, so the admin role is checked by
   * annotation instead of by verifyUser calls.
   */
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  @RequestMapping("staleness/managementStalenessInfo")
  @ResponseBody
  public JsonResponse<ClusterStalenessInfo> managementStalenessInfo() {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      List<DbService> mgmtService = cmfEM.findServicesByType("MGMT");
      if (mgmtService.isEmpty()) {
        // Without a management service there is nothing to diff, so an error response is returned
        // instead of staleness info.
        return new JsonResponse<>("Unable to find management service");
      }

      // A null cluster id tells getStalenessInfo to return the management-service part of the
      // global result.
      return new JsonResponse<>(getStalenessInfo(cmfEM, mgmtService, null));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Builds staleness for the given services inside a Supplier and passes it to
   * AuthScopeContext.privilegedMode; the result is whatever that call returns from the supplier.
   */
  private ClusterStalenessInfo getStalenessInfo(final CmfEntityManager cmfEM,
      final List<DbService> services, final Long clusterId) {
    Supplier<ClusterStalenessInfo> clusterStalenessInfoSupplier = new Supplier<ClusterStalenessInfo>() {
      // The registry is fetched once, when the supplier is created, and shared by both build
      // methods.
      private final ServiceHandlerRegistry shr = getServiceHandlerRegistry();

      public ClusterStalenessInfo get() {
        GlobalStalenessInfo.Builder builder = GlobalStalenessInfo.builder();
        for (DbService service : services) {
          buildStalenessForRoles(service, builder);
          buildStalenessForClientConfigs(service, builder);
        }

        GlobalStalenessInfo gsi = builder.build();
        // The builder covers every service passed in, and only the requested slice is returned;
        // for example, clusterId 5 selects the entry keyed by 5 in clusterStaleness.
        return (clusterId == null) ? gsi.managementServiceStaleness : gsi.clusterStaleness.get(clusterId);
      }

      // For each logical role group, only one representative role is diffed, and its diffs are
      // then recorded against every role in the group.
      private void buildStalenessForRoles(DbService service, GlobalStalenessInfo.Builder builder) {
        /* Compute the logical role groups to check */
        Collection<ProcessStalenessDetector.LogicalRoleGroup> rolesToCheck =
          ProcessStalenessDetector.StalenessDetectionStrategy.QUICK_CHECK.findRoles(shr, service);

        for (ProcessStalenessDetector.LogicalRoleGroup lrg : rolesToCheck) {
          /* Process Diffs for the "all stale" check - this saves us lots of time because
           * one diff check covers all the roles.
           */
          List<List<ConfigDiff>> diffs = Lists.newArrayList();

          /* The different roles that will be examined for the logical group. */
          Collection<DbRole> roles = lrg.getRoles(cmfEM);
          for (DbRole role : roles) {
            // Fresh roles are never chosen as the representative, so the group is diffed using the
            // first role that is not fresh.
            if (role.getConfigStalenessStatus() == ConfigStalenessStatus.FRESH) {
              continue;
            }

            /* Roles without a daemon process have nothing to diff against. */
            DbProcess oldProcess = role.getFirstDaemonProcess();
            if (oldProcess == null) {
              continue;
            }

            // The role's handler is assumed to be a DaemonRoleHandler; any other handler type
            // throws ClassCastException here.
            DaemonRoleHandler drh = (DaemonRoleHandler) shr.getRoleHandler(role);
            DbProcess newProcess;
            try {
              // The new process is generated with an empty list argument, so that it can be
              // compared with the role's current first daemon process.
              newProcess = drh.makeProcess(role, ImmutableList.of());
            } catch (DaemonRoleHandler.ProcessSupplierException e) {
              LOG.warn("Failed to check staleness for service client configs: "
                  + service, e);
              // A role whose process cannot be generated is skipped, and the loop tries the next
              // role in the group as the representative.
              continue;
            }

            for (ProcessDiffer pd : psd.getProcessDiffers()) {
              diffs.add(pd.diff(drh, role, oldProcess, newProcess));
            }

            // The loop stops after the first role that is successfully diffed; that role's diffs
            // stand for the whole group.
            break;
          }

          // Every role in the group, fresh ones included, is recorded with its own status and with
          // each diff list. For example, three roles and two differs give six calls. If no role
          // was diffed, diffs is empty and nothing is recorded for the group.
          for (DbRole role : roles) {
            for (List<ConfigDiff> diff : diffs) {
              builder.addStalenessInfo(shr, role, role.getConfigStalenessStatus(), diff);
            }
          }
        }
      }


      private void buildStalenessForClientConfigs(DbService service,
          GlobalStalenessInfo.Builder builder) {
        // A service without a client config handler is skipped entirely, including the
        // undeployed-host check.
        ClientConfigHandler cch = getServiceHandler(service).getClientConfigHandler();
        if (cch == null) {
          return;
        }

        // Hosts missing a client config are reported before the deployed configs are checked for
        // staleness.
        addUndeployedClientConfigs(shr, cch, service, builder);

        for (DbClientConfig cc : service.getClientConfigs()) {
          if (cc.getConfigStalenessStatus() == ConfigStalenessStatus.FRESH) {
            continue;
          }
          /*
           * If all the hosts are decommissioned - don't bother with staleness
           */
          boolean allHostsDecommissioned = true;
          // A client config with no hosts leaves the flag true, so it is skipped just like one
          // whose hosts are all decommissioned.
          for (DbHost h : cc.getHosts()) {
            if (h.isCommissioned()) {
              allHostsDecommissioned = false;
              break;
            }
          }
          if (allHostsDecommissioned) {
            continue;
          }

          DbRole gateway = cc.getGateway();
          // When the config has no gateway role, it is regenerated at service level.
          DbClientConfig newCC = createClientConfig(cch, service, gateway);
          if (newCC == null) {
            continue;
          }

          // Each differ adds its own entry covering all hosts of this client config.
          for (ClientConfigDiffer ccd : psd.getClientConfigDiffers()) {
            builder.addClientConfigStalenessInfo(service,
                cc.getHosts(), ccd.diff(cc, newCC));
          }
        }
      }
    };

    return AuthScopeContext.privilegedMode(clusterStalenessInfoSupplier);
  }

  /**
   * Adds undeployed client configs to the staleness list. An undeployed client config is
   * when there is a host with the client config role assigned but there is no generated
   * client config.
   */
  @VisibleForTesting
  void addUndeployedClientConfigs(ServiceHandlerRegistry shr, ClientConfigHandler cch,
      DbService service, GlobalStalenessInfo.Builder builder) {
    // Hosts are split into those that carry a gateway role and those that only carry other roles;
    // both kinds lack a matching client config.
    Set<DbHost> hostsWithoutCCs = Sets.newHashSet();
    Set<DbHost> gatewayHostsWithoutCCs = Sets.newHashSet();
    for (DbRole role : service.getRoles()) {
      DbHost host = role.getHost();
      // Decommissioned hosts are never reported as undeployed.
      if (!host.isCommissioned()) {
        continue;
      }

      DbClientConfig cc = getServiceClientConfig(service, host);

      // A gateway role counts as undeployed when its host has no client config for this service,
      // or has one generated for a different gateway role.
      if (shr.getRoleHandler(role) instanceof AbstractGatewayRoleHandler &&
          (cc == null || !role.equals(cc.getGateway()))) {
        gatewayHostsWithoutCCs.add(host);
        // Continuing here keeps this role out of the plain set, but another non-gateway role on
        // the same host can still add the host there.
        continue;
      }

      if (cc == null) {
        hostsWithoutCCs.add(host);
      }
    }

    if (!gatewayHostsWithoutCCs.isEmpty()) {
      builder.addClientConfigStalenessInfo(service, gatewayHostsWithoutCCs,
          ImmutableList.of(UNDEPLOYED_DIFF));
    }

    // Hosts already reported as gateway hosts are left out.
    hostsWithoutCCs = Sets.difference(hostsWithoutCCs, gatewayHostsWithoutCCs);
    // The difference removes double reporting. For example, a host with an unmatched gateway role
    // and a daemon role without a config lands in both sets, and only the gateway entry remains.
    if (!hostsWithoutCCs.isEmpty()) {
      builder.addClientConfigStalenessInfo(service, hostsWithoutCCs,
          ImmutableList.of(UNDEPLOYED_DIFF));
    }
  }

  /**
   * Generates a new client config for the gateway, or for the service when there is
   * no gateway. Returns null if generation fails.
   */
  private DbClientConfig createClientConfig(ClientConfigHandler cch, DbService service,
      DbRole gateway) {
    // ConfigGenException is caught and turned into null, which makes the caller skip this client
    // config.
    try {
      return (gateway == null) ? cch.createClientConfig(service) :
          cch.createClientConfig(gateway);
    } catch (ConfigGenException e) {
      LOG.warn("Failed to check staleness for service client configs: "
          + service, e);
      return null;
    }
  }

  /**
   * Returns the first of the host's effective client configs that belongs to the service, or null
   * when the host has none for it.
   */
  private DbClientConfig getServiceClientConfig(DbService service, DbHost host) {
    for (DbClientConfig cc : host.getEffectiveClientConfigs()) {
      if (service.equals(cc.getService())) {
        return cc;
      }
    }
    return null;
  }
}
