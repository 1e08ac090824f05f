package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.cmf.events.EventDao;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.ExternalLink;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience methods for creating links to pages repeatedly used in new pages.
 *
 */
public class EntityLinkHelper {

  protected static final Logger LOG = LoggerFactory.getLogger(EntityLinkHelper.class);

  private static final List<String> NO_EVENT_SEARCH_SERVICES = ImmutableList.<String> of(
      "AWS_S3",
      "ADLS_CONNECTOR",
      "DATA_CONTEXT_CONNECTOR");

  public static Link getHomeLink() {
    return new Link(I18n.t("label.home"), "/cmf/home");
  }

  /**
   * Create a Link to modify the maintenance mode state of the given entity.
   *
   * @param entity to modify
   * @return newly created Link
   */
  public static Link getMaintenanceModeLink(Maintainable entity) {
    String url = getMaintenanceModePopupURL(entity);
    boolean isOn = entity.checkMaintenanceMode().isOn();
    String title = isOn ? I18n.t("label.maintenanceMode.exit") :
                                I18n.t("label.maintenanceMode.enter");
    Link link = new AjaxLink(title, url);

    // disable, if the service and cluster versions differ.
    disableIfVersionNotMatches(entity, link);
    return link;
  }

  /**
   * Only services and roles are checked; for a role the check uses its service. Clusters and hosts
   * always keep the link enabled. This method can only disable a link, never re-enable it.
   */
  private static void disableIfVersionNotMatches(Maintainable entity, Link link) {
    boolean isVersionSame = true;
    if (entity instanceof DbService) {
      isVersionSame = CommandUtils.isServiceAndClusterVersionSame((DbService)entity);
    } else if (entity instanceof DbRole) {
      isVersionSame = CommandUtils.isServiceAndClusterVersionSame(((DbRole)entity).getService());
    }
    if (!isVersionSame) {
      link.setDisabled(true);
    }
  }

  /**
   * Create a Link to visit the maintenance mode dialog for the given entity.
   * Building this link also depends on the maintenance dialog popup showing the
   * effective maintenance mode dependencies.
   *
   * @param entity
   * @return newly created Link
   */
  public static Link getMaintenanceModeDependencyPopupLink(Maintainable entity) {
    String url = getMaintenanceModeDependencyPopupURL(entity);
    Link link = new AjaxLink("", url);
    // Actual maintenance mode takes precedence over effective mode. When neither applies, the link
    // keeps an empty title and no icon class.
    if (entity.checkMaintenanceMode().isOn()) {
      link.setTitle(I18n.t("label.maintenanceMode.actual"));
      link.setIconClass("showTooltip maintainence cm-icon cm-icon-maintainence");
    } else if (entity.checkMaintenanceMode().isEffectivelyOn()) {
      link.setTitle(I18n.t("label.maintenanceMode.effective"));
      link.setIconClass("showTooltip maintainence " +
                               "cm-icon cm-icon-maintainence-effective");
    }
    return link;
  }

  /**
   * Create a Link to visit the maintenance mode dialog for the given entity.
   * Like getMaintenanceModeDependencyPopupLink, this method also depends on the
   * maintenance dialog popup showing the effective maintenance mode dependencies.
   * This method is for use in status dialogs where maintenance mode actual and
   * effective values will be displayed separately.
   *
   * @param entity
   * @return newly created Link
   */
  public static Link getMaintenanceModeStatusLink(Maintainable entity) {
    String url = getMaintenanceModeDependencyPopupURL(entity);
    String text = I18n.t("label.maintenanceMode.status");
    Link link = new AjaxLink(text, url);
    link.setTitle(I18n.t("label.maintenanceMode.status"));
    // disable, if the service and cluster versions differ.
    disableIfVersionNotMatches(entity, link);
    return link;
  }

  /**
   * Return a URL that, when visited, opens the given Maintainable's maintenance
   * popup. This url is to be used when the user will actually make changes,
   * not when the user is just viewing status.
   *
   * @param entity
   * @return URL of the popup
   */
  private static String getMaintenanceModePopupURL(Maintainable entity) {
    Map<String, Object> args = Maps.newHashMap();
    boolean isOn = entity.checkMaintenanceMode().isOn();
    args.put("enter", isOn ? "false" : "true");
    EntityType<?> entityType = entity.getEntityType();
    if (EntityType.CLUSTER.equals(entityType)) {
      return CmfPath.Cluster.buildGetUrl(EntityType.CLUSTER.cast(entity),
          "maintenanceMode", args);
    } else if (EntityType.SERVICE.equals(entityType)) {
      return CmfPath.Service.buildGetUrl(EntityType.SERVICE.cast(entity),
          "maintenanceMode", args);
    } else if (EntityType.ROLE.equals(entityType)) {
      return CmfPath.Role.buildGetUrl(EntityType.ROLE.cast(entity),
          "maintenanceMode", args);
    } else if (EntityType.HOST.equals(entityType)) {
      return CmfPath.Host.buildGetUrl(EntityType.HOST.cast(entity),
          "maintenanceMode", args);
    } else {
      throw new UnsupportedOperationException(
          "Unknown EntityType " + entityType.toString());
    }
  }

  /**
   * Return a URL that, when visited, opens the given Maintainable's maintenance
   * popup. This url is to be used when the user wants to view the actual and
   * effective maintenance mode values of the entity, not make changes.
   *
   * @param entity
   * @return URL of the dependency dialog popup
   */
  private static String getMaintenanceModeDependencyPopupURL(Maintainable entity) {
    EntityType<?> entityType = entity.getEntityType();
    if (EntityType.CLUSTER.equals(entityType)) {
      return CmfPath.Cluster.buildGetUrl(EntityType.CLUSTER.cast(entity),
          "maintenanceModeDependency");
    } else if (EntityType.SERVICE.equals(entityType)) {
      return CmfPath.Service.buildGetUrl(EntityType.SERVICE.cast(entity),
          "maintenanceModeDependency");
    } else if (EntityType.ROLE.equals(entityType)) {
      return CmfPath.Role.buildGetUrl(EntityType.ROLE.cast(entity),
          "maintenanceModeDependency");
    } else if (EntityType.HOST.equals(entityType)) {
      return CmfPath.Host.buildGetUrl(EntityType.HOST.cast(entity),
          "maintenanceModeDependency", ImmutableMap.<String, Object>of());
    } else {
      throw new UnsupportedOperationException(
          "Unknown EntityType " + entityType.toString());
    }
  }

  /**
   * Create a link to prompt a user to rename the given service.
   *
   * @param service to rename
   */
  public static Link getRenameServiceLink(DbService service) {
    Link link = new AjaxLink(I18n.t("label.rename"),
        CmfPath.buildGetUrl("/cmf/component",
            ImmutableMap.of("jsPath",
                "cloudera/cmf/services/ServiceRenameModal",
                "serviceName", service.getName(),
                "clusterName", service.getCluster() != null ? service.getCluster().getName() : ""))
    );
    return link;
  }

  /**
   * Create link to the AddRoleWizard2 for a given service.
   *
   * @param service - the service for creating link to the add role wizard
   *
   */
  public static Link getAddRolesWizardLink(DbService service) {
    Link link = new Link(I18n.t("label.addRoleInstances"),
        CmfPath.AddRoleWizard2.buildAddRoleUrl(service, "index", null));
    return link;
  }

  /**
   * Create a link to prompt a user to rename the given cluster.
   *
   * @param cluster to rename
   */
  public static Link getRenameClusterLink(DbCluster cluster) {
    Link link = new AjaxLink(I18n.t("label.cluster.rename"),
        CmfPath.buildGetUrl("/cmf/component",
            ImmutableMap.of("jsPath",
                "cloudera/cmf/clusters/ClusterRenameModal",
                "clusterName", cluster.getName()))
    );
    return link;
  }

  /**
   * Create a link to prompt a user to update the attributes of the given cluster.
   *
   * @param cluster to set runtime version
   */
  public static Link getUpdateClusterReleaseLink(DbCluster cluster) {
    Link link = new AjaxLink(I18n.t("label.cluster.updateRelease"),
        CmfPath.Cluster.buildGetUrl(cluster, "updateRelease")
    );
    return link;
  }

  /**
   * Create a link to view the resource pools status of the given YARN service
   * (or Impala service).
   *
   * @param service to get the pools status of
   */
  public static Link getPoolsStatusLink(DbService service) {
    Link link = new Link(I18n.t("label.rman.resourcePoolsStatus"),
        CmfPath.Pools.buildGetUrl(service, "status"));
    return link;
  }

  /**
   * Create a link to configure the resource pools of the given YARN service
   * (or Impala service).
   *
   * @param service to configure
   */
  public static Link getPoolsConfigurationLink(DbService service) {
    // Only YARN and IMPALA services have pool configuration; null is returned for any other type.
    if ("YARN".equals(service.getServiceType())) {
      Link link = new Link(I18n.t("label.rman.resourcePoolConfig.yarn"),
        CmfPath.Pools.buildGetUrl(service, "configuration"));
      return link;
    } else if ("IMPALA".equals(service.getServiceType())) {
      Link link = new Link(I18n.t("label.rman.resourcePoolConfig.impala"),
        CmfPath.Pools.buildGetUrl(service, "configuration"));
      return link;
    }
    return null;
  }
    
  /**
   * Create a link to the YARN Queue Manager Webapp.
   */
  public static Link getQueueManagerLink(DbService service) {
    // Null is returned unless the service type is QUEUEMANAGER.
    if ("QUEUEMANAGER".equals(service.getServiceType())) {
      DbCluster cluster = service.getCluster();
      return new Link("YARN Queue Manager UI", CmfPath.Cluster
          .buildGetUrlUsingName(cluster, "yarnQMPage", null));
    }
    return null;
  }

  /**
   * Create a link to view the resource management status of the cluster.
   * 
   * @param cluster to get the resource management status of
   */
  public static Link getResourceManagementStatusLink(DbCluster cluster) {
    Link link = new Link(I18n.t("label.rman.serviceAllocation"),
        CmfPath.ResourceManagement.buildGetUrl(cluster, "status"));
    return link;
  }

  /**
   * Create a Link to view the hosts associated with the given cluster.
   *
   * @param cluster to get the hosts of
   * @return created Link
   */
  public static Link getHostsForClusterLink(DbCluster cluster) {
    Link link = new Link(I18n.t("label.hosts"),
        CmfPath.Hosts.buildGetUrl("hosts", ImmutableMap.of("clusterId",  cluster.getId())));
    return link;
  }

  /**
   * Create a Link to view the roles associated with the given cluster.
   *
   * @param cluster to get the roles of
   * @return created Link
   */
  public static Link getRolesForClusterLink(DbCluster cluster) {
    Link link = new Link(I18n.t("label.roles"),
        CmfPath.Hosts.buildGetUrl("roles", ImmutableMap.of("clusterId",  cluster.getId())));
    return link;
  }

  /**
   * Create a Link to view the templates associated with the given cluster.
   *
   * @param cluster to get the templates of
   * @return created Link
   */
  public static Link getTemplatesForClusterLink(DbCluster cluster) {
    Link link = new Link(I18n.t("label.hostTemplates"),
        CmfPath.Hosts.buildGetUrl("hosts/templates", ImmutableMap.of("clusterId",  cluster.getId())));
    return link;
  }

  /**
   * Create a Link to view the parcels associated with the given cluster.
   *
   * @param cluster to get the parcels of
   * @return created Link
   */
  public static Link getParcelsForClusterLink(DbCluster cluster) {
    Link link = new Link(I18n.t("label.parcels"),
        CmfPath.Parcel.buildGetUrl("status", ImmutableMap.of("clusterId",  cluster.getId())));
    return link;
  }

  /**
   * Create a Link to view the parcels that are on the cluster.
   *
   * @return created Link
   */
  public static Link getGlobalParcelsLink() {
    Link link = new Link(I18n.t("label.parcels"),
        CmfPath.Parcel.buildGetUrl("status"));
    return link;
  }

  public static Link getParcelUsageForClusterLink(DbCluster cluster) {
    Link link = new Link(I18n.t("label.parcelUsage"),
        CmfPath.Parcel.buildGetUrl("usageDetails", ImmutableMap.of("clusterId",  cluster.getId())));
    return link;
  }

  public static Link getGlobalParcelUsageLink() {
    Link link = new Link(I18n.t("label.parcelUsage"),
        CmfPath.Parcel.buildGetUrl("usageDetails"));
    return link;
  }

  /**
   * Create a Link for sending diagnostic data. This is done via AJAX because
   * it may take a while, and we don't really want the end user to be just
   * standing around waiting for it.
   *
   * @return Link that, when visited, will cause diagnostic data to be sent
   * via AJAX
   */
  public static Link getSendDiagnosticDataForClusterLink(DbCluster cluster) {
    String url = CmfPath.Support.absolute("send-diagnostic-data",
        ImmutableMap.of("clusterId", cluster.getId()));
    Link link = new AjaxLink(I18n.t("label.sendDiagnosticDataToCloudera"), url);
    link.setTitle(I18n.t("message.sendDiagnosticDataToCloudera"));
    return link;
  }

  /**
   * Create a Link for sending diagnostic data, via AJAX.
   *
   * @see #getSendDiagnosticDataForClusterLink
   */
  public static Link getSendDiagnosticDataLink() {
    Link link = new AjaxLink(I18n.t("label.sendDiagnosticDataToCloudera"),
                             CmfPath.Support.absolute("send-diagnostic-data"));
    link.setTitle(I18n.t("message.sendDiagnosticDataToCloudera"));
    return link;
  }

  public static Link getHostLink(DbHost host) {
    Link hostLink = new Link(host.getShortDisplayName(), CmfPath.to(CmfPath.Type.STATUS, host));
    return hostLink;
  }

  public static Link getReportsLink(DbCluster cluster) {
    Link link = new Link(I18n.t("label.reports"),
      CmfPath.Cluster.buildGetUrl(cluster, "reports"));
    return link;
  }

  public static Link getUtilizationReportLink(DbCluster cluster) {
    Link link = new Link(I18n.t("label.utilizationReport"),
      CmfPath.UtilizationReport.buildGetUrl(cluster, "overview"));
    return link;
  }

  /**
   * Return a modal containing a form that the user can use to delete a
   * cluster.
   *
   * @param cluster to delete
   * @return delete modal
   */
  public static Link getDeleteClusterLink(DbCluster cluster) {
    Link link = new AjaxLink(I18n.t("label.delete"),
        CmfPath.buildGetUrl("/cmf/component",
          ImmutableMap.of("jsPath", "cloudera/cmf/clusters/ClusterDeleteModal",
                          "clusterDisplayName", cluster.getDisplayName(), "clusterName", cluster.getName())));
    return link;
  }

  /**
   * Return a link to delete the given service.
   *
   * @param service to delete
   * @return newly created link
   */
  public static Link getDeleteServiceLink(DbService service) {
    Link link = new AjaxLink(I18n.t("label.delete"),
        CmfPath.to(CmfPath.Type.EXECUTE_COMMAND, service) + "?action=" + "Delete");
    return link;
  }

  /**
   * Return a link to add management services.
   */
  public static Link getAddMgmtServiceLink() {
    return new Link(
        I18n.t("label.addMgmtServiceBtn"), getAddServiceUrl(null, "MGMT", null));
  }

  /**
   * Return a link to add a authorization service.
   */
  public static Link getAddAuthServiceLink() {
    return new Link(
        I18n.t("label.addAuthServiceBtn"), getAddServiceUrl(null, "AUTH", null));
  }

  /**
   * Return a link to add a cluster.
   */
  public static Link getAddClusterLink() {
    String addClusterUrl = CmfPath.buildGetUrl(CmfPath.ExpressWizard.absolute("wizard"),
        ImmutableMap.of("allowResume", "false"));
    return new Link(I18n.t("label.addCluster"), addClusterUrl);
  }

  /**
   * Return a link to add a compute cluster.
   */
  public static Link getAddComputeClusterLink(CmfEntityManager cmfEM, String baseClusterName,
      String selectedDataContextName) {

    Map<String, String> parameters = Maps.newHashMap();
    parameters.put("allowResume", "false");
    parameters.put("clusterType", "compute");
    // Optional parameters are added only when they are given, so the wizard URL carries no empty
    // values.
    if (baseClusterName != null) {
      parameters.put("baseClusterName", baseClusterName);
    }
    if (selectedDataContextName != null) {
      // Pass the selected data context by name.
      parameters.put("dataContextName", selectedDataContextName);
    }
    String addClusterUrl = CmfPath.ExpressWizard.absolute("wizard", parameters);
    Link link = new Link(I18n.t("label.addComputeCluster"), addClusterUrl);
    return link;
  }

  /**
   * Return a link to add hosts.
   */
  public static Link getAddHostsLink() {
    return getAddHostsLink(null);
  }

  public static Link getAddServicesLink(DbCluster cluster) {
    String url = CmfPath.ExpressAddServicesWizard.buildGetUrl(cluster, "index");
    return new Link(I18n.t("label.addServices"), url);
  }

  /**
   * Return a link to add hosts.
   */
  public static Link getAddHostsLink(DbCluster cluster) {
    String addHostsUrl = CmfPath.AddHostsWizard.absolute("welcome");
    // Without a cluster the URL has no clusterName parameter, and the wizard is not tied to any
    // cluster.
    if (cluster != null) {
      addHostsUrl = CmfPath.buildGetUrl(addHostsUrl, ImmutableMap.of("clusterName", cluster.getName()));
    }
    return new Link(I18n.t("label.addHosts2"), addHostsUrl);
  }

  /**
   * Return a link to re-run the upgrade wizard.
   *
   * @return link to re-run upgrade wizard
   */
  public static Link getUpgradeCMLink() {
    String upgradeHostsUrl = CmfPath.getUpgradeCMLink();
    Link upgradeLink =  new Link(I18n.t("label.rerunUpgradeWizard"), upgradeHostsUrl);
    upgradeLink.setTitle(I18n.t("label.rerunUpgradeWizard.help"));
    return upgradeLink;
  }

  /**
   * Create breadcrumbs for a cluster.
   *
   * @param cluster to create breadcrumbs for. May be Null.
   * @return List of breadcrumbs.
   */
  public static List<Link> getBreadcrumbsForCluster(DbCluster cluster) {
    if (cluster != null) {
      return ImmutableList.of(
        new Link(cluster.getDisplayName(), CmfPath.to(CmfPath.Type.DEFAULT, cluster)));
    } else {
      return ImmutableList.of();
    }
  }

  /**
   * Create breadcrumbs for a host.
   *
   * @param host to create breadcrumbs for. May be Null.
   * @return List of breadcrumbs.
   */
  public static List<Link> getBreadcrumbsForHost(DbHost host) {
    if (host != null) {
      return ImmutableList.of(
        new Link(host.getShortDisplayName(), CmfPath.to(CmfPath.Type.DEFAULT, host)));
    } else {
      return ImmutableList.of();
    }
  }

  /**
   * Create breadcrumbs for a service.
   *
   * @param service to create breadcrumbs for. May be Null.
   * @return List of breadcrumbs.
   */
  public static List<Link> getBreadcrumbsForService(DbService service) {
    // The cluster crumb, when the service has a cluster, comes before the service crumb. A null
    // service gives an empty, mutable list.
    List<Link> result = Lists.newLinkedList();

    if (service != null) {
      DbCluster cluster = service.getCluster();
      if (cluster != null) {
        result.addAll(getBreadcrumbsForCluster(cluster));
      }
      result.add(new Link(
          service.getDisplayName(), CmfPath.to(CmfPath.Type.DEFAULT, service)));
    }

    return result;
  }

  /**
   * Create breadcrumbs for a role.
   *
   * @param role for which to create breadcrumbs. May be null.
   * @return List of breadcrumbs
   */
  public static List<Link> getBreadcrumbsForRole(DbRole role,
      boolean includeRoleLink) {
    // The order is service crumbs, then the optional role crumb, then the host crumb. A role
    // without a host gets no host crumb.
    List<Link> result = Lists.newLinkedList();

    if (role != null) {
      DbService service = role.getService();
      result.addAll(getBreadcrumbsForService(service));
      if (includeRoleLink) {
        result.add(new Link(Humanize.humanizeRoleType(role.getRoleType()),
            CmfPath.to(CmfPath.Type.DEFAULT, role)));
      }
      DbHost host = role.getHost();
      result.addAll(getBreadcrumbsForHost(host));
    }

    return result;
  }

  /**
   * Create a list for log links if provided role supports log search.
   */
  public static List<Link> getRoleLogLinks(DbRole role, RoleHandler rh, String label, Long timestamp) {
    List<Link> results = Lists.newLinkedList();
    // An empty list is returned when the role has no processes or its handler cannot search logs,
    // so callers can add the result without a null check.
    if (role.getImmutableProcesses() == null ||
        role.getImmutableProcesses().isEmpty() ||
        !rh.supportsLogSearch()) {
      // Either we do not know which process to build the log link(s) for, or the
      // role handler does not support log search.
      return results;
    }
    // Only the first process that has a heartbeat produces links; the method returns as soon as
    // one is found. The stdout and stderr links are added only when that heartbeat also carries
    // stats.
    for (DbProcess process : role.getImmutableProcesses()) {
      if (process.getProcessHeartbeat() != null) {
        String url = CmfPath.LogSearch.logAtTimestampUrl(role, rh, timestamp);
        Link link = new ExternalLink(label, url);
        link.setAttr("data-timemarker", "");
        results.add(link);

        if (process.getProcessHeartbeat().getStats() != null) {
          // Add stdout/stderr log buttons
          String stdoutUrl = CmfPath.processLog(process, "stdout.log");
          String stderrUrl = CmfPath.processLog(process, "stderr.log");
          results.add(new ExternalLink(I18n.t("label.fullStdoutLog"), stdoutUrl));
          results.add(new ExternalLink(I18n.t("label.fullStderrLog"), stderrUrl));
        }

        return results;
      }
    }
    return results;
  }

  /**
   * Returns human-readable explanation on why or why not the role can have log links
   * next to it. Returns empty string if role can have log links.
   */
  public static String getNoRoleLogReason(DbRole role, RoleHandler rh) {
    if (!rh.supportsLogSearch()) {
      return I18n.t("message.logFileUnavailable.notSupported");
    }
    if (role.getImmutableProcesses() == null || role.getImmutableProcesses().isEmpty()) {
      return I18n.t("message.logFileUnavailable.noRunningProcess");
    }
    for (DbProcess process : role.getImmutableProcesses()) {
      if (process.getProcessHeartbeat() == null) {
        return I18n.t("message.logFileUnavailable.noHeartbeat");
      }
    }
    return "";
  }

  /**
   * @return the external link for the role's primary status server.
   */
  public static Link getRolePrimaryExternalLink(DbRole role) {
    return getRoleExternalLink(role, "status", null, "");
  }

  /**
   * Processes are visited in Humanize.sortProcesses order, and the first one with a "status" entry
   * wins. Null means there is no process or no process exposes a status link.
   */
  private static String getStatusUrl(DbRole role) {
    if (role.getImmutableProcesses() == null || role.getImmutableProcesses().isEmpty()) {
      return null;
    }
    for (DbProcess process : Humanize.sortProcesses(role.getImmutableProcesses())) {
      String statusLink = process.getStatusLinks().get("status");
      if (statusLink != null) {
        return statusLink;
      }
    }
    return null;
  }

  /**
   * False when there is no SCM config provider, so deployments without that provider are never
   * treated as public cloud.
   */
  private static boolean isPublicCloud(CmfEntityManager cmfEM) {
    DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
    if (provider != null) {
      ScmParams.CdpEnv cdpEnv = ScmHandler.getScmConfigValue(ScmParams.CDP_ENV,
          provider);
      return ScmParams.CdpEnv.PUBLIC_CLOUD.equals(cdpEnv);
    }
    return false;
  }

  // Returns the Knox service configured for Zeppelin, if any.
  private static DbService getKnoxDependencyForZepplin(DbService service) {
    Preconditions.checkArgument("ZEPPELIN".equals(service.getServiceType()));

    try {
      final ServiceHandler sh = AppContext.getBeanByClass(ServiceHandlerRegistry.class).get(service);
      ServiceParamSpec param = (ServiceParamSpec) sh.getConfigSpec().getParamsByTemplateName().get("knox_service");
      if (param == null) {
        return null;
      }
      DbService knoxService = param.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
      return knoxService;
    } catch (ParamParseException ex) {
      return null;
    }
  }

  /**
   * Hue counts as using Knox only when its auth backend is exactly the Knox SPNEGO backend. A
   * parse failure is treated as not using Knox.
   */
  private static boolean isHueUsingKnox(DbService service) {
    Preconditions.checkArgument("HUE".equals(service.getServiceType()));
    try {
      if (!"desktop.auth.backend.KnoxSpnegoDjangoBackend".equals(HueParams.AUTH_BACKEND.
          extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion()))) {
        return false;
      } else {
        return true;
      }
    } catch (ParamParseException ex) {
      return false;
    }
  }

  /**
   * If service is zeppelin or hue, then need to check whether it uses knox or not.
   */
  public static DbService getDependentKnoxServiceForZepplinOrHue(CmfEntityManager cmfEM, DbService service) {
    String serviceType = service.getServiceType();
    boolean isZeppelin = "ZEPPELIN".equals(serviceType);
    boolean isHue = "HUE".equals(serviceType);
    // Only Zeppelin and Hue are examined, and only when the service's cluster has at least one
    // KNOX service. For Hue the first KNOX service found is returned; for Zeppelin it is the one
    // named in its knox_service parameter.
    if (cmfEM != null && (isZeppelin || isHue)) {
      DbCluster cluster = service.getCluster();
      List<DbService> knoxes = cluster != null ? cmfEM.findServicesInClusterByType(cluster, "KNOX") :
          ImmutableList.<DbService>of();
      if (!knoxes.isEmpty()) {
        if (isZeppelin) {
          return getKnoxDependencyForZepplin(service);
        } else if (isHue && isHueUsingKnox(service)) {
          return knoxes.get(0);
        } else {
          // Hue that does not authenticate through Knox.
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Whether to show service UI links:
   *
   * In a public cloud environment, return false.
   * Otherwise return true unless the service depends on KNOX.
   *
   */
  private static boolean showRoleLink(DbService service) {
    try {
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      if (cmfEM == null) return true;

      if (isPublicCloud(cmfEM)) {
        return false;
      } else {
        if (getDependentKnoxServiceForZepplinOrHue(cmfEM, service) == null) {
          return true;
        } else {
          return false;
        }
      }
    } catch (RuntimeException ex) {
      // Lookup failed, e.g. no application context is available; show the link.
      return true;
    }
  }

  /**
   * @return the first external link for the role, or null if there is no link
   *         available or role link is not displayed.
   */
  public static Link getRoleExternalLink(DbRole role, String key, String url, String suffix) {
    // Role web UIs are hidden where they have to be reached through the Knox gateway.
    if (!showRoleLink(role.getService())) {
      return null;
    }

    // TODO: If there are multiple status pages, we will have to handle these differently, maybe.
    String serviceName = role.getService().getServiceType();
    String roleType = role.getRoleType();
    String translatedName =
      Humanize.humanizeRoleLink(serviceName, roleType, key, key);
    String statusUrl = (url != null) ? url : getStatusUrl(role);
    if (statusUrl == null) {
      return null;
    }
    Link link = new ExternalLink(translatedName + suffix, statusUrl);
    link.setAttr("data-role-name", role.getName());
    link.setClazz("webUILink");
    return link;
  }

  /**
   * Create links for searching the events in the event server according to the
   * provided role instance.
   */
  public static List<Link> getEventSearchLinks(DbRole role, Long startTime, Long endTime) {
    List<Link> links = Lists.newLinkedList();

    Filter roleFilter = new Filter(
        EventAttribute.ROLE.name(), CompareType.EQ_WITH_OR, role.getDisplayName());
    Filter alertFilter = new Filter(
        EventAttribute.ALERT.name(), CompareType.EQ_WITH_OR, EventDao.AlertFilterValues.YES.name());
    List<Filter> alertFilters = ImmutableList.of(roleFilter, alertFilter);
    Link alertEventsLink = createEventLink(I18n.t("label.alerts"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, alertFilters));
    links.add(alertEventsLink);

    // Show only critical issue events.
    Filter criticalFilter = new Filter(
        EventAttribute.SEVERITY.name(), CompareType.EQ, EventSeverity.CRITICAL.name());
    List<Filter> criticalFilters = ImmutableList.of(roleFilter, criticalFilter);
    Link criticalEventsFilter = createEventLink(I18n.t("label.critical"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, criticalFilters));
    links.add(criticalEventsFilter);

    // Link to all events linked to this role.
    List<Filter> allEventsFilters = ImmutableList.of(roleFilter);
    Link allEventsFilter = createEventLink(I18n.t("label.all"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, allEventsFilters));
    links.add(allEventsFilter);

    addRoleTypeSpecificEventSearchLinks(role, startTime, endTime, links, roleFilter);

    return links;
  }

  /**
   * Add event search links that are specific to the role type. Currently, this only has a case
   * for HBase role types.
   */
  private static void addRoleTypeSpecificEventSearchLinks(DbRole role,
      Long startTime,
      Long endTime,
      List<Link> links,
      Filter roleFilter) {
    // TODO: Once we introduce a notion of "entity type associated with an event", this conditional
    // can go away and the service event links can just be added with an appropriate filter.
    // For now, add a REGIONSERVER-specific case for HBase events.
    if (role.getRoleType().equals("REGIONSERVER")) {
      addRegionServerSpecificEventSearchLinks(role,
          startTime,
          endTime,
          links,
          roleFilter);
    }
  }

  /**
   * Add event search links that are specific to the service type. Currently, this only has a case
   * for HBase service types.
   */
  private static void addServiceTypeSpecificEventSearchLinks(DbService service,
      Long startTime,
      Long endTime,
      List<Link> links,
      Filter serviceFilter) {
    // TODO: Once we introduce a notion of "entity type associated with an event", this conditional
    // can go away and the service event links can just be added with an appropriate filter.
    // For now, add an HBASE-specific case for HBase events.
    if (service.getServiceType().equals("HBASE")) {
      addHbaseSpecificEventSearchLinks(service,
          startTime,
          endTime,
          links,
          serviceFilter);
    }
  }

  /**
   * Add event search links that are specific to HBase
   */
  private static void addRegionServerSpecificEventSearchLinks(DbRole role, Long startTime,
      Long endTime,
      List<Link> links,
      Filter roleFilter) {
    // Constituent column family compaction events.
    links.add(createColumnFamilyCompactionEventsLink(startTime, endTime, roleFilter));

    links.add(createFlushEventsLink(startTime, endTime, roleFilter));

    links.add(createSplitEventsLink(startTime, endTime, roleFilter));
  }

  /**
   * Add event search links that are specific to HBase
   */
  private static void addHbaseSpecificEventSearchLinks(
      DbService service,
      Long startTime,
      Long endTime,
      List<Link> links,
      Filter serviceFilter) {
    // Everything that the RegionServers have.
    links.add(createColumnFamilyCompactionEventsLink(startTime, endTime, serviceFilter));
    links.add(createFlushEventsLink(startTime, endTime, serviceFilter));
    links.add(createSplitEventsLink(startTime, endTime, serviceFilter));

    links.add(createMostRecentHBaseCanaryResultLink(service.getName(),
        startTime,
        endTime));
  }

  private static Link createColumnFamilyCompactionEventsLink(Long startTime,
      Long endTime,
      Filter entityFilter) {
    List<Filter> compactionEventsFilters = ImmutableList.of(entityFilter,
        new Filter(
            EventAttribute.EVENTCODE.name(),
            CompareType.EQ_WITH_OR,
            ImmutableList.of(
                EventCode.EV_HBASE_COMPACTION_COLUMN_FAMILY_STARTED.name(),
                EventCode.EV_HBASE_COMPACTION_COLUMN_FAMILY_COMPLETED.name(),
                EventCode.EV_HBASE_COMPACTION_COLUMN_FAMILY_ABORTED.name())));
    return createEventLink(I18n.t("label.compactionEvents"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, compactionEventsFilters));
  }

  private static Link createFlushEventsLink(Long startTime,
      Long endTime,
      Filter entityFilter) {
    List<Filter> flushEventsFilters = ImmutableList.of(entityFilter,
        new Filter(
            EventAttribute.EVENTCODE.name(),
            CompareType.EQ_WITH_OR,
            ImmutableList.of(
                EventCode.EV_HBASE_FLUSH_COMPLETED.name(),
                EventCode.EV_HBASE_FLUSH_DELAYED_TOO_MANY_STORE_FILES.name(),
                EventCode.EV_HBASE_FLUSH_DUE_TO_HEAP_PRESSURE.name())));
    return createEventLink(I18n.t("label.flushEvents"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, flushEventsFilters));
  }

  private static Link createSplitEventsLink(Long startTime,
      Long endTime,
      Filter entityFilter) {
    List<Filter> splitEventsFilters = ImmutableList.of(entityFilter,
        new Filter(
            EventAttribute.EVENTCODE.name(),
            CompareType.EQ_WITH_OR,
            ImmutableList.of(
                EventCode.EV_HBASE_SPLIT_STARTED.name(),
                EventCode.EV_HBASE_SPLIT_COMPLETED.name(),
                EventCode.EV_HBASE_SPLIT_ABORTED.name())));
    return createEventLink(I18n.t("label.splitEvents"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, splitEventsFilters));
  }

  private static Link createMostRecentHBaseCanaryResultLink(String serviceName,
      Long startTime,
      Long endTime) {
    return createEventLink(I18n.t("label.mostRecentHBaseCanaryResults"), CmfPath.Events
        .getMostRecentEventRedirectUrl(EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS,
            serviceName,
            startTime,
            endTime));
  }

  /**
   * Every event link is marked with data-timerange.
   */
  private static Link createEventLink(String label, String url) {
    Link result = new ExternalLink(label, url);
    result.setAttr("data-timerange", "");
    return result;
  }

  /**
   * Create links for searching the events in the event server according to the
   * provided service instance.
   */
  public static List<Link> getEventSearchLinks(DbService service, Long startTime, Long endTime) {
    if (NO_EVENT_SEARCH_SERVICES.contains(service.getServiceType())) {
      return Collections.emptyList();
    }

    List<Link> links = Lists.newLinkedList();

    Filter serviceFilter = new Filter(
        EventAttribute.SERVICE.name(), CompareType.EQ_WITH_OR, service.getName());
    Filter alertFilter = new Filter(
        EventAttribute.ALERT.name(), CompareType.EQ_WITH_OR, EventDao.AlertFilterValues.YES.name());
    List<Filter> alertFilters = ImmutableList.of(serviceFilter, alertFilter);
    Link alertEventsLink = createEventLink(I18n.t("label.alerts"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, alertFilters));
    links.add(alertEventsLink);

    // Show only critical issue events.
    Filter criticalFilter = new Filter(
        EventAttribute.SEVERITY.name(), CompareType.EQ, EventSeverity.CRITICAL.name());
    List<Filter> criticalFilters = ImmutableList.of(serviceFilter, criticalFilter);
    Link criticalEventsFilter = createEventLink(I18n.t("label.critical"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, criticalFilters));
    links.add(criticalEventsFilter);

    // Link to all events linked to this service.
    List<Filter> allEventsFilters = ImmutableList.of(serviceFilter);
    Link allEventsFilter = createEventLink(I18n.t("label.all"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, allEventsFilters));
    links.add(allEventsFilter);

    addServiceTypeSpecificEventSearchLinks(service, startTime, endTime, links, serviceFilter);

    return links;
  }

  /**
   * Create links for searching the events in the event server according to the
   * provided base instance (which should be a role, host, or service).
   */
  public static List<Link> getEventSearchLinks(DbBase base, Long startTime, Long endTime) {
    if (base instanceof DbService) {
      return getEventSearchLinks((DbService)base, startTime, endTime);
    } else if (base instanceof DbHost) {
      return getEventSearchLinks((DbHost)base, startTime, endTime);
    } else if (base instanceof DbRole) {
      return getEventSearchLinks((DbRole)base, startTime, endTime);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * @return the list of Web UI links that should appear in the top bar of a
   * service page.
   */
  public static List<Link> getWebUILinks(DbService service,
      ServiceHandler sh, Map<DbRole, ? extends RoleStatus> roleStatusByRole,
      String nameservice) {
    List<Link> ret = Lists.newLinkedList();

    if (!showRoleLink(service)) {
      return ret;
    }

    ret.addAll(getPrimaryExternalLinks(service, sh));
    ret.addAll(getPrimaryExternalLinksForRoles(service, sh, roleStatusByRole, nameservice));
    return ret;
  }

  /**
   * @return the list of links that should appear in quicklinks menu of a
   * service page.
   */
  public static List<Link> getQuickLinks(DbService service,
      ServiceHandler sh) {
    List<Link> ret = Lists.newLinkedList();

    // Replication and reports links each need both the product feature and support from the
    // service handler.
    FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
    if (fm.hasFeature(ProductState.Feature.BDR) && sh.supportsReplication()) {
      ret.add(new Link(
      I18n.t("label.replication"), CmfPath.to(CmfPath.Type.REPLICATION, service)));
    }

    if (fm.hasFeature(ProductState.Feature.OPERATIONAL_REPORTS) && sh.hasReports()) {
      ret.add(getReportsLink(service.getCluster()));
    }

    return ret;
  }

  /**
   * @return the list of links that should appear in quicklinks menu of a
   * role page.
   */
  public static List<Link> getQuickLinks(DbRole role) {
    List<Link> ret = Lists.newLinkedList();

    String roleType = role.getRoleType();

    if (MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name().equals(roleType)) {
      Link alertsLink = new ExternalLink(
          I18n.t("label.allAlertsSummary"), CmfPath.getAllAlertsLink());
      ret.add(alertsLink);
    }

    return ret;
  }

  /**
   * @return the list of Web UI links that should appear in the top bar of a
   * RoleInstance page.
   */
  public static List<Link> getWebUILinks(DbRole role) {
    List<Link> ret = Lists.newLinkedList();
    Link primaryExternalLink = getRolePrimaryExternalLink(role);
    if (primaryExternalLink != null) ret.add(primaryExternalLink);
    return ret;
  }

  /**
   * @return the list of all host-related page links that should appear in quicklinks
   * menu of a Host page.
   */
  public static List<Link> getQuickLinks(DbHost host) {
    List<Link> ret = Lists.newLinkedList();
    // The host agent link is shown only to users with global ROLE_ADMIN authority.
    if (CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
      ret.add(new ExternalLink(I18n.t("label.hostAgent"),
          CmfPath.Host.buildAgentStatusURL(host.getId())));
    }
    return ret;
  }

  private static List<Link> getPrimaryExternalLinks(DbService service, ServiceHandler sh) {
    List<Link> ret = Lists.newArrayList();
    Map<String, String> externalLinks = sh.getExternalLinks(service);
    for (Map.Entry<String, String> entry : externalLinks.entrySet()) {
      ret.add(new ExternalLink(entry.getKey(), entry.getValue()));
    }
    return ret;
  }

  private static List<Link> getPrimaryExternalLinksForRoles(DbService service, ServiceHandler sh,
      Map<DbRole, ? extends RoleStatus> roleStatusByRole, String nameservice) {
    // SOLR services never get per-role status links in the top bar, whatever the handler reports.
    if ("SOLR".equals(service.getServiceType())) {
      return ImmutableList.of();
    }

    Map<DbRole, String> primaryStatusLinks = sh.getPrimaryStatusLinks(service);
    List<Link> ret = Lists.newArrayList();
    // With exactly one primary status link the host name is left off the label; with two or more,
    // each label gets " (host)" so the links can be told apart.
    boolean hasSingleEntry = primaryStatusLinks.size() == 1;
    String key = "status";
    String suffix = "";
    // The suffix is reassigned only when there are several roles, so with a single entry the
    // active-state text from roleStatusByRole keeps being appended to the previous role's suffix.
    // Each role's label therefore carries the accumulated suffix, not just its own.
    for (Map.Entry<DbRole, String> entry : primaryStatusLinks.entrySet()) {
      DbRole role = entry.getKey();
      String url = entry.getValue();

      // When a nameservice is given, only roles whose NameNode nameservice equals it are kept; a
      // null or empty nameservice keeps every role.
      if (!StringUtils.isEmpty(nameservice)) {
        HdfsConnector hdfsConn = sh.createConnector(
            HdfsConnector.TYPE, role.getService());
        String nameNodeNameservice
            = hdfsConn.getNameNodeRoleHandler().getNameservice(role);
        if (!StringUtils.equals(nameservice, nameNodeNameservice)) {
          continue;
        }
      }


      // If there are multiple roles, show the host name of the role.
      if (!hasSingleEntry) {
        suffix = " (" + role.getHost().getShortDisplayName() + ")";
      }

      if (roleStatusByRole != null) {
        suffix += RoleHelper.getActiveState(
            roleStatusByRole.get(role), role);
      }

      // getRoleExternalLink may still return null here, either because the role link is hidden or
      // because it has no URL, so such roles are skipped.
      Link link = getRoleExternalLink(role, key, url, suffix);
      if (link != null) {
        link.setAttr("data-role-name", role.getName());
        ret.add(link);
      }
    }

    return ret;
  }

  /**
   * Returns a link to the HDFS browser page.
   */
  public static Link getHDFSBrowseLink(DbService service, String nameservice) {
    String url = CmfPath.HDFS.getBrowsePageUrl(service, nameservice, null);
    return new Link(I18n.t("label.browseFilesystem"), url);
  }


  /**
   * Create links for searching the events in the event server according to the
   * provided host.
   */
  public static List<Link> getEventSearchLinks(DbHost host, Long startTime, Long endTime) {
    List<Link> links = Lists.newLinkedList();

    Filter roleFilter = new Filter(
        EventAttribute.HOSTS.name(), CompareType.EQ_WITH_OR, host.getName());
    Filter alertFilter = new Filter(
        EventAttribute.ALERT.name(), CompareType.EQ_WITH_OR, EventDao.AlertFilterValues.YES.name());
    List<Filter> alertFilters = ImmutableList.of(roleFilter, alertFilter);
    Link alertEventsLink = createEventLink(I18n.t("label.alerts"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, alertFilters));
    links.add(alertEventsLink);

    // Show only critical issue events.
    Filter criticalFilter = new Filter(
    EventAttribute.SEVERITY.name(), CompareType.EQ, EventSeverity.CRITICAL.name());
    List<Filter> criticalFilters = ImmutableList.of(roleFilter, criticalFilter);
    Link criticalEventsFilter = createEventLink(I18n.t("label.critical"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, criticalFilters));
    links.add(criticalEventsFilter);

    // Link to all events linked to this host.
    List<Filter> allEventsFilters = ImmutableList.of(roleFilter);
    Link allEventsFilter = createEventLink(I18n.t("label.all"), CmfPath.Events
        .getEventSearchUrl(startTime, endTime, allEventsFilters));
    links.add(allEventsFilter);

    return links;
  }

  /**
   * @return Link for add service wizard with service type
   */
  public static Link getAddServiceLinkWithType(DbCluster cluster,
      String serviceType, String returnUrl) {

    String url = getAddServiceUrl(cluster, serviceType, returnUrl);
    String text;
    if (serviceType == null) {
      text = I18n.t("message.addAService");
    } else {
      text = I18n.t("message.addAServiceWithType",
        Humanize.humanizeServiceType(serviceType));
    }

    return new Link(text, url);
  }

  /**
   * @return Link for add service wizard
   */
  public static Link getAddServiceLink(DbCluster cluster) {
    return getAddServiceLinkWithType(cluster, null, null);
  }

  /**
   * A helper function that returns addservice wizard url.
   */
  public static String getAddServiceUrl(DbCluster cluster, String serviceType, String returnUrl ) {
    Map<String, String> urlParams = Maps.newLinkedHashMap();
    if (serviceType != null) {
      urlParams.put("serviceType", serviceType);
    }
    if (returnUrl != null) {
      urlParams.put("returnUrl", returnUrl);
    }
    return CmfPath.AddServiceWizard2.buildGetUrl(cluster, "index", urlParams);
  }

  /**
   * @return Link for add KTS cluster wizard
   */
  public static Link getAddKTSClusterWizardLink(String returnUrl) {
    Map<String, String> urlParams = Maps.newLinkedHashMap();
    if (returnUrl != null) {
      urlParams.put("returnUrl", returnUrl);
    }
    String url = CmfPath.AddKTSClusterWizard.buildGetUrl("wizard", urlParams);
    String text = I18n.t("label.wizard.cluster.kts.addKTSCluster");
    return new Link(text, url);
  }

  /**
   * @return Link for enable HDFS encryption
   */
  public static Link getEnableHDFSEncryptionLink(DbCluster cluster) {
    String url = CmfPath.Cluster.buildGetUrl(cluster, "hdfsEncryption", null);
    String text = I18n.t("label.wizard.service.hdfs.encryption");
    return new Link(text, url);
  }

  /**
   * @return Link for viewing client configuration URLs
   */
  public static Link getClientConfigUrlsLink(DbCluster cluster) {
    String url = CmfPath.Cluster.buildGetUrl(cluster, "client-config-urls");
    String text = I18n.t("label.viewClientConfigUrls");
    return new AjaxLink(text, url);
  }

  /**
   * @return a link to the chart builder page, prepopulated
   * with some context. Pressing cancel on that page will bring the user back to
   * the provided return URL.
   */
  public static Link getAddFromChartsSearchLink(DbService service,
      String key, String viewName, Map<String, String> context) {
    String returnUrl = CmfPath.to(CmfPath.Type.STATUS, service, key);
    return getAddFromChartsSearchLink(viewName, returnUrl, context);
  }

  /**
   * @return a link to the chart builder page, prepopulated
   * with some context. Pressing cancel on that page will bring the user back to
   * the provided return URL.
   */
  public static Link getAddFromChartsSearchLink(DbRole role, String viewName,
      Map<String, String> context) {
    String returnUrl = CmfPath.to(CmfPath.Type.STATUS, role);
    return getAddFromChartsSearchLink(viewName, returnUrl, context);
  }

  /**
   * @return a link to the chart builder page, prepopulated
   * with some context. Pressing cancel on that page will bring the user back to
   * the provided return URL.
   */
  public static Link getAddFromChartsSearchLink(DbHost host, String viewName,
      Map<String, String> context) {
    String returnUrl = CmfPath.to(CmfPath.Type.STATUS, host);
    return getAddFromChartsSearchLink(viewName, returnUrl, context);
  }

  /**
   * @return a link to the chart builder page, prepopulated
   * with some context. Pressing cancel on that page will bring the user back to
   * the provided return URL.
   */
  public static Link getAddFromChartsSearchLink(View view) {
    String returnUrl = CmfPath.View.buildViewPageUrl(view.getName());
    return getAddFromChartsSearchLink(view.getName(), returnUrl, ImmutableMap.<String, String>of());
  }

  /**
   * @return a link to the chart builder page, prepopulated
   * with some context. Pressing cancel on that page will bring the user back to
   * the provided return URL.
   */
  public static Link getAddFromChartsSearchLink(DbCluster cluster,
      String viewName, Map<String, String> context) {
    String returnUrl = CmfPath.to(CmfPath.Type.STATUS, cluster);
    return getAddFromChartsSearchLink(viewName, returnUrl, context);
  }

  public static Link getAddFromChartsSearchLink(String viewName,
      String returnUrl, Map<String, String> context) {
    Map<String,String> chartsSearchUrlParams = ImmutableMap.of(
        "returnUrl", returnUrl, "mode", "add", "viewName", viewName,
        "context", JsonUtil.valueAsString(context));
    String url = CmfPath.buildGetUrl(CmfPath.View.buildChartsSearchPageUrl(null), chartsSearchUrlParams);
    Link result = new Link(I18n.t("label.addFromChartBuilder"), url);
    return result;
  }

  /**
   * @return a link to the Impala Queries page, referring to the given Impala service.
   */
  public static Link getImpalaQueriesLink(DbService impalaService) {
    String url = CmfPath.to(CmfPath.Type.QUERIES, impalaService);
    Link link = new Link(I18n.t("label.impala.serviceQueries",
        impalaService.getDisplayName()), url);
    return link;
  }

  /**
   * @return a link to the YARN Applications page for a given YARN service instance
   */
  public static Link getYARNAppsLink(DbService yarnService) {
    String url = CmfPath.to(CmfPath.Type.APPLICATIONS, yarnService);
    Link link = new Link(I18n.t("label.rman.pool.yarnApplications"), url);
    return link;
  }

  /**
   * @return the link for enabling or disabling HA for the given service.
   * @return null if the handler does not contain the corresponding command
   */
  @Nullable
  public static Link getHALink(DbService service, ServiceHandler sh,
      String commandName, boolean enableHA) {
    String haWizardUrl;
    String text;

    if (enableHA) {
      haWizardUrl = CmfPath.AddRoleWizard2.buildEnableHAUrl(service, "index", null);
      text = I18n.t("label.enableHA");
    } else {
      haWizardUrl = CmfPath.AddRoleWizard2.buildDisableHAUrl(service, "index", null);
      text = I18n.t("label.disableHA");
    }

    return getEnableDisableLink(service, sh, commandName, haWizardUrl, text);
  }

  /**
   * @return a link for enabling or disabling a given service. Simply disables
   * the link if the ServiceHandler does not support the command yet.
   * @return null if the handler does not contain the corresponding command
   */
  @Nullable
  private static Link getEnableDisableLink(DbService service, ServiceHandler sh,
      String commandName, String wizardUrl, String text) {
    String name = null;
    ServiceCommandHandler<? extends SvcCmdArgs> command =
        sh.getServiceCommand(commandName);
    if (command == null) {
      return null;
    }
    MessageWithArgs unavailMsg = command.checkAvailability(service);
    boolean avail = unavailMsg == null;
    String title;
    if (avail) {
      title = command.getHelp();
    } else {
      name = command.getName();
      title = I18n.t(unavailMsg);
      wizardUrl = null;
    }

    Link result = new Link(text, wizardUrl);
    if (name != null) {
      result.setAttr("name", name);
    }
    result.setDisabled(!avail);
    result.setTitle(title);
    return result;
  }

  /**
   * @return links for the stacks collection feature.
   */
  public static List<Link> getStacksLinks(RoleHandler roleHandler, DbRole role) {
    Preconditions.checkNotNull(roleHandler);
    Preconditions.checkNotNull(role);

    ImmutableList.Builder<Link> b = ImmutableList.builder();
    if (roleHandler.supportsStacksCollection()) {
      b.add(new ExternalLink(I18n.t("label.stacksLogFile"),
          CmfPath.Stacks.viewLog(role, roleHandler)));
      b.add(new Link(I18n.t("label.downloadStacksLogs"),
          CmfPath.Stacks.downloadLogs(role, roleHandler)));
    }
    return b.build();
  }

  /**
   * @return a link to start the Kerberos wizard.
   */
  public static Link getEnableKerberosLink(DbCluster cluster, String returnUrl) {
    Map<String, String> urlParams = Maps.newLinkedHashMap();
    if (returnUrl != null) {
      urlParams.put("returnUrl", returnUrl);
    }

    String url = CmfPath.Cluster.buildGetUrl(cluster, "kerberos/wizard", urlParams);
    return new Link(I18n.t("message.command.cluster.enableKerberos.name"), url);
  }

  /**
   * @return a link to start the Kerberos wizard.
   */
  public static Link getEnableKerberosLink(String returnUrl) {
    Map<String, String> urlParams = Maps.newLinkedHashMap();
    if (returnUrl != null) {
      urlParams.put("returnUrl", returnUrl);
    }
    // The relative URL is prefixed with "/cmf/" because the cluster-less wizard is not built from
    // a CmfPath base.
    String url = "/cmf/" + CmfPath.buildGetUrl("kerberos/wizard", urlParams);
    return new Link(I18n.t("message.command.cluster.enableKerberos.name"), url);
  }

  /**
   * @return a link to view stale configurations.
   */
  public static Link getStalenessViewLink(DbCluster cluster,
      String serviceFilter, String returnUrl) {
    Map<String, String> urlParams = Maps.newLinkedHashMap();
    if (returnUrl != null) {
      urlParams.put("returnUrl", returnUrl);
    }

    String url = CmfPath.Staleness.buildGetUrl(cluster, "view", serviceFilter, urlParams);
    return new Link(I18n.t("label.staleConfigurations"), url);
  }

  /**
   * @return a link to view stale configurations for the given service.
   */
  public static Link getStalenessViewLinkForService(DbService service, String returnUrl) {
    Map<String, String> urlParams = Maps.newLinkedHashMap();
    if (returnUrl != null) {
      urlParams.put("returnUrl", returnUrl);
    }

    String url = CmfPath.Staleness.buildGetUrl(service.getCluster(),
        "view", service.getName(), urlParams);
    return new Link(I18n.t("label.staleConfigurations"), url);
  }

  /**
   * @return a link that will open a modal specific to this parameter for this base.
   */
  public static Link getLinkForDialogWithParamSpec(DbBase base, ParamSpec<?> ps) {
    // Null is returned for a null base or spec, and also when the builder throws
    // UnsupportedOperationException; that exception is logged rather than passed on.
    if (base == null || ps == null) return null;

    try {
      String url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(base, ps);
      return new AjaxLink(I18n.t(ps.getDisplayNameMessage()), url);
    } catch (UnsupportedOperationException ex) {
      LOG.error("Unable to generate a URL from buildUrlForDialogWithParamSpec", ex);
      return null;
    }
  }

  /**
   * @return a link that will initiate a given CommonConfigOperation.
   */
  public static Link generateConfigOperatonLink(CommonConfigOperation operation) {
    return new Link(operation.getI18nName(), CmfPath.GenericConfig.buildUrlForAllConfig(operation));
  }

  /**
   * @return a link that will open a popup dialog for a given CommonConfigOpration.
   */
  public static Link generateConfigOperationDialogLink(CommonConfigOperation operation) {
    return new AjaxLink(operation.getI18nName(), CmfPath.GenericConfig.buildUrlForDialog(operation));
  }

  public static String CLASSIC_HOME_PAGE =  "CLASSIC_HOME_PAGE";

  public static String TABLE_HOME_PAGE =  "TABLE_HOME_PAGE";

  /** Generate links that will switch between the home and table views. */
  public static Link generateSwitchViewLink(boolean toClassic) {
    String view;
    String label;
    if (toClassic) {
      view = CLASSIC_HOME_PAGE;
      label = I18n.t("message.view.switchToClassic");
    }
    else {
      view = TABLE_HOME_PAGE;
      label = I18n.t("message.view.switchToTable");
    }
    // The view name is appended unencoded; this is fine because both values are plain identifiers.
    String url = CmfPath.AggregateStatus.buildGetUrl("home") + "?" + "homePageType=" + view;
    Link switchViewLink = new Link(label, url);
    String iconClass = toClassic ? "fa fa-columns" : "fa fa-table";
    switchViewLink.setIconClass(iconClass);
    return switchViewLink;
  }

  /**
   * @return a link to start rotate auto tls wizard.
   */
  public static Link getRotateAutoTLSWizardLink() {
    String url = CmfPath.buildGetUrl("/cmf/enableAutoTLSWizard",
         ImmutableMap.of("rotateCA", true));
    return new Link(I18n.t("label.wizard.rotateAutoTLS"), url);
  }

  /**
   * @return a link to start enable auto tls wizard.
   */
  public static Link getEnableAutoTLSWizardLink() {
    String url = CmfPath.buildGetUrl("/cmf/enableAutoTLSWizard",
            ImmutableMap.of("rotateCA", false));
    return new Link(I18n.t("label.wizard.enableAutoTLS"), url);
  }
}
