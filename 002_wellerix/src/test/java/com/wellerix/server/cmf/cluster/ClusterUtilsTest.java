/*
 * Checks the static helpers of ClusterUtils against hosts, roles and services built in memory:
 * host ordering by RAM, the choice of mount points for data directories and the filters behind it,
 * MapReduce task counts, the NameNode heap recommendation and the Kerberos check. Each test starts
 * from 100 fresh hosts built by TestClusterSetupUtils. Most tests then overwrite the RAM, mount
 * points and filesystem info of a few of those hosts through setupHostMachine before calling the
 * method under test. Only the Kerberos test swaps in a mocked current entity manager, and it must
 * restore it.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test cases for {@link ClusterUtils}
 */
public class ClusterUtilsTest extends LicenseBaseTest {

  /**
   * Holds hosts h0 to h99 with ids 0 to 99; tests change its elements, and testHostSortByRam
   * reorders the first five entries in place.
   */
  private List<DbHost> hosts;

  @Before
  public void setupHosts() {
    // Rebuilt before every test, so changes made by one test never reach the next; each host gets
    // 2 GiB of RAM, four /data mount points and a heartbeat at the current time.
    hosts = TestClusterSetupUtils.setupHosts(100);
  }

  @Test
  public void testHostSortByRam() {
    // This overload keeps four cores and the four /data mount points, so RAM is the only thing
    // that differs among these hosts.
    DbHost hram0 = TestClusterSetupUtils.setupHostMachine(hosts.get(0),
        2000);

    DbHost hram1 = TestClusterSetupUtils.setupHostMachine(hosts.get(1),
        1000);

    DbHost hram2 = TestClusterSetupUtils.setupHostMachine(hosts.get(2),
        1000);

    DbHost hram3 = TestClusterSetupUtils.setupHostMachine(hosts.get(3),
        5000);

    DbHost hram4 = hosts.get(4);
    // Leaves host 4 with no RAM value, so the comparator's null case is exercised.
    hram4.setTotalPhysMemBytes(null);

    Comparator<DbHost> c = ClusterUtils.HOST_COMPARATOR;
    // The host with more RAM compares as smaller, so a sort puts the largest memory first: 2000
    // against 1000 gives -1.
    Assert.assertEquals(-1, c.compare(hram0, hram1));
    // Both hosts have 1000 bytes, yet -1 is expected rather than 0 for h1 against h2; the sorted
    // order asserted below depends on this tie break.
    Assert.assertEquals(-1, c.compare(hram1, hram2));
    Assert.assertEquals(1, c.compare(hram2, hram3));
    // Assert nulls go last
    Assert.assertEquals(1, c.compare(hram4, hram0));

    // Sorting the sublist reorders the shared list itself, which is why the assertion reads
    // hosts.subList again: 5000, 2000, 1000, 1000, then the null.
    Collections.sort(hosts.subList(0, 5), ClusterUtils.HOST_COMPARATOR);
    Assert.assertEquals(hosts.subList(0, 5),
        Lists.newArrayList(hram3, hram0, hram1, hram2, hram4));
  }

  @Test
  public void testGetMountPointsRoot() {

    // Insertion-ordered collections keep the mount points and their filesystem info in the same
    // order.
    Map<String, Long> mountPointAvailSpaceMap = Maps.newLinkedHashMap();
    List<FilesystemInfo> fiList = Lists.newLinkedList();

    mountPointAvailSpaceMap.put("/", 1000L);
    FilesystemInfo root = new FilesystemInfo();
    root.setName("/dev/sda");
    root.setMountPoint("/");
    root.setTotalSpaceBytes(123456L);
    fiList.add(root);

    DbHost h0 =
        TestClusterSetupUtils.setupHostMachine(hosts.get(0), 1000, 4,
            mountPointAvailSpaceMap, fiList);

    // A host whose only mount is root must still offer "/" for data directories.
    Assert.assertEquals("/", ClusterUtils.getMountPointsForDataDirs(h0).get(0));

  }

  @Test
  public void testGetMountPointBasic() {

    Map<String, Long> mountPointAvailSpaceMap = Maps.newLinkedHashMap();
    List<FilesystemInfo> fiList = Lists.newLinkedList();

    for (int i = 1; i < 5; i++) {
      FilesystemInfo f = new FilesystemInfo();
      f.setName("/dev/sda" + i);
      // Total space rises with i, from 123457 to 123460, while every mount point has the same
      // 12345 bytes available.
      f.setTotalSpaceBytes(123456L + i);
      f.setMountPoint("/data/" + i);
      mountPointAvailSpaceMap.put(f.getMountPoint(), 12345L);
      fiList.add(f);
    }

    DbHost h1 =
        TestClusterSetupUtils.setupHostMachine(hosts.get(1), 1000, 4,
            mountPointAvailSpaceMap, fiList);
    List<String> mps = Lists.newArrayList();
    mps.addAll(mountPointAvailSpaceMap.keySet());
    // The expected order is the reverse of insertion, which is also the order of largest total
    // space first.
    Collections.reverse(mps);

    Assert.assertEquals(mps, ClusterUtils.getMountPointsForDataDirs(h1));

  }

  @Test
  public void testGetMountPointExcludes() {

    Map<String, Long> mountPointAvailSpaceMap = Maps.newLinkedHashMap();

    mountPointAvailSpaceMap.put("/boot", 1000L);
    mountPointAvailSpaceMap.put("/var/lib", 1000L);
    mountPointAvailSpaceMap.put("/var/cache", 1000L);
    mountPointAvailSpaceMap.put("/var", 1000L);

    mountPointAvailSpaceMap.put("/data/1", 1000L);
    mountPointAvailSpaceMap.put("/data/2", 1000L);

    // This overload builds the filesystem info itself, one /dev/sdaN of 12345678 bytes per mount
    // point, so only the paths decide the result.
    DbHost h2 =
        TestClusterSetupUtils.setupHostMachine(hosts.get(2), 1000, 4,
            mountPointAvailSpaceMap);

    // /boot is removed by name, and the /var paths drop out because /data mounts are present.
    Assert.assertEquals(Lists.newArrayList("/data/1", "/data/2"),
        ClusterUtils.getMountPointsForDataDirs(h2));

  }

  @Test
  public void testGetMountPointExcludeSmallAvailSpace() {

    Map<String, Long> mountPointAvailSpaceMap = Maps.newLinkedHashMap();
    List<FilesystemInfo> fiList = Lists.newLinkedList();

    mountPointAvailSpaceMap.put("/var/lib", 1000L);
    mountPointAvailSpaceMap.put("/var", 1500L);
    mountPointAvailSpaceMap.put("/boot", 2000L);

    mountPointAvailSpaceMap.put("/data/1", 1500L);
    // 9 available bytes falls below the size cut, while 1500 on /data/1 passes.
    mountPointAvailSpaceMap.put("/data/2", 9L);

    int index = 0;

    for (String mp : mountPointAvailSpaceMap.keySet()) {
      index++;
      FilesystemInfo f = new FilesystemInfo();
      f.setName("/dev/sda" + index);
      f.setTotalSpaceBytes(12345678L);
      f.setMountPoint(mp);
      fiList.add(f);
    }

    DbHost h1 =
        TestClusterSetupUtils.setupHostMachine(hosts.get(1), 1000, 4,
            mountPointAvailSpaceMap, fiList);
    Assert.assertEquals(Lists.newArrayList("/data/1"),
        ClusterUtils.getMountPointsForDataDirs(h1));

  }

  @Test
  public void testGetMountPointAllIneligible() {

    Map<String, Long> mountPointAvailSpaceMap = Maps.newLinkedHashMap();
    List<FilesystemInfo> fiList = Lists.newLinkedList();

    mountPointAvailSpaceMap.put("/home", 1000L);
    mountPointAvailSpaceMap.put("/usr", 1500L);
    mountPointAvailSpaceMap.put("/boot", 2000L);
    mountPointAvailSpaceMap.put("/tmp", 1500L);

    int index = 0;

    for (String mp : mountPointAvailSpaceMap.keySet()) {
      index++;
      FilesystemInfo f = new FilesystemInfo();
      f.setName("/dev/sda" + index);
      f.setTotalSpaceBytes(12345678L);
      f.setMountPoint(mp);
      fiList.add(f);
    }

    DbHost h1 =
        TestClusterSetupUtils.setupHostMachine(hosts.get(1), 1000, 4,
            mountPointAvailSpaceMap, fiList);
    // Every mount point here is removed by name, so the expected result is the single default path
    // /data rather than an empty list.
    Assert.assertEquals(Lists.newArrayList("/data"),
        ClusterUtils.getMountPointsForDataDirs(h1));

  }

  @Test
  public void testFilterOutMountPointsByName() {
    List<String> mountpoints = Lists.newLinkedList();
    mountpoints.add("/var/lib");
    mountpoints.add("/");
    mountpoints.add("/boot");
    mountpoints.add("/var");
    mountpoints.add("/var/logs");
    mountpoints.add("/data/1");
    mountpoints.add("/data/2");
    mountpoints.add("/usr");
    mountpoints.add("/tmp");
    mountpoints.add("/home");
    mountpoints.add("/media");
    mountpoints.add("/var/run");
    mountpoints.add("/dev");

    mountpoints = ClusterUtils.filterOutMountPointsByName(mountpoints);
    // The survivors keep their input order; /boot, /usr, /tmp, /home, /media, /dev, /var/logs and
    // /var/run are removed.
    Assert.assertEquals(Lists.newArrayList("/var/lib", "/", "/var", "/data/1", "/data/2"), mountpoints);

  }

  @Test
  public void testFilterOutUnnecessaryMountPoints() {
    List<String> mountpoints = Lists.newLinkedList();
    mountpoints.add("/var/lib");
    mountpoints.add("/data/1");
    mountpoints.add("/");
    mountpoints.add("/var");
    mountpoints.add("/data/2");

    mountpoints = ClusterUtils.filterOutUnnecessaryMountPoints(mountpoints);
    // When /data mounts exist, /var/lib, / and /var are all dropped and the two /data paths keep
    // their order.
    Assert.assertEquals(Lists.newArrayList("/data/1", "/data/2"), mountpoints);
  }

  @Test
  public void testFilterOutUnnecessaryMountPointsAllInvalid() {
    List<String> mountpoints = Lists.newLinkedList();
    mountpoints.add("/var/lib");
    mountpoints.add("/");
    mountpoints.add("/var");

    mountpoints = ClusterUtils.filterOutUnnecessaryMountPoints(mountpoints);
    // With no /data mounts, /var/lib alone is kept; root and /var are still dropped.
    Assert.assertEquals(Lists.newArrayList("/var/lib"), mountpoints);
  }

  @Test
  public void testFilterOuMountPointsBySize() {
    Map<String, Long> mountPointAvailSpaceMap = Maps.newLinkedHashMap();
    mountPointAvailSpaceMap.put("/data/1", 1500L);
    mountPointAvailSpaceMap.put("/data/2", 150L);
    mountPointAvailSpaceMap.put("/data/3", 2500L);
    mountPointAvailSpaceMap.put("/data/4", 9L);
    mountPointAvailSpaceMap.put("/data/5", 24L);

    List<String> mountPointsSortedByTotalSpace = Lists.newArrayList("/data/1",
        "/data/2", "/data/3", "/data/4", "/data/5");

    // Only /data/4 with 9 bytes is removed, while 24 bytes on /data/5 passes, so the cut lies
    // between those two values; the order is unchanged.
    Assert.assertEquals(
        Lists.newArrayList("/data/1", "/data/2", "/data/3", "/data/5"),
        ClusterUtils.filterOutMountPointsBySize(mountPointsSortedByTotalSpace,
            mountPointAvailSpaceMap));
  }

  @Test
  public void testGetMRTaskChildren() {
    DbService mr =
        new DbService("mapreduce1", "MAPREDUCE");
    DbRole ttRole =
        DbTestUtils.createRole("tasktracker", hosts.get(0),
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), mr);
    ttRole.setId(1L);
    mr.addRole(ttRole);

    // With no configs set, the count equals the sum of the default map and reduce slot maxima for
    // the service version.
    Assert.assertEquals(
        MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM.getDefaultValue(mr
            .getServiceVersion())
            + MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM
                .getDefaultValue(mr.getServiceVersion()),
        ClusterUtils.getMRTaskChildren(ttRole));
    // set the mapper and reducer configs for the TT
    DbConfig mapTasks =
        new DbConfig(ttRole, MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM
            .getTemplateName(), "5");
    DbConfig reduceTasks =
        new DbConfig(ttRole, MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM
            .getTemplateName(), "7");
    // The configs are added to the service but name the TaskTracker role, and they must be picked
    // up for that role: 5 + 7 = 12.
    mr.addConfig(mapTasks);
    mr.addConfig(reduceTasks);

    // make sure that they are used
    Assert.assertEquals(5 + 7, ClusterUtils.getMRTaskChildren(ttRole));
  }

  /**
   * TaskTracker i gets exactly i reduce slots, so the service totals numTTs*(numTTs-1)/2 slots;
   * numTTs may not exceed the 100 hosts.
   */
  private DbService setTTReduceTasks(int numTTs) {
    Preconditions.checkArgument(numTTs <= hosts.size());
    DbService mr =
        new DbService("mapreduce1", "MAPREDUCE");
    // create the TT roles on each of the nodes
    for (int i = 0; i < numTTs; i++) {
      DbRole ttRole =
          DbTestUtils.createRole("tasktracker" + i, hosts.get(i),
              MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), mr);
      ttRole.setId((long) i);
      mr.addRole(ttRole);
      // set the reduce configs for the TT
      DbConfig reduceSlotsConfig =
          new DbConfig(ttRole, MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM
              .getTemplateName(), (String.valueOf(i)));
      mr.addConfig(reduceSlotsConfig);
    }
    return mr;
  }

  @Test
  public void testGetMRTasksMinimum() {
    // create the MR service without any TTs
    DbService mr =
        new DbService("mapreduce1", "MAPREDUCE");
    // With no TaskTrackers, and so no reduce slots, the recommendation is still 1.
    Assert.assertEquals(1L, ClusterUtils.computeRecommendedMRTasks(mr));
  }

  @Test
  public void testGetMRTasks5() {
    DbService mr = setTTReduceTasks(5);
    // 5 TaskTrackers give 0+1+2+3+4 = 10 reduce slots, and the expected 5 is half of that.
    Assert.assertEquals(5L, ClusterUtils.computeRecommendedMRTasks(mr));
  }

  @Test
  public void testGetMRTasks30() {
    DbService mr = setTTReduceTasks(30);
    // 30 TaskTrackers give 435 reduce slots, and the expected 217 is half of that rounded down.
    Assert.assertEquals(217L, ClusterUtils.computeRecommendedMRTasks(mr));
  }

  @Test
  public void testGetNNHeapSize() {
    DbCluster cluster = new DbCluster("nnHeapSizeCluster1", 4L);
    DbService hdfs = new DbService(cluster, "hdfs1", "HDFS");
    // Five slaves each get 1048576 bytes, split as 262144 over four /data mounts; this is small
    // enough that the default NameNode heap is expected.
    hdfs = TestClusterSetupUtils.setupSlaves(hosts, 0, 5, 1048576L, hdfs);
    Assert.assertEquals(HdfsParams.NAMENODE_HEAPSIZE
        .getDefaultValue(hdfs.getServiceVersion()).longValue(),
        ClusterUtils.computeRecommendedNNHeapSize(hdfs));

    // Each case uses a new cluster and service, so roles don't pile up, but host 0 is reused and
    // overwritten each time.
    cluster = new DbCluster("nnHeapSizeCluster2", 4L);
    // The int product 128 * 1048576 = 134217728 fits before the long multiply, so one slave holds
    // 134217728000000 bytes; the expected heap is 4294967296 bytes, which is 4 GiB.
    hdfs =
        TestClusterSetupUtils.setupSlaves(hosts, 0, 1,
            128 * 1048576 * 1000000L, new DbService(cluster, "hdfs2",
                "HDFS"));
    Assert.assertEquals(4294967296L,
        ClusterUtils.computeRecommendedNNHeapSize(hdfs));

    cluster = new DbCluster("nnHeapSizeCluster3", 4L);
    // Doubling the disk space leaves the expected heap at 4294967296, so between these two inputs
    // the recommendation does not grow past that figure.
    hdfs =
        TestClusterSetupUtils.setupSlaves(hosts, 0, 1,
            256 * 1048576 * 1000000L, new DbService(cluster, "hdfs3",
                "HDFS"));
    Assert.assertEquals(4294967296L,
        ClusterUtils.computeRecommendedNNHeapSize(hdfs));
  }

  @Test 
  public void testIsKerberosEnabled() {
    DbCluster cluster = new DbCluster("testcluster1", 5L);
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    ClusterHandler clusterHandler = Mockito.mock(ClusterHandler.class);
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    try {
      // The stubs below match only when the mock em is the argument, so the check must pass in the
      // current entity manager.
      CmfEntityManager.setCurrentCmfEntityManager(em);

      Mockito.when(shr.get(cluster)).thenReturn(clusterHandler);

      Mockito.when(clusterHandler.requiresCredentials(shr, em, cluster)).thenReturn(false);
      Assert.assertFalse(ClusterUtils.isKerberosEnabled(cluster, shr));

      // A second stubbing with the same arguments replaces the first answer, so one mock covers
      // both outcomes.
      Mockito.when(clusterHandler.requiresCredentials(shr, em, cluster)).thenReturn(true);
      Assert.assertTrue(ClusterUtils.isKerberosEnabled(cluster, shr));
    } finally {
      // TestClusterSetupUtils.setupHosts reads the current entity manager when it is given none.
      // Without this reset, a leftover mock would be used by the setup of later tests.
      CmfEntityManager.setCurrentCmfEntityManager(null);
    }
  }
}
