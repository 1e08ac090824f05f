/*
 * Builds a one-host CDH cluster with an HDFS service and a single DataNode that has one data
 * directory, then checks that a configured locked-memory limit appears both as a host memory
 * resource and as the memlock rlimit of that DataNode. setupHdfs fills the hdfs and dn fields, so
 * each test must call it before adding configs or calling verifyResources.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HdfsCachingConfigsTest extends MockBaseTest {

  private DbService hdfs;
  private DbRole dn;

  /**
   * Do the role setup.
   */
  private void setupHdfs(Release r) {
    DbCluster cluster = createCluster(1l, "cluster", r);
    DbHost host1 = createHost(10l, "h1", "h1", cluster);
    hdfs = createService(20l, "hdfs-1", "HDFS", cluster);
    dn = createRole(30l, HdfsServiceHandler.RoleNames.DATANODE.name(), host1, hdfs);
    createConfig(dn, HdfsParams.DFS_DATA_DIR_LIST,
                 ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/data/dn")));
  }
  /**
   * Verify that a configured caching memory limit shows up in the resources.
   */
  @Test
  public void testCachingEnabled() {
    setupHdfs(CdhReleases.CDH5_0_0);
    // 4 * 1024 * 1024 * 1024 = 4294967296 bytes (4 GiB); the L suffixes keep the product in long,
    // since it would overflow int.
    long maxLockedMemory = 4L * 1024L * 1024L * 1024L;
    createConfig(dn, HdfsParams.DFS_DATANODE_MAX_LOCKED_MEMORY, maxLockedMemory);
    verifyResources(maxLockedMemory);
  }

  /**
   * Check that the host resources and rlimits account for
   * hdfs caching configuration.
   * @param maxLockedMemory The amount of memory for caching; null means
   *                        that caching should be disabled.
   */
  private void verifyResources(Long maxLockedMemory) {
    DataNodeRoleHandler rh = (DataNodeRoleHandler) shr.getRoleHandler(dn);
    HostResources hr = rh.computeHostResources(dn);
    boolean found = false;
    for (HostResources.MemoryResource memRes : hr.getMemory()) {
      if (memRes.getDescription().equals(
          "Maximum Memory Used for Caching")) {
        // With a null limit, finding any caching resource fails here, so null asserts that none is
        // reported.
        assertNotNull("Found block cache resource when none expected", maxLockedMemory);
        assertFalse("Found duplicate block cache host resource", found);
        // The cast boxes the bytes so both sides compare as Long objects.
        assertEquals(maxLockedMemory, (Long) memRes.getBytes());
        found = true;
      }
    }
    // Absence is only an error when a limit was configured.
    if (null != maxLockedMemory) {
      assertTrue("No memlock host resource found", found);
    }

    found = false;
    for (ResourceUnion ru : rh.makeResources(dn, rh.prepareConfiguration(dn))) {
      if (ru.getRlimits() != null) {
        assertFalse("Found duplicate rlimits resource union", found);
        // With a null limit the memlock rlimit must itself be null, yet exactly one rlimits union
        // is still required below.
        assertEquals(maxLockedMemory, ru.getRlimits().getLimitMemlock());
        found = true;
      }
    }

    assertTrue("No rlimits resource found", found);
  }
}
