/*
 * Builds the cluster-scoped navigation menus: a top-level list (status, health issues and a
 * Configuration submenu) and, for CDH clusters only, a left-side list of General, Activities and
 * Resource Management submenus. Each submenu is assembled from links picked by feature flags, the
 * current user's cluster authorities, the cluster's CDH version and the services passed in. The
 * only shared state is the data event category given at construction, which toLinkMenuItem stamps
 * onto each link it wraps. The public methods need no particular call order.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.rman.pools.PoolsPageModel;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.menu.CompositeMenuItem;
import com.wellerix.server.web.common.menu.DividerMenuItem;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Builds navigation menu items that appear within a cluster context.
 */
public class ClusterMenuBuilder {
  /**
   * Event category stamped on links by toLinkMenuItem and on a few links set by hand; links
   * wrapped directly in LinkMenuItem, such as status, health issues and alerts, are left without
   * it.
   */
  private final String dataEventCategory;

  public ClusterMenuBuilder(String dataEventCategory) {
    this.dataEventCategory = dataEventCategory;
  }

  /**
   * Returns top-level navigation menu items.
   */
  public List<MenuItem> getTopLevelMenuItems(DbCluster cluster) {
    // Looked up from the application context on each call rather than held in a field.
    FeatureManager featureMgr = AppContext.getBeanByClass(FeatureManager.class);

    // Insertion order is display order: status, then health issues, then the Configuration
    // submenu, which is appended last.
    List<MenuItem> menuItems = Lists.newLinkedList();

    // The cluster home.
    menuItems.add(
        new LinkMenuItem(I18n.t("label.status"),
          CmfPath.to(CmfPath.Type.DEFAULT, cluster)));

    // The configuration menu.
    List<MenuItem> configMenuItems = Lists.newArrayList();

    // Health issues sits at the top level, beside status, not inside the Configuration submenu,
    // and gets no event category.
    Link healthIssuesLink = new Link(I18n.t("label.healthIssues"),
    CmfPath.AggregateStatus.buildGetUrl(
      "allHealthIssues", ImmutableMap.of("clusterId", cluster.getId())));
    menuItems.add(new LinkMenuItem(healthIssuesLink));

    Link configIssuesLink = new Link(I18n.t("label.configurationIssues"),
    CmfPath.AggregateStatus.buildGetUrl(
      "allConfigurationIssues", ImmutableMap.of("clusterId", cluster.getId())));
    configIssuesLink.setClazz("configuration-menu-tab");
    configIssuesLink.setDataEventCategory(dataEventCategory);

    configMenuItems.add(new LinkMenuItem(configIssuesLink));

    // Both the CONFIG_HISTORY feature and AUTH_SERVICE_CONFIG on this cluster are required; either
    // missing drops the history link.
    if (featureMgr.hasFeature(ProductState.Feature.CONFIG_HISTORY) &&
        CurrentUser.hasAuthorityForCluster(cluster, "AUTH_SERVICE_CONFIG")) {
        Link configHistoryLink = new Link(I18n.t("label.configurationHistory"),
            CmfPath.to(CmfPath.Type.CONFIG_REVISIONS, cluster));
        configHistoryLink.setDataEventCategory(dataEventCategory);
        configMenuItems.add(new LinkMenuItem(configHistoryLink));
      }
    // Separates the issues and history links from alerts and the common operations below.
    configMenuItems.add(new DividerMenuItem());

    Link configAlertsLink = new Link(I18n.t("label.alerts"),
      CmfPath.getAllAlertsLinkForCluster(cluster));

    configMenuItems.add(new LinkMenuItem(configAlertsLink));

    // Common
    for (CommonConfigOperation op : HomeMenuBuilder.getCommonConfigOperations()) {
      // createMenuItem routes through toLinkMenuItem, so every operation link gets the event
      // category.
      configMenuItems.add(createMenuItem(cluster, op));
    }

    configMenuItems.add(new DividerMenuItem());

    // Other
    for (CommonConfigOperation op : HomeMenuBuilder.getOtherConfigOperations()) {
      configMenuItems.add(createMenuItem(cluster, op));
    }

    // The "#" target makes this header only a submenu opener; its CSS class matches the one set on
    // the configuration issues link.
    Link link = new Link(I18n.t("label.configuration"), "#");
    CompositeMenuItem configMenuItem = new CompositeMenuItem(link,
                                                             configMenuItems);
    configMenuItem.setClazz("configuration-menu-tab");
    menuItems.add(configMenuItem);

    return menuItems;
  }

  private MenuItem createMenuItem(DbCluster cluster,
                                  CommonConfigOperation operation) {
    Link link = new Link(
        operation.getI18nName(),
        CmfPath.GenericConfig.buildUrlForOperation(cluster, operation));
    return toLinkMenuItem(link);
  }

  /**
   * Returns items for the left side navigation menu.
   */
  public List<MenuItem> getLeftMenuItems(ServiceHandlerRegistry shr,
                                         DbCluster cluster,
                                         List<DbService> services) {
    // Non-CDH clusters get an immutable empty list, so callers must not add to the result.
    if (!Util.isCDHCluster(cluster)) {
      return ImmutableList.of();
    }
    List<MenuItem> menuItems = Lists.newLinkedList();


    Link generalLink = new Link(I18n.t("label.general"), "#");
    menuItems.add(new CompositeMenuItem(generalLink, getGeneralMenuItems(cluster)));

    Link activitiesLink = new Link(I18n.t("label.activities"), "#");
    menuItems.add(new CompositeMenuItem(activitiesLink, getActivitiesTabs(cluster, services)));

    Link rmanLink = new Link(I18n.t("config.common.rm.display_group"), "#");
    menuItems.add(new CompositeMenuItem(rmanLink,
        getResourceManagementMenuItems(shr, cluster, services)));

    return menuItems;
  }

  /**
   * Package-visible so tests can check the General submenu directly.
   */
  @VisibleForTesting
  List<MenuItem> getGeneralMenuItems(DbCluster cluster) {
    List<MenuItem> menuItems = Lists.newLinkedList();
    // May be null; the diagnostic-data check below tests for null before calling isOn.
    FeatureManager featureMgr = AppContext.getBeanByClass(FeatureManager.class);
    TrialManager tm = AppContext.getBeanByClass(TrialManager.class);

    Link hostsLink = EntityLinkHelper.getHostsForClusterLink(cluster);
    menuItems.add(toLinkMenuItem(hostsLink));

    Link rolesLink = EntityLinkHelper.getRolesForClusterLink(cluster);
    menuItems.add(toLinkMenuItem(rolesLink));

    Link templatesLink = EntityLinkHelper.getTemplatesForClusterLink(cluster);
    menuItems.add(toLinkMenuItem(templatesLink));

    if (CurrentUser.hasAuthorityForCluster(
            cluster, "AUTH_PARCEL_OPERATOR")) {
        Link parcelsLink  = EntityLinkHelper.getParcelsForClusterLink(cluster);
        menuItems.add(toLinkMenuItem(parcelsLink));
    }

    // The diagnostic-data link needs all of: the ENTERPRISE_SUPPORT feature, AUTH_SEND_DIAG_BUNDLE
    // on the cluster, and a non-null TrialManager whose isOn returns false.
    if (featureMgr.hasFeature(ProductState.Feature.ENTERPRISE_SUPPORT)) {
      if (CurrentUser.hasAuthorityForCluster(cluster, "AUTH_SEND_DIAG_BUNDLE")) {
        if (tm != null && !tm.isOn()) {
          Link sendDiagnosticDataLink = EntityLinkHelper.getSendDiagnosticDataForClusterLink(cluster);
          menuItems.add(toLinkMenuItem(sendDiagnosticDataLink));
        }
      }
    }

    // Reports get their own divider-led section; the utilization report also needs CDH 5.7.0 or
    // later, so a CDH 5.6 cluster shows only the reports link.
    if (featureMgr.hasFeature(ProductState.Feature.OPERATIONAL_REPORTS)) {
      menuItems.add(new DividerMenuItem());
      Link reportsLink = EntityLinkHelper.getReportsLink(cluster);
      menuItems.add(toLinkMenuItem(reportsLink));
      if (cluster.getCdhVersion().atLeast(CdhReleases.CDH5_7_0)) {
        Link utilizationReportLink =
                EntityLinkHelper.getUtilizationReportLink(cluster);
        menuItems.add(toLinkMenuItem(utilizationReportLink));
      }
    }
    return menuItems;
  }

  private List<MenuItem> getResourceManagementMenuItems(
      ServiceHandlerRegistry shr,
      DbCluster cluster,
      List<DbService> services) {
    List<MenuItem> menuItems = Lists.newLinkedList();

    DbService yarnService = null;
    DbService impalaService = null;
    DbService queueManagerService = null;
    // With several services of one type the last one in the list wins; YARN and Impala count only
    // when PoolsPageModel supports their version, while QUEUEMANAGER is taken regardless of
    // version.
    for (DbService service : services) {
      if (PoolsPageModel.serviceVersionSupported(service)) {
        if ("YARN".equals(service.getServiceType())) {
          yarnService = service;
        } else if ("IMPALA".equals(service.getServiceType())) {
          impalaService = service;
        }
      }
      if ("QUEUEMANAGER".equals(service.getServiceType())) {
        queueManagerService = service;
      }
    }

    if (yarnService != null) {
      try {
        // The cast relies on the registry returning a YarnServiceHandler for a YARN service.
        YarnServiceHandler yarnSH = (YarnServiceHandler) shr.get(yarnService);
        // Needs queue management enabled on YARN plus either AUTH_SERVICE_CONFIG on the cluster or
        // a cluster version in SERVICE_VERSIONS_SINCE_CDH7_2_7.
        if (yarnSH.isQueueManagerEnabled(yarnService) &&
            (CurrentUser.hasAuthorityForCluster(
                    cluster, "AUTH_SERVICE_CONFIG")
            || Constants.SERVICE_VERSIONS_SINCE_CDH7_2_7.contains(cluster.getCdhVersion()))) {

          Link queueManagerLink = EntityLinkHelper.getQueueManagerLink(queueManagerService);
          menuItems.add(toLinkMenuItem(queueManagerLink));
        }

        // Pool status and pool configuration links are shown only when YARN uses the fair
        // scheduler.
        if (YarnServiceHandler.isFairSchedulerUsed(yarnService)) {
          Link poolsStatusLink = EntityLinkHelper.getPoolsStatusLink(yarnService);
          menuItems.add(toLinkMenuItem(poolsStatusLink));

          Link poolsConfigLink = EntityLinkHelper.getPoolsConfigurationLink(yarnService);
          menuItems.add(toLinkMenuItem(poolsConfigLink));
        }
      } catch (ParamParseException | ConfigGenException ex) {
        // Checked config errors are rethrown unchecked, so building the menu fails instead of
        // quietly omitting links.
        throw new RuntimeException(ex);
      }
    }
    if (impalaService != null) {
      ImpalaServiceHandler sh = (ImpalaServiceHandler) shr.get(impalaService);
      try {
        // Impala gets a pools configuration link only when admission control with resource pools
        // is on; ParamParseException is wrapped the same way as in the YARN branch.
        if (sh.admissionControlWithResourcePoolsEnabled(impalaService)) {
          Link poolsConfigLink = EntityLinkHelper.getPoolsConfigurationLink(impalaService);
          menuItems.add(toLinkMenuItem(poolsConfigLink));
        }
      } catch (ParamParseException ex) {
        throw new RuntimeException(ex);
      }
    }

    // Always appended last, so this submenu is never empty even with no YARN or Impala service.
    Link statusLink = EntityLinkHelper.getResourceManagementStatusLink(cluster);
    menuItems.add(toLinkMenuItem(statusLink));

    return menuItems;
  }

  private List<MenuItem> getActivitiesTabs(DbCluster cluster,
                                           Collection<DbService> services) {
    List<MenuItem> menuItems = Lists.newLinkedList();

    // One link per Impala or YARN service in list order, so two YARN services give two links;
    // other types are skipped and the result can be empty.
    for (DbService service : services) {
      String serviceType = service.getServiceType();
      if ("IMPALA".equals(serviceType)) {
        Link link = EntityLinkHelper.getImpalaQueriesLink(service);
        menuItems.add(toLinkMenuItem(link));
      } else if ("YARN".equals(serviceType)) {
        Link link = EntityLinkHelper.getYARNAppsLink(service);
        menuItems.add(toLinkMenuItem(link));
      }
    }
    return menuItems;
  }

  private LinkMenuItem toLinkMenuItem(Link link) {
    // Mutates the passed link, so any Link reused elsewhere also carries this builder's category.
    link.setDataEventCategory(dataEventCategory);
    return new LinkMenuItem(link);
  }

}
