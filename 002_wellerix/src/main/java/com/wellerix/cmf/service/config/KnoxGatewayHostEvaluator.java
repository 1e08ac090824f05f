/*
 * Writes one property holding a comma-separated list of the host names of every KNOX_GATEWAY role,
 * across all services of the configured type, for versions in the SERVICE_VERSIONS_SINCE_CDH7_0_0
 * range. Lookups use the thread's current entity manager rather than the evaluation context.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.common.Util;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * The class that builds the knox comma separated list of host to be stored in a property.
 */
public class KnoxGatewayHostEvaluator extends AbstractGenericConfigEvaluator {

  private String knoxServiceName;

  public KnoxGatewayHostEvaluator(String propertyName, String serviceName) {
    super(null, ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0, propertyName));
    this.knoxServiceName = serviceName;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext ctx,
      String propertyName) throws ConfigGenException {
    // Hosts are sorted within each service, not across services, so they are grouped in the order
    // findServicesByType returns. With no matching roles the property is still emitted, with an
    // empty value.
    List<String> hostsList = Lists.newArrayList();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<DbService> knox = cmfEM.findServicesByType(knoxServiceName);
    for (DbService s : knox) {
      Set<DbRole> roles = s.getRolesWithType("KNOX_GATEWAY");
      for (DbRole r : Util.sortRolesByHostNames(roles)) {
          hostsList.add(r.getHost().getName());
      }
    }
    return ImmutableList.of(new EvaluatedConfig(propertyName, Joiner.on(",").join(hostsList)));
  }

}
