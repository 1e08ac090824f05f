package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

public class HdfsStartWithFailoversCommandHelpers {
  static boolean needFailoverAfterStart(NameNodeRoleHandler nnRH,
      DbService service, Set<DbRole> roles) {
    // Set equality with the service's roles means every role, not only NameNodes, was targeted; a
    // null target set never matches a non-null role set.
    return service.getRoles().equals(roles) && rolesNeedFailover(nnRH, roles);
  }

  /**
   * Returns true if the <code>roles</code> are namenodes that need failover
   * i.e. are a part of a ha pair but do not have auto-failover enabled.
   */
  @VisibleForTesting
  static boolean rolesNeedFailover(NameNodeRoleHandler nnRH,
      Set<DbRole> roles) {
    for (DbRole role : roles) {
      // The constant is on the left so a role with a null type is simply skipped.
      if (HdfsServiceHandler.RoleNames.NAMENODE.name().equals(role.getRoleType())
          && nnRH.getHAPartner(role) != null &&
          !nnRH.isAutofailoverEnabled(role)) {
        // One matching NameNode is enough to require the failover step.
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the first NameNode of each nameservice that has exactly two
   * NameNodes and no auto-failover.
   */
  static Set<DbRole> getNameNodesForFailover(HdfsServiceHandler hdfsSH,
                                             DbService service) {

    Set<DbRole> anns = Sets.newHashSet();
    for (String nameservice : hdfsSH.getNameservices(service)) {
      // Skip namespaces that have auto-failover enabled
      if (hdfsSH.isAutoFailoverEnabled(service, nameservice)) {
        continue;
      }
      // Collecting the ann from non-auto-fail pairs.
      Set<DbRole> nns = hdfsSH.getNameNodes(service, nameservice);
      // Nameservices with one NameNode, or with three or more, are skipped because there is no
      // single pair to fail over.
      if (nns.size() == 2) {
        // Which NameNode counts as first depends on the iteration order of the returned set.
        anns.add(Iterables.getFirst(nns, null));
      }
    }
    return anns;
  }
}
