/*
 * Serves configuration pages for hosts, server settings, services and roles. Most handlers pass
 * the path ids, the optional task filter and the session to an injected GenericConfigController.
 * Two handlers build their responses here instead: the role config groups view and the role
 * validations view. Each of these opens an entity manager, begins a read-only rollback
 * transaction, loads and checks the entity, and builds a Jamon renderer. The manager is closed in
 * a finally block, so it is released whether rendering succeeds or throws.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class ConfigController extends BaseCmonController {

  /**
   * Renders the host, settings, service and role pages that this class delegates rather than
   * builds itself.
   */
  @Autowired
  private GenericConfigController genericConfigController;

  public static final String DELETE_MARKER = "*** ***DELETE*** ***";

  public static final String HOST_CONFIG = "hardware/hosts/{id}/config";

  private static final String SEARCH_QUERY = "q";

  private static final String ALL_HOSTS_CONFIG = "hardware//hosts/config";

  private static final String SERVICE_CONFIG = "services/{serviceId}/config";

  private static final String SERVICE_CONFIG_GROUPS = "services/{serviceId}/config/groups";

  /**
   * When the task parameter is absent, Spring converts the default string ALL_WITHOUT_SUPPRESSION
   * into the CommonConfigOperation of that name; the other task parameters below work the same
   * way.
   */
  @RequestMapping(value = HOST_CONFIG, method = RequestMethod.GET)
  public ModelAndView hostConfig(@PathVariable
  Long id,
                                 @RequestParam(value = "task", required = false, defaultValue = "ALL_WITHOUT_SUPPRESSION")
                                 CommonConfigOperation task, HttpSession session) {
    return genericConfigController.hostConfigPage(id, task, session);
  }

  /**
   * Reachable only when the authorizer bean's serverSettings check passes for the current
   * authentication; no other handler in this class carries a PreAuthorize rule.
   */
  @RequestMapping(value = "settings", method = RequestMethod.GET)
  @PreAuthorize("@authorizer.serverSettings(authentication)")
  public ModelAndView scmConfig(@RequestParam(value = "task", required = false, defaultValue = "ALL_WITHOUT_SUPPRESSION")
                                CommonConfigOperation task) {
    return genericConfigController.settingsPage(task);
  }

  @RequestMapping(value = ALL_HOSTS_CONFIG, method = RequestMethod.GET)
  public ModelAndView allHostsConfig(@RequestParam(value = "task", required = false, defaultValue = "ALL_WITHOUT_SUPPRESSION")
                                     CommonConfigOperation task) {
    return genericConfigController.hostsConfigPage(task);
  }

  @RequestMapping(value = SERVICE_CONFIG_GROUPS, method = RequestMethod.GET)
  public ModelAndView
      roleConfigGroupsView(@PathVariable
                           long serviceId,
                           @RequestParam(value = "roleType", required = false)
                           String roleType,
                           HttpSession session) throws MgmtServiceLocatorException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is begun read-only for rollback, so nothing this view touches is written
      // back. The finally block closes the manager on every path, including the
      // UnsupportedOperationException below.
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      ServiceHandler sh = getServiceHandler(service);
      SimpleServicePage page = new SimpleServicePage();

      String apiPrefix;
      // Picks the REST base path that the page script calls. A service inside a cluster is
      // addressed by cluster and service name, so cluster c1 and service hdfs1 give a prefix
      // ending in clusters/c1/services/hdfs1. Cluster-less services are supported only for the
      // MGMT and AUTH types, and any other cluster-less type fails the request.
      if(service.getCluster() != null) {
        apiPrefix = "/api/v32/clusters/" + service.getCluster().getName() + "/services/"
                + service.getName();
      } else if ("MGMT".equals(service.getServiceType())) {
        apiPrefix = "/api/v32/cm/service";
      } else if ("AUTH".equals(service.getServiceType())) {
        apiPrefix = "/api/v32/cm/authservice";
      } else {
        throw new UnsupportedOperationException(service.getServiceType() + " needs a dedicated " +
                "API prefix for roleConfigGroups");
      }

      // A role type can be offered for adding a new group only if it is not a singleton and the
      // current user holds at least one of its config authorities on this service. An empty list
      // means the page offers no role type to add.
      List<String> allowedRoleTypesToAdd = Lists.newArrayList();
      for (RoleHandler rh : sh.getRoleHandlers()) {
        Set<String> configAuths = rh.getConfigSpec().getAuthorities();
        if (!rh.isSingleton()
            && CurrentUser.hasAnyAuthorityForService(service, configAuths)) {
          allowedRoleTypesToAdd.add(rh.getRoleName());
        }
      }

      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("apiPrefix", apiPrefix);
      parameters.put("allowedRoleTypesToAdd", allowedRoleTypesToAdd);
      // Records separately whether the user may edit configs at all, using the service handler's
      // combined config authorities rather than a per-role check.
      parameters.put("hasConfigAuthority", CurrentUser.hasAnyAuthorityForService(service, sh.getAuthoritiesForConfigs()));
      parameters.put("service", new ServiceInfo(service));

      // The time control is built in time-only mode from the session, so it carries the user's
      // current time selection onto this page.
      page.setTimeControlModel(getTimeControlModel(session, TimeControlModel.Mode.TIMEONLY, true));
      page.setJsPath("cloudera/cmf/roleConfigGroups/RoleConfigGroupsPage");
      page.setParameters(parameters);
      page.setSelectedPathType(CmfPath.Type.CONFIG);

      return JamonModelAndView.of(
          page.makeRenderer(service, sh, "serviceConfigPage"));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = SERVICE_CONFIG, method = RequestMethod.GET)
  public ModelAndView serviceConfigView(HttpSession session,
                                        @PathVariable
                                        long serviceId,
                                        @RequestParam(value = "task", required = false, defaultValue = "ALL_WITHOUT_SUPPRESSION")
                                        CommonConfigOperation task) {
    return genericConfigController.serviceConfigPage(serviceId, task, session);
  }

  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/config", method = RequestMethod.GET)
  public ModelAndView roleConfigView(HttpSession session,
                                     @PathVariable
                                     long serviceId,
                                     @PathVariable
                                     long roleId,
                                     @RequestParam(value = "q", required = false)
                                     String searchQuery,
                                     @RequestParam(value = "task", required = false, defaultValue = "ALL_WITHOUT_SUPPRESSION")
                                     CommonConfigOperation task) {
    return genericConfigController.roleConfigPage(serviceId, roleId, searchQuery, task, session);
  }

  @RequestMapping(value = "service/{serviceId}/{roleType}/{roleId}/validations", method = RequestMethod.GET)
  public ModelAndView roleConfigValidations(@PathVariable long serviceId, @PathVariable String roleType, @PathVariable Long roleId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = validateRole(cmfEM, roleId);
      DbService service = role.getService();
      // Rejects a URL whose serviceId differs from the role's own service by throwing
      // IllegalStateException, so a role cannot be validated under another service's path.
      Preconditions.checkState(service.getId() == serviceId);
      ServiceHandler serviceHandler = getServiceHandler(service);
      // The role handler is chosen from the roleType path segment, not from the role's stored
      // type.
      RoleHandler roleHandler = serviceHandler.getRoleHandler(roleType);
      // Validation runs with the whole service handler registry, and the resulting collection is
      // rendered directly as the response.
      ValidationCollection vc = roleHandler.validateModel(getServiceHandlerRegistry(), role);
      ModelAndView ret = JamonModelAndView.of(new Validations().makeRenderer(vc));
      return ret;
    } finally {
      cmfEM.close();
    }
  }
}
