/*
 * Selects services that belong to no cluster and whose roles all run within a given host set.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/**
 * Utilities for rules.
 */
public class RulesUtils {

  /**
   * A service qualifies when its role hosts form a subset of hosts. For example, roles on h1 and
   * h2 with hosts {h1,h2,h3} qualify, while a role on h4 excludes the service. A service with no
   * roles always qualifies.
   */
  public static Collection<DbService> getEligibleNonClusterServices(
      CmfEntityManager cmfEM, Collection<DbHost> hosts) {
    Collection<DbService> eligible = Sets.newHashSet();
    for (DbService svc :
        ServiceHandlerRegistry.getNonClusterDbServices(cmfEM)) {
      Set<DbHost> svcHosts = Sets.newHashSet();
      for (DbRole role : svc.getRoles()) {
        svcHosts.add(role.getHost());
      }
      if (hosts.containsAll(svcHosts)) {
        eligible.add(svc);
      }
    }
    return eligible;
  }
}
