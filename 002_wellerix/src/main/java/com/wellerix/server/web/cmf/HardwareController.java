/*
 * Serves the hosts area of the web UI as a Spring MVC controller: pages and JSON feeds for host,
 * role and disk status, confirmation dialogs for bulk host actions, and POST endpoints that carry
 * those actions out. Each request handler that touches the database opens its own CmfEntityManager
 * and closes it in a finally block. Reads run in a read-only transaction marked for rollback;
 * writes call begin, commit on success and roll back on a runtime exception. Bulk actions run in
 * two steps: hardwareDispatch checks authorization, loads the selected hosts and renders a modal
 * for the chosen action, while the POST endpoints check authority again and start a global command
 * or change hosts directly. Live status comes from a StatusProvider built per request.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.wellerix.cmf.command.RemoveHostsFromClusterCmdArgs;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.DecommissionMetadata;
import com.wellerix.cmf.service.DecommissionableServiceHandler;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.cmf.service.OfflineCommand;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.cmf.hosttemplate.HostTemplateManager;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.wellerix.server.web.cmf.hosts.DisplayRoleInfo;
import com.wellerix.server.web.cmf.hosts.HostRackInfo;
import com.wellerix.server.web.cmf.hosts.HostUpgradeDomainInfo;
import com.wellerix.server.web.cmf.hosts.HostsOverviewResponse;
import com.wellerix.server.web.cmf.hosts.debug.HostsDummyGenerator;
import com.wellerix.server.web.cmf.hosttemplates.ClusterTemplates;
import com.wellerix.server.web.cmf.hosttemplates.HostTemplateUtils;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.AjaxRedirect;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.HostGroupAndRoles;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.wellerix.server.web.common.menu.ButtonMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.persistence.FlushModeType;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Hardware related commands.
 */
@Controller
@RequestMapping("/*")
public class HardwareController extends BaseCmonController {
  /**
   * Authority name checked both globally and per cluster; in the page buttons, a global grant of
   * it also counts as a cluster grant.
   */
  private static final String ROLE_ADMIN = "ROLE_ADMIN";
  /**
   * Prefix of every request mapping in this controller, so a path such as hosts/rolesForHost.json
   * is served under hardware/.
   */
  private static final String URL_PREFIX = "hardware/";
  private static final String CLUSTER_ID_PARAM = "clusterId";
  private static final String CLUSTER_NAME_PARAM = "clusterName";
  /**
   * Key used both as a hosts page parameter and as a query parameter on the performance inspector
   * URL; its value is whether the user holds ROLE_ADMIN globally.
   */
  private static final String GLOBAL_ADMIN_PARAM = "hasGlobalAdminAuthority";

  /**
   * When hostsOverviewJson receives this count, it builds its host map from HostsDummyGenerator
   * instead of the database; showHostsPage only forwards the value into the page parameters.
   */
  public static final String DUMMY_HOST_COUNT_PARAM = "dummyHostCount";

  /**
   * Used only by applyTemplate to create roles on the chosen hosts from a named host template.
   */
  @Autowired
  private HostTemplateManager htm;

  @Autowired
  private ViewFactory viewFactory;

  /**
   * Passed to HostsOverviewResponse, both for the overview JSON and for looking up each host's
   * upgrade domain in the upgrade domain dialog.
   */
  @Autowired
  private GenericConfigHelper genericConfigHelper;

  /**
   * Script path of the modal that both performance inspector buttons load through the
   * /cmf/component URL.
   */
  private static final String PERF_INSPECTOR_MODAL_PATH =
      "cloudera/cmf/perfInspector/PerfInspectorModal";

  /**
   * Returns the roles on a host together with their current status.
   */
  @RequestMapping(URL_PREFIX + "hosts/rolesForHost.json")
  @ResponseBody
  public List<HostRoleResponse> rolesForHost(
      @RequestParam(value = "hostId", required = true) String hostId) {
    // Nothing is written here, so the transaction is opened read-only and for rollback; the
    // finally block closes the manager even when validation throws.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // The result is checked for null below, so a missing host, or a host with no roles, gives an
      // empty list rather than an error.
      DbHost host = validateHostByHostIdOrId(cmfEM, hostId);
      List<HostRoleResponse> response = Lists.newArrayList();

      if (host != null && host.getRoles() != null) {
        // Statuses for all of the host's roles are fetched in one call, at the current instant and
        // in current mode, and then looked up per role, so every entry reflects the same moment.
        StatusProvider provider = new StatusProvider(getMgmtServiceLocator(),
            getFirehoseRequestPool());
        Map<DbRole, RoleStatus> rolesStatus = provider.getRolesStatus(
            getServiceHandlerRegistry(), host.getRoles(), new Instant(), true);

        // The response follows the order from Humanize.sortRoles, not the iteration order of the
        // host's role set.
        for (DbRole role : Humanize.sortRoles(host.getRoles())) {
          RoleStatus status = rolesStatus.get(role);
          response.add(new HostRoleResponse(
              role.getId(), Humanize.humanizeRoleType(role.getRoleType()),
              role.getService().getId(), role.getService().getServiceType(),
              status.getDisplayStatus(),
              status.getCommissionState()));
        }
      }
      return response;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * JSON view of the state of all hosts.
   */
  @RequestMapping(URL_PREFIX + "hosts/hostsOverview.json")
  @SuppressWarnings({ "unchecked" })
  public void hostsOverviewJson(
      @RequestParam(value = CLUSTER_ID_PARAM, required = false) Long clusterId,
      @RequestParam(value = DUMMY_HOST_COUNT_PARAM, required = false) Integer dummyHostCount,
      @RequestParam(value = "timestamp", required = false) Long timestamp,
      @RequestParam(value = "currentMode", required = false) Boolean currentMode,
      HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      
      Map<DbHost, HostStatus> hostMap;

      // A dummy host count takes precedence: clusterId, timestamp and currentMode are all ignored
      // when it is present.
      if (dummyHostCount != null) {
        hostMap = HostsDummyGenerator.createDummyHostMap(dummyHostCount);
      } else {
        List<DbHost> allHosts;
        // With a cluster id, only that cluster's hosts are used; otherwise every host is. In both
        // cases the list is sorted with Humanize.sortHosts before status is requested.
        if (clusterId != null) {
          DbCluster cluster = validateCluster(cmfEM, clusterId);
          allHosts = Humanize.sortHosts(cluster.getHosts());
        } else {
          allHosts = Humanize.sortHosts(cmfEM.findAllHosts());
        }

        StatusProvider provider = new StatusProvider(getMgmtServiceLocator(),
            getFirehoseRequestPool());

        // Without a timestamp, status is for now in current mode. With one, the instant is that
        // many epoch milliseconds and the mode comes from currentMode; for example,
        // timestamp=60000 with currentMode=false asks for the non-current status one minute after
        // the epoch.
        boolean isCurrentMode = true;
        Instant instant = new Instant();
        if (timestamp != null) {
          isCurrentMode = currentMode;
          instant = new Instant(timestamp);
        }

        hostMap = provider.getHostsStatus(
            getServiceHandlerRegistry(), allHosts, instant, isCurrentMode);
      }

      // The response is built and written while the entity manager is still open; it is closed
      // only in the finally block after serialization.
      HostsOverviewResponse result =
          new HostsOverviewResponse(cmfEM, hostMap, genericConfigHelper);
      // Serialized with Jackson straight into the servlet response, which is why this handler
      // returns void instead of a view.
      writeJackson2JsonToHttpResponse(result, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Builds the button row for the hosts page. A null cluster gives the global variants of each
   * button; a cluster scopes the links to it and lets cluster-level grants add buttons.
   */
  private List<MenuItem> getPageButtonsForHostsPage(DbCluster cluster) {
    Map<String, String> baseParameters = Maps.newLinkedHashMap();

    // The cluster-level flags start out equal to their global counterparts and can only be widened
    // by per-cluster grants below, so a global admin always passes the cluster admin test.
    boolean hasGlobalAdminAuthority = CurrentUser.hasGlobalAuthority(ROLE_ADMIN);
    boolean hasClusterAdminAuthority = hasGlobalAdminAuthority;
    boolean hasSeeAvailableHostsAuthority =
        CurrentUser.hasGlobalAuthority("AUTH_SEE_AVAILABLE_HOSTS");
    boolean hasGlobalInspectHostsAuthority =
        CurrentUser.hasGlobalAuthority("AUTH_INSPECT_HOSTS");
    boolean hasClusterInspectHostsAuthority = hasGlobalInspectHostsAuthority;

    // Only with a cluster does baseParameters get the cluster name, so without one the add-hosts
    // URL is built from an empty parameter map.
    if (cluster != null) {
      baseParameters.put(CLUSTER_NAME_PARAM, cluster.getName());
      hasClusterAdminAuthority |= CurrentUser.hasAuthorityForCluster(cluster, ROLE_ADMIN);
      hasClusterInspectHostsAuthority |= CurrentUser.hasAuthorityForCluster(cluster,
          "AUTH_INSPECT_HOSTS");
    }
    String addHostsUrl =
        CmfPath.buildGetUrl(EntityLinkHelper.getAddHostsLink().getUrl(), baseParameters);

    // Add Hosts, Inspect Hosts
    List<MenuItem> pageButtons = Lists.newLinkedList();
    // The configuration button is added first and without any authority check; the other buttons
    // follow in the order of the checks below.
    pageButtons.add(new ButtonMenuItem(new Link(I18n.t("label.configuration"),
        CmfPath.pathsForHardwareHosts.get(CmfPath.Type.CONFIG))));

    // Add-hosts depends on the global AUTH_SEE_AVAILABLE_HOSTS authority only; a per-cluster grant
    // does not enable it.
    if (hasSeeAvailableHostsAuthority) {
      Link addHostsLink = new Link(I18n.t("label.addHosts2"), addHostsUrl);
      addHostsLink.setDataEventCategory("Hosts Status Buttons");
      pageButtons.add(new ButtonMenuItem(addHostsLink));
    }

    // The upgrade link needs global admin; cluster admin alone is not enough.
    if (hasGlobalAdminAuthority) {
      Link upgradeLink = EntityLinkHelper.getUpgradeCMLink();
      upgradeLink.setDataEventCategory("Hosts Status Buttons");
      pageButtons.add(new ButtonMenuItem(upgradeLink));
    }

    if (hasClusterInspectHostsAuthority) {
      String inspectHostsLabel;
      String inspectHostsUrl;
      // With a cluster, the link runs ClusterInspector through the cluster's do URL. Without one,
      // it runs Inspector with param DEFAULT on /cmf/do, and only that link gets the
      // data-method=post attribute.
      if (cluster != null) {
        inspectHostsLabel = I18n.t("message.command.clusterInspector.name");
        inspectHostsUrl = CmfPath.Cluster.buildGetUrl(cluster,
            "do",
            ImmutableMap.of("command", "ClusterInspector"));
      } else {
        inspectHostsLabel = I18n.t("message.command.inspector.name");
        inspectHostsUrl = CmfPath.buildGetUrl("/cmf/do",
            ImmutableMap.of("command", "Inspector",
            "param", "DEFAULT"));
      }
      Link hostInspectorLink = new AjaxLink(inspectHostsLabel, inspectHostsUrl);
      if (cluster == null) {
        hostInspectorLink.setAttr("data-method", "post");
      }
      pageButtons.add(new ButtonMenuItem(hostInspectorLink));
    }

    // The performance inspector modal URL always carries the global admin flag; the cluster name
    // is added only in the cluster case. A cluster admin without global admin therefore gets the
    // button with hasGlobalAdminAuthority=false.
    if (hasClusterAdminAuthority) {
      String inspectPerformanceLabel;
      String url;
      if (cluster != null) {
        inspectPerformanceLabel = I18n.t("label.runClusterPerfInspector");
        url = CmfPath.buildGetUrl("/cmf/component",
            ImmutableMap.of("jsPath", PERF_INSPECTOR_MODAL_PATH,
                CLUSTER_NAME_PARAM, cluster.getName(),
                GLOBAL_ADMIN_PARAM, hasGlobalAdminAuthority));
      } else {
        inspectPerformanceLabel = I18n.t("label.runPerfInspector");
        url = CmfPath.buildGetUrl("/cmf/component",
            ImmutableMap.of("jsPath", PERF_INSPECTOR_MODAL_PATH,
                GLOBAL_ADMIN_PARAM, hasGlobalAdminAuthority));
      }
      pageButtons.add(new ButtonMenuItem(new AjaxLink(inspectPerformanceLabel, url)));
    }

    return pageButtons;
  }

  @RequestMapping(URL_PREFIX + "hosts")
  @SuppressWarnings({ "unchecked" })
  public ModelAndView showHostsPage(
      @RequestParam(value = CLUSTER_ID_PARAM, required = false) Long clusterId,
      @RequestParam(value = DUMMY_HOST_COUNT_PARAM, required = false) Integer dummyHostCount,
      @RequestParam(value = "errorKey", required = false, defaultValue = "") String errorKey,
      @RequestParam(value = "errorArg", required = false, defaultValue = "") String errorArg)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      SimplePage page = JSPageController.getSimplePage("cloudera/cmf/hosts/HostsPage");
      page.setSelectedAppTab("hosts");

      DbCluster cluster = null;
      // A raw builder, hence the unchecked suppression. Guava's builder rejects null values, and
      // duplicate keys at build time, so each key below is put at most once and values that can be
      // null are guarded first.
      ImmutableMap.Builder paramBuilder = ImmutableMap.builder();

      // The cluster is validated and its id added only when a clusterId was given; a null cluster
      // later selects the global variants of buttons and flags.
      if (clusterId != null) {
        cluster = validateCluster(cmfEM, clusterId);
        paramBuilder.put(CLUSTER_ID_PARAM, clusterId);
      }

      if (dummyHostCount != null) {
        paramBuilder.put(DUMMY_HOST_COUNT_PARAM, dummyHostCount);
      }

      // User Settings.
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      // All of the logged-in user's settings are loaded, but only the entry under settingsKey is
      // used, to restore the saved filter of the hosts table.
      Map<String, String> userSettings = new DbUserSettingDao(cmfEM, user).getAll();
      String settingsKey = "com.wellerix.scm.hosts.filter.table";

      paramBuilder.put("pageButtons", getPageButtonsForHostsPage(cluster));
      paramBuilder.put("settingsKey", settingsKey);
      paramBuilder.put(GLOBAL_ADMIN_PARAM, CurrentUser.hasGlobalAuthority(ROLE_ADMIN));

      // With a cluster, each authority flag is checked against that cluster; otherwise globally.
      // The recommission flag is backed by AUTH_DECOMMISSION_OTHER, the same authority the
      // recommission endpoint checks.
      if (clusterId != null) {
        paramBuilder.put("breadcrumbs", EntityLinkHelper.getBreadcrumbsForCluster(cluster));
        paramBuilder.put("hasPowerOpsAuthority", CurrentUser.hasAuthorityForCluster(
                cluster, "AUTH_POWER_OPS"));
        paramBuilder.put("hasAdminAuthority", CurrentUser.hasAuthorityForCluster(
                cluster, ROLE_ADMIN));
        paramBuilder.put("hasMMAuthority", CurrentUser.hasAuthorityForCluster(
                cluster, "AUTH_MAINTENANCE_MODE"));
        paramBuilder.put("hasDecommissionHostAuthority", CurrentUser.hasAuthorityForCluster(
                cluster, "AUTH_DECOMMISSION_HOST"));
        paramBuilder.put("hasRecommissionHostAuthority", CurrentUser.hasAuthorityForCluster(
                cluster, "AUTH_DECOMMISSION_OTHER"));
      } else {
        paramBuilder.put("breadcrumbs", ImmutableList.of(EntityLinkHelper.getHomeLink()));
        paramBuilder.put("hasPowerOpsAuthority", CurrentUser.hasGlobalAuthority(
                "AUTH_POWER_OPS"));
        paramBuilder.put("hasAdminAuthority", CurrentUser.hasGlobalAuthority(
                ROLE_ADMIN));
        paramBuilder.put("hasMMAuthority", CurrentUser.hasGlobalAuthority(
                "AUTH_MAINTENANCE_MODE"));
        paramBuilder.put("hasDecommissionHostAuthority", CurrentUser.hasGlobalAuthority(
                "AUTH_DECOMMISSION_HOST"));
        paramBuilder.put("hasRecommissionHostAuthority", CurrentUser.hasGlobalAuthority(
                "AUTH_DECOMMISSION_OTHER"));
      }

      // errorKey and errorArg default to empty strings. The message is added only when one is
      // produced; deleteHosts redirects here with an errorKey when a host cannot be deleted.
      String errorMsg = Util.generateErrorMsg(errorKey, errorArg);
      if (errorMsg != null) {
        paramBuilder.put("errorMsg", errorMsg);
      }

      // Added only when the user has a stored value for this key, because the immutable map cannot
      // hold null.
      String settingsJSON = userSettings.get(settingsKey);
      if (settingsJSON != null) {
        paramBuilder.put("settingsJSON", settingsJSON);
      }

      page.setParameters(paramBuilder.build());
      return JamonModelAndView.of(page.makeRenderer());
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Display the cluster roles page.
   */
  @RequestMapping(value = URL_PREFIX + "roles", method = RequestMethod.GET)
  @SuppressWarnings({ "unchecked" })
  public ModelAndView renderRoleAssignmentPage(
      @RequestParam(value = CLUSTER_ID_PARAM, required = false) Long clusterId) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<ClusterInfo> clusterInfos = Lists.newLinkedList();

      SimplePage page = JSPageController.getSimplePage("cloudera/cmf/clusterRoles/ClusterRolesPage");

      List<Link> breadcrumbs;
      List<DbCluster> clusters;
      // With a cluster, the page shows just that cluster and selects the clusters tab. Without
      // one, it lists all clusters sorted by Humanize.sortClusters under a home breadcrumb, and no
      // tab is selected.
      if (clusterId != null) {
        DbCluster cluster = validateCluster(cmfEM, clusterId);
        breadcrumbs = EntityLinkHelper.getBreadcrumbsForCluster(cluster);
        page.setSelectedAppTab("clusters");
        clusters = ImmutableList.of(cluster);
      } else {
        breadcrumbs = ImmutableList.of(EntityLinkHelper.getHomeLink());
        // The raw Collection cast lets the result of findAllClusters be passed to sortClusters.
        clusters = Humanize.sortClusters((Collection) cmfEM.findAllClusters());
      }

      // One ClusterInfo per cluster, in the same order as the sorted list.
      for (DbCluster cluster : clusters) {
        clusterInfos.add(new ClusterInfo(cluster));
      }

      page.setParameters(ImmutableMap.of("clusterInfos", clusterInfos, "breadcrumbs", breadcrumbs));
      ModelAndView mv = JamonModelAndView.of(page.makeRenderer());

      return mv;
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = URL_PREFIX + "rolesData", method = RequestMethod.GET)
  public void getRoleAssignmentsData(HttpServletResponse response,
      @RequestParam(value = CLUSTER_ID_PARAM, required = false) Long clusterId)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = null;
      // With a cluster, its hosts are copied into a list; otherwise every host is used and cluster
      // stays null, which is passed on to WizardRoleAssignmentData.
      List<DbHost> hosts = null;
      if (clusterId != null) {
        cluster = validateCluster(cmfEM, clusterId);
        hosts = Lists.newArrayList(cluster.getHosts());
      } else {
        hosts = cmfEM.findAllHosts();
      }

      // No assignments are supplied, so the data is built only from the hosts and cluster given
      // here.
      List<WizardRoleAssignmentData.Assignment> assignments = ImmutableList.of();
      WizardRoleAssignmentData data = WizardRoleAssignmentData.of(cmfEM,
          getServiceHandlerRegistry(),
          hosts,
          cluster,
          assignments,
          false);
      writeJackson2JsonToHttpResponse(data, response);
    } catch (RuntimeException ex) {
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(URL_PREFIX + "do")
  public ModelAndView hardwareDispatch(
      @RequestParam(value = "action", required = true) final String action,
      @RequestParam(value = "id", required = false, defaultValue = "") final List<Long> hostIds,
      @RequestParam(value = CLUSTER_ID_PARAM, required = false) final Long clusterId,
      @RequestParam(value = "returnUrl", required = false,  defaultValue = "") String returnUrl) {
    // Authorization runs before any database work and passes if any of three checks succeeds: the
    // authority mapped from the action name on every listed host, the delete permission for
    // Delete, or the generic host-command check.
    authorizationCheck(new AuthorizationOp() {
      @Override
      public boolean check(Authorizer authorizer, Authentication authentication) {
        // A null authority means the action has no mapped authority, so the code moves on to the
        // remaining checks.
        String auth = authorizer.getAuthority(action);
        if (auth != null && authorizer.hasAuthorityOnHostIds(authentication, auth, hostIds)) {
          return true;
        }

        if ("Delete".equals(action) &&
            authorizer.deleteHosts(authentication, hostIds)) {
          return true;
        }

        return authorizer.hostCmd(authentication, action, hostIds);
      }
    });

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Every branch below only renders a confirmation dialog, so a read-only transaction is
      // enough; the changes themselves are made by the POST endpoints.
      List<DbHost> hosts = cmfEM.findHosts(hostIds);
      // When no selected id matches a host, an alert asks the user to select hosts, and the
      // cluster id is not validated.
      if (hosts.isEmpty()) {
        return getAlertDialog(I18n.t("message.selectHosts"));
      }

      DbCluster clusterOrNull = null;
      // clusterOrNull is passed only to the Set Rack branch.
      if (clusterId != null) {
        clusterOrNull = validateCluster(cmfEM, clusterId);
      }

      // Actions are matched by exact string. For hostsCommandConfirm, the third argument marks the
      // OK button as dangerous (true for remove and keytab regeneration, false for start and
      // stop), and the last argument is the action key given to the modal; removeFromCluster
      // becomes remove, matching the remove endpoint.
      if ("Delete".equals(action)) {
        return deleteConfirmation(hosts, cmfEM);
      } else if ("removeFromCluster".equals(action)) {
        return hostsCommandConfirm(hosts, I18n.t("label.removeHostsFromCluster"), true, "remove");
      } else if ("Set Rack".equals(action)) {
        return assignRacksConfirmation(hosts, clusterOrNull);
      } else if ("Set Upgrade Domain".equals(action)) {
        return assignUpgradeDomainConfirmation(hosts, cmfEM);
      } else if ("HostsRegenerateKeytab".equals(action)) {
        return hostsCommandConfirm(hosts, I18n.t("label.regenerateKeytab"),
            true, "regenerateKeytab");
      } else if ("HostsDecommission".equals(action)) {
        // Decommission and recommission pass false so maintenance mode is left as it is; only the
        // enter and exit actions below pass true.
        return maintenanceCommandConfirm(hosts, I18n.t("ui.hosts.decommission"),
            "HostsDecommission", false);
      } else if ("HostsRecommission".equals(action)) {
        return maintenanceCommandConfirm(hosts, I18n.t("ui.hosts.recommission"),
            "HostsRecommission", false);
      } else if ("applyTemplate".equals(action)) {
        return applyHostTemplateConfirmation(hosts, HostTemplateUtils.getClusterTemplates(cmfEM));
      } else if ("HostsBringUp".equals(action)) {
        return hostsCommandConfirm(hosts, I18n.t("label.hostsStartRoles"),
            false, "hostsBringUp");
      } else if ("HostsBringDown".equals(action)) {
        return hostsCommandConfirm(hosts, I18n.t("label.hostsStopRoles"),
            false, "hostsBringDown");
      } else if ("maintenanceModeEnter".equals(action)) {
        return maintenanceCommandConfirm(hosts, I18n.t("ui.hosts.begin.maintenance.decommission"),
            "maintenanceModeEnter", true);
      } else if ("maintenanceModeExit".equals(action)) {
        return maintenanceCommandConfirm(hosts, I18n.t("ui.hosts.end.maintenance.recommission"),
            "maintenanceModeExit", true);
      } else {
        // Any other action string ends the request with an IllegalArgumentException that quotes
        // the action; the entity manager is still closed by the finally block.
        throw new IllegalArgumentException(String.format("'%s' is not a recognised action.",
            action));
      }
    } catch (RuntimeException e) {
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Render and return {@link HostsMaintenanceCommandModal}.
   * @param hosts A collection of host objects needing confirmation commands.
   * @param title The title displayed.
   * @param action The action command id.
   * @param allowMaintenanceModeChange A value of true indicates maintenance mode should be
   *                                   changed and false indicates the maintenance mode
   *                                   state should be the same.
   * @return A ModelAndView which can be returned by the controller method to display
   *         the modal dialog created by the supplied parameters.
   */
  private ModelAndView maintenanceCommandConfirm(Collection<DbHost> hosts, String title,
      String action, boolean allowMaintenanceModeChange) {
    // actionsNeeded records that at least one host would change; maintenanceModeChangeNeeded
    // records that at least one host must flip its maintenance mode flag.
    boolean actionsNeeded = false;
    boolean maintenanceModeChangeNeeded = false;
    boolean hasHDFSDataNode = hasHDFSDataNode(hosts);
    List<String> hostNames = Lists.newArrayList();
    // Holds host.getHostId() strings, unlike hostsCommandConfirm, which passes numeric database
    // ids.
    List<String> hostIds = Lists.newArrayList();

    for (DbHost host : hosts) {
      hostNames.add(host.getName());
      hostIds.add(host.getHostId());

      // This shortcut fires only for the enter and exit actions, because the decommission branch
      // never sets maintenanceModeChangeNeeded. There every host is still checked, although once
      // actionsNeeded is true it cannot change.
      if (maintenanceModeChangeNeeded) {
        // Either we were already set or we've already marked an
        // action as needing to be taken so no need to keep digging.
        continue;
      }

      if (allowMaintenanceModeChange) {
        // Example: maintenanceModeEnter on host A (already on) and host B (off). A changes
        // nothing, B sets both flags, and any later host only adds its name and id.
        if ("maintenanceModeEnter".equals(action) && !host.checkMaintenanceMode().isOn()) {
          maintenanceModeChangeNeeded = true;
          actionsNeeded = true;
        } else if ("maintenanceModeExit".equals(action) && host.checkMaintenanceMode().isOn()) {
          maintenanceModeChangeNeeded = true;
          actionsNeeded = true;
        }
      } else {
        // With allowMaintenanceModeChange false the action passed in is "HostsDecommission" or
        // "HostsRecommission".
        if ("HostsDecommission".equals(action) && host.isCommissioned()) {
          actionsNeeded = true;
        } else if ("HostsRecommission".equals(action) && host.isDecommissioned()) {
          actionsNeeded = true;
        }
      }
    }

    if (!actionsNeeded) {
      return getAlertDialog(I18n.t("message.maintenanceMode.noop"));
    }

    String jsPath = "cloudera/cmf/hosts/HostsMaintenanceCommandModal";
    SimpleKOComponent p = JSPageController.getSimpleKOComponent(jsPath);

    ImmutableMap.Builder paramBuilder = ImmutableMap.builder();
    // Integer division truncates, so a default of 90 seconds would be shown as 1 minute.
    long offlineDefaultTimeout
        = OfflineCommand.DEFAULT_OFFLINE_TIMEOUT/(60); //convert seconds to minutes
    boolean allowOfflineMode = allowOfflineMode(hosts);
    boolean isAllCommissioned = isAllCommissioned(hosts);
    boolean isAllDecommissioned = isAllDecommissioned(hosts);
    boolean hasMixedCommissionStates = false;
    boolean hasMixedClusters = false;
    String confirmMessage="";
    // hostGroups and rolesLists are built from the same list in the same order, so entry i of one
    // belongs to entry i of the other.
    List<HostGroupAndRoles> hostGroupAndRolesList = HostGroupAndRoles.fromHosts(hosts);
    List<String> hostGroups = getHostGroups(hostGroupAndRolesList);
    List<List<DisplayRoleInfo>> rolesLists = getRolesLists(hostGroupAndRolesList);

    // Mixed commission states take priority: when both checks would be true, only the commission
    // message is set and hasMixedClusters stays false. hasMixedStates below is true in either
    // case.
    if(hasMixedCommissionStates(hosts)) {
      hasMixedCommissionStates = true;
      confirmMessage=I18n.t("message.hosts.mixedCommissionStates");
    } else if(hasMixedClusters(hosts)) {
      hasMixedClusters = true;
      confirmMessage=I18n.t("message.hosts.mixedClusterStates");
    }

    paramBuilder.put("title", title);
    paramBuilder.put("confirmMessage", confirmMessage);
    paramBuilder.put("allowMaintenanceModeChange", allowMaintenanceModeChange);
    paramBuilder.put("maintenanceModeChangeNeeded", maintenanceModeChangeNeeded);
    paramBuilder.put("hasMixedStates", hasMixedCommissionStates || hasMixedClusters);
    paramBuilder.put("hostNames", hostNames);
    paramBuilder.put("hostIds", hostIds);
    paramBuilder.put("action", action);
    paramBuilder.put("hostGroups", hostGroups);
    paramBuilder.put("rolesLists", rolesLists);
    paramBuilder.put("isAllCommissioned", isAllCommissioned);
    paramBuilder.put("isAllDecommissioned", isAllDecommissioned);
    paramBuilder.put("allowOfflineMode", allowOfflineMode);
    paramBuilder.put("offlineDefaultTimeout", offlineDefaultTimeout);
    paramBuilder.put("hasHDFSDataNode", hasHDFSDataNode);

    p.setParameters(paramBuilder.build());
    return JamonModelAndView.of(p.makeRenderer("maintenanceCommandConfirm"));
  }

  /**
   * Render and return {@link HostsCommandConfirmModal}.
   * @param hosts A collection of host objects needing confirmation commands.
   * @param title The title displayed.
   * @param useDangerOKButton A value of true indicates that the OK button is shown as a
   *                          danger button.
   * @param action The action command id.
   * @return A ModelAndView which can be returned by the controller method to display
   *         the modal dialog created by the supplied parameters.
   */
  private ModelAndView hostsCommandConfirm(Collection<DbHost> hosts, String title,
                                           Boolean useDangerOKButton, String action) {
    String jsPath = "cloudera/cmf/hosts/HostsCommandConfirmModal";
    SimpleKOComponent p = JSPageController.getSimpleKOComponent(jsPath);
    // Numeric database ids, the same kind the POST endpoints accept as their hostId parameters.
    List<Long> hostIds = Lists.newArrayList();
    getServiceHandlerRegistry();

    for (DbHost host : hosts) {
      hostIds.add(host.getId());
    }
    List<HostGroupAndRoles> hostGroupAndRolesList = HostGroupAndRoles.fromHosts(hosts);

    List<String> hostGroups = getHostGroups(hostGroupAndRolesList);
    List<List<DisplayRoleInfo>> rolesLists = getRolesLists(hostGroupAndRolesList);

    String confirmMessage="";
    // Only the remove action gets a confirmation message; the others get an empty string, since
    // the immutable map cannot hold null.
    if ("remove".equals(action)) {
      confirmMessage=I18n.t("message.hosts.remove.confirm");
    }

    ImmutableMap.Builder paramBuilder = ImmutableMap.builder();
    paramBuilder.put("title", title);
    paramBuilder.put("confirmMessage", confirmMessage);
    paramBuilder.put("useDangerOKButton", useDangerOKButton);
    paramBuilder.put("action", action);
    paramBuilder.put("hostIds", hostIds);
    paramBuilder.put("hostGroups", hostGroups);
    paramBuilder.put("rolesLists", rolesLists);

    p.setParameters(paramBuilder.build());
    return JamonModelAndView.of(p.makeRenderer("hostsCommandConfirm"));
  }

  /**
   * One trimmed string per host group, in input order, so each index lines up with the same index
   * in getRolesLists.
   */
  private List<String> getHostGroups(List<HostGroupAndRoles> hostGroupAndRolesList) {
    List<String> hostGroups = Lists.newArrayList();
    for (HostGroupAndRoles e : hostGroupAndRolesList) {
      hostGroups.add(e.getHostGroup().toString().trim());
    }
    return hostGroups;
  }

  /**
   * For each host group, builds a list of DisplayRoleInfo from each role's abbreviation, service
   * type and string form, keeping both orders.
   */
  private List<List<DisplayRoleInfo>> getRolesLists(List<HostGroupAndRoles> hostGroupAndRolesList) {
    List<List<DisplayRoleInfo>> rolesLists = Lists.newArrayList();
    for (HostGroupAndRoles e:hostGroupAndRolesList) {
      List<DisplayRoleInfo> displayRoles = Lists.newArrayList();
      for (HostGroupAndRoles.DisplayRole r : e.getDisplayRoles()) {
        displayRoles.add(new DisplayRoleInfo(
            r.getAbbreviation(), r.getServiceType(), r.toString()));
      }
      rolesLists.add(displayRoles);
    }
    return rolesLists;
  }

  /*
   * Investigate whether any of the hosts has an HDFS DataNode role.
   */
  private boolean hasHDFSDataNode(Collection<DbHost> hosts) {
    // Returns at the first role whose type string equals the DATANODE constant's name; an empty
    // collection, or hosts without roles, gives false.
    for(DbHost host : hosts) {
      for (DbRole role : host.getRoles()) {
        if (HdfsServiceHandler.RoleNames.DATANODE.name().equals(role.getRoleType())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True as soon as one role qualifies: its service's handler offers an OFFLINE command, that
   * command's availability check returns null for the service, the handler is decommissionable,
   * and the role is that handler's slave role type.
   */
  private boolean allowOfflineMode(Collection<DbHost> hosts) {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();

    for (DbHost host : hosts) {
      for (DbRole role : host.getRoles()) {
        ServiceHandler sh = shr.get(role.getService());
        ServiceCommandHandler<?> cmd =
          sh.getServiceCommand(CommandPurpose.OFFLINE);
        // A null result from checkAvailability is what the code treats as the command being
        // available; any non-null result skips the role.
        if (cmd != null &&
            cmd.checkAvailability(role.getService()) == null) {
          if (sh instanceof DecommissionableServiceHandler) {
            DecommissionMetadata metadata =
                ((DecommissionableServiceHandler)sh).getDecommissionMetadata();
            // Other roles of an offline-capable service do not count; only the slave role type
            // from the handler's decommission metadata enables offline mode.
            if (role.getRoleType().equals(metadata.slaveRoleType.toString())) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /*
   * Investigate whether all the hosts are commissioned and if so return true.
   */
  public boolean isAllCommissioned(Collection<DbHost> hosts) {
    // Stops at the first host that is not commissioned; an empty collection gives true.
    boolean isAllCommissioned=true;
    for(DbHost host : hosts) {
      if(!host.isCommissioned()) {
        isAllCommissioned=false;
        break;
      }
    }
    return isAllCommissioned;
  }
  /*
   * Investigate whether all the hosts are decommissioned and if so return true.
   */
  public boolean isAllDecommissioned(Collection<DbHost> hosts) {
    // Stops at the first host that is not decommissioned. An empty collection gives true, so for
    // no hosts both this and isAllCommissioned are true.
    boolean isAllDecommissioned=true;
    for(DbHost host : hosts) {
      if(!host.isDecommissioned()) {
        isAllDecommissioned=false;
        break;
      }
    }
    return isAllDecommissioned;
  }
  /*
   * Investigate whether the hosts belong to different clusters. If so, return true.
   */
  public boolean hasMixedClusters(Collection<DbHost> hosts) {
    // The first non-null cluster becomes the reference, and hosts without a cluster are never
    // compared. Example: clusters [null, C1, C2] give true once C2 is reached, while [C1, null,
    // C1] gives false.
    boolean result = false;
    DbCluster defaultCluster = null;

    for(DbHost host : hosts) {
      if (defaultCluster == null) {
        defaultCluster = host.getCluster();
      } else {
        DbCluster thisCluster = host.getCluster();
        // Clusters are compared by id, not by object identity.
        if(thisCluster != null && !defaultCluster.getId().equals(thisCluster.getId())) {
          result = true;
          break;
        }
      }
    }

    return result;
  }

  /*
   * Investigate whether the hosts have different Commission States. If so, return true.
   */
  public boolean hasMixedCommissionStates(Collection<DbHost> hosts) {
    // The first host's state becomes the reference; if that state is null, the next host's state
    // takes its place. A later host with a null state does differ from a non-null reference and
    // counts as mixed.
    boolean result = false;
    CommissionState defaultCommissionState = null;

    for(DbHost host : hosts) {
      if (defaultCommissionState == null) {
        defaultCommissionState = host.getCommissionState();
      } else {
        if (defaultCommissionState != host.getCommissionState()) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  private ModelAndView applyHostTemplateConfirmation(List<DbHost> hosts,
      List<ClusterTemplates> clustersWithTemplates) {
    List<DbHost> applicableHosts = Lists.newArrayList();
    // Hosts that fail validation are grouped by error message, so hosts with the same reason share
    // one key; HashMultimap keeps no order.
    Multimap<String, DbHost> nonApplicableHosts = HashMultimap.create();
    Enums.HostCDHVersion versionAcrossHosts = null;
    for (DbHost host : hosts) {
      String error = HostTemplateUtils.validateHostForTemplate(
          getServiceHandlerRegistry(), null, host);
      if (error != null) {
        nonApplicableHosts.put(error, host);
      } else {
        // Valid hosts must all report the same HostCDHVersion in their heartbeat, and the first
        // valid host sets the reference. Example: H1 and H2 at one version and H3 at another makes
        // the whole dialog an alert, even though two hosts match.
        Enums.HostCDHVersion hostCDHVersion = host.getHeartbeat().getHostCDHVersion();
        if (versionAcrossHosts == null) {
          versionAcrossHosts = hostCDHVersion;
        }
        if (versionAcrossHosts != hostCDHVersion) {
          return getAlertDialog(I18n.t("message.applyHostTemplate.hostsMustHaveMatchingCDHVersion"));
        }
        applicableHosts.add(host);
      }
    }
    // A final copy, so that the anonymous predicate can capture it.
    final Enums.HostCDHVersion version = versionAcrossHosts;
    // Collections2.filter returns a live view, so the predicate is applied whenever the view is
    // read, including by isEmpty below and by the renderer.
    Collection<ClusterTemplates> clustersWithTemplatesMatchingVersion = Collections2.filter(
        clustersWithTemplates, new Predicate<ClusterTemplates>() {
      @Override
      public boolean apply(ClusterTemplates input) {
        // The version is null when no host passed validation, and then no cluster's templates
        // match.
        return version != null && HostUtils.getHostCDHVersion(input.getClusterVersion()) == version;
      }
    });
    // The alert appears only when some host is applicable. If none is, the dialog still renders,
    // listing only the reasons and offering no templates.
    if (!applicableHosts.isEmpty() && clustersWithTemplatesMatchingVersion.isEmpty()) {
      return getAlertDialog(I18n.t("message.applyHostTemplate.noHostTemplateWithMatchingVersion"));
    }

    return JamonModelAndView.of(new SelectHostTemplate().makeRenderer(
        applicableHosts, nonApplicableHosts, clustersWithTemplatesMatchingVersion));
  }

  private ModelAndView hostsExecute(String commandName, List<Long> hostIds) {
    // An empty id list returns an alert without opening an entity manager.
    if (!hostIds.isEmpty()) {
      CmfEntityManager cmfEM = createCmfEntityManager();
      try {
        cmfEM.begin();
        // Ids are turned into names because HostsCmdArgs is built from host names.
        List<String> hostNames = getHostNamesFromIds(cmfEM, hostIds);
        DbCommand dbc = opsManager.executeGlobalCmd(cmfEM, commandName,
            HostsCmdArgs.of(hostNames));
        // The command details dialog is built inside the transaction, before commit; a runtime
        // exception from any step rolls back and is rethrown.
        ModelAndView mav = getCommandDetailsDialog(cmfEM, dbc);
        cmfEM.commit();
        return mav;
      } catch (RuntimeException e) {
        cmfEM.rollback();
        throw e;
      } finally {
        cmfEM.close();
      }
    } else {
      return getAlertDialog(I18n.t("message.selectHosts"));
    }
  }

  @RequestMapping(value = URL_PREFIX + "regenerateKeytab", method = RequestMethod.POST)
  public ModelAndView hostsRegenerateKeytab(
      @RequestParam(value = "hostId", required = true) List<Long> hostIds) {
    // Regenerating keytabs needs ROLE_ADMIN on the listed hosts.
    checkHostsAccess(hostIds, ROLE_ADMIN);
    return hostsExecute("HostsRegenerateKeytab", hostIds);
  }

  @RequestMapping(value = URL_PREFIX + "decommission", method = RequestMethod.POST)
  public ModelAndView hostsDecommission(
      @RequestParam(value = "hostId", required = true) List<Long> hostIds) {
    // Decommissioning checks AUTH_DECOMMISSION_HOST, the same authority behind the
    // hasDecommissionHostAuthority page flag.
    checkHostsAccess(hostIds, "AUTH_DECOMMISSION_HOST");
    return hostsExecute("HostsDecommission", hostIds);
  }

  @RequestMapping(value = URL_PREFIX + "recommission", method = RequestMethod.POST)
  public ModelAndView hostsRecommission(
      @RequestParam(value = "hostId", required = true) List<Long> hostIds) {
    // Recommissioning checks AUTH_DECOMMISSION_OTHER, matching the hasRecommissionHostAuthority
    // page flag.
    checkHostsAccess(hostIds, "AUTH_DECOMMISSION_OTHER");
    return hostsExecute("HostsRecommission", hostIds);
  }

  @RequestMapping(value = URL_PREFIX + "hostsBringUp", method = RequestMethod.POST)
  public ModelAndView hostsBringUp(
      @RequestParam(value = "hostId", required = true) List<Long> hostIds) {
    // Starting and stopping use the command-name check rather than a named authority.
    checkHostCmdAccess(hostIds, "HostsBringUp");
    return hostsExecute("HostsBringUp", hostIds);
  }

  @RequestMapping(value = URL_PREFIX + "hostsBringDown", method = RequestMethod.POST)
  public ModelAndView hostsBringDown(
      @RequestParam(value = "hostId", required = true) List<Long> hostIds) {
    checkHostCmdAccess(hostIds, "HostsBringDown");
    return hostsExecute("HostsBringDown", hostIds);
  }

  @RequestMapping(value = URL_PREFIX + "remove", method = RequestMethod.POST)
  public ModelAndView hostsRemove(
      @RequestParam(value = "hostId", required = true) final List<Long> hostIds,
      @RequestParam(value = "decommissionRoles", required = false, defaultValue = "false") final boolean decomissionRoles,
      @RequestParam(value = "skipManagementRoles", required = false, defaultValue = "false") final boolean skipManagementRoles) {
    checkHostsAccess(hostIds, ROLE_ADMIN);
    // The Callable runs directly on this thread. It lets the catch below turn any exception,
    // including a runtime one rethrown after rollback, into an alert dialog instead of an error
    // response.
    Callable<ModelAndView> hostsRemoveCall = new Callable<ModelAndView>() {
      @Override
      public ModelAndView call() throws Exception {
        if (!hostIds.isEmpty()) {
          CmfEntityManager cmfEM = createCmfEntityManager();
          try {
            cmfEM.begin();
            List<String> hostNames = getHostNamesFromIds(cmfEM, hostIds);
            // Starts the HostsRecycle global command with the host names and both request flags.
            DbCommand dbc = opsManager.executeGlobalCmd(cmfEM, "HostsRecycle",
                RemoveHostsFromClusterCmdArgs.of(hostNames, decomissionRoles, skipManagementRoles));
            ModelAndView mav = getCommandDetailsDialog(cmfEM, dbc);
            cmfEM.commit();
            return mav;
          } catch (RuntimeException e) {
            cmfEM.rollback();
            throw e;
          } finally {
            cmfEM.close();
          }
        } else {
          return getAlertDialog(I18n.t("message.selectHosts"));
        }
      }
    };
    try {
      return hostsRemoveCall.call();
    } catch (Exception e) {
      // The failure is logged at debug level only, and its message becomes the alert text; no
      // exception reaches the caller.
      LOG.debug("hostsRemove command failed due to exception " + e.getMessage());
      return getAlertDialog(e.getMessage());
    }
  }

  private List<String> getHostNamesFromIds(CmfEntityManager cmfEM, List<Long> hostIds) {
    List<String> hostNames = Lists.newArrayList();
    // Names follow the order of the hosts returned by findHosts.
    for (DbHost host : cmfEM.findHosts(hostIds)) {
      hostNames.add(host.getName());
    }
    return hostNames;
  }

  private ModelAndView assignRacksConfirmation(List<DbHost> hosts,
                                               DbCluster clusterOrNull) {
    String jsPath = "cloudera/cmf/hosts/assignRacks/AssignRacksModal";
    SimpleKOComponent p = JSPageController.getSimpleKOComponent(jsPath);
    // One HostRackInfo per host, in input order, rendered with the batch fragment of the rack
    // modal.
    List<HostRackInfo> hostsData = Lists.newArrayListWithCapacity(hosts.size());
    for (DbHost host : hosts) {
      hostsData.add(new HostRackInfo(host));
    }
    p.setParameters(ImmutableMap.of("hosts", hostsData));
    return JamonModelAndView.of(p.makeRenderer("assignRacksModalBatch"));
  }

  /**
   * Assign multiple hosts to a rack.
   */
  @RequestMapping(value = URL_PREFIX + "assignRacks", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<String> assignRacks(
      @RequestParam(value = "id", required = true) List<Long> hostIds,
      @RequestParam(value = "rack", required = true) String rackId) {
    checkHostsAccess(hostIds, ROLE_ADMIN);
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // All hosts are updated in one transaction, so one failed setHostRackId rolls back the rack
      // changes of every host.
      cmfEM.begin();
      for (DbHost host : cmfEM.findHosts(hostIds)) {
        opsManager.setHostRackId(cmfEM, host, rackId);
      }
      cmfEM.commit();
      return new JsonResponse<>("OK");
    } catch (IllegalArgumentException e) {
      cmfEM.rollback();
      return new JsonResponse<>(I18n.t("message.invalidRackId"));
    } catch (RuntimeException e) {
      cmfEM.rollback();
      return new JsonResponse<>(e);
    } finally {
      cmfEM.close();
    }
  }

  private ModelAndView assignUpgradeDomainConfirmation(List<DbHost> hosts, CmfEntityManager cmfEM) {
    String jsPath = "cloudera/cmf/hosts/assignUpgradeDomain/AssignUpgradeDomainModal";
    SimpleKOComponent p = JSPageController.getSimpleKOComponent(jsPath);
    List<HostUpgradeDomainInfo> hostsData = Lists.newArrayListWithCapacity(hosts.size());

    // Upgrade domains are keyed by host name; a host with no entry is shown with an empty string.
    Map<String, String> upgradeDomains =
        HostsOverviewResponse.getUpgradeDomainsByHost(cmfEM, genericConfigHelper, hosts);

    for (DbHost host : hosts) {
      String upgradeDomain = upgradeDomains.get(host.getName());
      if (upgradeDomain == null) {
        upgradeDomain = "";
      }

      hostsData.add(new HostUpgradeDomainInfo(host, upgradeDomain));
    }
    p.setParameters(ImmutableMap.of("hosts", hostsData));
    return JamonModelAndView.of(p.makeRenderer("assignUpgradeDomainModalBatch"));
  }

  private ModelAndView deleteConfirmation(List<DbHost> hosts, CmfEntityManager cmfEM) {
    List<DbHost> deletableHosts = Lists.newLinkedList();
    List<DbHost> undeletableHosts = Lists.newLinkedList();
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    for (DbHost host : hosts) {
      // Uses the same ControllerUtils.isHostDeletable check that deleteHosts repeats before
      // deleting; nothing is changed here.
      if (ControllerUtils.isHostDeletable(host, shr, cmfEM)) {
        deletableHosts.add(host);
      } else {
        undeletableHosts.add(host);
      }
    }
    return JamonModelAndView.of(
        new DeleteHosts().makeRenderer(deletableHosts, undeletableHosts));
  }

  /**
   * Delete the hosts.
   */
  @RequestMapping(value = URL_PREFIX + "deleteHosts", method = RequestMethod.POST)
  public ModelAndView deleteHosts(
      @RequestParam(value = "action", required = true) String submitValue,
      @RequestParam(value = "id", required = true) List<Long> hostIds) {
    // The authority check runs before the submit value is examined.
    checkHostsAccess(hostIds, ROLE_ADMIN);
    // Any submit value other than Delete skips deletion entirely and just redirects to the hosts
    // page.
    if ("Delete".equals(submitValue)) {
      CmfEntityManager cmfEM = createCmfEntityManager();
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      try {
        cmfEM.begin();
        try {
          // Defer flushing to the database until commit while the deletion is in progress.
          cmfEM.setFlushMode(FlushModeType.COMMIT);

          List<DbHost> hosts = cmfEM.findHosts(hostIds);

          // We need to do a pass to clear all processes before we do the
          // actual deletion. The issue is that a DbProcess is removed from
          // memory, but not yet deleted from the DB (since we're using
          // FlushMode.COMMIT), so any processes on other hosts that are
          // removed when we call host.clearProcesses() below might have data
          // integrity issues.
          for (DbHost host : hosts) {
            for (DbRole role : host.getRoles()) {
              role.clearProcesses();
            }
            host.clearProcesses();
          }

          // Delete the roles and hosts
          for (DbHost host : hosts) {
            // Deletability is checked again at deletion time. The first failing host rolls back
            // the whole transaction, including hosts already deleted earlier in this loop, and
            // redirects with an errorKey that showHostsPage turns into a message.
            if (!ControllerUtils.isHostDeletable(host, shr, cmfEM)) {
              cmfEM.rollback();
              return redirectTo(CmfPath.Hosts.buildGetUrl("hosts",
                  ImmutableMap.of("errorKey", "message.invalidHostDeleteAttempt")));
            }
            Set<DbRole> rolesOnHost = host.getRoles();
            Iterator<DbRole> iter = rolesOnHost.iterator();
            while (iter.hasNext()) {
              DbRole role = iter.next();
              iter.remove(); // Have to do this to avoid removing from the collection while we iterate.
              opsManager.deleteRole(cmfEM, role.getId());
            }

            // The host is detached from its cluster before deleteHost, so the cluster no longer
            // holds it.
            if (host.getCluster() != null) {
              host.getCluster().removeHost(host);
            }
            opsManager.deleteHost(cmfEM, host);
          }
          // The explicit flush writes the deferred changes while still inside this try, so
          // database errors surface before the flush mode is reset and before commit.
          cmfEM.flush();
        } finally {
          // Restored to AUTO even after a failure or the early return above, so the mode set for
          // the deletion never outlasts it.
          cmfEM.setFlushMode(FlushModeType.AUTO);
        }
        cmfEM.commit();
      } catch (RuntimeException e) {
        cmfEM.rollback();
        throw e;
      } finally {
        cmfEM.close();
      }
    }
    return redirectTo(CmfPath.Hosts.absolute("hosts"));
  }

  @RequestMapping(value = URL_PREFIX + "/applyTemplate", method = RequestMethod.POST)
  public ModelAndView applyTemplate(
      @RequestParam(value = "hostTemplate", required = true) String hostTemplate,
      @RequestParam(value = "id", required = true) List<Long> hostIds,
      @RequestParam(value = "startRoles", required = false, defaultValue = "false") boolean startRoles) {
    checkHostsAccess(hostIds, ROLE_ADMIN);
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      try {
        // The config work is opened with a description that names the template before the template
        // is applied.
        opsManager.beginConfigWork(cmfEM,
            "Created roles by applying host template: " + hostTemplate);
        htm.applyHostTemplate(cmfEM, hostTemplate, hostIds);
      } catch (IllegalArgumentException e) {
        return getAlertDialog(e.getMessage());
      }
      ModelAndView mAndV;
      // With startRoles, host names are resolved after the template is applied and
      // HostsStartRolesWithServiceWait is started; otherwise an AjaxRedirect sends the browser to
      // the hosts page. Both results are built before commit.
      if (startRoles) {
        List<String> hostNames = Lists.newArrayList();
        for (DbHost host : cmfEM.findHosts(hostIds)) {
          hostNames.add(host.getName());
        }
        DbCommand dbc = opsManager.executeGlobalCmd(cmfEM, "HostsStartRolesWithServiceWait",
            BasicCmdArgs.of(hostNames));
        mAndV = getCommandDetailsDialog(cmfEM, dbc);
      } else {
        AjaxRedirect redirect = new AjaxRedirect();
        mAndV = JamonModelAndView.of(redirect.makeRenderer(CmfPath.Hosts.absolute("hosts")));
      }
      cmfEM.commit();
      return mAndV;
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(URL_PREFIX + "disksOverview")
  public ModelAndView disksOverview(
      HttpSession session,
      TimeControlParameters tcParams,
      @RequestParam(value = "filter", required = false) String filter) {

    HardwareDisksOverview page = new HardwareDisksOverview();
    // An interactive time control backed by the HTTP session, built from the request's time
    // parameters.
    TimeControlModel timeControlModel =
        new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, tcParams);
    // tell the view that we want the user to be able to change the displayed range
    timeControlModel.setShowRange(true);
    page.setSelectedAppTab("hosts");
    page.setTimeControlModel(timeControlModel);
    page.setPageDescription(I18n.t("label.disksOverviewDescription"));
    // Without a filter, the page defaults to logicalPartition = false.
    page.setDefaultFilter(filter==null?"logicalPartition = false":filter);

    // The rendered page gets the URL of the histogram JSON endpoint below, from which it loads its
    // view.
    String getViewUrl = CmfPath.Hosts.buildGetUrl("disksOverview.json");
    return JamonModelAndView.of(page.makeRenderer(getViewUrl));
  }

  @RequestMapping(value = URL_PREFIX + "disksOverview.json", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<View> disksOverviewView(
      @RequestParam(value = "filter", required = false) String filter) {
    // The filter is passed through unchanged and may be null; the view comes from the predefined
    // histogram views.
    View view = viewFactory.getPredefinedViews().getDisksOverviewViewHistograms(filter);
    return new JsonResponse<>("OK", view);
  }

  @RequestMapping(URL_PREFIX + "disksOverviewDensity")
  public ModelAndView disksOverviewDensityPlots(
      HttpSession session,
      TimeControlParameters tcParams,
      @RequestParam(value = "filter", required = false) String filter) {

    // Identical to disksOverview except that the page is pointed at the density plot JSON
    // endpoint.
    HardwareDisksOverview page = new HardwareDisksOverview();
    TimeControlModel timeControlModel =
        new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, tcParams);
    // tell the view that we want the user to be able to change the displayed range
    timeControlModel.setShowRange(true);
    page.setSelectedAppTab("hosts");
    page.setTimeControlModel(timeControlModel);
    page.setPageDescription(I18n.t("label.disksOverviewDescription"));
    page.setDefaultFilter(filter==null?"logicalPartition = false":filter);

    String getViewUrl = CmfPath.Hosts.buildGetUrl("disksOverviewDensity.json");
    return JamonModelAndView.of(page.makeRenderer(getViewUrl));
  }

  @RequestMapping(value = URL_PREFIX + "disksOverviewDensity.json", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<View> disksOverviewViewDensityPlots(
      @RequestParam(value = "filter", required = false) String filter) {
    // Same as disksOverviewView but returns the predefined density plot views.
    View view = viewFactory.getPredefinedViews().getDisksOverviewViewDensityPlots(filter);
    return new JsonResponse<>("OK", view);
  }

  /**
   * Package-private for tests. It wraps a single authority check over the given host ids into an
   * AuthorizationOp for the base class's authorizationCheck; most POST endpoints here call it
   * first.
   */
  @VisibleForTesting
  void checkHostsAccess(final List<Long> hostIds, final String authority) {
    authorizationCheck(new AuthorizationOp() {
      @Override
      public boolean check(Authorizer authorizer, Authentication authentication) {
        return authorizer.hasAuthorityOnHostIds(authentication, authority, hostIds);
      }
    });
  }

  /**
   * Same pattern, but the check is by command name through hostCmd, the same check
   * hardwareDispatch falls back to.
   */
  @VisibleForTesting
  void checkHostCmdAccess(final List<Long> hostIds, final String cmd) {
    authorizationCheck(new AuthorizationOp() {
      @Override
      public boolean check(Authorizer authorizer, Authentication authentication) {
        return authorizer.hostCmd(authentication, cmd, hostIds);
      }
    });
  }
}
