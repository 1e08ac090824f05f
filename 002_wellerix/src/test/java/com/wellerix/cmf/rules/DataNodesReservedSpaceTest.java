/*
 * Checks that the rules derive the DataNode reserved-space config from the largest mount point on
 * the host. runTest gives one host a heartbeat reporting the given mount point sizes, inserts an
 * HDFS service and one DataNode role, and fires aggregation then configuration. It expects exactly
 * one reserved-space config, scoped to the DataNode's role config group and the HDFS service,
 * whose value equals computeDataNodeReservedSpace of the largest size. The four tests differ only
 * in the sizes.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class DataNodesReservedSpaceTest extends BaseTest {

  // a tenth of the disk, capped at 10 GiB
  private long computeDataNodeReservedSpace(Long totalSpace) {
    // Integer division truncates: a 4294967296-byte disk gives 429496729, while a
    // 150323855360-byte disk gives 15032385536, which the cap reduces to 10737418240.
    return Math.min(totalSpace / 10, 10737418240L);
  }

  private void runTest(List<Long> mpTotalSpace) {
    RulesEngine rulesEngine = sdp.getRulesEngine();
    RulesEngine.RulesSession session = rulesEngine.begin();
    try {
      session.enableLogging(RulesTestUtils.constructLogFileName(getClass(),
          testName.getMethodName()));
      List<DbHost> hosts = TestClusterSetupUtils.setupHosts(1);
      // set up cluster
      session.setGlobal("shr", shr);
      // The cluster is built with a plain numeric version, 4L, rather than a Release constant.
      DbCluster clusterV4 = new DbCluster("default4", 4L);
      DbService hdfs = RulesTestUtils.createService(
          shr, clusterV4, "hdfs1", "HDFS");
      session.insert(hdfs);
      session.insert(new ServiceConfiguration(hdfs));

      DbHost host = Iterables.getOnlyElement(hosts);
      DbHostHeartbeat heartbeat = host.getHeartbeat();
      List<FilesystemInfo> filesystemInfos =
          heartbeat.getHostStatus().getFilesystemInfo();
      Map<String, Long> mountpointAvailableSpaceBytes
          = heartbeat.getHostStats().getMountpointAvailableSpaceBytes();
      filesystemInfos.clear();
      mountpointAvailableSpaceBytes.clear();
      // Mount points are named /data/1, /data/2 and so on in list order, with available space set
      // equal to total.
      for (int i = 1; i <= mpTotalSpace.size(); ++i) {
        FilesystemInfo fsInfo = new FilesystemInfo();
        String mp = "/data/" + i;
        fsInfo.setName(mp);
        fsInfo.setMountPoint(mp);
        fsInfo.setTotalSpaceBytes(mpTotalSpace.get(i - 1));
        filesystemInfos.add(fsInfo);
        mountpointAvailableSpaceBytes.put(
          fsInfo.getMountPoint(), fsInfo.getTotalSpaceBytes());
      }
      session.insert(heartbeat);
      session.insert(host);

      // setup role
      DbRole dn = DbTestUtils.createRole("dn" + host.getId(), host,
          HdfsServiceHandler.RoleNames.DATANODE.name(), hdfs);
      session.insert(dn);

      session.fireRules(RulesEngine.AgendaGroup.AGGREGATION);
      session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);

      // collect all DataNode reserved space configs
      Set<DbConfig> desiredConfigs = Sets.newHashSet();
      for (DbConfig c : session.findAllConfigs()) {
        if (HdfsParams.DATANODE_RESERVED_SPACE.getTemplateName().equals(c.getAttr())) {
          desiredConfigs.add(c);
        }
      }

      Assert.assertEquals(1, desiredConfigs.size());
      DbConfig c = Iterables.getOnlyElement(desiredConfigs);
      Assert.assertEquals(Enums.ConfigScope.ROLE_CONFIG_GROUP, c.getConfigScope());
      Assert.assertEquals(dn.getRoleConfigGroup(), c.getRoleConfigGroup());
      Assert.assertEquals(hdfs, c.getService());
      // Only the largest mount point matters for the expected value; the reported value is parsed
      // as a long before comparing.
      long maxTotalSpace = Collections.max(mpTotalSpace);
      Assert.assertEquals(computeDataNodeReservedSpace(maxTotalSpace), Long.parseLong(c.getValue()));
    } finally {
      session.dispose();
    }
  }

  @Test
  public void testSameDiskSize() {
    // Four 1073741824-byte disks give an expected 107374182, well under the cap.
    List<Long> mpTotalSpace = ImmutableList.of(1073741824L, 1073741824L,
        1073741824L, 1073741824L);
    runTest(mpTotalSpace);
  }

  @Test
  public void testReservedSpaceGreaterThan10GB() {
    // The largest disk, 150323855360 bytes, gives 15032385536, so the 10 GiB cap applies.
    List<Long> mpTotalSpace = ImmutableList.of(139586437120L, 128849018880L,
        118111600640L, 150323855360L);
    runTest(mpTotalSpace);
  }

  @Test
  public void testReservedSpaceLessThan10GB() {
    // The largest disk, 4294967296 bytes, gives 429496729, below the cap.
    List<Long> mpTotalSpace = ImmutableList.of(3221225472L, 2147483648L,
        1073741824L, 4294967296L);
    runTest(mpTotalSpace);
  }

  @Test
  public void testMixedBag() {
    // The largest disk, 139586437120 bytes, gives 13958643712, so the cap applies even though two
    // disks alone would stay under it.
    List<Long> mpTotalSpace = ImmutableList.of(139586437120L, 12884901888L,
        118111600640L, 15032385536L);
    runTest(mpTotalSpace);
  }
}
