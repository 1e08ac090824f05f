/*
 * Serves the resource pool configuration screen and its JSON endpoints for one YARN or Impala
 * service, all under services/{serviceId}/pools/. Every handler opens its own entity manager,
 * starts a transaction, and validates the service through validateServiceForPool, which also
 * checks the authority on the write paths. Every handler closes the manager in finally. Writes
 * record a config-work description with the operations manager before the helper stores draft
 * allocations or rules. deployDraft then applies or discards those drafts. The page handler either
 * reads YARN scheduler settings or builds Impala default labels, depending on which kind of
 * service the page model reports.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the pools configuration page.
 */
@Controller
@RequestMapping(value = { "/*" })
public class PoolsConfigController extends WebController {
  // Errors from every handler are logged here before being rethrown or returned as a failed JSON
  // response.
  private static final Logger LOG = LoggerFactory.getLogger(PoolsConfigController.class);
  // One stateless-by-use helper, shared by all requests, performs the draft storage and deploy
  // work.
  private static final PoolsHelper HELPER = new PoolsHelper();
  // Each request mapping appends its action name to this prefix; the serviceId path segment binds
  // to the handlers' long parameter.
  private static final String POOLS_URL_PREFIX = "services/{serviceId}/pools/";

  // These keys name the entries of the Impala default-value map that the configuration page
  // receives.
  private static final String IMPALA_MAX_MEMORY = "impalaMaxMemory";
  private static final String IMPALA_MAX_RUNNING_QUERIES = "impalaMaxRunningQueries";
  private static final String IMPALA_MAX_QUEUED_QUERIES = "impalaMaxQueuedQueries";
  private static final String IMPALA_QUEUE_TIMEOUT = "impalaQueueTimeout";
  private static final String IMPALA_DEFAULT_QUERY_MEM_LIMIT = "impalaDefaultQueryMemLimit";

  // Collects the YARN services of the cluster and the Impala services that have
  // admission control with resource pools enabled.
  private List<DbService> getRMServices(CmfEntityManager cmfEM, DbCluster cluster) {
    // A linked list is filled with every YARN service first, followed by the qualifying Impala
    // services in lookup order.
    List<DbService> result = Lists.newLinkedList();

    // Yarn services are always added
    result.addAll(cmfEM.findServicesInClusterByType(cluster, "YARN"));

    List<DbService> impalas = cmfEM.findServicesInClusterByType(cluster, "IMPALA");
    for (DbService impala : impalas) {
      // Need to pass in the handler that can properly give us the value of the config
      ImpalaServiceHandler sh = (ImpalaServiceHandler)getServiceHandlerRegistry().get(impala);
      try {
        // An Impala service is left out when the flag is false, and also when its setting cannot
        // be parsed; the parse failure is only logged.
        if (sh.admissionControlWithResourcePoolsEnabled(impala)) {
          result.add(impala);
        }
      } catch (ParamParseException ex) {
        LOG.error("Unable to parse admission control property", ex.getMessage());
      }
    }

    return result;

  }
  // The page handler uses a read-only transaction that is rolled back, so it never persists
  // anything.
  @RequestMapping(
      value = { POOLS_URL_PREFIX + "configuration"},
      method = { RequestMethod.GET })
  public ModelAndView getConfigurationPage(@PathVariable(value = "serviceId") long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // A null authority means this read path skips the authorization check.
      PoolsPageModel pageModel = validateServiceForPool(cmfEM, serviceId, null);
      DbCluster cluster = pageModel.yarnOrImpalaService.getCluster();

      // Help links, preemption, ACL and the URL fields keep these defaults when the service is
      // Impala; only the YARN branch overwrites them.
      List<com.wellerix.server.web.common.Link> helpLinks = Collections.emptyList();

      boolean isFairsharePreemptionEnabled = false;
      boolean isACLEnabled = true;
      String adminACL = "";
      String capacitySchedulerConfigUrl = "";
      String queueManagerConfigUrl = "";
      String addQueueManagerUrl = "";

      // Whether the CDH version is 7.0.2 or above.
      // getCdhVersion() could be null, e.g. in the upgrade process. Then this check is skipped.
      boolean cdhVersionAtLeast7 = false;
      // The version is compared as a string against 7.0.2: "7.1.4" gives true and "6.3.0" gives
      // false.
      if (cluster.getCdhVersion() != null) {
        VersionString curVersionString = (VersionString.of(cluster.getCdhVersion().getVersion().toString()));
        VersionString thresholdVersionString = VersionString.of("7.0.2");
        cdhVersionAtLeast7 = curVersionString.compareTo(thresholdVersionString) >= 0;
      }
      // The default-value map stays empty for YARN; only the Impala branch fills it.
      Map<String, String> defaultValues = ImmutableMap.of();

      if (pageModel.showYARN()) {
        helpLinks = ImmutableList.of(
            new com.wellerix.server.web.common.Link(I18n.t("config.yarn.resourcemanager.fair_scheduler_preemption.display_name"),
            CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(pageModel.yarnOrImpalaService, YarnParams.RM_FAIR_PREEMPTION)));

        // These reads can throw ParamParseException, which the catch below logs and wraps.
        isFairsharePreemptionEnabled = isFairsharePreemptionEnabled(cmfEM, pageModel.yarnOrImpalaService);
        isACLEnabled = isACLEnabled(cmfEM, pageModel.yarnOrImpalaService);
        adminACL = getAdminACL(cmfEM, pageModel.yarnOrImpalaService);

        // Both URLs open the service's configuration page with a quoted search term, pointing at
        // the scheduler class setting and the queue manager setting respectively.
        capacitySchedulerConfigUrl = CmfPath.Service.buildGetUrl(pageModel.yarnOrImpalaService,
                "config", ImmutableMap.of("q", "\"yarn.resourcemanager.scheduler.class\""));

        queueManagerConfigUrl = CmfPath.Service.buildGetUrl(pageModel.yarnOrImpalaService,
                "config", ImmutableMap.of("q", "\"Queue Manager Service\""));

        // The link for adding a QUEUEMANAGER service to this cluster.
        addQueueManagerUrl = EntityLinkHelper.getAddServiceLinkWithType(cluster, "QUEUEMANAGER", null).getUrl();
      } else {
        defaultValues = getImpalaDefaultValues(cmfEM, pageModel.yarnOrImpalaService);
      }

      PoolsConfigurationPage page = new PoolsConfigurationPage();

      return JamonModelAndView.of(page.makeRenderer(cluster, pageModel.yarnOrImpalaService, pageModel,
          helpLinks, defaultValues, isFairsharePreemptionEnabled, isACLEnabled, cdhVersionAtLeast7,
          adminACL, capacitySchedulerConfigUrl, queueManagerConfigUrl, addQueueManagerUrl));
    } catch (Exception ex) {
      LOG.error("Failed to render the pools configuration page:", ex);
      // Any failure is wrapped in a RuntimeException after logging, so the caller sees an error
      // instead of a partial page.
      throw new RuntimeException(ex);
    } finally {
      cmfEM.close();
    }
  }

  // The JSON body is stored as draft allocations only and only takes effect through deployDraft.
  @RequestMapping(
      value = { POOLS_URL_PREFIX + "setAllocationsData" },
      method = { RequestMethod.POST })
  @ResponseBody
  public JsonResponse<Void> updatePoolsData(
      @PathVariable(value = "serviceId") long serviceId,
      @RequestParam(value = "data", required = true) String dataJson) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // The config work must be started before the helper writes, so that the change is recorded
      // under this description.
      opsManager.beginConfigWork(cmfEM, "Auto saving FairScheduler Resource Pool changes.");
      // Writes require the service configuration authority; a failed check lands in the catch and
      // is returned as an error response.
      PoolsPageModel pageModel = validateServiceForPool(cmfEM, serviceId, "AUTH_SERVICE_CONFIG");
      HELPER.setDraftScheduledAllocations(cmfEM, opsManager, pageModel.yarnOrImpalaService, dataJson);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } catch (Exception ex) {
      LOG.error("Failed to set the Fair Scheduler scheduled allocations:", ex);
      LOG.error(dataJson);
      // The raw JSON is logged next to the error so the rejected payload can be inspected.
      return new JsonResponse<Void>(ex);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(
      value = { POOLS_URL_PREFIX + "setScheduleRulesData" },
      method = { RequestMethod.POST })
  @ResponseBody
  public JsonResponse<Void> updateFSRules(
      @PathVariable(value = "serviceId") long serviceId,
      @RequestParam(value = "data", required = true) String dataJson) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      opsManager.beginConfigWork(cmfEM, "Auto saving FairScheduler Schedule Rule changes.");
      PoolsPageModel pageModel = validateServiceForPool(cmfEM, serviceId, "AUTH_SERVICE_CONFIG");
      HELPER.setDraftFairSchedulerConfigRules(cmfEM, opsManager, pageModel.yarnOrImpalaService, dataJson);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } catch (Exception ex) {
      // This handler rolls the transaction back explicitly before reporting the error.
      cmfEM.rollback();
      LOG.error("Failed to set the Fair Scheduler config rules:", ex);
      LOG.error(dataJson);
      return new JsonResponse<Void>(ex);
    } finally {
      cmfEM.close();
    }
  }

  // The service lookup always runs; the authority check runs only when an authority is given.
  private PoolsPageModel validateServiceForPool(CmfEntityManager cmfEM,
      long serviceId, String authority) {
    DbService service = validateService(cmfEM, serviceId);
    if (authority != null) {
      authorizationCheck(service, authority);
    }
    return new PoolsPageModel(service);
  }

  @RequestMapping(
      value = { POOLS_URL_PREFIX + "getConfigurationData"},
      method = { RequestMethod.GET })
  @ResponseBody
  public JsonResponse<PoolsConfigurationData> getConfigurationData(
      @PathVariable(value = "serviceId") long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Returns the service's configuration data as JSON inside a read-only, rolled-back
      // transaction.
      cmfEM.beginForRollbackAndReadonly();
      PoolsPageModel pageModel = validateServiceForPool(cmfEM, serviceId, null);

      return new JsonResponse<PoolsConfigurationData>("OK",
          new PoolsConfigurationData(pageModel.yarnOrImpalaService));
    } catch (Exception ex) {
      LOG.error("Failed to get the configuration data:", ex);
      return new JsonResponse<PoolsConfigurationData>(ex);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(
      value = { POOLS_URL_PREFIX + "deployDraft"},
      method = { org.springframework.web.bind.annotation.RequestMethod.POST })
  @ResponseBody
  public JsonResponse<Void> deployDraft(
      @PathVariable(value = "serviceId") long serviceId,
      @RequestParam(value = "updateActualVersion", required = true) boolean updateActualVersion) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // The flag chooses only the recorded description here; the helper receives the same flag and
      // decides whether the draft is applied or discarded.
      if (updateActualVersion) {
        opsManager.beginConfigWork(cmfEM, "Apply FairScheduler Resource Pool and Schedule Rule Changes.");
      } else {
        opsManager.beginConfigWork(cmfEM, "Discard FairScheduler Resource Pool and Schedule Rule Changes.");
      }
      PoolsPageModel pageModel = validateServiceForPool(cmfEM, serviceId, "AUTH_SERVICE_CONFIG");
      HELPER.deployDraft(cmfEM, opsManager, pageModel.yarnOrImpalaService, updateActualVersion);
      cmfEM.commit();
      return new JsonResponse<Void>("OK");
    } catch (Exception ex) {
      LOG.error("Failed to refresh data:", ex);
      return new JsonResponse<Void>(ex);
    } finally {
      cmfEM.close();
    }
  }

  // Returns true only when every ResourceManager role config group has fair preemption on; with no
  // groups, the loop never runs and the result is true.
  private boolean isFairsharePreemptionEnabled(CmfEntityManager cmfEM, DbService yarnService)
    throws ParamParseException
  {
    Preconditions.checkNotNull(yarnService);

    // Preemption is read per role config group, not from the service-level map used by the ACL
    // getters below.
    Set<DbRoleConfigGroup> rcgs = getDbRoleConfigGroupForResourceManager(yarnService);
    // If one of the RCG is not enabled, return false
    for (DbRoleConfigGroup rcg : rcgs) {
      boolean value = YarnParams.RM_FAIR_PREEMPTION.
          extractFromStringMap(rcg.getConfigsMap(), yarnService.getServiceVersion());
      if (!value) {
        return false;
      }
    }
    return true;
  }

  // Reads the ACL flag from the service-level configuration, parsed for the service's version.
  private boolean isACLEnabled(CmfEntityManager cmfEM, DbService yarnService)
    throws ParamParseException
  {
    Preconditions.checkNotNull(yarnService);

    return YarnParams.YARN_ACL_ENABLED.
        extractFromStringMap(yarnService.getServiceConfigsMap(), yarnService.getServiceVersion());
  }

  // Returns the admin ACL string as parsed from the service-level configuration.
  private String getAdminACL(CmfEntityManager cmfEM, DbService yarnService)
      throws ParamParseException
  {
    Preconditions.checkNotNull(yarnService);

    return YarnParams.YARN_ADMIN_ACL.
      extractFromStringMap(yarnService.getServiceConfigsMap(), yarnService.getServiceVersion());
  }

  // Builds the placeholder values the page shows for unset Impala pool fields; some depend on the
  // cluster's CDH release, and a null release takes the oldest branch.
  private Map<String, String> getImpalaDefaultValues(CmfEntityManager cmfEM, DbService impalaService)
      throws ParamParseException {
    Map<String, String> result = Maps.newHashMap();
    DbCluster cluster = impalaService.getCluster();
    Release cdhVersion = cluster.getCdhVersion();
    result.put(IMPALA_MAX_MEMORY, I18n.t("label.rman.pool.impala.unlimited"));
    // Max running queries by release: at least 5.7.0 gives the unlimited label, at least 5.3.0
    // gives "200", and anything else, including no version, gives "-".
    if (cdhVersion != null && cdhVersion.atLeast(CdhReleases.CDH5_7_0)) {
      result.put(IMPALA_MAX_RUNNING_QUERIES, I18n.t("label.rman.pool.impala.unlimited"));
    } else if (cdhVersion != null && cdhVersion.atLeast(CdhReleases.CDH5_3_0)) {
      result.put(IMPALA_MAX_RUNNING_QUERIES, "200");
    } else {
      result.put(IMPALA_MAX_RUNNING_QUERIES, "-");
    }
    // Max queued queries is "200" from release 5.3.0 onward; otherwise, including when the version
    // is unknown, it is "50".
    if (cdhVersion != null && cdhVersion.atLeast(CdhReleases.CDH5_3_0)) {
      result.put(IMPALA_MAX_QUEUED_QUERIES, "200");
    } else {
      result.put(IMPALA_MAX_QUEUED_QUERIES, "50");
    }
    // Queue timeout displayed is the service config value
    Long value = ImpalaParams.ADMISSION_CONTROL_QUEUE_TIMEOUT.
        extractFromStringMap(impalaService.getServiceConfigsMap(), impalaService.getServiceVersion());
    // The timeout setting is read as milliseconds, wrapped in a Joda Duration, and turned into
    // long-form text.
    result.put(IMPALA_QUEUE_TIMEOUT, Humanize.humanizeDurationWithLongFormat(new Duration(value)));
    result.put(IMPALA_DEFAULT_QUERY_MEM_LIMIT, I18n.t("label.rman.pool.impala.noDefault"));

    return result;
  }

  // Returns the role config groups of the service's RESOURCEMANAGER role type, found by the enum
  // constant's name.
  private Set<DbRoleConfigGroup> getDbRoleConfigGroupForResourceManager(DbService yarnService) {
    Preconditions.checkNotNull(yarnService);

    String roleName = YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();
    return yarnService.getRoleConfigGroups(roleName);
  }
}
