/*
 * Turns name- or id-based links for clusters, services, roles and hosts into redirects to their
 * status pages, or, for the /hosts and /instances variants, to filtered list pages. Each handler
 * URL-decodes its path segment and looks the entity up through a read-only database task. If the
 * lookup throws or finds nothing, it redirects to the services status page with an error key and
 * the raw, undecoded segment. initialize must run before any handler, because it creates the
 * executor that every lookup method uses.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Allows redirects from subject links such as /clusterRedirect/fooCluster to the appropriate
 * page.
 */
@Controller
@RequestMapping("/*")
public class SubjectRedirectController extends WebController {
  private static final Logger LOG = LoggerFactory.getLogger(
      SubjectRedirectController.class);

  /**
   * Base of every error redirect; it is package-visible so tests can compare generated URLs
   * against it.
   */
  @VisibleForTesting
  static final String SERVICES_BASE_URL = "/cmf/services/status";

  /**
   * Assigned only in initialize; every find method runs its query through it.
   */
  private DatabaseExecutor databaseExecutor;

  public SubjectRedirectController() {
  }

  /**
   * Decodes percent-escapes and turns '+' into a space, so 'my%20cluster' and 'my+cluster' both
   * become 'my cluster'; the checked exception only covers an unsupported charset, and UTF-8 is a
   * standard charset on every JVM.
   */
  private static String decodeParam(String param) throws UnsupportedEncodingException {
    return URLDecoder.decode(param, "UTF-8");
  }

  @Override
  public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp,
      ClientProtocol cp) {
    // Base initialization runs first, and the executor is built on the same factory the base class
    // receives.
    super.initialize(emf, sdp, cp);
    databaseExecutor = new DatabaseExecutor(emf);
  }

  /**
   * The message key always goes in redirectErrorKey, while redirectErrorArg is added only for a
   * non-null arg, so a null arg leaves that parameter out of the URL entirely.
   */
  private ModelAndView errorModelAndView(String key, String arg) {
    Map<String, Object> args = Maps.newHashMap();
    args.put("redirectErrorKey", key);
    if (arg != null) {
      args.put("redirectErrorArg", arg);
    }

    return redirectTo(CmfPath.buildGetUrl(SERVICES_BASE_URL, args));
  }

  /**
   * The {clusterName:.*} pattern keeps dots inside the name, which Spring would otherwise treat as
   * a file extension and cut off; the optional request parameters become filters on the hosts
   * page.
   */
  @RequestMapping("clusterRedirect/{clusterName:.*}/hosts")
  public ModelAndView handleClusterHostsRedirect(@PathVariable String clusterName,
                     @RequestParam(value = "serviceType", required = false) String serviceType,
                     @RequestParam(value = "displayStatus", required = false) String displayStatus,
                     @RequestParam(value = "healthTests", required = false) String healthTests
  ) {
    DbCluster cluster = null;
    try {
      // Any failure, whether from decoding or from the database, is logged and turned into an
      // error redirect instead of propagating to the servlet.
      cluster = findCluster(decodeParam(clusterName));
    } catch (Exception e) {
      LOG.error("Error redirecting cluster", e);
      // The error argument is the raw path segment as received, not the decoded name.
      return errorModelAndView("message.clusterRedirectError", clusterName);
    }
    if (cluster == null) {
      LOG.warn("Unable to find cluster {} for redirect", clusterName);
      return errorModelAndView("message.clusterRedirectInvalidId", clusterName);
    }

    // A linked map keeps the parameters in the order they are added, so the URL builder receives
    // serviceType, displayStatus and healthTests filters before clusterId.
    Map<String, String> parameters = Maps.newLinkedHashMap();
    if (serviceType != null) {
      parameters.put("filterServices", serviceType);
    }
    if (displayStatus != null) {
      parameters.put("filterDisplayStatusTag", displayStatus);
    }
    if (healthTests != null) {
      parameters.put("filterHealthTests", healthTests);
    }
    if (healthTests != null) {
      parameters.put("filterHealthTests", healthTests);
    }
    // clusterId is only sent when the cluster has an id, written as a decimal long, e.g. 7 becomes
    // "7".
    if (cluster.getId() != null) {
      parameters.put("clusterId", Long.toString(cluster.getId()));
    }
    String hostsUrl = CmfPath.Hosts.buildGetUrl("hosts", parameters);
    return redirectTo(hostsUrl);

  }

  /**
   * This is the plain cluster link, with the same lookup and error handling as the hosts variant;
   * it ends on the cluster's status page instead of the hosts list.
   */
  @RequestMapping("clusterRedirect/{clusterName:.*}")
  public ModelAndView handleClusterRedirect(@PathVariable String clusterName) {
    DbCluster cluster = null;
    try {
      cluster = findCluster(decodeParam(clusterName));
    } catch (Exception e) {
      LOG.error("Error redirecting cluster", e);
      return errorModelAndView("message.clusterRedirectError", clusterName);
    }
    if (cluster == null) {
      LOG.warn("Unable to find cluster {} for redirect", clusterName);
      return errorModelAndView("message.clusterRedirectInvalidId", clusterName);
    }
    return redirectTo(CmfPath.to(CmfPath.Type.STATUS, cluster));
  }


  /**
   * Optional roleType, displayStatus and healthTests become filterRoleType, filterDisplayStatus
   * and filterHealthTests on the service's instances page; unlike the hosts variant, no cluster id
   * is added.
   */
  @RequestMapping("serviceRedirect/{serviceName:.*}/instances")
  public ModelAndView handleServiceRoleInstancesRedirect(@PathVariable String serviceName,
                              @RequestParam(value = "roleType", required = false) String roleType,
                              @RequestParam(value = "displayStatus", required = false) String displayStatus,
                              @RequestParam(value = "healthTests", required = false) String healthTests
  ) {
    DbService service = null;
    try {
      service = findService(decodeParam(serviceName));
    } catch (Exception e) {
      LOG.error("Error redirecting service", e);
      return errorModelAndView("message.serviceRedirectError", serviceName);
    }
    if (service == null) {
      LOG.warn("Unable to find service {} for redirect", serviceName);
      return errorModelAndView("message.serviceRedirectInvalidId", serviceName);
    }

    Map<String, String> parameters = Maps.newLinkedHashMap();
    if (roleType != null) {
      parameters.put("filterRoleType", roleType);
    }
    if (displayStatus != null) {
      parameters.put("filterDisplayStatus", displayStatus);
    }
    if (healthTests != null) {
      parameters.put("filterHealthTests", healthTests);
    }
    return redirectTo(CmfPath.Service.buildGetUrl(service, "instances", parameters));
  }

  /**
   * The plain service link redirects to the service's status page; errors use the service message
   * keys.
   */
  @RequestMapping("serviceRedirect/{serviceName:.*}")
  public ModelAndView handleServiceRedirect(@PathVariable String serviceName) {
    DbService service = null;
    try {
      service = findService(decodeParam(serviceName));
    } catch (Exception e) {
      LOG.error("Error redirecting service", e);
      return errorModelAndView("message.serviceRedirectError", serviceName);
    }
    if (service == null) {
      LOG.warn("Unable to find service {} for redirect", serviceName);
      return errorModelAndView("message.serviceRedirectInvalidId", serviceName);
    }
    return redirectTo(CmfPath.to(CmfPath.Type.STATUS, service));
  }

  /**
   * Roles are found by name and use role-specific error keys, otherwise following the same flow as
   * the service link.
   */
  @RequestMapping("roleRedirect/{roleName:.*}")
  public ModelAndView handleRoleRedirect(@PathVariable String roleName) {
    DbRole role = null;
    try {
      role = findRole(decodeParam(roleName));
    } catch (Exception e) {
      LOG.error("Error redirecting role", e);
      return errorModelAndView("message.roleRedirectError", roleName);
    }
    if (role == null) {
      LOG.warn("Unable to find role {} for redirect", roleName);
      return errorModelAndView("message.roleRedirectInvalidId", roleName);
    }
    return redirectTo(CmfPath.to(CmfPath.Type.STATUS, role));
  }

  /**
   * Looks the host up by host id; hostNameRedirect below does the same by host name, and both
   * share the host error keys.
   */
  @RequestMapping("hostRedirect/{hostId:.*}")
  public ModelAndView handleHostRedirect(@PathVariable String hostId) {
    DbHost host = null;
    try {
      host = findHostByHostId(decodeParam(hostId));
    } catch (Exception e) {
      LOG.error("Error redirecting host", e);
      return errorModelAndView("message.hostRedirectError", hostId);
    }
    if (host == null) {
      LOG.warn("Unable to find host {} for redirect", hostId);
      return errorModelAndView("message.hostRedirectInvalidId", hostId);
    }
    return redirectTo(CmfPath.to(CmfPath.Type.STATUS, host));
  }

  @RequestMapping("hostNameRedirect/{hostName:.*}")
  public ModelAndView handleHostNameRedirect(@PathVariable String hostName) {
    DbHost host = null;
    try {
      host = findHostByHostName(decodeParam(hostName));
    } catch (Exception e) {
      LOG.error("Error redirecting host", e);
      return errorModelAndView("message.hostRedirectError", hostName);
    }
    if (host == null) {
      LOG.warn("Unable to find host {} for redirect", hostName);
      return errorModelAndView("message.hostRedirectInvalidId", hostName);
    }
    return redirectTo(CmfPath.to(CmfPath.Type.STATUS, host));
  }

  /**
   * Runs the name lookup as a read-only task; the handlers treat a null result as an invalid id
   * and any thrown exception as a redirect error.
   */
  @VisibleForTesting
  DbCluster findCluster(final String clusterName) throws Exception {
    return databaseExecutor.execReadonlyTask(new DatabaseTask<DbCluster>() {
      @Override
      public DbCluster run(CmfEntityManager cmfEntityManager) throws Exception {
        return cmfEntityManager.findClusterByName(clusterName);
      }

    });
  }

  /**
   * Read-only lookup of a service by its name, as used by both service handlers.
   */
  @VisibleForTesting
  DbService findService(final String serviceName) throws Exception {
    return databaseExecutor.execReadonlyTask(new DatabaseTask<DbService>() {
      @Override
      public DbService run(CmfEntityManager cmfEntityManager) throws Exception {
        return cmfEntityManager.findServiceByName(serviceName);
      }
    });
  }

  /**
   * Read-only lookup of a role by its name.
   */
  @VisibleForTesting
  DbRole findRole(final String roleName) throws Exception {
    return databaseExecutor.execReadonlyTask(new DatabaseTask<DbRole>() {
      @Override
      public DbRole run(CmfEntityManager cmfEntityManager) throws Exception {
        return cmfEntityManager.findRoleByName(roleName);
      }
    });
  }

  /**
   * Read-only lookup of a host by its host id rather than by name.
   */
  @VisibleForTesting
  DbHost findHostByHostId(final String hostId) throws Exception {
    return databaseExecutor.execReadonlyTask(new DatabaseTask<DbHost>() {
      @Override
      public DbHost run(CmfEntityManager cmfEntityManager) throws Exception {
        return cmfEntityManager.findHostByHostId(hostId);
      }
    });
  }

  /**
   * Read-only lookup of a host by its host name.
   */
  @VisibleForTesting
  DbHost findHostByHostName(final String hostName) throws Exception {
    return databaseExecutor.execReadonlyTask(new DatabaseTask<DbHost>() {
      @Override
      public DbHost run(CmfEntityManager cmfEntityManager) throws Exception {
        return cmfEntityManager.findHostByHostName(hostName);
      }
    });
  }
}
