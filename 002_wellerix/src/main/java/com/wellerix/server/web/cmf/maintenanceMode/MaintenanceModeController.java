/*
 * Serves the popups and actions for putting clusters, services, roles and hosts into or out of
 * maintenance mode. Each single-entity request first goes through newMaintenanceEntity, which
 * checks in a short read-only transaction that the id exists and that the user holds the required
 * authority. The returned MaintenanceEntity then opens its own entity manager, loads the entity
 * through populateEntity, and either renders a popup or calls OperationsManager to make the
 * change. The bulk dependency POSTs skip MaintenanceEntity: changeMaintenanceModeInBulk checks and
 * changes every listed id in one transaction. Viewing needs ROLE_USER and changing needs
 * AUTH_MAINTENANCE_MODE.
 */
package com.wellerix.server.web.cmf.maintenanceMode;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.CmfEntityController;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.AjaxReload;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.include.SwitchToCurrentAjaxResponse;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Shows maintenance mode popups and enters or exits maintenance mode for
 * clusters, services, roles and hosts.
 */
@Controller
@RequestMapping(value = "/*")
public class MaintenanceModeController extends CmfEntityController {
  /**
   * Per-request holder for one target entity. Exactly one populate method fills the three fields
   * for the matching kind, and each render or change method calls populateEntity before reading
   * them.
   */
  public class MaintenanceEntity extends CmfEntity {
    /**
     * The cluster, host, service or role being shown or changed.
     */
    private Maintainable entity;
    /**
     * Whether the user has ROLE_ADMIN on the entity; only the dependency popup uses it.
     */
    private boolean hasAdminAuthority;
    /**
     * The entity's own maintenanceMode URL, which the popups use as their action target.
     */
    private String executeUrl;

    public MaintenanceEntity(long id, EntityType<?> type) {
      super(id, type);
    }

    @Override
    protected void populateCluster(DbCluster cluster) {
      entity = cluster;
      hasAdminAuthority = CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN");
      executeUrl = CmfPath.Cluster.buildGetUrl(cluster, "maintenanceMode");
    }

    @Override
    protected void populateHost(DbHost host) {
      entity = host;
      hasAdminAuthority = CurrentUser.hasAuthorityForHost(host, "ROLE_ADMIN");
      executeUrl = CmfPath.Host.buildGetUrl(host, "maintenanceMode");
    }

    @Override
    protected void populateService(DbService service) {
      entity = service;
      hasAdminAuthority = CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");
      executeUrl = CmfPath.Service.buildGetUrl(service, "maintenanceMode");
    }

    @Override
    protected void populateRole(DbRole role) {
      entity = role;
      hasAdminAuthority = CurrentUser.hasAuthorityForRole(role, "ROLE_ADMIN");
      executeUrl = CmfPath.Role.buildGetUrl(role, "maintenanceMode");
    }

    /**
     * Uses a read-only transaction because it only reads, and closes the manager in finally even
     * if loading fails. The view model is built here, but the returned renderer writes output only
     * later, after this manager is closed.
     */
    ModelAndView renderPopup(boolean enter) {
      CmfEntityManager cmfEM = createCmfEntityManager();
      try {
        cmfEM.beginForRollbackAndReadonly();
        populateEntity(cmfEM);
        MaintenanceModeViewModel viewModel =
            new MaintenanceModeViewModel(entity, enter);
        return JamonModelAndView.of(new MaintenanceModePopup()
            .makeRenderer(viewModel, executeUrl));
      } finally {
        cmfEM.close();
      }
    }

    /**
     * Collects subordinates and hosts already in maintenance mode so the popup can list what is
     * affected, together with whether the user may act on them as admin.
     */
    ModelAndView renderDependencyPopup() {
      CmfEntityManager cmfEM = createCmfEntityManager();
      try {
        cmfEM.beginForRollbackAndReadonly();
        populateEntity(cmfEM);
        List<Maintainable> subordinates = getSubordinates(cmfEM);
        Collection<DbHost> hosts = getHostsInMM(cmfEM);
        MaintenanceModeDependencyViewModel viewModel =
            new MaintenanceModeDependencyViewModel(entity, subordinates,
                hosts, hasAdminAuthority);
        return JamonModelAndView.of(new MaintenanceModeDependencyPopup()
            .makeRenderer(viewModel, executeUrl));
      } finally {
        cmfEM.close();
      }
    }

    /**
     * A cluster yields its services and roles, a service yields its roles, and a host or role
     * yields an empty list.
     */
    private List<Maintainable> getSubordinates(CmfEntityManager cmfEM) {
      if (entity instanceof DbCluster) {
        return getServiceRolesInMM(cmfEM, (DbCluster) entity);
      } else if (entity instanceof DbService) {
        return getRolesInMM(cmfEM, (DbService) entity);
      }
      return Collections.emptyList();
    }

    /**
     * Lists each service at most once, directly before its roles, whenever the service or any of
     * its roles is in maintenance mode. Example: service A is off with roles r1 on, r2 off and r3
     * on, which gives [A, r1, r3]. Service B is on with no roles on, which gives [B]. Service C is
     * off with no roles on and is left out.
     */
    private List<Maintainable> getServiceRolesInMM(CmfEntityManager cmfEM,
        DbCluster cluster) {
      List<Maintainable> result = Lists.newArrayList();
      for (DbService service : cmfEM.findServicesInCluster(cluster)) {
        // Tracks whether the service was already added so that a second role in maintenance mode
        // does not add the service again.
        boolean serviceAdded = false;
        if (service.checkMaintenanceMode().isOn()) {
          result.add(service);
          serviceAdded = true;
        }
        for (DbRole role : service.getRoles()) {
          if (role.checkMaintenanceMode().isOn()) {
            if (!serviceAdded) {
              result.add(service);
              serviceAdded = true;
            }
            result.add(role);
          }
        }
      }
      return result;
    }

    /**
     * Keeps only the service's roles that are in maintenance mode, in the order getRoles returns
     * them.
     */
    private List<Maintainable> getRolesInMM(CmfEntityManager cmfEM,
        DbService service) {
      List<Maintainable> result = Lists.newArrayList();
      for (DbRole role: service.getRoles()) {
        if (role.checkMaintenanceMode().isOn()) {
          result.add(role);
        }
      }
      return result;
    }

    /**
     * Chooses the host lookup by entity kind; hosts and roles get an empty collection.
     */
    private Collection<DbHost> getHostsInMM(CmfEntityManager cmfEM) {
      if (entity instanceof DbCluster) {
        return getHostsInMM(cmfEM, (DbCluster) entity);
      } else if (entity instanceof DbService) {
        return getHostsInMM(cmfEM, (DbService) entity);
      }
      return Collections.emptyList();
    }

    /**
     * Uses a Set because several roles of one service can run on the same host. Example: r1 and r2
     * both on host h1, which is in maintenance mode, give {h1}. Iteration order of the result is
     * not defined.
     */
    private Collection<DbHost> getHostsInMM(CmfEntityManager cmfEM,
        DbService service) {
      Set<DbHost> result = Sets.newHashSet();
      for (DbRole role : service.getRoles()) {
        if (role.getHost().checkMaintenanceMode().isOn()) {
          result.add(role.getHost());
        }
      }
      return result;
    }

    /**
     * Keeps the order returned by findHostsInCluster and adds only hosts whose maintenance mode is
     * on.
     */
    private Collection<DbHost> getHostsInMM(CmfEntityManager cmfEM,
        DbCluster cluster) {
      List<DbHost> result = Lists.newArrayList();
      for (DbHost host : cmfEM.findHostsInCluster(cluster)) {
        if (host.checkMaintenanceMode().isOn()) {
          result.add(host);
        }
      }
      return result;
    }

    /**
     * Runs in a writable transaction and commits only after the operation returns. A
     * MessageException rolls back and is rethrown. Any other exception skips the commit and
     * reaches the finally close.
     */
    ModelAndView changeMaintenanceMode(boolean enter) {
      CmfEntityManager cmfEM = createCmfEntityManager();
      try {
        cmfEM.begin();
        populateEntity(cmfEM);
        OperationsManager opsMgr =
            getServiceDataProvider().getOperationsManager();
        if (enter) {
          opsMgr.enterMaintenanceMode(cmfEM, entity);
        } else {
          opsMgr.exitMaintenanceMode(cmfEM, entity);
        }
        cmfEM.commit();
        return JamonModelAndView.of(new SwitchToCurrentAjaxResponse()
            .makeRenderer());
      } catch (MessageException ex) {
        // Rollback if user error is generated to avoid exception in parent.
        cmfEM.rollback();
        throw ex;
      } finally {
        cmfEM.close();
      }
    }
  }

  /**
   * Popup GETs need only ROLE_USER; the POSTs at the same paths need AUTH_MAINTENANCE_MODE. The
   * required enter flag chooses between the enter and exit wording.
   */
  @RequestMapping(
      value = {"services/{serviceId}/maintenanceMode"},
      method = RequestMethod.GET)
  public ModelAndView serviceMaintenanceModePopup(
      @PathVariable long serviceId,
      @RequestParam(value = "enter", required = true) boolean enter) {
    return newMaintenanceEntity(serviceId, EntityType.SERVICE,
      "ROLE_USER").renderPopup(enter);
  }

  /**
   * The role is looked up by roleId alone; serviceId is bound from the path but not used.
   */
  @RequestMapping(
      value = {"services/{serviceId}/instances/{roleId}/maintenanceMode"},
      method = RequestMethod.GET)
  public ModelAndView roleMaintenanceModePopup(
      @PathVariable long serviceId, @PathVariable long roleId,
      @RequestParam(value = "enter", required = true) boolean enter) {
    return newMaintenanceEntity(roleId, EntityType.ROLE,
        "ROLE_USER").renderPopup(enter);
  }


  @RequestMapping(
      value = {"hardware/hosts/{hostId}/maintenanceMode"},
      method = RequestMethod.GET)
  public ModelAndView hostMaintenanceModePopup(
      @PathVariable long hostId,
      @RequestParam(value = "enter", required = true) boolean enter) {
    return newMaintenanceEntity(hostId, EntityType.HOST,
        "ROLE_USER").renderPopup(enter);
  }

  @RequestMapping(
      value = {"clusters/{clusterId}/maintenanceMode"},
      method = RequestMethod.GET)
  public ModelAndView clusterMaintenanceModePopup(
      @PathVariable long clusterId,
      @RequestParam(value = "enter", required = true) boolean enter) {
    return newMaintenanceEntity(clusterId, EntityType.CLUSTER,
        "ROLE_USER").renderPopup(enter);
  }

  /**
   * Same path as the service popup GET; POST applies the change and returns the response from
   * changeMaintenanceMode.
   */
  @RequestMapping(
      value = {"services/{serviceId}/maintenanceMode"},
      method = RequestMethod.POST)
  public ModelAndView serviceChangeMaintenanceMode(
      @PathVariable long serviceId,
      @RequestParam(value = "enter", required = true) boolean enter) {
    return newMaintenanceEntity(serviceId, EntityType.SERVICE,
        "AUTH_MAINTENANCE_MODE").changeMaintenanceMode(enter);
  }

  @RequestMapping(
      value = {"services/{serviceId}/instances/{roleId}/maintenanceMode"},
      method = RequestMethod.POST)
  public ModelAndView roleChangeMaintenanceMode(
      @PathVariable long serviceId, @PathVariable long roleId,
      @RequestParam(value = "enter", required = true) boolean enter) {
    return newMaintenanceEntity(roleId, EntityType.ROLE,
        "AUTH_MAINTENANCE_MODE").changeMaintenanceMode(enter);
  }


  @RequestMapping(
      value = {"clusters/{clusterId}/maintenanceMode"},
      method = RequestMethod.POST)
  public ModelAndView clusterChangeMaintenanceMode(
      @PathVariable long clusterId,
      @RequestParam(value = "enter", required = true) boolean enter) {
    return newMaintenanceEntity(clusterId, EntityType.CLUSTER,
        "AUTH_MAINTENANCE_MODE").changeMaintenanceMode(enter);
  }

  @RequestMapping(
      value = {"hardware/hosts/{hostId}/maintenanceMode"},
      method = RequestMethod.POST)
  public ModelAndView hostChangeMaintenanceMode(
      @PathVariable long hostId,
      @RequestParam(value = "enter", required = true) boolean enter) {
    return newMaintenanceEntity(hostId, EntityType.HOST,
        "AUTH_MAINTENANCE_MODE").changeMaintenanceMode(enter);
  }

  // Dependencies popup requests.
  // -----------------------------------------------------------
  @RequestMapping(
      value = {"services/{serviceId}/maintenanceModeDependency"},
      method = RequestMethod.GET)
  public ModelAndView serviceMaintenanceModeDependency(
      @PathVariable long serviceId) {
    return newMaintenanceEntity(serviceId, EntityType.SERVICE,
        "ROLE_USER").renderDependencyPopup();
  }

  @RequestMapping(
      value = {"services/{serviceId}/instances/{roleId}/maintenanceModeDependency"},
      method = RequestMethod.GET)
  public ModelAndView roleMaintenanceModeDependency(
      @PathVariable long serviceId, @PathVariable long roleId) {
    return newMaintenanceEntity(roleId, EntityType.ROLE,
        "ROLE_USER").renderDependencyPopup();
  }

  @RequestMapping(
      value = {"clusters/{clusterId}/maintenanceModeDependency"},
      method = RequestMethod.GET)
  public ModelAndView clusterMaintenanceModeDependency(
      @PathVariable long clusterId) {
    return newMaintenanceEntity(clusterId, EntityType.CLUSTER,
        "ROLE_USER").renderDependencyPopup();
  }


  @RequestMapping(
      value = {"hardware/hosts/{hostId}/maintenanceModeDependency"},
      method = RequestMethod.GET)
  public ModelAndView hostMaintenanceModeDependency(
      @PathVariable long hostId) {
    return newMaintenanceEntity(hostId, EntityType.HOST,
        "ROLE_USER").renderDependencyPopup();
  }


  /**
   * Applies maintenance mode to every id passed as repeated clusterId, serviceId, roleId and
   * hostId parameters, not to the path's clusterId. Any of the four lists may be left out.
   */
  @RequestMapping(
      value = {"clusters/{clusterId}/maintenanceModeDependency"},
      method = RequestMethod.POST)
    public ModelAndView clusterMaintenanceModeDependency(
        @PathVariable long clusterId,
        @RequestParam(value = "clusterId", required = false, defaultValue = "") List<Long> clusterIds,
        @RequestParam(value = "serviceId", required = false, defaultValue = "") List<Long> serviceIds,
        @RequestParam(value = "roleId", required = false, defaultValue = "") List<Long> roleIds,
        @RequestParam(value = "hostId", required = false, defaultValue = "") List<Long> hostIds,
        @RequestParam(value = "enter", required = true) boolean enter,
        @RequestParam(value = "reloadPage", required = false, defaultValue = "false")
            boolean reloadPage) {
      changeMaintenanceModeInBulk(clusterIds, serviceIds, roleIds, hostIds, enter);
      return getPage(reloadPage);
  }


  /**
   * Service pages offer no cluster ids, so an empty cluster list is passed to the bulk change.
   */
  @RequestMapping(
      value = {"services/{serviceId}/maintenanceModeDependency"},
      method = RequestMethod.POST)
      public ModelAndView serviceMaintenanceModeDependency(
          @PathVariable long serviceId,
          @RequestParam(value = "serviceId", required = false, defaultValue = "") List<Long> serviceIds,
          @RequestParam(value = "roleId", required = false, defaultValue = "") List<Long> roleIds,
          @RequestParam(value = "hostId", required = false, defaultValue = "") List<Long> hostIds,
          @RequestParam(value = "enter", required = true) boolean enter,
          @RequestParam(value = "reloadPage", required = false, defaultValue = "false")
              boolean reloadPage) {
    List<Long> clusterIds = Collections.emptyList();
    changeMaintenanceModeInBulk(clusterIds, serviceIds, roleIds, hostIds, enter);
    return getPage(reloadPage);
  }


  /**
   * Host-only bulk change, with no path entity; the other three lists are empty.
   */
  @RequestMapping(
      value = {"hardware/maintenanceModeDependency"},
      method = RequestMethod.POST)
    public ModelAndView hostsMaintenanceModeDependency(
        @RequestParam(value = "hostId", required = false, defaultValue = "") List<Long> hostIds,
        @RequestParam(value = "enter", required = true) boolean enter,
        @RequestParam(value = "reloadPage", required = false, defaultValue = "false")
            boolean reloadPage) {
      List<Long> clusterIds = Collections.emptyList();
      List<Long> serviceIds = Collections.emptyList();
      List<Long> roleIds = Collections.emptyList();
      changeMaintenanceModeInBulk(clusterIds, serviceIds, roleIds, hostIds, enter);
      return getPage(reloadPage);
  }

  /**
   * reloadPage selects a full AjaxReload. Otherwise the result is the same switch response used
   * for a single change.
   */
  private ModelAndView getPage(boolean reloadPage) {
    if (reloadPage) {
      return JamonModelAndView.of(new AjaxReload().makeRenderer());
    }
    return JamonModelAndView.of(new SwitchToCurrentAjaxResponse().makeRenderer());
  }


  /**
   * A null entity is skipped, so a lookup that finds nothing changes nothing here.
   */
  private void changeMaintenanceMode(CmfEntityManager cmfEM,
        OperationsManager opsMgr, Maintainable entity, boolean enter) {
    if (entity != null) {
      if (enter) {
        opsMgr.enterMaintenanceMode(cmfEM, entity);
      } else {
        opsMgr.exitMaintenanceMode(cmfEM, entity);
      }
    }
  }

  /**
   * Handles clusters, then services, then roles, then hosts, checking AUTH_MAINTENANCE_MODE on
   * each before changing it. Everything happens in one transaction. A MessageException from any
   * item rolls back the changes already made in this call, so either every item is committed or
   * none is. Clusters go through validateCluster, services through findService, and roles and
   * hosts are fetched in one batch call each.
   */
  void changeMaintenanceModeInBulk(
      List<Long> clusterIds,
      List<Long> serviceIds,
      List<Long> roleIds,
      List<Long> hostIds,
      boolean enter) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      OperationsManager opsMgr =
          getServiceDataProvider().getOperationsManager();
      for (Long clusterId : clusterIds) {
        DbCluster cluster = validateCluster(cmfEM, clusterId);
        verifyUserAnyAuth(cluster, "AUTH_MAINTENANCE_MODE");
        changeMaintenanceMode(cmfEM, opsMgr, cluster, enter);
      }
      for (Long serviceId : serviceIds) {
        DbService service = cmfEM.findService(serviceId);
        verifyUserAnyAuth(service, "AUTH_MAINTENANCE_MODE");
        changeMaintenanceMode(cmfEM, opsMgr, service, enter);
      }
      for (DbRole role : cmfEM.findRoles(roleIds)) {
        verifyUserAnyAuth(role, "AUTH_MAINTENANCE_MODE");
        changeMaintenanceMode(cmfEM, opsMgr, role, enter);
      }

      for (DbHost host : cmfEM.findHosts(hostIds)) {
        verifyUserAnyAuth(host, "AUTH_MAINTENANCE_MODE");
        changeMaintenanceMode(cmfEM, opsMgr, host, enter);
      }
      cmfEM.commit();
    } catch (MessageException ex) {
      // Rollback if user error is generated to avoid exception in parent.
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Opens its own short read-only transaction only to validate the id and check auth. The
   * MaintenanceEntity loads the entity again later in a separate manager. The result is returned
   * only if the check for the given kind passes. An unsupported type throws
   * IllegalArgumentException.
   */
  private MaintenanceEntity newMaintenanceEntity(
      long id, EntityType<?> type, String auth) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      MaintenanceEntity result = new MaintenanceEntity(id, type);
      if (EntityType.CLUSTER.equals(type)) {
        // Clusters use validateAndHasAuth instead of the validate-then-verifyUserAnyAuth pair used
        // for the other kinds.
        validateAndHasAuth(id, cmfEM, auth);
      } else if (EntityType.HOST.equals(type)) {
        verifyUserAnyAuth(validateHost(cmfEM, id), auth);
      } else if (EntityType.SERVICE.equals(type)) {
        verifyUserAnyAuth(validateService(cmfEM, id), auth);
      } else if (EntityType.ROLE.equals(type)) {
        verifyUserAnyAuth(validateRole(cmfEM, id), auth);
      } else {
        throw new IllegalArgumentException();
      }
      return result;
    } finally {
      cmfEM.close();
    }
  }
}
