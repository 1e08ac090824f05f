/*
 * Tests the lookups, flags and URL builders of ReadOnlyScmDescriptorPlus against a small model
 * stored in the test database. Before each test, three clusters are written through TestUtils.
 * getScmDescriptor then builds a ReadOnlyScmDescriptor from those rows inside a transaction that
 * is rolled back, and each test wraps the result in ReadOnlyScmDescriptorPlus. Override tests
 * write a safety-valve XML property to the database, then rebuild the wrapper from a freshly
 * generated descriptor so the new row is read. The maintenance-mode tests skip the database and
 * build ScmDescriptor objects in memory.
 */
package com.wellerix.server.cmf.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.descriptors.ClusterDescriptor;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.enterprise.config.NameNodeConfigs;
import com.wellerix.enterprise.config.SMONDerivedConfigs;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.URL;
import java.util.Collection;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs on BaseTest, which supplies the entity manager factory and helpers used below, such as
 * cleanDatabase. Each test starts from the same three-cluster fixture, and the fixture is wiped
 * after every test.
 */
public class ReadOnlyScmDescriptorPlusTest extends BaseTest {

  /**
   * Built once for the whole class and shared by every test; it turns database rows into a
   * descriptor through generateScmDescriptor.
   */
  private static DescriptorFactory factory;
  @BeforeClass
  public static void setupFactory() {
    // The registry is a Mockito mock that reports an empty list of installed CSDs, so the factory
    // sees only the service types built into the code.
    CsdRegistry csdRegistry = mock(CsdRegistry.class);
    when(csdRegistry.getInstalledCsds()).thenReturn(ImmutableList.of());
    factory = new DescriptorFactory(shr, csdRegistry, fm);
  }

  @Before
  public void setUp() {
    // Every test, including the ones that build their own descriptors in memory, gets the full
    // fixture; cleanUp removes it again after the test.
    populateClusterCDH();
  }

  /**
   * Builds the richest cluster: HDFS NameNodes split across three nameservices, a DataNode,
   * Kerberos security, a safety-valve override, plus MapReduce, YARN, a management service, Solr
   * and Oozie. Most tests read their data from here.
   */
  private void populateOlderCluster() {
    // The cluster is named "cdh4" but is created with version 5; the Solr test that looks up
    // "solr4" relies on this version, not on the name.
    long version = 5l;
    String cluster = "cdh4";
    TestUtils.createHost(emf, sdp, "h1-id", "h1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "h2-id", "h2", "1.1.1.2");
    TestUtils.createHost(emf, sdp, "h3-id", "h3", "1.1.1.3");
    TestUtils.createCluster(emf, sdp, cluster, version);
    TestUtils.createService(emf, sdp, "hdfs4", "HDFS", cluster);
    // All NameNodes and the DataNode sit on host h3-id, so any hostname derived from one of them
    // is "h3".
    TestUtils.createRole(emf, sdp, "role_hdfs4_nn1", "hdfs4", "h3-id",
        HdfsServiceHandler.RoleNames.NAMENODE.name());
    TestUtils.createRole(emf, sdp, "role_hdfs4_nn2", "hdfs4", "h3-id",
        HdfsServiceHandler.RoleNames.NAMENODE.name());
    // Nameservice ns1 holds two NameNodes (nn1 and nn2), which lets each one serve as the other's
    // checkpointing node in testGetCheckpointingNodeForNameNode.
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
        "ns1", "hdfs4", "role_hdfs4_nn1");
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
        "ns1", "hdfs4", "role_hdfs4_nn2");

    TestUtils.createRole(emf, sdp, "role_hdfs4_nn3", "hdfs4", "h3-id",
        HdfsServiceHandler.RoleNames.NAMENODE.name());
    TestUtils.createRole(emf, sdp, "role_hdfs4_snn", "hdfs4", "h3-id",
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name());
    // Nameservice ns2 pairs NameNode nn3 with a SecondaryNameNode; the SecondaryNameNode's
    // nameservice is set through its own parameter, not the federation one.
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
        "ns2", "hdfs4", "role_hdfs4_nn3");
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE.getTemplateName(),
        "ns2", "hdfs4", "role_hdfs4_snn");

    // Nameservice ns3 holds only nn4 and no other node, which gives the case where no
    // checkpointing node exists.
    TestUtils.createRole(emf, sdp, "role_hdfs4_nn4", "hdfs4", "h3-id",
        HdfsServiceHandler.RoleNames.NAMENODE.name());
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
        "ns3", "hdfs4", "role_hdfs4_nn4");

    TestUtils.createRole(emf, sdp, "role_hdfs4_dn1", "hdfs4", "h3-id",
        HdfsServiceHandler.RoleNames.DATANODE.name());

    // The empty role name attaches the setting to the hdfs4 service as a whole; this is why
    // getNameNodeConfigs reports nn1 as secured.
    TestUtils.createConfig(emf, sdp, SecurityParams.SECURE_AUTHENTICATION.getTemplateName(),
        "kerberos", "hdfs4", "");

    // Each NameNode gets the same name directory, "/foo".
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(),
        "/foo", "hdfs4", "role_hdfs4_nn1");
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(),
        "/foo", "hdfs4", "role_hdfs4_nn2");
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(),
        "/foo", "hdfs4", "role_hdfs4_nn3");
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(),
        "/foo", "hdfs4", "role_hdfs4_nn4");

    // The key test_override exists only inside this safety-valve XML, not as a normal config. This
    // lets testGetServiceConfigWithOverrides tell a plain lookup apart from one that also reads
    // overrides.
    TestUtils.createConfig(emf, sdp,
        MonitoringParams.createSMONConnectionSettingsSafetyValve(
            MonitoringTypes.HDFS_SUBJECT_TYPE).getTemplateName(),
        "<property><name>test_override</name><value>test_value</value></property>",
        "hdfs4", "");

    // Other services and roles to be used when testing the generateScmDescriptor method
    // MapReduce
    TestUtils.createService(emf, sdp, "mr", "MAPREDUCE", cluster);
    // This TaskTracker is on h2-id; testFindRoleForServiceByName maps "role-mr1" back to the "mr"
    // service.
    TestUtils.createRole(emf, sdp, "role-mr1", "mr", "h2-id",
        MapReduceServiceHandler.RoleNames.TASKTRACKER.name());

    // YARN
    TestUtils.createService(emf, sdp, "yarn", "YARN", cluster);
    // ResourceManager rm-1 and JobHistory jh-1 both run on h2-id, so their default web URLs use
    // host h2. The config after them points the YARN service at hdfs4.
    TestUtils.createRole(emf, sdp, "rm-1", "yarn", "h2-id",
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    TestUtils.createRole(emf, sdp, "jh-1", "yarn", "h2-id",
        YarnServiceHandler.RoleNames.JOBHISTORY.name());
    // HDFS dependency
    TestUtils.createConfig(emf, sdp, "hdfs_service", "hdfs4", "yarn", null);

    // Management Service
    TestUtils.createService(emf, sdp, "mgmt", "MGMT", null);
    // The management service is created with a null cluster and holds only a SERVICEMONITOR role.
    TestUtils.createRole(emf, sdp, "role-smon", "mgmt", "h2-id",
        MgmtServiceHandler.RoleNames.SERVICEMONITOR.name());

    // SOLR
    TestUtils.createService(emf, sdp, "solr4", "SOLR", cluster);
    // The Solr server is on h3-id in the version-5 cluster and has no znode override, so its
    // cluster-state URL takes the default form.
    TestUtils.createRole(emf, sdp, "role_solr4_solr_server", "solr4", "h3-id",
        SolrServiceHandler.RoleNames.SOLR_SERVER.name());

    // OOZIE
    TestUtils.createService(emf, sdp, "oozie", "OOZIE", cluster);
    // The Oozie server is on h3-id; the default base URL in testGetOozieServerBaseUrlWithOverrides
    // is built from host h3.
    TestUtils.createRole(emf, sdp, "role_oozie_server", "oozie", "h3-id",
        OozieServiceHandler.RoleNames.OOZIE_SERVER.name());
  }

  // Populate a second, newer cluster holding only a SOLR service.
  private void populateNewerCluster() {
    // The cluster name is the version appended to "cdh", giving "cdh6", and the Solr service
    // becomes "solr6". testSolr6SecureWebUIEnabled looks it up by that name.
    long version = 6l;
    String cluster = "cdh" + version;
    TestUtils.createHost(emf, sdp, "h4-id", "h4", "1.1.1.4");
    TestUtils.createHost(emf, sdp, "h5-id", "h5", "1.1.1.5");
    TestUtils.createHost(emf, sdp, "h6-id", "h6", "1.1.1.6");
    TestUtils.createCluster(emf, sdp, cluster, version);

    // SOLR
    String solr = "solr" + version;
    TestUtils.createService(emf, sdp, solr, "SOLR", cluster);
    TestUtils.createRole(emf, sdp, "role_" + solr + "_solr_server", solr, "h4-id",
        SolrServiceHandler.RoleNames.SOLR_SERVER.name());

  }

  // Configure a solr with custom zookeeper znode to exercise custom znode support.
  private void populateNewerClusterWithCustomSolrZNode() {
    // The "customZK" prefix keeps these hosts, the cluster and the service apart from the plain
    // version-6 cluster created just before.
    long version = 6l;
    String cluster = "customZKcdh" + version;
    TestUtils.createHost(emf, sdp, "h7-id", "h7", "1.1.1.7");
    TestUtils.createHost(emf, sdp, "h8-id", "h8", "1.1.1.8");
    TestUtils.createHost(emf, sdp, "h9-id", "h9", "1.1.1.9");
    TestUtils.createCluster(emf, sdp, cluster, version);

    // SOLR
    String solr = "customZKsolr" + version;
    TestUtils.createService(emf, sdp, solr, "SOLR", cluster);
    // The server runs on h7-id; the custom-znode test expects host h7 in its URL.
    TestUtils.createRole(emf, sdp, "role_" + solr + "_solr_server", solr, "h7-id",
        SolrServiceHandler.RoleNames.SOLR_SERVER.name());

    // Set the znode config of this cluster to be nonstandard.
    TestUtils.createConfig(emf, sdp, SolrParams.ZOOKEEPER_ZNODE.getTemplateName(), "/nonstandard",
        solr, "");
  }

  /**
   * The three clusters are created in a fixed order, using hosts h1 to h9 with distinct ids and
   * addresses.
   */
  private void populateClusterCDH() {
    populateOlderCluster();
    populateNewerCluster();
    populateNewerClusterWithCustomSolrZNode();
  }

  @After
  public void cleanUp() {
    // Removes the rows that setUp and individual tests wrote, so config added by one test does not
    // carry into the next.
    cleanDatabase();
  }

  /**
   * Each call reads the database as it is at that moment. Tests call it again after writing config
   * so the new row appears in the result.
   */
  private ReadOnlyScmDescriptor getScmDescriptor() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // The transaction is opened only to read and is rolled back afterwards. Nothing done while
    // generating the descriptor is committed.
    cmfEM.beginForRollbackAndReadonly();
    ReadOnlyScmDescriptor descriptor = factory.generateScmDescriptor(cmfEM, false);
    // The returned descriptor is used after the rollback and after close, so the tests depend on
    // it needing no open entity manager.
    cmfEM.rollback();

    // We're done with the entity manager now. We don't need it anymore.
    cmfEM.close();
    return descriptor;
  }

  @Test
  public void testGetHostByName() {
    ReadOnlyScmDescriptorPlus descriptorPlus =
        new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    assertEquals("h1-id", descriptorPlus.getHostByNameOrIp("h1").getHostId());
    assertEquals("h2-id", descriptorPlus.getHostByNameOrIp("h2").getHostId());
    assertEquals("h1-id", descriptorPlus.getHostByNameOrIp("1.1.1.1").getHostId());
    assertEquals("h2-id", descriptorPlus.getHostByNameOrIp("1.1.1.2").getHostId());
    // A string that matches neither a host name nor an IP gives null, not an exception.
    assertEquals(null, descriptorPlus.getHostByNameOrIp("garbage"));
  }

  @Test
  public void testGetRolesByType() {
    ReadOnlyScmDescriptorPlus descriptorPlus =
        new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    // getRolesByType is static and filters one service's roles by type; hdfs4 has exactly one
    // DATANODE among its many NameNodes.
    Collection<ReadOnlyRoleDescriptor> r = ReadOnlyScmDescriptorPlus.getRolesByType(
        descriptorPlus.getServices().get("hdfs4"), "DATANODE");
    assertEquals(1, r.size());
    assertEquals("role_hdfs4_dn1", Iterables.getFirst(r, null).getName());
  }

  @Test
  public void testFindRoleForServiceByName() {
    ReadOnlyScmDescriptorPlus descriptorPlus =
        new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    // The role name is looked up across all services. A name that no service owns returns null, as
    // the last assertion shows.
    ReadOnlyServiceDescriptor s = descriptorPlus.findServiceForRoleName("role_hdfs4_nn1");
    assertEquals("hdfs4", s.getName());
    s = descriptorPlus.findServiceForRoleName("role-mr1");
    assertEquals("mr", s.getName());
    s = descriptorPlus.findServiceForRoleName("doesn't-exist");
    assertNull(s);
  }

  @Test
  public void testIsActivityMonitorInMaintenanceMode() {
    // A bare ScmDescriptor with no services must report false, not fail.
    ScmDescriptor descriptor = new ScmDescriptor();
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isActivityMonitorInMaintenanceMode());

    // No ACTIVITYMONITOR on mgmt service
    descriptor.addService(new ServiceDescriptor.Builder("mgmt", "mgmt", "MGMT",
                    CmReleases.MGMT).build());
    // A MGMT service without an ACTIVITYMONITOR role still reports false.
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isActivityMonitorInMaintenanceMode());

    descriptor.addHost(new HostDescriptor.Builder("host-id", "host-name", "ip").build());
    descriptor.addRoleConfigGroup(
        new RoleConfigGroupDescriptor.Builder("amon-group", "ACTIVITYMONITOR", true,
            "mgmt", "amon-group").build());
    // The role's last argument names the config group added just above; the role also needs
    // host-id, which was added first.
    RoleDescriptor amon =
        new RoleDescriptor.Builder("amon", "ACTIVITYMONITOR", "host-id", "mgmt", "amon-group").build();
    descriptor.addRole(amon);
    // Having the role is not enough; the answer depends on the role's effective maintenance flag.
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isActivityMonitorInMaintenanceMode());

    // The descriptor is mutable and the flag is changed in place. A new wrapper around the same
    // descriptor then reports true.
    amon.setInEffectiveMaintenanceMode(true);
    assertTrue(new ReadOnlyScmDescriptorPlus(descriptor).isActivityMonitorInMaintenanceMode());
  }

  @Test
  public void testIsServiceMonitorInMaintenanceMode() {
    // The same four steps as the ACTIVITYMONITOR test: no service, service without the role, role
    // not in maintenance, role in maintenance. Only the last gives true.
    ScmDescriptor descriptor = new ScmDescriptor();
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isServiceMonitorInMaintenanceMode());

    // No SERVICEMONITOR on mgmt service
    descriptor.addService(new ServiceDescriptor.Builder("mgmt", "mgmt", "MGMT",
                    CmReleases.MGMT).build());
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isServiceMonitorInMaintenanceMode());

    descriptor.addHost(new HostDescriptor.Builder("host-id", "host-name", "ip").build());
    descriptor.addRoleConfigGroup(
        new RoleConfigGroupDescriptor.Builder("smon-group", "SERVICEMONITOR", true,
            "mgmt", "smon-group").build());
    RoleDescriptor smon =
        new RoleDescriptor.Builder("smon", "SERVICEMONITOR", "host-id", "mgmt", "smon-group").build();
    descriptor.addRole(smon);
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isServiceMonitorInMaintenanceMode());

    smon.setInEffectiveMaintenanceMode(true);
    assertTrue(new ReadOnlyScmDescriptorPlus(descriptor).isServiceMonitorInMaintenanceMode());
  }

  @Test
  public void testIsHostMonitorInMaintenanceMode() {
    ScmDescriptor descriptor = new ScmDescriptor();
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isServiceMonitorInMaintenanceMode());

    // No HOSTMONITOR on mgmt service
    descriptor.addService(new ServiceDescriptor.Builder("mgmt", "mgmt", "MGMT",
                    CmReleases.MGMT).build());
    // Follows the same steps for HOSTMONITOR.
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isHostMonitorInMaintenanceMode());

    descriptor.addHost(new HostDescriptor.Builder("host-id", "host-name", "ip").build());
    descriptor.addRoleConfigGroup(
        new RoleConfigGroupDescriptor.Builder("hmon-group", "HOSTMONITOR", true,
            "mgmt", "hmon-group").build());
    RoleDescriptor hmon =
        new RoleDescriptor.Builder("hmon", "HOSTMONITOR", "host-id", "mgmt", "hmon-group").build();
    descriptor.addRole(hmon);
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isHostMonitorInMaintenanceMode());

    // Once the HOSTMONITOR role is in effective maintenance, a new wrapper reports true.
    hmon.setInEffectiveMaintenanceMode(true);
    assertTrue(new ReadOnlyScmDescriptorPlus(descriptor).isHostMonitorInMaintenanceMode());
  }

  @Test
  public void testIsClusterInMaintenanceMode() {
    ScmDescriptor descriptor = new ScmDescriptor();
    // A null id and an unknown id both give false on an empty descriptor.
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isClusterInMaintenanceMode(null));
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isClusterInMaintenanceMode(0l));
    // The cluster gets id 0 and a final constructor argument of true, and with that argument the
    // next assertion reports maintenance mode for id 0.
    ClusterDescriptor cluster = new ClusterDescriptor(0l, "cluster",
        CdhReleases.CDH5_0_0, true);
    descriptor.addCluster(cluster);
    assertTrue(new ReadOnlyScmDescriptorPlus(descriptor).isClusterInMaintenanceMode(0l));
    // Changing the flag on the same ClusterDescriptor object flips the answer. The wrapper reads
    // the current state of the cluster each time it is built.
    cluster.setInMaintenanceMode(false);
    assertFalse(new ReadOnlyScmDescriptorPlus(descriptor).isClusterInMaintenanceMode(0l));
  }

  @Test
  public void testNameNodeConfigs() {
    ReadOnlyScmDescriptorPlus descriptor =
        new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor svc = descriptor.findServiceForRoleName("role_hdfs4_nn1");
    ReadOnlyRoleDescriptor role = svc.getRoles().get("role_hdfs4_nn1");
    // Takes the service and the role separately. Here both come from resolving "role_hdfs4_nn1".
    NameNodeConfigs nnConfigs = descriptor.getNameNodeConfigs(svc, role);
    assertTrue(nnConfigs.isSecured());
    // The hostname "h3" comes from the host h3-id that nn1 was created on.
    assertEquals("h3", nnConfigs.getHostname());
  }

  @Test
  public void testUptimeCalculation() {
    ReadOnlyRoleDescriptor role = mock(ReadOnlyRoleDescriptor.class);
    // -1 for the start time gives -1 back.
    when(role.getStartTimeMs()).thenReturn(-1L);
    assertEquals(-1, ReadOnlyScmDescriptorPlus.getUptimeSeconds(role));

    // A start time one day in the future also gives -1, not a negative uptime.
    when(role.getStartTimeMs()).thenReturn(
        new Instant().plus(Duration.standardDays(1)).getMillis());
    assertEquals(-1, ReadOnlyScmDescriptorPlus.getUptimeSeconds(role));

    // A start one day in the past must give at least 86400 seconds. The test uses a lower bound
    // because time passes while it runs.
    when(role.getStartTimeMs()).thenReturn(
        new Instant().minus(Duration.standardDays(1)).getMillis());
    assertTrue(ReadOnlyScmDescriptorPlus.getUptimeSeconds(role) >=
        Duration.standardDays(1).getStandardSeconds());
  }

  @Test
  public void testGetCheckpointingNodeForNameNode() {
    ReadOnlyScmDescriptorPlus descriptor =
        new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor hdfs = descriptor.getServices().get("hdfs4");
    ReadOnlyRoleDescriptor nn1 = hdfs.getRoles().get("role_hdfs4_nn1");
    ReadOnlyRoleDescriptor nn2 = hdfs.getRoles().get("role_hdfs4_nn2");
    ReadOnlyRoleDescriptor nn3 = hdfs.getRoles().get("role_hdfs4_nn3");
    ReadOnlyRoleDescriptor snn = hdfs.getRoles().get("role_hdfs4_snn");
    ReadOnlyRoleDescriptor nn4 = hdfs.getRoles().get("role_hdfs4_nn4");

    // In ns1 the two NameNodes pair up: asking for nn2 gives nn1, and asking for nn1 gives nn2.
    assertEquals(nn1,  descriptor.getCheckpointingNodeForNameNode(hdfs, nn2, "ns1"));
    assertEquals(nn2,  descriptor.getCheckpointingNodeForNameNode(hdfs, nn1, "ns1"));
    // In ns2 the SecondaryNameNode is returned for nn3.
    assertEquals(snn, descriptor.getCheckpointingNodeForNameNode(hdfs, nn3, "ns2"));
    // nn4 is alone in ns3, so there is no checkpointing node and the result is null.
    assertEquals(null,  descriptor.getCheckpointingNodeForNameNode(hdfs, nn4, "ns3"));
  }

  @Test public void testGetServiceConfigWithOverrides() {
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    // The plain lookup does not read the safety valve, so test_override, which exists only there,
    // resolves to null.
    String value = descriptor.getConfigForService("hdfs4", "HDFS", CdhReleases.CDH4_0_0,
        "test_override");
    Assert.assertEquals(null, value);

    // Naming the safety-valve parameter makes the lookup parse its XML properties as well, and
    // that finds test_value.
    value = descriptor.getConfigForServiceWithOverrides("hdfs4", "HDFS", CdhReleases.CDH4_0_0,
          "test_override", "smon_derived_configs_safety_valve");
    Assert.assertEquals("test_value", value);

    value = descriptor.getConfigForServiceWithOverrides("hdfs4", "HDFS", CdhReleases.CDH4_0_0,
        "foobar", "smon_derived_configs_safety_valve");
    Assert.assertEquals(null, value);

    // The key foobar exists nowhere. The assertion shows that the extra trailing argument,
    // "test_value", is what comes back in that case.
    value = descriptor.getConfigForServiceWithOverrides("hdfs4", "HDFS", CdhReleases.CDH4_0_0,
        "foobar", "smon_derived_configs_safety_valve", "test_value");
    Assert.assertEquals("test_value", value);
  }

  @Test
  public void testGetNamenodeJmxUrl() throws Exception {
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor hdfs = descriptor.getServices().get("hdfs4");
    ReadOnlyRoleDescriptor nn1 = hdfs.getRoles().get("role_hdfs4_nn1");
    // With no override, the URL is built from nn1's host h3, port 50070 and the path /jmx.
    URL url = descriptor.getNameNodeJmxUrl(nn1);
    assertEquals("http://h3:50070/jmx", url.toString());

    String newUrl = "https://www.bar.nowhere:1";
    // The override key is the base property name qualified by the role name. The value goes into
    // the HDFS SMON safety valve as an XML property.
    String override = SMONDerivedConfigs.getDerivedConfigNameForRole(
        "namenode_webserver_url", "role_hdfs4_nn1");
    TestUtils.createConfig(emf, sdp,
        MonitoringParams.createSMONConnectionSettingsSafetyValve(
        MonitoringTypes.HDFS_SUBJECT_TYPE).getTemplateName(),
        "<property><name>" + override + "</name><value>" + newUrl + "</value></property>",
        "hdfs4", "");
    // The descriptor is regenerated so the new safety-valve row is read. The nn1 object from the
    // first descriptor is still passed in, and /jmx is appended to the override base URL.
    descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    url = descriptor.getNameNodeJmxUrl(nn1);
    assertEquals(newUrl + "/jmx", url.toString());
  }

  @Test
  public void testGetResourceManagerWebServerUrlEndpoint() throws Exception {
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor yarn = descriptor.getServices().get("yarn");
    ReadOnlyRoleDescriptor rm1 = yarn.getRoles().get("rm-1");
    // With no override, the endpoint is host h2, port 8088 and the given path "/jmx".
    URL url = descriptor.getResourceManagerWebServerUrlEndpoint(rm1, "/jmx");
    assertEquals("http://h2:8088/jmx", url.toString());

    String newUrl = "https://www.bar.nowhere:1";
    // The override key is qualified by rm-1 and written to the YARN safety valve. The path passed
    // to the method is then appended to the override URL.
    String override = SMONDerivedConfigs.getDerivedConfigNameForRole(
        "resourcemanager_webserver_url", "rm-1");
    TestUtils.createConfig(emf, sdp,
        MonitoringParams.createSMONConnectionSettingsSafetyValve(
        MonitoringTypes.YARN_SUBJECT_TYPE).getTemplateName(),
        "<property><name>" + override + "</name><value>" + newUrl + "</value></property>",
        "yarn", "");
    // The descriptor is regenerated so the new row is read, but rm1 still comes from the first
    // descriptor.
    descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    url = descriptor.getResourceManagerWebServerUrlEndpoint(rm1, "/jmx");
    assertEquals(newUrl + "/jmx", url.toString());
  }

  @Test
  public void testGetJobHistoryWebServerUrlEndpoint() throws Exception {
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor yarn = descriptor.getServices().get("yarn");
    ReadOnlyRoleDescriptor jh1 = yarn.getRoles().get("jh-1");
    // JobHistory follows the same pattern as the ResourceManager, with host h2 and port 19888 by
    // default, and is overridden through the same YARN safety valve with a jh-1-qualified key.
    URL url = descriptor.getJobHistoryWebServerUrlEndpoint(jh1, "/jmx");
    assertEquals("http://h2:19888/jmx", url.toString());

    String newUrl = "https://www.bar.nowhere:1";
    String override = SMONDerivedConfigs.getDerivedConfigNameForRole(
        "jobhistory_webserver_url", "jh-1");
    TestUtils.createConfig(emf, sdp,
        MonitoringParams.createSMONConnectionSettingsSafetyValve(
        MonitoringTypes.YARN_SUBJECT_TYPE).getTemplateName(),
        "<property><name>" + override + "</name><value>" + newUrl + "</value></property>",
        "yarn", "");
    descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    url = descriptor.getJobHistoryWebServerUrlEndpoint(jh1, "/jmx");
    assertEquals(newUrl + "/jmx", url.toString());
  }

  @Test
  public void testGetYarnCounterDescriptions() throws Exception {
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    // Only checks that the fixture yields at least one YARN counter description; it does not check
    // the content.
    assertFalse(descriptor.getYarnCounterDescriptions().isEmpty());
  }

  @Test
  public void testSolr5SecureWebUIEnabled() throws Exception {
    // Find the solr with cdh5.
    String solr5Name = "solr4";
    // "solr4" lives in the cluster created with version 5. This is the version the test's comments
    // refer to, not the "4" in the name.
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor solr = descriptor.getServices().get(solr5Name);

    // With solr5 sentry is not enabled by default, thus Web UI is not secured.
    assertFalse(descriptor.isSecureWebUIEnabled(solr));

    // Enable sentry.
    TestUtils.createConfig(emf, sdp, SolrParams.SENTRY_ENABLED.getTemplateName(), "true",
        solr5Name, null);
    // The service object from the first descriptor is passed to the regenerated wrapper. The
    // assertion depends on the new sentry config being read from the new descriptor.
    descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    assertTrue(descriptor.isSecureWebUIEnabled(solr));

    // Now revert the change to sentry.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.deleteConfigString(SolrParams.SENTRY_ENABLED.getTemplateName(), solr5Name, null)));
    // The config is deleted through a CLI command string, not a direct delete. After regenerating,
    // the secure Web UI check is false again.
    descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    assertFalse(descriptor.isSecureWebUIEnabled(solr));
  }

  @Test
  public void testSolr6SecureWebUIEnabled() throws Exception {
    // Find the solr with cdh6.
    String solr6Name = "solr6";
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor solr = descriptor.getServices().get(solr6Name);

    // With solr6 sentry is not enabled by default, thus Web UI is not secured.
    assertFalse(descriptor.isSecureWebUIEnabled(solr));

    // Enable sentry.
    TestUtils.createConfig(emf, sdp, SolrParams.SENTRY_SERVICE.getTemplateName(), "sentry-xxx",
        solr6Name, null);
    // For the version-6 Solr, it is setting a sentry service dependency that turns the secure Web
    // UI on, not the SENTRY_ENABLED flag used in the version-5 test.
    descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    assertTrue(descriptor.isSecureWebUIEnabled(solr));
  }

  @Test
  public void testGetSolrServerClusterStateUrlEndpointWithNonDefaultZNode() throws Exception {
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor solr = descriptor.getServices().get("customZKsolr6");
    ReadOnlyRoleDescriptor solr_server = solr.getRoles().get("role_customZKsolr6_solr_server");
    // Because this service has a non-default znode, the URL uses the collections API with the
    // CLUSTERSTATUS action and not the clusterstate.json path.
    URL url = descriptor.getSolrServerClusterStateUrlEndpoint(solr_server, false);
    assertEquals("http://h7:8983/solr/admin/collections?wt=json&action=CLUSTERSTATUS", url.toString());
  }

  @Test
  public void testGetSolrServerClusterStateUrlEndpoint() throws Exception {
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor solr = descriptor.getServices().get("solr4");
    // This server is in the version-5 cluster with the default znode, on host h3.
    ReadOnlyRoleDescriptor solr_server = solr.getRoles().get("role_solr4_solr_server");
    // Default case
    URL url = descriptor.getSolrServerClusterStateUrlEndpoint(solr_server, false);
    assertEquals("http://h3:8983/solr/zookeeper?wt=json&detail=true&path=/clusterstate.json", url.toString());

    // Web UI secured kerberos is enabled.
    URL secureUrl = descriptor.getSolrServerClusterStateUrlEndpoint(solr_server, true);
    // Passing true only appends doAs=solr to the otherwise identical default URL.
    assertEquals("http://h3:8983/solr/zookeeper?wt=json&detail=true&path=/clusterstate.json&doAs=solr",
        secureUrl.toString());

    // Setting SafetyValve
    String newUrl = "https://www.bar.nowhere:1";
    // The override key is qualified by the Solr server's role name and written to the Solr SMON
    // safety valve.
    String override = SMONDerivedConfigs.getDerivedConfigNameForRole(
        "solrserver_clusterstate_url", "role_solr4_solr_server");
    TestUtils.createConfig(emf, sdp,
        MonitoringParams.createSMONConnectionSettingsSafetyValve(
        MonitoringTypes.SOLR_SUBJECT_TYPE).getTemplateName(),
        "<property><name>" + override + "</name><value>" + newUrl + "</value></property>",
        "solr4", "");
    descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    url = descriptor.getSolrServerClusterStateUrlEndpoint(solr_server, false);
    // With the override, the method returns the override value exactly, with no path or query
    // appended.
    assertEquals(newUrl, url.toString());

    // Web UI secured kerberos is enabled.  The safety value is treated as a full
    // URL in this case.
    secureUrl = descriptor.getSolrServerClusterStateUrlEndpoint(solr_server, true);
    // The override is used as given even in secure mode; no doAs parameter is added.
    assertEquals(newUrl, secureUrl.toString());

    // Test that we use https if it's enabled.
    ReadOnlyScmDescriptorPlus spyDescriptor = spy(descriptor);
    // A Mockito spy stubs isHttpsWebUIEnabled to return true for any argument, while the other
    // methods keep their real behavior.
    doReturn(true).when(spyDescriptor).isHttpsWebUIEnabled(anyObject());
    url = spyDescriptor.getSolrServerClusterStateUrlEndpoint(solr_server, false);
    assertTrue(url.toString().startsWith("https"));
  }

  @Test
  public void testGetSolrClusterStateRequestTimeout() throws Exception {
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor solr = descriptor.getServices().get("solr4");

    // With no override, the given default of 20000 ms comes back as a Duration of 20000 ms.
    Duration timeout = descriptor.getSolrClusterStateRequestTimeout(solr, 20000);
    assertEquals(timeout, Duration.millis(20000));

    // Setting SafetyValve.
    String override = "solr_clusterstate_request_timeout_ms";
    // The timeout override key is not qualified by a role name, unlike the URL overrides.
    TestUtils.createConfig(emf, sdp,
        MonitoringParams.createSMONConnectionSettingsSafetyValve(
            MonitoringTypes.SOLR_SUBJECT_TYPE).getTemplateName(),
        "<property><name>" + override + "</name><value>25</value></property>",
        "solr4", "");
    descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());

    // Once the safety valve sets 25, the new default of 10000 is ignored and the result is 25 ms.
    Duration newTimeout = descriptor.getSolrClusterStateRequestTimeout(solr, 10000);
    assertEquals(newTimeout, Duration.millis(25));
  }

  @Test
  public void testGetOozieServerBaseUrlWithOverrides() throws Exception {
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor oozie = descriptor.getServices().get("oozie");
    ReadOnlyRoleDescriptor oozie1 = oozie.getRoles().get("role_oozie_server");
    // The second argument names the safety-valve parameter to read. With nothing set, the base URL
    // is built from host h3 and port 11000 with the path /oozie.
    String url = descriptor.getOozieServerBaseUrlWithOverrides(oozie1,
        "smon_derived_configs_safety_valve");
    assertEquals("http://h3:11000/oozie", url.toString());

    String newUrl = "https://www.bar.nowhere:1/oozie";
    // The key is qualified by the Oozie server's role name, and the override value replaces the
    // whole base URL.
    String override = SMONDerivedConfigs.getDerivedConfigNameForRole(
        "base_url", "role_oozie_server");
    TestUtils.createConfig(emf, sdp,
        MonitoringParams.createSMONConnectionSettingsSafetyValve(
            MonitoringTypes.OOZIE_SUBJECT_TYPE).getTemplateName(),
        "<property><name>" + override + "</name><value>" + newUrl + "</value></property>",
        "oozie", "");
    descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    url = descriptor.getOozieServerBaseUrlWithOverrides(oozie1,
        "smon_derived_configs_safety_valve");
    assertEquals(newUrl, url.toString());
  }

  @Test
  public void testGetOozieMr1SharedLibSubstringWithOverrides() throws Exception {
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor oozie = descriptor.getServices().get("oozie");
    // The value is read at service level. Without an override it is "-mr1-".
    String mr1Substr = descriptor.getOozieMr1SharedLibSubstringWithOverrides(oozie,
        "smon_derived_configs_safety_valve");
    assertEquals("-mr1-", mr1Substr);

    String newMrSubstr = "-newmr2-";
    // Here the key is qualified by the service name "oozie", not by a role name, since the lookup
    // is given the service.
    String override = SMONDerivedConfigs.getDerivedConfigNameForRole(
        "mr1_shared_lib_substring", "oozie");
    TestUtils.createConfig(emf, sdp,
        MonitoringParams.createSMONConnectionSettingsSafetyValve(
            MonitoringTypes.OOZIE_SUBJECT_TYPE).getTemplateName(),
        "<property><name>" + override + "</name><value>" + newMrSubstr + "</value></property>",
        "oozie", "");
    descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    mr1Substr = descriptor.getOozieMr1SharedLibSubstringWithOverrides(oozie,
        "smon_derived_configs_safety_valve");
    assertEquals(newMrSubstr, mr1Substr);
  }

  @Test
  public void testGetOozieHadoopConfDirWithOverrides() throws Exception {
    ReadOnlyScmDescriptorPlus descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    ReadOnlyServiceDescriptor oozie = descriptor.getServices().get("oozie");
    // Without an override, the result is Oozie's Hadoop configurations property name. Like the MR1
    // substring, it is overridden through a key qualified by the service name "oozie".
    String hadoopConfDir = descriptor.getOozieHadoopConfDirPropNameWithOverrides(oozie,
        "smon_derived_configs_safety_valve");
    assertEquals("oozie.service.HadoopAccessorService.hadoop.configurations", hadoopConfDir);

    String newHadoopConfDir = "oozie.new.property";
    String override = SMONDerivedConfigs.getDerivedConfigNameForRole(
        "hadoop_conf_dir_prop_name", "oozie");
    TestUtils.createConfig(emf, sdp,
        MonitoringParams.createSMONConnectionSettingsSafetyValve(
            MonitoringTypes.OOZIE_SUBJECT_TYPE).getTemplateName(),
        "<property><name>" + override + "</name><value>" + newHadoopConfDir +
         "</value></property>",
        "oozie", "");
    descriptor = new ReadOnlyScmDescriptorPlus(getScmDescriptor());
    hadoopConfDir = descriptor.getOozieHadoopConfDirPropNameWithOverrides(oozie,
        "smon_derived_configs_safety_valve");
    assertEquals(newHadoopConfDir, hadoopConfDir);
  }
}
