/*
 * Validates HBase roles only: when a role's HBase service requires authentication, it checks
 * whether that service's ZooKeeper dependency also requires credentials. It returns one error if
 * it does not and one check if it does; otherwise it returns nothing.
 */
package com.wellerix.cmf.security;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.server.web.common.I18n;

import java.util.Collection;
import java.util.Collections;

/**
 * Checks that if HBase requires authentication, the Zookeeper service it depends on
 * requires credentials as well.
 */
public class HbaseZookeeperDependencySecurityValidator implements Validator {

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // Only role-scoped validation applies; service, host and other scopes yield no results.
    if (context.getLevel() != Enums.ConfigScope.ROLE) {
      return Collections.emptyList();
    }
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbRole role = context.getRole();
    // The cast assumes the registry maps any role reaching this validator to an HBase handler; any
    // other handler type throws ClassCastException.
    HbaseServiceHandler sh = (HbaseServiceHandler) shr.get(role.getService());
    if (!sh.requiresAuthentication(role.getService())) {
      return Collections.emptyList();
    }
    final Validation v;
    // The ZooKeeper dependency is found through the HbaseParams.ZOOKEEPER parameter of the role's
    // own service.
    if (!DependencyUtils.dependencyRequiresCredentials(role.getService(), sh, HbaseParams.ZOOKEEPER, cmfEM)) {
      v = Validation.error(
          context,
          I18n.t("message.hbaseZookeeperDependencyServiceValidationFailure"));
    } else {
      v = Validation.check(
          context,
          I18n.t("message.hbaseZookeeperDependencyServiceValidationSuccess"));
    }
    // Exactly one validation is returned once authentication is required.
    return Collections.singleton(v);
  }

}
