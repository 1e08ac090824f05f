/*
 * Checks, for each service type and release, the exact set of service-level dependency parameters
 * that the handler's config spec reports. Each test looks up a handler by type name and release
 * from the registry `shr`, which comes from AbstractServiceTest. It then compares
 * `getServiceParams` for a release against an immutable set. Set equality ignores order but fails
 * on any extra or missing parameter. Several tests build the later expectation as the earlier set
 * plus one parameter, so they also show which dependency a release adds.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class StaticDependencyTest extends AbstractServiceTest {
    @Test
    public void testHdfsDependencies() {
        // At CDH 5.0.0, HDFS depends only on ZooKeeper.
        ServiceHandler sh = shr.get("HDFS", CdhReleases.CDH5_0_0);
        Assert.assertEquals(ImmutableSet.of(HdfsParams.ZOOKEEPER),
                sh.getConfigSpec().getServiceParams(CdhReleases.CDH5_0_0));
        sh = shr.get("HDFS", CdhReleases.CDH5_2_0);
        // From 5.2.0 the HDFS spec also reports the KMS connector, which is a CoreSettingsParams
        // constant rather than an HdfsParams one.
        Assert.assertEquals(ImmutableSet.of(HdfsParams.ZOOKEEPER, CoreSettingsParams.KMS_CONNECTOR),
                sh.getConfigSpec().getServiceParams(CdhReleases.CDH5_2_0));
    }

    @Test
    public void testMapReduceDependencies() {
        // Run against the lowest supported version.
        ServiceHandler sh = shr.get("MAPREDUCE", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
        Assert.assertEquals(ImmutableSet.of(MapReduceParams.DFS_CONNECTOR, MapReduceParams.ZOOKEEPER),
                sh.getConfigSpec().getServiceParams(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE));
    }

    @Test
    public void testZooKeeperDependencies() {
        // Run against the lowest supported version.
        ServiceHandler sh = shr.get("ZOOKEEPER", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
        // ZooKeeper has no service dependencies, so an empty set is expected.
        Assert.assertEquals(ImmutableSet.of(),
                sh.getConfigSpec().getServiceParams(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE));
    }

    @Test
    public void testHbaseDependencies() {
        // Run against the lowest supported version.
        ServiceHandler sh = shr.get("HBASE", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
        Assert.assertEquals(ImmutableSet.of(HbaseParams.DFS_CONNECTOR, HbaseParams.ZOOKEEPER),
                sh.getConfigSpec().getServiceParams(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE));
    }

    @Test
    public void testHueDependencies() {
        // Run against the lowest supported version.
        ServiceHandler sh = shr.get("HUE", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
        // The handler is fetched for the lowest supported release, but the params are requested
        // for CDH5_0_0, so this set describes 5.0.0; it includes SQOOP.
        Assert.assertEquals(
                ImmutableSet.of(HueParams.OOZIE, HueParams.HBASE, HueParams.IMPALA,
                        HueParams.HIVE, HueParams.HMS, HueParams.SQOOP, HueParams.SOLR,
                        HueParams.ZOOKEEPER), sh.getConfigSpec().getServiceParams(
                        CdhReleases.CDH5_0_0));
    }

    @Test
    public void testLatestHueDependencies() {
        // Run against the latest CDH6 release, which adds a Sentry dependency.
        ServiceHandler sh = shr.get("HUE", CdhReleases.LATEST_CDH6_RELEASE);
        // Compared with the 5.0.0 set, SQOOP is gone and SENTRY is present.
        Assert.assertEquals(ImmutableSet.of(HueParams.OOZIE,
                        HueParams.HBASE,
                        HueParams.IMPALA,
                        HueParams.HIVE,
                        HueParams.HMS,
                        HueParams.SOLR,
                        HueParams.SENTRY,
                        HueParams.ZOOKEEPER),
                sh.getConfigSpec().getServiceParams(CdhReleases.LATEST_CDH6_RELEASE));
    }

    @Test
    public void testOozieDependencies() {
        // Run against the lowest supported version.
        ServiceHandler sh = shr.get("OOZIE", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
        // As in the Hue test, the handler comes from the lowest supported release while the params
        // are requested for CDH5_0_0.
        Assert.assertEquals(ImmutableSet.of(OozieParams.MAPREDUCE_YARN, OozieParams.ZOOKEEPER),
                sh.getConfigSpec().getServiceParams(CdhReleases.CDH5_0_0));
    }

    @Test
    public void testImpalaDependencies() {
        // Run against the first release with Sentry, then against CDH 5.10 which adds Kudu.
        ServiceHandler sh = shr.get("IMPALA", SentryServiceHandler.SINCE);
        // The baseline is taken at `SentryServiceHandler.SINCE` and reused below. The raw `Set`
        // type lets it feed the untyped builder.
        Set cdhImpalaDependenciesWithSentry = ImmutableSet.of(ImpalaParams.DFS_CONNECTOR,
                        ImpalaParams.HBASE,
                        ImpalaParams.HIVE,
                        ImpalaParams.SENTRY,
                        ImpalaParams.YARN_FOR_RM,
                        ImpalaParams.ZOOKEEPER_FOR_LLAMA_HA);
        Assert.assertEquals(cdhImpalaDependenciesWithSentry,
                sh.getConfigSpec().getServiceParams(SentryServiceHandler.SINCE));
        sh = shr.get("IMPALA", CdhReleases.CDH5_10_0);
        // Expected at 5.10.0 is the Sentry-era baseline plus KUDU; insertion order in the builder
        // does not affect set equality.
        Assert.assertEquals(
                new ImmutableSet.Builder<>()
                        .addAll(cdhImpalaDependenciesWithSentry)
                        .add(ImpalaParams.KUDU)
                        .build(),
                sh.getConfigSpec().getServiceParams(CdhReleases.CDH5_10_0));
    }

    @Test
    public void testHiveDependencies() {
        // This is the Hive baseline at 5.0.0, without Sentry.
        Set cdh5HiveDependencies = ImmutableSet.of(HiveParams.MAPREDUCE_YARN,
                HiveParams.ZOOKEEPER, HiveParams.HBASE);
        ServiceHandler sh = shr.get("HIVE", CdhReleases.CDH5_0_0);
        Assert.assertEquals(cdh5HiveDependencies, sh.getConfigSpec().getServiceParams(CdhReleases.CDH5_0_0));
        // The Sentry dependency is added from the first release with Sentry.
        sh = shr.get("HIVE", SentryServiceHandler.SINCE);
        // From `SentryServiceHandler.SINCE`, Hive reports exactly the baseline plus SENTRY.
        Assert.assertEquals(
                new ImmutableSet.Builder<>()
                        .addAll(cdh5HiveDependencies)
                        .add(HiveParams.SENTRY)
                        .build(),
                sh.getConfigSpec().getServiceParams(SentryServiceHandler.SINCE));
    }

    @Test
    public void testHueDependenciesCDPD() {
        // CDH7 adds DFS and Atlas dependencies for Hue.
        ServiceHandler sh = shr.get("HUE", CdhReleases.CDH7_0_0);
        // Compared with the latest CDH6 set, CDH7 adds DFS_CONNECTOR and ATLAS and drops SENTRY;
        // SQOOP stays absent.
        Assert.assertEquals(
                ImmutableSet.of(HueParams.OOZIE, HueParams.HBASE, HueParams.IMPALA,
                        HueParams.HIVE, HueParams.HMS, HueParams.SOLR,
                        HueParams.ZOOKEEPER, HueParams.DFS_CONNECTOR, HueParams.ATLAS),
                sh.getConfigSpec().getServiceParams(CdhReleases.CDH7_0_0));
    }
}
