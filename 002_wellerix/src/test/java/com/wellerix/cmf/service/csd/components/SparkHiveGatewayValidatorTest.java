/*
 * Checks SparkHiveGatewayValidator against three mock clusters on the CDH 6.0.0 release: a Spark
 * gateway on host1 with the Hive gateway on host2, both gateways on host1, and a cluster with no
 * Hive service. Each test registers a Spark service handler and builds the cluster. Where Hive
 * exists, the test stubs the inherited entity manager's findRolesOnHosts call for the gateway role
 * type on host1 so that it returns the roles the test places there. The validator then runs on the
 * Spark service through the inherited handler registry, and the test counts the validations
 * returned; only the split-host case expects one, identified by its message id.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class SparkHiveGatewayValidatorTest extends MockBaseTest {

  /**
   * The Hive gateway type is taken from the Hive handler's role names, while the Spark gateway
   * type is a literal.
   */
  private static final String HIVEGW_RT = HiveServiceHandler.RoleNames.GATEWAY.toString();
  private static final String SPARKGW_RT = "GATEWAY";

  @Test
  public void testWarning() {
    ServiceHandler sparkSH = createServiceHandler("SPARK_ON_YARN",
        CdhReleases.CDH6_0_0, null);
    createRoleHandler(sparkSH, SPARKGW_RT, null);

    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .services("HDFS", "HIVE", "SPARK_ON_YARN")
        .hostCount(2)
        .roles("spark_on_yarn1", "host1", SPARKGW_RT)
        .roles("hive1", "host2", MockTestCluster.HS2_RT,
            MockTestCluster.HMS_RT, HIVEGW_RT)
        .build();
    // The Hive gateway is on a different host than the Spark gateway

    DbRole sparkGwRole = cluster.getRole("spark_on_yarn1", "host1", SPARKGW_RT);
    // Only the Spark gateway comes back for host1, so the lookup shows no Hive gateway beside it.
    Mockito.when(em.findRolesOnHosts(
        SPARKGW_RT, ImmutableList.of(cluster.getHost("host1").getName())))
        .thenReturn(ImmutableList.of(sparkGwRole));

    DbService spark = cluster.getService("spark_on_yarn1");

    SparkHiveGatewayValidator validator = new SparkHiveGatewayValidator();

    Collection<Validation> result = validator.validate(shr, ValidationContext.of(spark));
    // The split placement must yield exactly one validation, which is then read back as the first
    // element.
    Assert.assertEquals(1, result.size());
    Validation warn = Iterables.getFirst(result, null);
    Assert.assertEquals(
        "message.sparkHiveGateway.validator.missingRole.error", warn.getMessageWithArgs().messageId);
  }

  @Test
  public void testNoWarningWhenColocationSatisfied() {
    ServiceHandler sparkSH = createServiceHandler("SPARK_ON_YARN",
        CdhReleases.CDH6_0_0, null);
    createRoleHandler(sparkSH, SPARKGW_RT, null);
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .services("HDFS", "HIVE", "SPARK_ON_YARN")
        .hostCount(1)
        .roles("spark_on_yarn1", "host1", SPARKGW_RT)
        .roles("hive1", "host1", MockTestCluster.HS2_RT,
            MockTestCluster.HMS_RT, HIVEGW_RT)
        .build();

    DbRole sparkGwRole = cluster.getRole("spark_on_yarn1", "host1", SPARKGW_RT);
    DbRole hiveGwRole = cluster.getRole("hive1", "host1", HIVEGW_RT);
    // Both gateways come back for host1, so the two are co-located and no validation is expected.
    Mockito.when(em.findRolesOnHosts(
        SPARKGW_RT, ImmutableList.of(cluster.getHost("host1").getName())))
        .thenReturn(ImmutableList.of(hiveGwRole, sparkGwRole));

    DbService spark = cluster.getService("spark_on_yarn1");

    SparkHiveGatewayValidator validator = new SparkHiveGatewayValidator();

    Collection<Validation> result = validator.validate(shr, ValidationContext.of(spark));
    Assert.assertEquals(0, result.size());
  }

  @Test
  public void testNoWarningWhenNoHive() {
    // No role handler is registered and no Hive service exists, so no lookup is stubbed and an
    // empty result is expected.
    createServiceHandler("SPARK_ON_YARN", CdhReleases.CDH6_0_0, null);
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .services("HDFS", "SPARK_ON_YARN")
        .build();

    DbService spark = cluster.getService("spark_on_yarn1");

    SparkHiveGatewayValidator validator = new SparkHiveGatewayValidator();

    Collection<Validation> result = validator.validate(shr, ValidationContext.of(spark));
    Assert.assertEquals(0, result.size());
  }
}
