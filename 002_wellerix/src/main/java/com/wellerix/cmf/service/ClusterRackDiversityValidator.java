package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Validator to check if the hosts on a cluster are on a similar topology (rackId).
 * If all rack ids have the same number of path components, it is ok,
 * else reject with error.
 * Optionally, a cluster of 40 or more hosts on a single unique rack id
 * gets a warning.
 */
public class ClusterRackDiversityValidator extends AbstractValidator {

  public ClusterRackDiversityValidator() {
    super(true, "cluster_rack_diversity_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {

    // Only cluster-scope contexts are accepted; any other scope throws IllegalStateException.
    Preconditions.checkState(context.getLevel() == ConfigScope.CLUSTER);
    final DbCluster cluster = context.getCluster();
    final Collection<DbHost> hosts = cluster.getHosts();

    // This guard is required. With no hosts pathComponents stays empty, and the error branch below
    // would call next() on an empty iterator.
    if (hosts.isEmpty()) {
      return Collections.emptyList();
    }

    // Passing false means the 40-host single-rack warning never runs from here. Only path
    // components are compared.
    return validateHosts(context, cluster, hosts, false);
  }

  // Visible for testing.
  // checkUniqueRacks means that unique racks check will be run. In any other case, only the path components will be checked.
  Collection<Validation> validateHosts(ValidationContext context, DbCluster cluster, Collection<DbHost> hosts, boolean checkUniqueRacks) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(hosts);

    final Collection<Validation> ret = Lists.newArrayList();
    final String clusterName = cluster.getDisplayName();
    final Set<String> uniqueRacks = Sets.newHashSet();
    // A TreeMap keyed by component count keeps the first rack id seen for each count. The error
    // therefore quotes the rack ids for the two smallest counts.
    final Map<Integer, String> pathComponents = Maps.newTreeMap();
    for (final DbHost host : hosts) {
      uniqueRacks.add(host.getRackId());

      // For example, "/default" splits into "" and "default", giving 2, and "/dc1/r1" gives 3.
      // split drops trailing empty strings, so "/r1/" also gives 2.
      final int len = host.getRackId().split("/").length;
      if (!pathComponents.containsKey(len)) {
        pathComponents.put(len, host.getRackId());
      }
    }

    if (checkUniqueRacks) {
      // Both conditions must hold: 39 hosts on one rack, or 40 hosts on two racks, get the check
      // result.
      if (hosts.size() >= 40 && uniqueRacks.size() <= 1) {
        ret.add(Validation.warning(context, MessageWithArgs.of("message.rackDiversityValidator.warning", clusterName)));
      } else {
        ret.add(Validation.check(context, MessageWithArgs.of("message.rackDiversityValidator.check", clusterName)));
      }
    }

    if (pathComponents.size() == 1) {
      ret.add(Validation.check(context, MessageWithArgs.of("message.rackDiversityValidator.pathComponentsCheck", clusterName)));
    } else {
      // Reached only with at least two distinct counts, because empty host lists return earlier,
      // so both next() calls succeed.
      final Iterator<String> it = pathComponents.values().iterator();
      final String example1 = it.next();
      final String example2 = it.next();
      ret.add(Validation.error(context, MessageWithArgs.of("message.rackDiversityValidator.pathComponentsError", example1, example2, clusterName)));
    }

    return ret;
  }
}
