/*
 * Picks a config evaluator by the CDH release found in host heartbeats and hands the whole
 * evaluation to it. evaluateConfig first applies the role-type filter, then reads the release from
 * the role's host, falling back to other hosts in the cluster. It passes that release string to
 * the injected function, which returns the evaluator that does the real work. The heartbeat lookup
 * takes the release from the first component whose name contains "hdfs".
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CdhVersionEvaluator implements ConfigEvaluator {

  private final Function<String, ConfigEvaluator> evalFunction;
  /**
   * Role types this evaluator emits for. A null from the constructor is stored as an empty set,
   * which EvaluatorUtil reads as every role type.
   */
  private final Set<? extends Enum<?>> roleTypesToEmitFor;

  public CdhVersionEvaluator(Function<String, ConfigEvaluator> evalFunction,
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    this.evalFunction = evalFunction;

    if (roleTypesToEmitFor == null) {
      this.roleTypesToEmitFor = Collections.emptySet();
    } else {
      this.roleTypesToEmitFor = roleTypesToEmitFor;
    }
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs) throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {

    // A role type outside a non-empty filter gets an empty list without any heartbeat lookup, so
    // no exception is raised for such roles.
    if (!EvaluatorUtil.emitsForRoleType(roleTypesToEmitFor, rh)) {
      return Collections.emptyList();
    }

    // Dereferences role, so this evaluator needs a non-null role.
    String cdhRelease = getCdhRelease(role.getHost());
    ConfigEvaluator eval = evalFunction.apply(cdhRelease);
    // The function may return null for a release it has no mapping for; this turns that into a
    // NullPointerException whose message names the release.
    Preconditions.checkNotNull(eval, "No evaluator found for cdh release " + cdhRelease);

    return eval.evaluateConfig(sdp, service, role, rh, configs);
  }

  // Uses the role's host if it has hdfs component info, otherwise the first host in the
  // cluster that does.
  private String getCdhRelease(DbHost roleHost) throws ConfigGenException {
    Function<DbHost, ComponentInfo> componentInfoFunc = getComponentInfo();
    ComponentInfo roleHostInfo = componentInfoFunc.apply(roleHost);
    if (roleHostInfo != null) {
      return roleHostInfo.getCdhRelease();
    }

    // Hosts are scanned in the iteration order of the cluster's host collection, and the first one
    // with an hdfs component wins.
    FluentIterable<ComponentInfo> info = FluentIterable.from(roleHost.getCluster().getHosts())
        .transform(componentInfoFunc).filter(Predicates.notNull());
    // Reached only when no host in the cluster reported an hdfs component, which includes hosts
    // with no heartbeat or no host status.
    if (info.isEmpty()) {
      throw new ConfigGenException(
          "No Host in the cluster has heartbeat info. Unable to find CDH information.");
    }
    return info.get(0).getCdhRelease();
  }

  private static Function<DbHost, ComponentInfo> getComponentInfo() {
    return new Function<DbHost, ComponentInfo>() {
      @Override
      public ComponentInfo apply(DbHost host) {
        DbHostHeartbeat hb = host.getHeartbeat();
        if (hb != null && hb.getHostStatus() != null
            && hb.getHostStatus().getComponentInfo() != null) {
          List<ComponentInfo> componentInfo = hb.getHostStatus().getComponentInfo();
          for (ComponentInfo info : componentInfo) {
            // A component with a null name stops the scan with a NullPointerException, even if a
            // later component would have matched.
            Preconditions.checkNotNull(info.getName(), "ComponentInfo cannot have null name");
            // This is a substring match, so any component name containing "hdfs" counts, and the
            // first match in list order is returned.
            if (info.getName().contains("hdfs")) {
              return info;
            }
          }
        }
        return null;
      }
    };
  }
}
