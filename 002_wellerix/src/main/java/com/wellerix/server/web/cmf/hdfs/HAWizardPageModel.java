/*
 * Builds the host-to-roles map used by the HDFS HA wizard pages. Healthy cluster hosts are sorted
 * by display name and each is seeded with an empty role list. Then every role of every service in
 * the cluster is appended under its host.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class HAWizardPageModel {

  /**
   * Get the possible role mapping for HA.
   */
  public static Map<DbHost, List<DbRole>> getHostRoleAssignments(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr, DbService service) {

    HostHandler hostHandler = shr.getHostHandler();

    Collection<DbHost> allHosts = service.getCluster().getHosts();
    // A cluster with no hosts stops the wizard with a user-facing message rather than returning an
    // empty map.
    if (allHosts.isEmpty()) {
      throw new MessageException(I18n.t("message.noHostsFound"));
    }
    // Only hosts that getHealthyHosts returns are seeded, so each of them appears even when it has
    // no roles.
    List<DbHost> healthyHosts = BaseCmonController.getHealthyHosts(hostHandler, allHosts, cmfEM);

    // order hosts by name
    Collections.sort(healthyHosts, new Comparator<DbHost>() {
      @Override
      public int compare(DbHost h1, DbHost h2) {
        return h1.getDisplayName().compareTo(h2.getDisplayName());
      }
    });

    // map hosts to roles: initialize the roles of the target host to be empty
    Map<DbHost, List<DbRole>> host2Roles = Maps.newLinkedHashMap();

    for (DbHost host : healthyHosts) {
      List<DbRole> roles = Lists.newLinkedList();
      host2Roles.put(host, roles);
    }

    Collection<DbService> servicesInCluster = cmfEM.findServicesInCluster(service.getCluster());

    for (DbService s : servicesInCluster) {
      populateRoles(host2Roles, s);
    }

    return host2Roles;
  }

  /**
   * Appends each role of the given service to its host's list; hosts not yet in the map, such as
   * unhealthy ones, get a new list at the end.
   */
  static void populateRoles(Map<DbHost, List<DbRole>> host2Roles, DbService service) {
    // add roles to map

    for (DbRole role : service.getRoles()) {
      DbHost host = role.getHost();

      List<DbRole> roles = null;

      if (host2Roles.containsKey(host)) {
        roles = host2Roles.get(host);
      } else {
        roles = Lists.newLinkedList();
        host2Roles.put(host, roles);
      }

      roles.add(role);
    }
  }
}
