/*
 * Warns, for a Spark service, when a Hive service exists in the cluster but some hosts carrying
 * Spark GATEWAY or SPARK_YARN_HISTORY_SERVER roles have no Hive gateway role. It gathers those
 * hosts, queries gateway roles on them, and keeps only those belonging to HIVE. It then takes the
 * set difference and returns one warning listing the uncovered hosts. With no Hive service, no
 * relevant hosts, or no gap, it returns an empty list.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.HostGroup;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Warns if Hive is present in the cluster but some Spark gateway or history
 * server hosts lack a Hive gateway role.
 */
class SparkHiveGatewayValidator extends AbstractValidator {

  @VisibleForTesting
  final static String MISSING_ROLE_MSG_KEY =
      "message.sparkHiveGateway.validator.missingRole.error";

  SparkHiveGatewayValidator() {
    super(true, "spark_hive_gateway_validator");
  }

  @Override
  public Collection<Validation> validate(
      ServiceHandlerRegistry shr,
      ValidationContext context) {

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DbService spark = context.getService();

    // Only need to do anything if Hive is present
    List<DbService> hiveServices = em.findServicesInClusterByType(context.getCluster(), "HIVE");
    // Without any Hive service there is nothing to cover, so no lookup is done.
    if (hiveServices.isEmpty()) {
      return ImmutableList.of();
    }

    // Keyed by host name, so a host with both a gateway and a history server is checked once.
    Map<String, DbHost> expected = Maps.newHashMap();
    // all gateway hosts
    Set<DbRole> sparkGateways = spark.getRolesWithType("GATEWAY");
    for (DbRole gw : sparkGateways) {
      expected.put(gw.getHost().getName(), gw.getHost());
    }
    // all spark history servers
    for (DbRole r : spark.getRolesWithType("SPARK_YARN_HISTORY_SERVER")) {
      expected.put(r.getHost().getName(), r.getHost());
    }

    // The role query is skipped when Spark has neither gateways nor history servers.
    if (!expected.isEmpty()) {
      // get all gateway roles on those hosts
      List<DbRole> allGateways = em.findRolesOnHosts(HiveServiceHandler.RoleNames.GATEWAY.toString(),
          new ArrayList<>(expected.keySet()));
      // just hive ones
      Collection<DbRole> hiveGatewayRoles = Collections2.filter(allGateways, new Predicate<DbRole>() {
        @Override
        public boolean apply(@Nullable DbRole r) {
          // The query matches roles by type name only, so gateway roles of other services,
          // including Spark's own, are dropped here.
          return "HIVE".equals(r.getService().getServiceType());
        }
      });
      // translated to DbHost
      Collection<DbHost> hiveGatewayHosts = Collections2.transform(hiveGatewayRoles, new Function<DbRole, DbHost>() {
        @Override
        @Nullable
        public DbHost apply(@Nullable DbRole input) {
          return input.getHost();
        }
      });
      // Example: expected hosts {h1, h2, h3} and Hive gateways on {h1, h3} leave {h2} missing.
      Sets.SetView<DbHost> missing = Sets.difference(
          new HashSet<>(expected.values()),
          new HashSet<>(hiveGatewayHosts));
      if (!missing.isEmpty()) {
        // All missing hosts are collapsed into one message argument, so at most one warning is
        // returned.
        MessageWithArgs msg = MessageWithArgs.of(MISSING_ROLE_MSG_KEY, HostGroup.collapse(missing));
        return ImmutableList.of(Validation.warning(context, msg));
      }
    }

    return ImmutableList.of();
  }
}
