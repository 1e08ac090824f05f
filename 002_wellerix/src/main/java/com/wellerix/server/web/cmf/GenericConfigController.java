/*
 * Serves the generic configuration pages and their JSON metadata for services, roles, hosts,
 * clusters, host templates, role config groups, external accounts, global settings and the
 * all-config home page. Every handler follows the same order: open a CmfEntityManager, begin a
 * read-only rollback transaction, resolve and check the entity from the path, do its work, and
 * close the manager in a finally block. Page handlers build a metadata URL through
 * CmfPath.GenericConfig and hand it, with the logged-in user's settings and required authorities,
 * to a Jamon renderer. Metadata handlers pick a ConfigFilterStrategy (the task operation, a label
 * search or a text search), pass it to GenericConfigHelper and write the resulting
 * GenericConfigResponse as JSON. The Kerberos endpoint builds its own per-service-type filter from
 * the service handlers.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.web.cmf.config.BaseConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.cmf.config.ConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.config.ParamSpecProperty;
import com.wellerix.server.web.cmf.config.SearchByLabelsStrategy;
import com.wellerix.server.web.cmf.config.SearchConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.ServiceDependentFilterStrategy;
import com.wellerix.server.web.cmf.config.TemplateNameFilterStrategy;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.wellerix.server.web.cmf.include.ParamSpecPropertiesDialog;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to serve requests of generic config pages.
 */

@Controller
// Bind all under '/'; the individual handlers map their own paths.
@RequestMapping("/*")
public class GenericConfigController extends WebController {
  /**
   * Shared, injected helper that does all config lookup and filtering; every metadata handler in
   * this controller funnels into one of its get* methods, so the controller only chooses the
   * entity and the filter strategy.
   */
  @Autowired
  private GenericConfigHelper genericConfigHelper;

  /**
   * Renders the service config page; the task parameter is bound to a CommonConfigOperation, and a
   * missing task falls back to ALL_WITHOUT_SUPPRESSION rather than null.
   */
  @RequestMapping(value = "services/{serviceId}/config2", method = RequestMethod.GET)
  public ModelAndView serviceConfigPage(@PathVariable long serviceId,

      // Filter by operation, not label - user choose from a pre-defined set of
      // operations (categories).
      @RequestParam(value = "task", required = false,
          defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation,

      HttpSession session) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Read-only rollback mode is opened before any lookup; the finally block closes the manager
      // even when validation or rendering throws.
      cmfEM.beginForRollbackAndReadonly();
      // The path id is resolved to a DbService first, since the handler, URLs and cluster queries
      // below all need it.
      DbService service = validateService(cmfEM, serviceId);
      ServiceHandler sh = getServiceHandler(service);
      String metadataJsonUrl =
          CmfPath.GenericConfig.buildMetadataUrlForOperation(service, operation);
      // Only ALL is turned into null for the all-clusters URL; every other operation, including
      // the default ALL_WITHOUT_SUPPRESSION, is passed through unchanged.
      String allClustersJsonUrl =
          CmfPath.GenericConfig.buildAllClustersJsonForOperation(service,
              operation != CommonConfigOperation.ALL ? operation : null);

      // Time control is time-only, and the required authorities come from the service handler so
      // the page can gate editing.
      ServiceConfig2 page = new ServiceConfig2();
      page.setTimeControlModel(getTimeControlModel(session,
          TimeControlModel.Mode.TIMEONLY, true));
      page.setRequiredAuthorities(sh.getAuthoritiesForConfigs());

      // The count includes this service itself, so the flag is true only when at least one other
      // service of the same type exists; for example two HDFS services in two clusters give size 2
      // and true, one gives false.
      boolean multiClusterService = (cmfEM.findServicesByType(service.getServiceType())
          .size() > 1);

      // A linked list is enough here because the list is only appended to and handed to the
      // renderer.
      List<DbCluster> otherClustersWithService = Lists.newLinkedList();

      // Collects the cluster of every same-type service except this one, compared by id with
      // equals; with a single service of the type the list stays empty.
      for (DbService otherService : cmfEM.findServicesByType(service.getServiceType())) {
        if (!service.getId().equals(otherService.getId())) {
          otherClustersWithService.add(otherService.getCluster());
        }
      }

      // Settings are read for the logged-in user within the same open transaction, so this must
      // run before the finally block closes the manager.
      Map<String, String> userSettings = getUserSettings(cmfEM);

      return JamonModelAndView.of(page.makeRenderer(service, sh, metadataJsonUrl,
          allClustersJsonUrl, multiClusterService, otherClustersWithService,
          userSettings));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * JSON counterpart of the service page: instead of returning a view it writes the helper's
   * response straight into the servlet response.
   */
  @RequestMapping(value = "services/{serviceId}/config2/metadata.json",
      method = RequestMethod.GET)
  public void serviceConfigPageMetadata(
      @PathVariable long serviceId,

      // Filter by operation, not label - user choose from a pre-defined set of
      // operations (categories).
      @RequestParam(value = "task", required = false,
          defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation,

          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      // The operation enum itself is the filter strategy, so no conversion is needed before
      // delegating.
      searchConfigMetadataForDbBase(cmfEM, operation, service, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Metadata for an external account; unlike the service endpoints this one also accepts a labels
   * search that overrides the task.
   */
  @RequestMapping(value = "accounts/{accountName}/config2/metadata.json",
      method = RequestMethod.GET)
  public void externalAccountConfigPageMetadata(@PathVariable String accountName,

          // Filter by operation or label
          @RequestParam(value = "labels", required = false, 
            defaultValue = "") String labels,

          // Filter by operation
          @RequestParam(value = "task", required = false,
            defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation,

          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbExternalAccount account = validateExternalAccount(cmfEM, accountName);

      ConfigFilterStrategy filterStrategy = null;
      // The empty default means no label search, so the operation filters; any non-empty labels
      // string switches to a label search and the task is then ignored.
      if (labels.isEmpty()) {
        // CommonConfigOperation implements the Strategy interface.
        filterStrategy = operation;
      } else {
        // search by labels - only matching configs will be returned.
        filterStrategy = getSearchLabelStrategy(labels);
      }

      // The account is passed as a DbBase, so it shares the generic per-entity path with services,
      // roles, hosts and clusters.
      searchConfigMetadataForDbBase(cmfEM, filterStrategy, account, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the configs of every service of the same type across clusters, optionally narrowed to
   * one other cluster for comparison.
   */
  @RequestMapping(value = "services/{serviceId}/config2/allClusters.json",
      method = RequestMethod.GET)
  public void serviceAllClustersConfigPageMetadata(@PathVariable long serviceId,

      // Filter by operation, not label - user choose from a pre-defined set of
      // operations (categories).
      @RequestParam(value = "task", required = false,
          defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation,

          // Optional filtering by cluster.
          @RequestParam(value = "diffClusterId", required = false) Long diffClusterId,

          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      // Starts empty and is filled only in the diffClusterId branch; otherwise it is replaced by
      // the full query result.
      List<DbService> services = Lists.newLinkedList();
      List<DbService> otherServices =
          cmfEM.findServicesByType(service.getServiceType());

      // With a diffClusterId a service is kept if it lives in that cluster or is the service the
      // page was opened on; for example with services in clusters 1, 2 and 3, the current one in 1
      // and diffClusterId 3, the services from clusters 1 and 3 are returned.
      if (diffClusterId != null) {
        // Filter by the given cluster ID or the service on which the page is opened
        // currently.
        for (DbService otherService : otherServices) {
          if (diffClusterId.equals(otherService.getCluster().getId())
              || otherService.getId().equals(serviceId)) {
            services.add(otherService);
          }
        }
      } else {
        // Without a cluster filter every service of the type is used, including the current one.
        services = otherServices;
      }

      // The helper receives the chosen services and the operation, and builds one combined
      // response for all of them.
      GenericConfigResponse configResponse =
          genericConfigHelper.getConfigForServices(cmfEM, services, operation);

      writeJackson2JsonToHttpResponse(configResponse, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders a role instance config page; the optional q value is handed to the page as an initial
   * search query.
   */
  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/config2",
      method = RequestMethod.GET)
  public ModelAndView roleConfigPage(@PathVariable long serviceId,
      @PathVariable long roleId,
      @RequestParam(value = "q", required = false) String searchQuery,
      @RequestParam(value = "task", required = false,
      defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation,
      HttpSession session) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = validateRole(cmfEM, roleId);
      DbService service = role.getService();
      // The role is looked up by its own id, so this check ties it to the service id in the path;
      // a mismatch throws IllegalStateException before anything is rendered.
      Preconditions.checkState(service.getId().longValue() == serviceId);
      RoleHandler rh = getRoleHandler(role);

      String metadataJsonUrl =
          CmfPath.GenericConfig.buildMetadataUrlForOperation(role, operation);

      RoleInstanceConfig2 page = new RoleInstanceConfig2();
      page.setTimeControlModel(getTimeControlModel(session,
          TimeControlModel.Mode.TIMEONLY, true));
      // Required authorities come from the role's service handler rather than the role handler, so
      // role pages are gated like their service pages.
      ServiceHandler sh = getServiceHandler(service);
      page.setRequiredAuthorities(sh.getAuthoritiesForConfigs());
      // Peerless is true only when the role is the only one of its type in the service, for
      // example a single instance of a role type.
      page.setPeerless(service.getRolesWithType(role.getRoleType()).size() == 1);
      page.setSearchQuery(searchQuery);

      Map<String, String> userSettings =
          getUserSettings(cmfEM);

      // The role handler is passed alongside the role so the renderer can work with that role
      // type.
      return JamonModelAndView.of(page.makeRenderer(role, rh, metadataJsonUrl,
          userSettings));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * JSON metadata for one role, with the same role-to-service check as the role page before
   * delegating.
   */
  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/config2/metadata.json",
      method = RequestMethod.GET)
  public void roleConfigPageMetadata(@PathVariable long serviceId, @PathVariable long roleId,
      @RequestParam(value = "task", required = false,
          defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation,
          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = validateRole(cmfEM, roleId);
      DbService service = role.getService();
      Preconditions.checkState(service.getId().longValue() == serviceId);
      searchConfigMetadataForDbBase(cmfEM, operation, role, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders the global settings page; its authorities come from the SCM handler's config spec
   * rather than from any service.
   */
  @RequestMapping(value = "settings2", method = RequestMethod.GET)
  public ModelAndView settingsPage(

      // Filter by operation, not label - user choose from a pre-defined set of
      // operations (categories).
      @RequestParam(value = "task", required = false,
          defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      GenericConfig2 page = new GenericConfig2();
      // The default update message is taken from the message.configRevision.scm i18n key.
      page.setDefaultUpdateMessage(I18n.t("message.configRevision.scm"));
      page.setRequiredAuthorities(serviceProvider.getServiceHandlerRegistry().getScmHandler()
          .getConfigSpec().getAuthorities());

      // The settings metadata URL depends only on the operation, since there is no entity id in
      // this path.
      String metadataJsonUrl =
          CmfPath.GenericConfig.buildMetaDataUrlForSettings(operation);

      Map<String, String> userSettings =
          getUserSettings(cmfEM);

      return JamonModelAndView.of(page.makeRenderer(metadataJsonUrl, userSettings));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Writes the settings configs filtered by the operation, through the settings-specific helper
   * call.
   */
  @RequestMapping(value = "settings2/metadata.json", method = RequestMethod.GET)
  public void settingsPageMetadata (
      @RequestParam(value = "task", required = false,
      defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation,
      HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      searchConfigMetadataForSettings(cmfEM, operation, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders the page that shows host configs across all hosts, with authorities from the host
   * handler's config spec.
   */
  @RequestMapping(value = "hardware/hosts/config2", method = RequestMethod.GET)
  public ModelAndView hostsConfigPage(
      @RequestParam(value = "task", required = false,
          defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      String metadataJsonUrl =
          CmfPath.GenericConfig.buildMetaDataUrlForAllHosts(operation);

      HostsConfig2 page = new HostsConfig2();

      Set<String> requiredAuthorities =
          serviceProvider.getServiceHandlerRegistry().getHostHandler().getConfigSpec().getAuthorities();

      page.setRequiredAuthorities(requiredAuthorities);

      Map<String, String> userSettings =
          getUserSettings(cmfEM);

      return JamonModelAndView.of(page.makeRenderer(metadataJsonUrl, userSettings));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "hardware/hosts/config2/metadata.json",
      method = RequestMethod.GET)
  public void hostsConfigPageMetadata(
      @RequestParam(value = "task", required = false,
      defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation,
      HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Only hosts that have overridden configs are passed, and the helper is told to show only
      // overriding values, so hosts without overrides do not appear.
      searchConfigMetadataForAllHosts(cmfEM, operation, cmfEM.getHostsWithOverriddenConfigs(), response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders one host's config page; authorities come from the host handler, the same as the
   * all-hosts page.
   */
  @RequestMapping(value = "hardware/hosts/{id}/config2", method = RequestMethod.GET)
  public ModelAndView hostConfigPage(@PathVariable long id,
      @RequestParam(value = "task", required = false,
          defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation,
      HttpSession session) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = validateHost(cmfEM, id);
      String metadataJsonUrl =
          CmfPath.GenericConfig.buildMetadataUrlForOperation(host, operation);

      HostConfig2 page = new HostConfig2();
      page.setTimeControlModel(getTimeControlModel(session,
          TimeControlModel.Mode.TIMEONLY, true));
      page.setRequiredAuthorities(serviceProvider.getServiceHandlerRegistry().getHostHandler()
          .getConfigSpec().getAuthorities());

      Map<String, String> userSettings =
          getUserSettings(cmfEM);

      return JamonModelAndView.of(page.makeRenderer(host, metadataJsonUrl, userSettings));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "hardware/hosts/{id}/config2/metadata.json",
      method = RequestMethod.GET)
  public void hostConfigPageMetadata(@PathVariable long id,
      @RequestParam(value = "task", required = false,
          defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation,
          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = validateHost(cmfEM, id);
      // A single host goes through the generic DbBase path, unlike the all-hosts endpoint which
      // uses the cascaded host call.
      searchConfigMetadataForDbBase(cmfEM, operation, host, response);
    } finally {
      cmfEM.close();
    }
  }


  /**
   * Used only by the home metadata endpoint: asks the helper for every config cascaded across
   * entities, filtered by the strategy, and writes it as JSON.
   */
  private void searchConfigMetadataForAllCascaded(CmfEntityManager cmfEM,
                                                  ConfigFilterStrategy filterStrategy,
                                                  HttpServletResponse response)
      throws IOException {
    GenericConfigResponse configResponse =
        genericConfigHelper.getAllConfigsCascaded(cmfEM, filterStrategy);

    writeJackson2JsonToHttpResponse(configResponse, response);
  }

  /**
   * Writes the configs of the role config groups belonging to the given host template, filtered by
   * the strategy.
   */
  private void searchConfigMetadataForHostTemplate(CmfEntityManager cmfEM,
                                                   DbHostTemplate template,
                                                   ConfigFilterStrategy filterStrategy,
                                                   HttpServletResponse response)
      throws IOException {
    GenericConfigResponse configResponse =
        genericConfigHelper.getConfigForRoleConfigGroupsInTemplate(cmfEM, template,
            filterStrategy);

    writeJackson2JsonToHttpResponse(configResponse, response);
  }

  /**
   * Writes one role config group's configs filtered by the strategy; the caller has already
   * checked that the group exists.
   */
  private void searchConfigMetadataForRoleConfigGroup(CmfEntityManager cmfEM,
                                                      DbRoleConfigGroup group,
                                                      ConfigFilterStrategy filterStrategy,
                                                      HttpServletResponse response)
      throws IOException {
    GenericConfigResponse configResponse =
        genericConfigHelper.getConfigForRoleConfigGroup(cmfEM, group, filterStrategy);

    writeJackson2JsonToHttpResponse(configResponse, response);
  }

  /**
   * Shared by the all-hosts metadata and all-hosts search endpoints; both pass the hosts with
   * overridden configs, and this always asks for overriding values only.
   */
  private void searchConfigMetadataForAllHosts(CmfEntityManager cmfEM,
                                               ConfigFilterStrategy filterStrategy,
                                               Collection<DbHost> hosts,
                                               HttpServletResponse response)
      throws IOException {
    GenericConfigResponse configResponse =
        genericConfigHelper.getConfigForAllHostsCascaded(cmfEM,
            hosts, filterStrategy,
            GenericConfigHelper.OverridingOptions.SHOW_ONLY_OVERRIDING_VALUES);

    writeJackson2JsonToHttpResponse(configResponse, response);
  }

  /**
   * Shared by the settings metadata and settings search endpoints, which differ only in the
   * strategy they pass.
   */
  private void searchConfigMetadataForSettings(CmfEntityManager cmfEM,
                                               ConfigFilterStrategy filterStrategy,
                                               HttpServletResponse response)
      throws IOException {
    GenericConfigResponse configResponse =
        genericConfigHelper.getConfigForSettings(cmfEM, filterStrategy);

    writeJackson2JsonToHttpResponse(configResponse, response);
  }

  /**
   * Most endpoints end here: any DbBase (service, role, host, cluster, role config group or
   * external account) with any strategy becomes one helper call and one JSON write.
   */
  private void searchConfigMetadataForDbBase(CmfEntityManager cmfEM,
                                             ConfigFilterStrategy filterStrategy,
                                             DbBase dbBase,
                                             HttpServletResponse response)
      throws IOException {
    GenericConfigResponse configResponse =
        genericConfigHelper.getConfigForDbBase(cmfEM, dbBase, filterStrategy);

    writeJackson2JsonToHttpResponse(configResponse, response);
  }

  /**
   * Text search inside a cluster; q is required, deep widens the search, and this is the only
   * search endpoint that exposes the serviceDep flag.
   */
  @RequestMapping(value = "clusters/{clusterId}/searchConfig/metadata.json",
      method = RequestMethod.GET)
  public void searchConfigMetadataInCluster(@PathVariable long clusterId,

      @RequestParam(value = "q", required = true) String query,

      // optional deep search
      @RequestParam(value = "deep", required = false,
          defaultValue = "false") boolean deep,

      // optional service-dependent configs filter flag
      @RequestParam(value = "serviceDep", required = false,
          defaultValue = "false") boolean serviceDep,

          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // The strategy depends only on the query flags, so it is built before the cluster is
      // resolved.
      ConfigFilterStrategy filterStrategy =
          getSearchFilterStrategy(query, deep, serviceDep);

      DbCluster cluster = validateCluster(cmfEM, clusterId);

      searchConfigMetadataForDbBase(cmfEM, filterStrategy, cluster, response);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "services/{serviceId}/searchConfig/metadata.json",
      method = RequestMethod.GET)
  public void searchConfigMetadataInService(@PathVariable long serviceId,

      @RequestParam(value = "q", required = true) String query,

      // optional deep search
      @RequestParam(value = "deep", required = false,
          defaultValue = "false") boolean deep,

          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Service search never uses the service-dependent filter; only deep chooses between full
      // search and template-name search.
      ConfigFilterStrategy filterStrategy = getSearchFilterStrategy(query, deep, false);

      DbService service = validateService(cmfEM, serviceId);
      searchConfigMetadataForDbBase(cmfEM, filterStrategy, service, response);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "services/{serviceId}/group/{groupName}/searchConfig/metadata.json",
      method = RequestMethod.GET)
  public void searchConfigMetadataInRoleConfigGroup(@PathVariable long serviceId,
      @PathVariable String groupName,

          @RequestParam(value = "q", required = true) String query,

          // optional deep search
          @RequestParam(value = "deep", required = false,
            defaultValue = "false") boolean deep,

            HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      ConfigFilterStrategy filterStrategy = getSearchFilterStrategy(query, deep, false);

      DbService service = validateService(cmfEM, serviceId);
      // The group is found by name alone, so the following check ties it to the service in the
      // path and throws IllegalStateException on a mismatch.
      DbRoleConfigGroup group = validateRoleConfigGroup(cmfEM, groupName);
      Preconditions.checkState(group.getService().getId().equals(service.getId()));

      searchConfigMetadataForDbBase(cmfEM, filterStrategy, group, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Text search within one role; the role is resolved by its id and searched through the generic
   * DbBase path.
   */
  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/searchConfig/metadata.json",
      method = RequestMethod.GET)
  public void searchConfigMetadataInRole(@PathVariable long serviceId,
                                         @PathVariable long roleId,

      @RequestParam(value = "q", required = true) String query,

      // optional deep search
      @RequestParam(value = "deep", required = false,
          defaultValue = "false") boolean deep,

          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      ConfigFilterStrategy filterStrategy = getSearchFilterStrategy(query, deep, false);

      DbRole role = validateRole(cmfEM, roleId);
      searchConfigMetadataForDbBase(cmfEM, filterStrategy, role, response);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "hardware/hosts/{hostId}/searchConfig/metadata.json",
      method = RequestMethod.GET)
  public void searchConfigMetadataInHost(@PathVariable long hostId,

      @RequestParam(value = "q", required = true) String query,

      // optional deep search
      @RequestParam(value = "deep", required = false,
          defaultValue = "false") boolean deep,

          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      ConfigFilterStrategy filterStrategy = getSearchFilterStrategy(query, deep, false);

      DbHost host = validateHost(cmfEM, hostId);
      searchConfigMetadataForDbBase(cmfEM, filterStrategy, host, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Text search across hosts uses the same host set as the all-hosts metadata endpoint, with the
   * search strategy in place of the operation.
   */
  @RequestMapping(value = "hardware/hosts/config2/searchConfig/metadata.json",
      method = RequestMethod.GET)
  public void searchConfigMetadataInHosts(

      @RequestParam(value = "q", required = true) String query,

      // optional deep search
      @RequestParam(value = "deep", required = false,
          defaultValue = "false") boolean deep,

          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      ConfigFilterStrategy filterStrategy = getSearchFilterStrategy(query, deep, false);

      searchConfigMetadataForAllHosts(cmfEM, filterStrategy,
          cmfEM.getHostsWithOverriddenConfigs(),
          response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Text search over global settings, built the same way as the other non-cluster searches.
   */
  @RequestMapping(value = "settings2/searchConfig/metadata.json",
      method = RequestMethod.GET)
  public void searchConfigMetadataInSettings(

      @RequestParam(value = "q", required = true) String query,

      // optional deep search
      @RequestParam(value = "deep", required = false,
          defaultValue = "false") boolean deep,

          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      ConfigFilterStrategy filterStrategy = getSearchFilterStrategy(query, deep, false);

      searchConfigMetadataForSettings(cmfEM, filterStrategy, response);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "accounts/{accountName}/searchConfig/metadata.json",
      method = RequestMethod.GET)
  public void searchConfigMetadataInExternalAccount(
      @PathVariable String accountName,

      @RequestParam(value = "q", required = true) String query,

      // optional deep search
      @RequestParam(value = "deep", required = false, defaultValue = "false") boolean deep,

      HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The account is resolved before the strategy is built, so an unknown name stops the request
      // before any search work.
      DbExternalAccount account = validateExternalAccount(cmfEM, accountName);
      ConfigFilterStrategy filterStrategy = getSearchFilterStrategy(query, deep, false);
      searchConfigMetadataForDbBase(cmfEM, filterStrategy, account, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Generic-config dialog controller.
   * Renders a dialog showing the config properties described by a metadata URL.
   * If no URL is given, or the given one is absolute or JavaScript code, a metadata
   * URL for all configs is built from the operation instead.
   *
   * @param metadataConfigUrl - URL of the config metadata
   * @param title - title of the dialog; defaults to the operation's name
   * @param operation - used to build the metadata URL when none is usable
   */
  @RequestMapping(value = "config2/dialog", method = RequestMethod.GET)
  public ModelAndView getGenericConfigDialog(
      // optional metadata URL
      @RequestParam(value = "metadataUrl", required = false, defaultValue = "")
      String metadataConfigUrl,

      // optional title
      @RequestParam(value = "title", required = false)
      String title,

      // optional operation param
      @RequestParam(value = "task", required = false,
          defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      ParamSpecPropertiesDialog dialog = new ParamSpecPropertiesDialog();
      // The dialog id is fixed, so every dialog rendered by this endpoint carries the same id.
      String dialogId = "genericConfigDialog";
      String descKey = "";
      dialog.setId(dialogId);

      // An empty value, which is the default, or one flagged by
      // isUrlAbsoluteOrJavaScriptCodeString is replaced by the all-config URL for the operation,
      // so in those cases the dialog gets a URL built by CmfPath instead of the caller's string.
      if ("".equals(metadataConfigUrl)
          || isUrlAbsoluteOrJavaScriptCodeString(metadataConfigUrl)) {
        metadataConfigUrl = CmfPath.GenericConfig.buildMetaDataUrlForAllConfig(operation);
      }

      // A missing or empty title becomes the operation's i18n name; the generic configuration
      // label is used only when no operation was bound.
      if (title == null || title.length() == 0) {
        if (operation != null) {
          title = operation.getI18nName();
        } else {
          title = I18n.t("label.configuration");
        }
      }

      // The renderer takes a list of metadata URLs; this endpoint always supplies exactly one.
      return JamonModelAndView.of(dialog.makeRenderer(title, I18n.t(descKey),
          ImmutableList.of(metadataConfigUrl)));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders the cluster config page; task is required here and has no default.
   */
  @RequestMapping(value = "clusters/{clusterId}/config2", method = RequestMethod.GET)
  public ModelAndView clusterConfigPage(@PathVariable long clusterId,

      // Filter by operation, not label - user choose from a pre-defined set of
      // operations (categories).
      @RequestParam(value = "task", required = true) CommonConfigOperation operation,
      HttpSession session) {

    // Make sure we don't allow opening the page without filtering, for performance
    // reasons.
    if (operation != CommonConfigOperation.ALL && operation != null) {
      CmfEntityManager cmfEM = createCmfEntityManager();
      try {
        cmfEM.beginForRollbackAndReadonly();
        DbCluster cluster = validateCluster(cmfEM, clusterId);
        String metadataJsonUrl =
            CmfPath.GenericConfig.buildMetadataUrlForOperation(cluster, operation);

        ClusterConfig2 page = new ClusterConfig2();
        // The cluster page uses the local time-only control with the range selector hidden and no
        // marker.
        TimeControlModel timeControl = getTimeControl(session,false /* no range selector */);

        Map<String, String> userSettings =
            getUserSettings(cmfEM);

        // operation is known to be non-null here because of the guard above, so its i18n name can
        // be used as the page title.
        String title = operation.getI18nName();

        return JamonModelAndView.of(page.makeRenderer(cluster, timeControl,
            metadataJsonUrl, title, userSettings));
      } finally {
        cmfEM.close();
      }
    } else {
      throw new UnsupportedOperationException(
          "For performance reasons a filter" + " except \"ALL\" is required.");
    }
  }

  /**
   * Renders a host template's config page; the template is resolved by name and its cluster and
   * name go to the renderer.
   */
  @RequestMapping(value = "hosts/template/{templateName}/config2", method = RequestMethod.GET)
  public ModelAndView templateConfigPage(
      @PathVariable("templateName") String templateName,

      // Filter by operation, not label - user choose from a pre-defined set of
      // operations (categories).
      @RequestParam(value = "task", required = false,
              defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHostTemplate template = validateHostTemplate(cmfEM, templateName);
      String metadataJsonUrl =
              CmfPath.GenericConfig.buildMetadataUrlForOperation(template, operation);

      HostTemplateConfig2 page = new HostTemplateConfig2();

      Map<String, String> userSettings =
              getUserSettings(cmfEM);

      return JamonModelAndView.of(page.makeRenderer(template.getCluster(), template.getName(), metadataJsonUrl,
              userSettings));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders a role config group page; the service is resolved by id and the group by name, and
   * authorities come from the service handler.
   */
  @RequestMapping(value = "services/{serviceId}/group/{groupName}/config2", method = RequestMethod.GET)
  public ModelAndView roleConfigGroupConfigPage(
          @PathVariable("serviceId") long serviceId,
          @PathVariable("groupName") String groupName,

          // Filter by operation, not label - user choose from a pre-defined set of
          // operations (categories).
          @RequestParam(value = "task", required = false,
                  defaultValue = "ALL_WITHOUT_SUPPRESSION") CommonConfigOperation operation) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      // The group is looked up by name independently of the service resolved just above.
      DbRoleConfigGroup group = validateRoleConfigGroup(cmfEM, groupName);
      String metadataJsonUrl =
              CmfPath.GenericConfig.buildMetadataUrlForOperation(group, operation);

      RoleConfigGroupConfig2 page = new RoleConfigGroupConfig2();

      Map<String, String> userSettings =
              getUserSettings(cmfEM);
      ServiceHandler sh = getServiceHandler(service);
      page.setRequiredAuthorities(sh.getAuthoritiesForConfigs());

      return JamonModelAndView.of(page.makeRenderer(service, sh, group, metadataJsonUrl,
              userSettings));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Unlike the cluster page, this endpoint passes whatever operation was bound, including ALL,
   * straight to the helper.
   */
  @RequestMapping(value = "clusters/{clusterId}/config2/metadata.json",
      method = RequestMethod.GET)
  public void clusterConfigPageMetadata(@PathVariable long clusterId,
      // Filter by operation, not label - user choose from a pre-defined set of
      // operations (categories).
      @RequestParam(value = "task", required = true) CommonConfigOperation operation,
          HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      searchConfigMetadataForDbBase(cmfEM, operation, cluster, response);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "hosts/template/{templateName}/config2/metadata.json",
          method = RequestMethod.GET)
  public void templateConfigPageMetadata(@PathVariable("templateName") String templateName,
                                   // Filter by operation, not label - user choose from a pre-defined set of
                                   // operations (categories).
                                   @RequestParam(value = "task", required = true) CommonConfigOperation operation,
                                   HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Looks the template up directly instead of validating it: if no template has that name,
      // this method writes nothing to the response.
      DbHostTemplate template = cmfEM.findHostTemplate(templateName);
      if (template != null) {
        searchConfigMetadataForHostTemplate(cmfEM, template, operation, response);
      }
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "services/{serviceId}/group/{groupName}/config2/metadata.json",
      method = RequestMethod.GET)
  public void roleConfigGroupPageMetadata(@PathVariable("serviceId") long serviceId,
                                        @PathVariable("groupName") String groupName,

                                        @RequestParam(value = "task", required = true)
                                        CommonConfigOperation operation,
                                        HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Make sure the service exists.
      validateService(cmfEM, serviceId);
      // Looked up by name only; when no group matches, this method writes nothing to the response.
      DbRoleConfigGroup group = cmfEM.findRoleConfigGroupByName(groupName);
      if (group != null) {
        searchConfigMetadataForRoleConfigGroup(cmfEM, group, operation, response);
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Displays the generic config page for all configs, filtered by the given operation.
   *
   * @param operation - operation used to filter the configs; also gives the page title
   * @param session
   */
  @RequestMapping(value = "config2", method = RequestMethod.GET)
  public ModelAndView homeConfigPage(
      @RequestParam(value = "task", required = true) CommonConfigOperation operation,
      HttpSession session) {
    // operation is dereferenced for the title below, so this page depends on the required task
    // binding to a value.
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();

      Map<String, String> userSettings = getUserSettings(cmfEM);

      String metadataJsonUrl = CmfPath.GenericConfig.buildMetaDataUrlForAllConfig(operation);

      HomeConfig page = new HomeConfig();

      String title = operation.getI18nName();

      // The home page uses the same time control as the cluster page, without a range selector.
      return JamonModelAndView.of(page.makeRenderer(getTimeControl(
          session, false), metadataJsonUrl, title, userSettings));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Writes the cascaded metadata of all configs, filtered by the given operation.
   *
   * @param operation - operation used to filter the configs
   * @param response
   * @throws IOException
   */
  @RequestMapping(value = "config2/metadata.json",
      method = RequestMethod.GET)
  public void homeConfigPageMetaData(
      @RequestParam(value = "task", required = true) CommonConfigOperation operation,
      HttpServletResponse response) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The operation serves directly as the filter for the cascaded all-config response.
      searchConfigMetadataForAllCascaded(cmfEM, operation, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Builds a time-only time control without marker.
   *
   * @param session
   * @param showRange - whether to display the range selector
   */
  private static TimeControlModel getTimeControl(HttpSession session, boolean showRange) {
    // Builds a new TimeControlModel in TIMEONLY mode each call; only the range flag varies between
    // callers, and the marker is always hidden.
    TimeControlModel timeControlModel = new TimeControlModel(session,
        TimeControlModel.Mode.TIMEONLY, true);
    timeControlModel.setShowRange(showRange);
    timeControlModel.setShowMarker(false);
    return timeControlModel;
  }

  /**
   * Loads every setting of the logged-in user through a DAO bound to the caller's entity manager,
   * so it needs that manager open and inside its transaction.
   */
  private Map<String, String> getUserSettings(CmfEntityManager cmfEM) {
    DbUser user = opsManager.getLoggedInUser(cmfEM);
    return new DbUserSettingDao(cmfEM, user).getAll();
  }

  /**
   * Wraps the raw labels string as given; any parsing of it happens in SearchByLabelsStrategy.
   */
  private static ConfigFilterStrategy getSearchLabelStrategy(String label) {
    return new SearchByLabelsStrategy(label);
  }

  /**
   * @param deep       - search deeply instead of by template name only.
   * @param serviceDep - service dependent filter, prevails over any other.
   * @return the matching filter strategy
   */
  private static ConfigFilterStrategy getSearchFilterStrategy(String query, boolean deep,
      boolean serviceDep) {

    // serviceDep wins over deep, and deep over the default template-name search; for example
    // deep=true and serviceDep=true give ServiceDependentFilterStrategy, while both false give
    // TemplateNameFilterStrategy.
    if (serviceDep) {
      return new ServiceDependentFilterStrategy(query);

    } else if (deep) {
      return new SearchConfigFilterStrategy(query);
    } else {
      return new TemplateNameFilterStrategy(query);
    }
  }

  /**
   * Writes, for the given cluster, the configs that are relevant when enabling
   * Kerberos.
   *
   * @param clusterId
   */
  @RequestMapping(value = "clusters/{clusterId}/kerberosConfigs", method = RequestMethod.GET)
  public void getKerberosConfigsData(@PathVariable long clusterId,
                                     HttpServletResponse response) throws IOException {
    // Returns as JSON the configs of this cluster that the Kerberos filter selects, using the same
    // read-only transaction pattern as the other endpoints.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      GenericConfigResponse configResponse =
              filterForKerberosConfigs(cmfEM, cluster);
      writeJackson2JsonToHttpResponse(configResponse, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Filter on '(serviceType,param-spec)' pair, where param-spec is a
   * special ParamSpec object for kerberos configs.
   *
   */
  private static class KerberosParamSpecFilter extends BaseConfigFilterStrategy {
    // Description of configs that should be filtered
    // Maps from [serviceType][kerberos_param_spec] => value
    Map<String, Map<ParamSpec,String>> kerberosConfigsByServiceType;

    /**
     * Constructor.
     *
     * @param kerberosConfigsByServiceType - Maps: [serviceType][kerberos_param_spec] => value
     */
    public KerberosParamSpecFilter(Map<String, Map<ParamSpec,String>> kerberosConfigsByServiceType) {
      // Only the superclass's no-argument setup is needed; all matching logic is in
      // filterMatchesProperty.
      super();
      // Keeps the map passed in; filterForKerberosConfigs builds a new one per request, so nothing
      // is shared between requests.
      this.kerberosConfigsByServiceType = kerberosConfigsByServiceType;
    }

    /**
     * A property matches only when its service type has an entry and its ParamSpec is a key in
     * that entry; map values are never compared. For example an HDFS property for
     * DATANODE_HTTPS_PORT matches, while any property of a service type with no entry does not.
     */
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      Map<ParamSpec,String> paramSpecsToValue =
        kerberosConfigsByServiceType.get(paramSpecProperty.getServiceType());
      if (paramSpecsToValue != null) {
        return paramSpecsToValue.containsKey(paramSpecProperty.getParamSpec());
      } else {
        return false;
      }
    }
  }

  /**
   * Builds a map from service type to the ParamSpecs to show, then asks the helper for the
   * cluster's configs filtered by it. Keys are service types, so if a cluster had two services of
   * one type, the later one's entry would replace the earlier.
   */
  private GenericConfigResponse filterForKerberosConfigs(CmfEntityManager cmfEM, DbCluster cluster) {
    // Fills the values for specs added here; since the filter reads only keys, the value never
    // affects which configs are returned.
    String DONT_CARE = "DON'T CARE";
    Map<String, Map<ParamSpec,String>> kerberosConfigsByServiceType = Maps.newHashMap();
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    for (DbService s : cmfEM.findServicesInCluster(cluster)) {
      String serviceType = s.getServiceType();
      // The handler's Kerberos change map may be null, and every branch below checks for that
      // before using it.
      Map<ParamSpec,String> kerberosConfigs = shr.get(s).getConfigChangesForKerberos(s);
      // HDFS and YARN get additional configs on top of those from their handlers.
      if ("HDFS".equals(serviceType)) {
        // Copying into a fresh map leaves the handler's returned map unmodified while the HDFS
        // ports, data dir permission and protection settings are added.
        Map<ParamSpec,String> kerberosConfigsForHDFS = Maps.newHashMap();
        if (kerberosConfigs != null) {
          kerberosConfigsForHDFS.putAll(kerberosConfigs);
        }
        // These HDFS specs are included even when the handler returned no map, so HDFS always has
        // an entry.
        kerberosConfigsForHDFS.put(HdfsParams.DATANODE_TRANSCEIVER_PORT, DONT_CARE);
        kerberosConfigsForHDFS.put(HdfsParams.DATANODE_HTTPS_PORT, DONT_CARE);
        kerberosConfigsForHDFS.put(HdfsParams.DATANODE_WEB_PORT, DONT_CARE);
        kerberosConfigsForHDFS.put(HdfsParams.DFS_DATANODE_DATA_DIR_PERM, DONT_CARE);
        kerberosConfigsForHDFS.put(HdfsParams.DFS_DATA_TRANSFER_PROTECTION, DONT_CARE);
        kerberosConfigsForHDFS.put(SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE, DONT_CARE);
        kerberosConfigsForHDFS.put(SecurityParams.RPC_PROTECTION, DONT_CARE);
        kerberosConfigsForHDFS.put(SecurityParams.SECURE_WEB_UI, DONT_CARE);
        kerberosConfigsByServiceType.put(serviceType, kerberosConfigsForHDFS);
      } else if ("YARN".equals(serviceType)) {
        // YARN likewise gets a fresh map, with only the secure web UI setting added on top of the
        // handler's changes.
        Map<ParamSpec,String> kerberosConfigsForYARN = Maps.newHashMap();
        if (kerberosConfigs != null) {
          kerberosConfigsForYARN.putAll(kerberosConfigs);
        }
        kerberosConfigsForYARN.put(SecurityParams.SECURE_WEB_UI, DONT_CARE);
        kerberosConfigsByServiceType.put(serviceType, kerberosConfigsForYARN);
      } else if (kerberosConfigs != null) {
        kerberosConfigsByServiceType.put(serviceType, kerberosConfigs);
      }
    }

    KerberosParamSpecFilter filter = new KerberosParamSpecFilter(kerberosConfigsByServiceType);
    // The cluster goes through the generic DbBase path with the Kerberos filter as the strategy.
    return genericConfigHelper.getConfigForDbBase(cmfEM, cluster, filter);
  }
}
