/*
 * Checks that services of a compute cluster pick up configs from the HDFS service of a separate
 * base cluster. The base HDFS gets RPC protection, data-transfer protection and a client
 * truststore location. The compute cluster is built with that HDFS as its base service, and
 * running the CONFIGURATION agenda group should produce exactly the expected rows.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;

/**
 * Tests the rules for services of a compute cluster that use base services.
 */
public class ComputeServiceTest extends RulesBaseTest {

  private Release release = CdhReleases.LATEST_CDH_RELEASE;
  private MockTestCluster baseCluster;
  private MockTestCluster computeCluster;

  @Test
  public void testBasic(){
    baseCluster = MockTestCluster
        .builder(this)
        .hostCount(1)
        .cdhVersion(release)
        .services("HDFS", "YARN")
        .build();

    DbService baseHdfs = baseCluster.getService("hdfs1");

    // Dummy configs only
    createConfig(baseHdfs, (ParamSpec) SecurityParams.RPC_PROTECTION,
        "privacy");
    // Given as an enum value, so the expected row below uses the param's config-file string form
    // of it.
    createConfig(baseHdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION,
        HdfsParams.DfsDataTransferProtection.PRIVACY);
    createConfig(baseHdfs, (ParamSpec) HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION,
        "/etc/foo.txt");

    // Compute spec
    computeCluster = MockTestCluster
        .builder(this)
        .hostCount(1)
        .cdhVersion(release)
        .services("HDFS", "YARN", "HIVE_ON_TEZ")
        .baseServices(baseCluster.getService("hdfs1"))
        .build();

    // Services are looked up by name in each cluster, so the compute cluster has its own hdfs1,
    // distinct from the base one.
    DbService computeHdfs = computeCluster.getService("hdfs1");
    DbService computeYarn = computeCluster.getService("yarn1");
    DbService computeHive = computeCluster.getService("hive_on_tez1");

    // Compute HDFS expects all three values, compute YARN only the truststore location, and the
    // Hive-on-Tez service nothing.
    Set<DbConfig> expectedConfigs = ImmutableSet.of(
        new DbConfig(computeYarn,
            HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION.getTemplateName(),
            "/etc/foo.txt"),
        new DbConfig(computeHdfs, SecurityParams.RPC_PROTECTION.getTemplateName(),
            "privacy"),
        new DbConfig(computeHdfs,
            HdfsParams.DFS_DATA_TRANSFER_PROTECTION.getTemplateName(),
            HdfsParams.DFS_DATA_TRANSFER_PROTECTION.toConfigFileString(HdfsParams.DfsDataTransferProtection.PRIVACY)),
        new DbConfig(computeHdfs,
            HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION.getTemplateName(),
            "/etc/foo.txt")
    );

    // Only HDFS and YARN get ServiceConfiguration facts; the Hive-on-Tez service is passed as a
    // plain fact.
    assertResultsStrict(
        ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION),
        shr,
        expectedConfigs,
        new ServiceConfiguration(computeHdfs),
        new ServiceConfiguration(computeYarn),
        computeHive);
  }
}
