/*
 * Drives RefreshConfigListener against mocked handlers and counts how often it asks the NameNode
 * handler to refresh config files or dynamic resources. setup builds an in-memory HDFS service
 * with four NameNodes and one SecondaryNameNode spread over three role config groups. nn1, nn2 and
 * snn1 each get a running process named "foo", and the mocked NameNode handler stubs its process
 * name as "foo" and bumps a counter on each refresh call. runTest fires changes at role, group,
 * service and dependent-service level and checks the running total, while
 * testFilterGroupsCorrectly checks that a change in a SecondaryNameNode group triggers nothing.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

/**
 * RefreshConfigListener tests with
 * {@link ServiceHandlerRegistry},
 * {@link ServiceHandler}, {@link RoleHandler},
 * etc mocked out.
 */
@RunWith(MockitoJUnitRunner.class)
public class RefreshConfigListenerTest {
  @Mock private HdfsServiceHandler mockSH;
  @Mock private NameNodeRoleHandler mockNNH;
  @Mock private ServiceHandlerRegistry shr;
  @Mock private ZooKeeperServiceHandler mockZKH;
  @Mock private ConfigSpec mockConfigSpec;

  /**
   * This is kept as a field because testFilterGroupsCorrectly registers its listener on exactly
   * this spec instance.
   */
  private NumericParamSpec cpuShares;

  private DbCluster cluster;
  private DbService hdfs;
  private DbHost host;
  private DbRole nn1;
  private DbRole nn2;
  private DbRole nn3;
  private DbRole nn4;
  private DbRole snn1;
  private DbRoleConfigGroup rcg1;
  private DbRoleConfigGroup rcg2;
  private DbRoleConfigGroup rcg3;

  private DbService zookeeper;

  /**
   * These counters are bumped only by the doAnswer stubs in setup. runTest treats one as the
   * counter that must move and the other as the one that must stay at 0.
   */
  private AtomicInteger numGenConfigs = new AtomicInteger();
  private AtomicInteger numMakeResources = new AtomicInteger();

  @Before
  public void setup() {
    cluster = new DbCluster("cluster", 4L);
    hdfs = new DbService(cluster, "hdfs", "HDFS");
    zookeeper = new DbService(cluster, "zookeeper", "ZOOKEEPER");
    host = new DbHost("foo", "foo", "1.2.3.4", "/foo");

    rcg1 = new DbRoleConfigGroup(HdfsServiceHandler.RoleNames.NAMENODE.name(), "nn-rcg1");
    rcg2 = new DbRoleConfigGroup(HdfsServiceHandler.RoleNames.NAMENODE.name(), "nn-rcg2");
    rcg3 = new DbRoleConfigGroup(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), "snn-rcg1");

    hdfs.addRoleConfigGroup(rcg1);
    hdfs.addRoleConfigGroup(rcg2);
    hdfs.addRoleConfigGroup(rcg3);

    nn1 = new DbRole("nn1", HdfsServiceHandler.RoleNames.NAMENODE.name());
    nn2 = new DbRole("nn2", HdfsServiceHandler.RoleNames.NAMENODE.name());
    nn3 = new DbRole("nn3", HdfsServiceHandler.RoleNames.NAMENODE.name());
    nn4 = new DbRole("nn4", HdfsServiceHandler.RoleNames.NAMENODE.name());
    snn1 = new DbRole("snn1", HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name());
    host.addRole(nn1);
    host.addRole(nn2);
    // nn3 doesn't have a process, so it shouldn't do anything.
    host.addRole(nn3);
    // nn4 joins rcg2 but never gets a process, so the count totals below show it adds no refresh.
    host.addRole(nn4);
    host.addRole(snn1);

    rcg1.addRole(nn1);
    rcg2.addRole(nn2);
    rcg1.addRole(nn3);
    rcg2.addRole(nn4);
    rcg3.addRole(snn1);

    DbProcess nn1_foo = new DbProcess("foo");
    // A running process named "foo" matches the name stubbed for makeProcessName. In the totals
    // checked by runTest, nn1 and nn2 are the NameNodes that count.
    nn1_foo.setRunningWithGeneration(true);
    nn1.addProcess(nn1_foo);

    DbProcess nn2_foo = new DbProcess("foo");
    nn2_foo.setRunningWithGeneration(true);
    nn2.addProcess(nn2_foo);

    // nn3's process is named "bar", not the stubbed "foo". This is why nn3 adds nothing when rcg1
    // or the whole service changes.
    nn3.addProcess(new DbProcess("bar")); // process doesn't exist so nothing should happen.

    DbProcess snn1_foo = new DbProcess("foo");
    snn1_foo.setRunningWithGeneration(true);
    snn1.addProcess(snn1_foo);

    // The resource-management params are added to the NameNode config spec next to the NameNode
    // params. This lets a listener built on cpuShares find that param in the role spec.
    cpuShares = ResourceManagementParams.cpuShares().build();

    Set<ParamSpec<?>> rmParams = ImmutableSet.<ParamSpec<?>>of(
          cpuShares,
          ResourceManagementParams.ioWeight().build(),
          ResourceManagementParams.memoryHardLimit().build(),
          ResourceManagementParams.memorySoftLimit().build());

    // a config spec with some random config params.
    ConfigSpec roleCs = new ConfigSpecImpl(
        ImmutableSet.<ParamSpec<?>>copyOf(
            Iterables.concat(HdfsParams.NAMENODE_PARAMS, rmParams)),
        ImmutableSet.<ConfigFileGenerator>of(),
        CdhReleases.CDH4_0_0);

    ConfigSpec serviceCs = new ConfigSpecImpl(
        HdfsParams.SERVICE_PARAMS,
        ImmutableSet.<ConfigFileGenerator>of(),
        CdhReleases.CDH4_0_0);

    doReturn(HdfsServiceHandler.RoleNames.NAMENODE).when(mockNNH).getRoleTypeEnum();
    when(mockNNH.makeProcessName((DbRole)anyObject())).thenReturn("foo");
    // The stub does no real work; each call only adds one to numGenConfigs, so the test sees how
    // many config-file refreshes were requested.
    doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        numGenConfigs.incrementAndGet();
        return null;
      }
    }).when(mockNNH).updateRefreshableConfigFiles((DbRole)anyObject(),
        (byte[])anyObject());
    // This stub does the same counting for dynamic-resource refreshes, using numMakeResources.
    doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        numMakeResources.incrementAndGet();
        return null;
      }
    }).when(mockNNH).updateDynamicResources(
        (DbRole)anyObject(), (Map<String, Object>) anyObject());
    when(mockSH.getVersion()).thenReturn(CdhReleases.CDH4_0_0);
    when(mockZKH.getVersion()).thenReturn(CdhReleases.CDH4_0_0);
    when(mockNNH.getConfigSpec()).thenReturn(roleCs);
    when(mockNNH.getServiceHandler()).thenReturn(mockSH);
    // This chained stub works only because the line before already makes getServiceHandler return
    // mockSH, so the two lines must stay in this order.
    when(mockNNH.getServiceHandler().getConfigSpec()).thenReturn(serviceCs);
    when(mockNNH.getServiceHandler().getServiceType()).thenReturn(
        "HDFS");
    when(mockNNH.getRoleName()).thenReturn(HdfsServiceHandler.RoleNames.NAMENODE.name());
    when(mockZKH.getServiceType()).thenReturn("ZOOKEEPER");
    when(mockZKH.getConfigSpec()).thenReturn(mockConfigSpec);
    // As above, this depends on the previous line making getConfigSpec return mockConfigSpec.
    when(mockZKH.getConfigSpec().getParams())
        .thenReturn(ImmutableSet.of(ZooKeeperParams.AUTOPURGE_INTERVAL));
    when(shr.get(hdfs)).thenReturn(mockSH);
    // nn3 and snn1 get no role-handler stub here, so the registry mock returns null for them.
    for (DbRole nn : ImmutableList.of(nn1, nn1, nn2, nn4)) {
      when(shr.getRoleHandler(nn)).thenReturn(mockNNH);
    }
    for (DbRoleConfigGroup nnRCG : ImmutableList.of(rcg1, rcg2)) {
      when(shr.getRoleHandler(nnRCG)).thenReturn(mockNNH);
    }
    // The ZooKeeper handler is found by service type plus the version stubbed on mockZKH.
    when(shr.get("ZOOKEEPER", mockZKH.getVersion())).thenReturn(mockZKH);
  }

  private Multimap<ParamSpec<?>, ConfigChange> makeChanges(DbConfig config,
      ParamSpec<?> pspec) {
    Multimap<ParamSpec<?>, ConfigChange> changes =
        HashMultimap.<ParamSpec<?>, ConfigChange>create();
    // Each change map holds one entry that pairs the given config with a null second config.
    changes.put(pspec, new ConfigChange(pspec, config, (DbConfig) null));
    return changes;
  }

  private void runTest(boolean configs) {
    // The listener watches three params: the NameNode Java options (role level), the log dir (set
    // on a role group here) and the block size (service level).
    ConfigUpdateListener listener = new RefreshConfigListener(shr, null, mockNNH,
        configs ? RefreshConfigListener.Refreshable.CONFIGS : RefreshConfigListener.Refreshable.RESOURCES,
        HdfsParams.NAMENODE_JAVA_OPTS, HdfsParams.NAMENODE_LOG_DIR,
        HdfsParams.HDFS_BLOCK_SIZE);

    // The refresh kind decides which counter should grow, so both tests share one set of expected
    // totals.
    AtomicInteger shouldChange = configs ? numGenConfigs : numMakeResources;
    AtomicInteger shouldNotChange = !configs ? numGenConfigs : numMakeResources;

    // check parameter not in the list doesn't do anything.
    listener.onConfigUpdate(null, makeChanges(new DbConfig(nn1, "foo", "bar"),
        HdfsParams.NAMENODE_HEAPSIZE));
    // The heap size param is not among the watched params, so the count stays 0.
    assertEquals(0, shouldChange.get());

    // trigger a role config
    listener.onConfigUpdate(null, makeChanges(new DbConfig(nn1, "foo", "bar"),
        HdfsParams.NAMENODE_JAVA_OPTS));
    // A change on nn1 itself refreshes nn1 alone, so the count is 1.
    assertEquals(1, shouldChange.get());

    // trigger a role group config.
    listener.onConfigUpdate(null, makeChanges(new DbConfig(hdfs, rcg1, "foo",
        "bar"), HdfsParams.NAMENODE_LOG_DIR));
    // rcg1 holds nn1 and nn3, but nn3's process name does not match, so only nn1 counts and the
    // total goes from 1 to 2.
    assertEquals(2, shouldChange.get());

    // trigger a service config.
    listener.onConfigUpdate(null, makeChanges(new DbConfig(hdfs, "foo", "bar"),
        HdfsParams.HDFS_BLOCK_SIZE));
    // A service-level change reaches nn1 and nn2. nn3's process name does not match and nn4 has no
    // process, so the total goes from 2 to 4.
    assertEquals(4, shouldChange.get());

    // Test that having a dependency on another service triggers the right calls
    final RefreshConfigListener depListener = spy(new RefreshConfigListener(shr,
        null, mockNNH,
        configs ? RefreshConfigListener.Refreshable.CONFIGS : RefreshConfigListener.Refreshable.RESOURCES,
        ImmutableList.of("ZOOKEEPER"),
        ZooKeeperParams.AUTOPURGE_INTERVAL));
    // mock the dependents lookup to return hdfs as the HDFS dependent of
    // zookeeper.
    doReturn(ImmutableList.of(hdfs)).when(depListener)
        .getDependentServicesOfType(null, shr, zookeeper,
            "HDFS");
    // The spied dependents lookup maps this ZooKeeper change onto hdfs, which again refreshes nn1
    // and nn2, so the total goes from 4 to 6.
    depListener.onConfigUpdate(null, makeChanges(new DbConfig(zookeeper, "foo",
        "bar"), ZooKeeperParams.AUTOPURGE_INTERVAL));
    assertEquals(6, shouldChange.get());
    // shouldNotChange should still be 0.
    assertEquals(0, shouldNotChange.get());
  }

  @Test
  public void testConfigRefresh() {
    runTest(true);
  }

  @Test
  public void testResourceRefresh() {
    runTest(false);
  }

  @Test
  public void testFilterGroupsCorrectly() {
    // This listener watches only cpuShares and refreshes dynamic resources.
    ConfigUpdateListener listener = new RefreshConfigListener(shr, null,
        mockNNH, RefreshConfigListener.Refreshable.RESOURCES, cpuShares);
    Multimap<ParamSpec<?>, ConfigChange> changes =
        HashMultimap.<ParamSpec<?>, ConfigChange>create();
    // The change is recorded on rcg3, a SECONDARYNAMENODE group, while the listener's handler is
    // for NAMENODE roles.
    changes.put(cpuShares, new ConfigChange(cpuShares,
            new DbConfig(hdfs, rcg3, "foo", "bar"), null));
    // This confirms the counter starts at 0, so the check after the update isolates this one call.
    assertEquals(0, numMakeResources.get());
    listener.onConfigUpdate(null, changes);
    assertEquals(0, numMakeResources.get());
  }
}
