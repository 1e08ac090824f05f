/*
 * Builds a rack map for a service's cluster. It keeps each host that carries at least one
 * non-gateway role of an HDFS, YARN or MAPREDUCE service and sorts those hosts by name. Each kept
 * host then yields two entries, its name mapped to its rack and its IP address mapped to its rack.
 * The static predicate does the filtering, and evaluateConfig applies it to the cluster's hosts.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates the list of hosts running non-gateway Hadoop roles, with their
 * rackId, sorted by host name.
 */
public class TopologyMapEvaluator extends AbstractConfigEvaluator
    implements ConfigEvaluator {

  private static final Set<String> HADOOP_SERVICES = ImmutableSet.<String>builder()
      .add("HDFS")
      .add("YARN")
      .add("MAPREDUCE")
      .build();

  private static final String GATEWAY_ROLE = "GATEWAY";

  /**
   * A host passes as soon as any one of its roles is not a gateway and belongs to a service type
   * in HADOOP_SERVICES. A host with only gateway roles, or with no roles at all, yields false.
   */
  private static final Predicate<DbHost> SELECT_NON_GATEWAY_HADOOP_ROLES =
    new Predicate<DbHost>() {
      @Override
      public boolean apply(DbHost dbHost) {
        for (DbRole dbRole : dbHost.getRoles()) {
          if (GATEWAY_ROLE.equals(dbRole.getRoleType())) {
            continue;
          }
          if (HADOOP_SERVICES.contains(dbRole.getService().getServiceType())) {
            return true;
          }
        }
        return false;
      }
    };

  TopologyMapEvaluator() {
    super(null, null);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(service.getCluster());

    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    List<DbHost> sortedHosts = Lists.newArrayList(
        Collections2.filter(service.getCluster().getHosts(),
            SELECT_NON_GATEWAY_HADOOP_ROLES));
    // Sorting after filtering makes the output order depend only on host names, not on the order
    // of the cluster's host collection.
    Collections.sort(sortedHosts, DbHost.COMPARE_BY_NAME);
    for (DbHost host : sortedHosts) {
      String rackId = host.getRackId();
      // we add the host names, as well as their IP Addresses.
      evaluatedConfigs.add(new EvaluatedConfig(host.getName(), rackId));
      // Each host adds two entries, name first and then IP. For example, three matching hosts give
      // six EvaluatedConfigs.
      evaluatedConfigs.add(new EvaluatedConfig(host.getIpAddress(), rackId));
    }
    return evaluatedConfigs;
  }
}
