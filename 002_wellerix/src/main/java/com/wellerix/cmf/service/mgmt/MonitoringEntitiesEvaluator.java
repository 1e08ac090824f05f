/*
 * Builds one configuration entry for each service handler that the registry reports as latest
 * major, mapping the service type and release version to the role names of that service. The
 * context-based overload only unpacks the context and delegates, so both entry points give
 * identical results. Services whose role handlers are all gateway handlers produce no entry. The
 * result list is sorted before return, so its order does not depend on the registry's iteration
 * order.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * For each latest-major service handler, evaluates a "serviceType:version"
 * key to its sorted, comma-delimited role names, excluding the telemetry
 * publisher.
 */
public class MonitoringEntitiesEvaluator implements ConfigEvaluator {

  /**
   * Key shape is the service type, a colon, then the release's version string.
   */
  private static final String KEY_FORMAT = "%s:%s";
  private static final Joiner ROLE_JOINER = Joiner.on(",");

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx)
      throws ConfigGenException {
    return evaluateConfig(ctx.getSdp(), ctx.getService(), ctx.getRole(),
        ctx.getRh(), ctx.getConfigs());
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rrh,
      Map<String, Object> configs) throws ConfigGenException {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    for (ServiceHandler sh : shr.getLatestMajor()) {
      String serviceType = sh.getServiceType();
      Release release = sh.getVersion();
      // if sh has no roles other than gateway role, do not monitor
      SortedSet<String> roles = Sets.newTreeSet();
      Collection<RoleHandler> roleHandlers = sh
          .getRoleHandlers();
      long nonGatewayRoles = roleHandlers.stream()
          .filter(r -> !(r instanceof AbstractGatewayRoleHandler)).count();
      // Gateway handlers still have their names added below; they just don't count toward this
      // test. If the only non-gateway handler is the telemetry publisher, the entry is still
      // emitted with no role names in it.
      if (roleHandlers.isEmpty() || nonGatewayRoles == 0) {
        continue;
      }
      for (RoleHandler rh : roleHandlers) {
        if (rh.getRoleTypeEnum() == MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER) {
          continue;
        }
        roles.add(rh.getRoleName());
      }
      String key = String.format(KEY_FORMAT, serviceType,
          release.getVersion());
      evaluatedConfigs.add(new EvaluatedConfig(key, ROLE_JOINER.join(roles)));
    }
    // Sorting uses EvaluatedConfig's own ordering.
    Collections.sort(evaluatedConfigs);
    return evaluatedConfigs;
  }
}
