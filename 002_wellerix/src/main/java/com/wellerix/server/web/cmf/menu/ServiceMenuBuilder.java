package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.DividerMenuItem;
import com.wellerix.server.web.common.menu.LabelMenuItem;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Utility class to build the tabs and top level menus of the service page.
 */
public class ServiceMenuBuilder {
  /**
   * Having any one of these authorities is enough, because hasAnyAuthorityForService checks them
   * as alternatives.
   */
  private static final Set<String> BROWSE_DATA_AUTHORITIES =
    ImmutableSet.of("ROLE_ADMIN", "AUTH_BDR_ADMIN");
  private static final Set<String> BROWSE_CHART_AUTHORITIES =
    ImmutableSet.of("ROLE_ADMIN", "AUTH_BDR_ADMIN",
                    "AUTH_DASHBOARDS", "AUTH_AUDITS");

  /**
   * List of services for which we don't want to show the status tab.
   */
  public static final List<String> NO_STATUS_SERVICES =
    ImmutableList.of("CORE_SETTINGS", "TEZ", "SQOOP_CLIENT");

  /**
   * List of services for which we don't want to show the configuration tab.
   */
  private static final List<String> NO_CONFIGURATION_SERVICES =
    ImmutableList.of("DATA_CONTEXT_CONNECTOR");

  /**
   * List of services for which we don't want to show the commands tab.
   */
  private static final List<String> NO_COMMANDS_SERVICES =
    ImmutableList.of("AWS_S3", "ADLS_CONNECTOR", "DATA_CONTEXT_CONNECTOR");

  /**
   * List of services for which we don't want to show the charts tab.
   */
  private static final List<String> NO_CHARTS_SERVICES =
    ImmutableList.of("AWS_S3", "ADLS_CONNECTOR", "DATA_CONTEXT_CONNECTOR", "TEZ", "SQOOP_CLIENT");

  /**
   * List of services for which we don't want to show the Audits Page.
   */
  private static final List<String> NO_AUDITS_SERVICES =
    ImmutableList.of("DATA_CONTEXT_CONNECTOR");
  /**
   * Returns true iff the service has role handlers
   *
   * @param sh service handler
   * @return true iff the service has role handlers
   */
  private static boolean hasInstances(ServiceHandler sh) {
    // Role handlers only, not live roles: a service with handlers but no roles still gets the
    // Instances tab.
    return !sh.getRoleHandlers().isEmpty();
  }

  /**
   * Get main top level tabs (tabs) in the service page.
   *
   * @param service this service
   * @param sh service handler
   * @return map from each tab's path type to its label key
   */
  public static ImmutableMap<CmfPath.Type, String> getMainTopLevelTabs(DbService service,
      ServiceHandler sh) {
    // Put order sets the tab order. The builder rejects a repeated key, so no two tabs may share a
    // path type. The HBASE and HDFS BROWSE branches never both run, which keeps that safe.
    ImmutableMap.Builder<CmfPath.Type, String> builder = new ImmutableMap.Builder<CmfPath.Type, String>();
    String serviceType = service.getServiceType();

    // Some services hide the status tab
    if (!NO_STATUS_SERVICES.contains(serviceType)) {
      builder.put(CmfPath.Type.STATUS, "label.status");
    }

    if (hasInstances(sh)) {
      builder.put(CmfPath.Type.DETAILS, "label.instances");
    }

    // Some services hide the Configuration tab
    if (!NO_CONFIGURATION_SERVICES.contains(serviceType)) {
      builder.put(CmfPath.Type.CONFIG,  "label.configuration");
    }

    // Some services hide the Commands tab
    if (!NO_COMMANDS_SERVICES.contains(serviceType)) {
      builder.put(CmfPath.Type.COMMANDS,  "label.commands");
    }

    FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
    boolean hasBrowseDataAuthority =
      CurrentUser.hasAnyAuthorityForService(service, BROWSE_DATA_AUTHORITIES);
    boolean hasBrowseChartAuthority =
      CurrentUser.hasAnyAuthorityForService(service, BROWSE_CHART_AUTHORITIES);

    // Browse tabs need the BDR feature as well as authority, and the label depends on the service
    // type.
    if (hasBrowseDataAuthority && "HBASE".contentEquals(serviceType) &&
        fm.hasFeature(ProductState.Feature.BDR)) {
      builder.put(CmfPath.Type.BROWSE,  "label.tablebrowser");
    }

    if (hasBrowseDataAuthority && "HDFS".contentEquals(serviceType) &&
        fm.hasFeature(ProductState.Feature.BDR)) {
      builder.put(CmfPath.Type.BROWSE,  "label.filebrowser");
    }

    if ("IMPALA".contentEquals(serviceType)) {
      builder.put(CmfPath.Type.QUERIES,  "label.queries");
    }

    if ("MAPREDUCE".contentEquals(serviceType)) {
      builder.put(CmfPath.Type.ACTIVITIES,  "label.activities.cannedQuery.mr");
    }

    if ("YARN".contentEquals(serviceType)) {
      builder.put(CmfPath.Type.APPLICATIONS,  "label.applications");
    }

    if ("FLUME".contentEquals(serviceType)) {
      builder.put(CmfPath.Type.METRIC_DETAILS,  "label.flumeMetricsTables");
    }

    // Some services hide the "Charts Library" tab
    if (!NO_CHARTS_SERVICES.contains(serviceType)
        && SubjectType.isMonitoredServiceType(serviceType)) {
      builder.put(CmfPath.Type.CHARTS,  "label.chartslibrary");
    }

    if ("IMPALA".contentEquals(serviceType)) {
      builder.put(CmfPath.Type.BEST_PRACTICES,  "label.bestpractices");
    }

    // Needs cluster version 5 or later; versions below that get no table statistics tab.
    if (hasBrowseChartAuthority && "HBASE".contentEquals(serviceType) &&
        service.getCluster().getVersion() >= 5L) {
      builder.put(CmfPath.Type.TABLES,  "label.tablestatistics");
    }

    if (hasBrowseChartAuthority && "SOLR".contentEquals(serviceType)) {
      builder.put(CmfPath.Type.COLLECTIONS,  "label.collectionstatistics");
    }

    if ("HDFS".contentEquals(serviceType) &&
        service.getCluster().getVersion() >= 5L) {
      builder.put(CmfPath.Type.CACHING, "label.cachestatistics");
    }

    // Some services hide the Audits Page
    if (!NO_AUDITS_SERVICES.contains(sh.getServiceType()) &&
        CurrentUser.hasGlobalAuthority("AUTH_AUDITS")) {
      builder.put(CmfPath.Type.HISTORY,  "label.audits");
    }

    return builder.build();
  }

  /** Icons corresponding to the main top level tabs (tabs). */
  private static final ImmutableMap<CmfPath.Type, String> tabIcons = ImmutableMap.of();

  /** Classes corresponding to the main top level tabs (tabs). */
  private static final ImmutableMap<CmfPath.Type, String> tabClasses = ImmutableMap.of(
          CmfPath.Type.CONFIG, "configuration-menu-tab",
          CmfPath.Type.COMMANDS, "commands-menu-tab");


  /**
   * Stands in for Web UI links. It shows a label plus a gateway link under the Knox service's own
   * path.
   */
  private List<MenuItem> getKnoxHomePageLinks(DbService knox) {
    Preconditions.checkNotNull(knox);
    return ImmutableList.<MenuItem>of(new LabelMenuItem(I18n.t("label.webui.knoxCdpProxy")),
            new LinkMenuItem(I18n.t("label.webui.knoxGateway"), CmfPath.to(CmfPath.Type.PREFIX, knox) + "defaultWebUI"));
  }

  /**
   * Get top level menus (drop down lists) configured in service page.
   *
   * @param service this service
   * @param sh service handler
   * @return list of top level menu items
   */
  public List<MenuItem> getTopLevelMenuItems(DbService service, ServiceHandler sh) {

    // The order of items here is the order of the menu bar: tabs, a divider, Web UI, then Quick
    // Links.
    List<MenuItem> ret = Lists.newLinkedList();

    // Add all tabs first
    ret.addAll(MenuBuilderHelper.getMenuItems(service, getMainTopLevelTabs(service, sh),
            tabIcons, tabClasses));

    // Separate tabs from other top level menus
    ret.add(new DividerMenuItem());
    String dataEventCategory = MenuBuilderHelper.getTypeForAnalytics(service);
    String label;

    // Add "Web UI" menu; without web UI links, fall back to the links of a
    // dependent Knox service.
    label = I18n.t("label.webui");
    List<Link> webUILinks = EntityLinkHelper.getWebUILinks(service, sh, null, null);
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    // A null or empty list both count as having no Web UI, which triggers the Knox fallback; with
    // no dependent Knox, no Web UI menu is shown.
    if (webUILinks != null && !webUILinks.isEmpty()) {
      // addIgnoreNull drops a menu the helper returns as null, for example when it has nothing to
      // show.
      CollectionUtils.addIgnoreNull(ret,
            MenuBuilderHelper.buildMenuFromLinks(label, webUILinks, dataEventCategory));
    } else {
      DbService knox = EntityLinkHelper.getDependentKnoxServiceForZepplinOrHue(cmfEM, service);
      if (knox != null) {
        CollectionUtils.addIgnoreNull(ret,
            MenuBuilderHelper.buildMenuFromLabelAndMenuItems(label, getKnoxHomePageLinks(knox)));
      }
    }

    // Add "Quick Links" menu
    label = I18n.t("label.quickLinks");
    List<Link> quickLinks = EntityLinkHelper.getQuickLinks(service, sh);
    // Both time arguments are 0L. A linked map keeps the quick links group, under an empty label,
    // ahead of the event search group.
    List<Link> eventSearchLinks = EntityLinkHelper.getEventSearchLinks(service, 0L, 0L);
    Map<String, List<Link>> linksGroupByLabel = Maps.newLinkedHashMap();
    linksGroupByLabel.put("", quickLinks);
    linksGroupByLabel.put(I18n.t("label.eventSearch"), eventSearchLinks);

    CollectionUtils.addIgnoreNull(ret,
            MenuBuilderHelper.buildMenuFromLinksGroup(label, linksGroupByLabel, dataEventCategory));

    return ret;
  }

  /**
   * @param service this service
   * @param selectedPathType path type of the selected tab
   * @param sh service handler
   * @return Text as shown in UI of the selected tab in the main top level
   * tab. If selected one is not in the bar then return an empty string.
   */
  public String getTopLevelSelectedTabText(
      DbService service,
      CmfPath.Type selectedPathType, ServiceHandler sh) {
    // Uses the same tab map as the bar, so a selected type that is hidden for this service gives
    // null here and an empty text.
    String key = getMainTopLevelTabs(service, sh).get(selectedPathType);
    return getLabel(key);
  }

  /**
   * Translates the given label key, or returns an empty string for null.
   */
  private String getLabel(String key) {
    if (key == null) {
      return "";
    }

    return I18n.t(key);
  }
}
