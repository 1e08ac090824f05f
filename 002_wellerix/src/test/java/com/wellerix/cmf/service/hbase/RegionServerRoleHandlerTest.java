/*
 * Tests how RegionServerRoleHandler computes MaxDirectMemorySize for a region server role, and
 * what it puts in the role's environment, using mock entities. Before each test, setupCluster
 * builds a CDH 5.10 cluster with one HBase service, host and region server role. runTest writes
 * only its non-null bucket cache and short-circuit settings onto that role, then compares the
 * computed size with the expected one. In the cases shown, an offheap engine yields a fixed 1 GiB
 * plus the bucket cache size, a null or file engine yields 0, and a CDH 5.8 cluster yields null.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RegionServerRoleHandlerTest extends MockBaseTest {

  private DbRole rsRole;

  @Before
  public void setupCluster() {
    DbCluster cluster = createCluster(1L, "cluster", CdhReleases.CDH5_10_0);
    DbService hbaseService = createService(8L, "hbase1", "HBASE", cluster);
    DbHost host = createHost(1L, "hostId", "hostName", cluster);
    rsRole = createRole(9L, "rs1", HbaseServiceHandler.RoleNames.REGIONSERVER.name(),
        host, hbaseService);
  }

  /**
   * Each non-null argument becomes a config on rsRole, and a null argument leaves that parameter
   * at its default.
   */
  private void runTest(String ioEngine, Long bucketCacheSize, Boolean shortCircuitReadsEnabled,
      Long maxDirectedMemorySizeExpected) {
    if (ioEngine != null) {
      createConfig(rsRole, HbaseParams.HBASE_BUCKETCACHE_IOENGINE, ioEngine);
    }
    if (bucketCacheSize != null) {
      createConfig(rsRole, HbaseParams.HBASE_BUCKETCACHE_SIZE, bucketCacheSize);
    }
    if (shortCircuitReadsEnabled != null) {
      createConfig(rsRole, HdfsParams.HDFS_CLIENT_DFS_CLIENT_READ_SHORTCIRCUIT,
          shortCircuitReadsEnabled);
    }

    Long computed = null;
    // The checked ParamParseException is rethrown unchecked so that the test fails with it as the
    // cause.
    try {
      computed = RegionServerRoleHandler.getComputedMaxDirectMemorySize(rsRole);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // The values compare as Long objects, so an expected null matches only a null result.
    Assert.assertEquals("Unexpected computation for MaxDirectMemorySize",
        maxDirectedMemorySizeExpected, computed);
  }

  @Test
  public void checkDefaultValues() {
    // With no configs on this release the result is 0, not null.
    runTest(null, null, null, 0L);
  }


  @Test
  public void bucketCacheIncludedInDirectMemory() {
    // 64 MiB times 16 is 1,073,741,824 bytes (1 GiB), the fixed part of every offheap expectation.
    Long buffer = 64 * 1024 * 1024 * 16L;
    // The bucket cache size is in MB: 1024 adds 1024*1024*1024 bytes, so the total is 2 GiB.
    // Short-circuit false and true give the same value.
    runTest("offheap", 1024L, false, buffer + 1024 * 1024 * 1024L);
    runTest("offheap", 1024L, true, buffer + 1024 * 1024 * 1024L);
    // 2048 MB adds 2 GiB on top of the 1 GiB buffer, for 3 GiB in total.
    runTest("offheap", 2048L, true, buffer + 1024 * 1024 * 2048L);
  }

  @Test
  public void ioengineNull() {
    // Does not impact the MaxDirectMemorySize computation.
    runTest(null, 1024L, false, 0L);
    runTest(null, 1024L, true, 0L);
  }

  @Test
  public void ioengineFile() {
    // Does not impact the MaxDirectMemorySize computation.
    runTest("file:/foo", 1024L, true, 0L);
    runTest("file:/foo", 1024L, false, 0L);
  }

  @Test
  public void trustStoreInRegionServerOpts() {
    createConfig(rsRole, HbaseParams.HBASE_REGIONSERVER_TRUSTSTORE_FILE, "/etc/trust.jks");
    RegionServerRoleHandler rh = (RegionServerRoleHandler) shr.getRoleHandler(rsRole);
    // The environment is built from the role's effective configs, including the truststore file
    // set above.
    Map<String, String> env = rh.getEnvironmentForConcreteRole(rsRole,
        HandlerUtil.getConfigs(sdp, rsRole.getService(), rsRole, rh));
    // The truststore path must appear as a -D system property at the end of
    // HBASE_REGIONSERVER_OPTS.
    Assert.assertTrue(env.get("HBASE_REGIONSERVER_OPTS")
        .endsWith(" -Djavax.net.ssl.trustStore=/etc/trust.jks"));
  }

  @Test
  public void notSupportedBefore_5_9_0() {
    // rsRole is replaced by a role on a CDH 5.8 cluster, so runTest below acts on this role.
    DbCluster cluster = createCluster(11L, "cluster2", CdhReleases.CDH5_8_0);
    DbService hbaseService = createService(18L, "hbase2", "HBASE", cluster);
    DbHost host = createHost(11L, "hostId2", "hostName2", cluster);
    rsRole = createRole(19L, "rs2", HbaseServiceHandler.RoleNames.REGIONSERVER.name(),
        host, hbaseService);

    runTest(null, null, null, null);
    // Even with an offheap bucket cache the result is null on this release, unlike on 5.10.
    runTest("offheap", 1024L, true, null);
  }
}
