/*
 * Builds a one-host mock cluster with HDFS, MapReduce and Hive, gives MapReduce and Hive explicit
 * Kerberos principals, and enables Kerberos on HDFS. It stubs the dependent-service lookup so HDFS
 * reports mapreduce1 and hive1, then expects a single "fooProperty" config listing users for
 * MAPREDUCE, HIVE and OOZIE.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests the {@link DependentHadoopUserEvaluator}.
 */
public class DependentHadoopUserEvaluatorTest extends MockBaseTest {

  @Test
  public void test() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    MockTestCluster testCluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH5_RELEASE)
        .hostCount(1)
        .services("HDFS", "MAPREDUCE", "HIVE")
        .roles("hdfs1", "host1", "NAMENODE")
        .build();

    // set explicit kerberos principals for the dependent services
    DbService mr = testCluster.getService("mapreduce1");
    // This principal, not a default, is expected to appear as "mrfoo" in the result.
    createConfig(mr, MapReduceParams.MAPREDUCE_KERBEROS_PRINC, "mrfoo");

    DbService hive = testCluster.getService("hive1");
    createConfig(hive, HiveParams.HIVE_KERBEROS_PRINC, "hivefoo");

    DependentHadoopUserEvaluator eval = new DependentHadoopUserEvaluator(null, "fooProperty",
        ImmutableSet.of("MAPREDUCE", "HIVE", "OOZIE"));

    DbService hdfs = testCluster.getService("hdfs1");
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    
    // stub the dependent services of HDFS
    Mockito.when(ch.getDependentServicesOfType(em, hdfs, "MAPREDUCE", false, false))
        .thenReturn(Lists.newArrayList(mr));
    Mockito.when(ch.getDependentServicesOfType(em, hdfs, "HIVE", false, false))
        .thenReturn(Lists.newArrayList(hive));

    DbRole nn = Iterables.getOnlyElement(hdfs.getRolesWithType("NAMENODE"));
    List<EvaluatedConfig> ecs = eval.evaluateConfig(ConfigEvaluationContext.of(sdp,hdfs, nn, shr.getRoleHandler(nn)));
    Assert.assertEquals(1, ecs.size());
    Assert.assertEquals("fooProperty", ecs.get(0).getName());
    // "oozie" is expected even though no Oozie service exists, and the three users are expected in
    // alphabetical order, not the order of the type set.
    Assert.assertEquals("hivefoo,mrfoo,oozie", ecs.get(0).getValue());
  }
}
