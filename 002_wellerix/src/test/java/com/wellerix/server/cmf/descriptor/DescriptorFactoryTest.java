/*
 * Tests DescriptorFactory, which builds SCM descriptors, time-stamped config descriptors and
 * default descriptors from the persisted model, together with the DescriptorFragmentsCache it
 * exposes. Before each test, setupCluster writes two clusters, hosts, services, roles and configs
 * through TestUtils. Most tests then open a CmfEntityManager in a read-only rollback transaction,
 * generate a descriptor and check it against that data or against each ParamSpec's versioned
 * defaults. The cache tests swap in Mockito spies and use semaphores to hold a fragment generation
 * half-finished while other threads invalidate or wait on it. Both @After methods wipe the
 * database, so no test sees another's rows.
 */
package com.wellerix.server.cmf.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment.FragmentName;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.YammerMetricExtractor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.wellerix.server.web.cmf.MessageException;
import com.google.common.base.Preconditions;
import com.google.common.collect.BoundType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;
import com.yammer.metrics.core.Counter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.Semaphore;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class DescriptorFactoryTest extends BaseTest {

  /**
   * Written as the ZooKeeper JMX read-write user and password on role zk-server in setupCluster;
   * testScmDescriptor expects both to come back as "REDACTED", not as these values.
   */
  private static final String ZK_SERVER_JMX_AUTH_USER = "controlRole";
  private static final String ZK_SERVER_JMX_AUTH_USER_PASSWD = "controlPasswd";
  
  // Parameters excluded from the service default checks
  private static final Set<ParamSpec<?>> PARAMS_TO_SKIP =
      ImmutableSet.of(HdfsParams.HTTP_LOGS_ENABLED, YarnParams.HTTP_LOGS_ENABLED);

  /**
   * Mocked registry handed to the shared factory; tests that need the echo CSD restub
   * getInstalledCsds before generating a descriptor.
   */
  @Mock
  private CsdRegistry csdRegistry;  
  
  /**
   * Rebuilt before every test from the inherited shr and fm, so stubbing done in one test cannot
   * carry into the next; tests that need a spied registry or spied CSD build their own factory
   * instead.
   */
  private DescriptorFactory descriptorFactory;
  
  @Before
  public void before() {
    Mockito.when(csdRegistry.getInstalledCsds()).thenReturn(
        ImmutableList.<CsdBundle> of());
    descriptorFactory = new DescriptorFactory(shr, csdRegistry, fm);
  }
  
  /**
   * Runs after every test, so rows created by setupCluster or by interpretCli inside a test do not
   * leak into the next one.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Walks each entry of every param's versioned default RangeMap and checks the descriptor at one
   * release inside that range. A range with a closed lower bound R is checked at R, and a range
   * with no lower bound at the lowest supported release. Params with a null default at that
   * release, and those in PARAMS_TO_SKIP, are passed over.
   */
  private void checkServiceDefaults(ReadOnlyConfigDescriptor d,
      String serviceType, Set<ParamSpec<?>> params) {
    for (ParamSpec<?> p : params) {
      for (Map.Entry<Range<Release>, ?> e : p.getDefaultValues().asMapOfRanges().entrySet()) {
        // One release per range is enough, because the RangeMap maps every release in a range to
        // the same default value.
        Release versionToCheck = getVersionInRange(e.getKey());
        // A null default means no value is expected for this range, so there is nothing to
        // compare; it also keeps the toString call below from failing.
        if (p.getDefaultValue(versionToCheck) == null) {
          continue;
        }
        if (PARAMS_TO_SKIP.contains(p)) {
          continue;
        }
        // be careful, if the spec is sensitive, must redact
        String expected = p.getDefaultValue(versionToCheck).toString();
        // A sensitive param with a non-empty default is expected as the literal "REDACTED". An
        // empty default stays empty, because there is nothing to hide.
        if (p.isSensitive() && expected != null && !expected.isEmpty()) {
          expected = "REDACTED";
        }
        // The service name doesn't exist, so the default value is expected.
        assertEquals(serviceType + " " + p.getTemplateName() + " " + versionToCheck.toString(), expected,
            d.getConfigForService("gimme the default!", serviceType, versionToCheck, p.getTemplateName()));
      }
    }
  }

  /**
   * Same walk as checkServiceDefaults, but at role level and with no PARAMS_TO_SKIP filter. In the
   * failure message the template name and the release are joined without a space.
   */
  private void checkRoleDefaults(ReadOnlyConfigDescriptor d,
      String serviceType, String roleType, Set<ParamSpec<?>> params) {
    for (ParamSpec<?> p : params) {
      for (Map.Entry<Range<Release>, ?> e : p.getDefaultValues().asMapOfRanges().entrySet()) {
        Release versionToCheck = getVersionInRange(e.getKey());
        if (p.getDefaultValue(versionToCheck) == null) {
          continue;
        }

        // be careful, if the spec is sensitive, must redact
        String expected = p.getDefaultValue(versionToCheck).toString();
        if (p.isSensitive() && expected != null && !expected.isEmpty()) {
          expected = "REDACTED";
        }

        // The role name doesn't exist, so the default value is expected.
        assertEquals(serviceType + " " + roleType + " "
            + p.getTemplateName() + versionToCheck.toString(), expected,
            d.getConfigForRole("gimme the default!", serviceType, roleType,
                versionToCheck, p.getTemplateName()));
      }
    }
  }

  /**
   * Host params are not versioned per range here: each is read at Release.NULL. For a param with
   * no default, the lookup for a host name that does not exist must also give null.
   */
  private void checkHostsConfigDefaults(ReadOnlyConfigDescriptor d,
      Set<ParamSpec<?>> params) {
    for (ParamSpec<?> p : params) {
      if (p.getDefaultValue(Release.NULL) != null) {
        // Only params without a default are checked.
        continue;
      }
      assertEquals(p.getDefaultValue(Release.NULL), d.getConfigForHost(
          "gimme the default!", p.getTemplateName()));
    }
  }

  /**
   * Checks defaults for a fixed list of service and role types. It is called on SCM descriptors
   * and on time-stamped config descriptors alike, since both are read through
   * ReadOnlyConfigDescriptor. IMPALA roles are checked even though setup creates no IMPALA
   * service, because every lookup uses a name that matches nothing and must fall back to the spec
   * defaults.
   */
  private void checkDefaults(ReadOnlyConfigDescriptor descriptor) {
    checkServiceDefaults(descriptor, "HDFS", HdfsParams.SERVICE_PARAMS);
    checkServiceDefaults(descriptor, "HBASE", HbaseParams.SERVICE_PARAMS);
    checkServiceDefaults(descriptor, "MAPREDUCE", MapReduceParams.SERVICE_PARAMS);
    checkServiceDefaults(descriptor, "ZOOKEEPER", ZooKeeperParams.SERVICE_PARAMS);
    checkServiceDefaults(descriptor, "MGMT", MgmtParams.SERVICE_PARAMS);
    checkServiceDefaults(descriptor, "OOZIE", OozieParams.SERVICE_PARAMS);

    // NAMENODE params are checked minus ERASURE_CODING_ENABLED. Sets.difference gives a view over
    // the two sets rather than building a new set.
    checkRoleDefaults(descriptor, "HDFS",
        HdfsServiceHandler.RoleNames.NAMENODE.toString(), Sets.difference(
            HdfsParams.NAMENODE_PARAMS,
            ImmutableSet.of(HdfsParams.ERASURE_CODING_ENABLED)));
    checkRoleDefaults(descriptor, "HDFS",
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.toString(),
        HdfsParams.SECONDARYNAMENODE_PARAMS);
    checkRoleDefaults(descriptor, "HDFS",
        HdfsServiceHandler.RoleNames.DATANODE.toString(),
        HdfsParams.DATANODE_PARAMS);
    checkRoleDefaults(descriptor, "HDFS",
        HdfsServiceHandler.RoleNames.BALANCER.toString(),
        HdfsParams.BALANCER_PARAMS);

    checkRoleDefaults(descriptor, "HBASE",
        HbaseServiceHandler.RoleNames.MASTER.toString(),
        HbaseParams.MASTER_PARAMS);
    checkRoleDefaults(descriptor, "HBASE",
        HbaseServiceHandler.RoleNames.REGIONSERVER.toString(),
        HbaseParams.REGIONSERVER_PARAMS);

    checkRoleDefaults(descriptor, "MAPREDUCE",
        MapReduceServiceHandler.RoleNames.JOBTRACKER.toString(),
        MapReduceParams.JOBTRACKER_PARAMS);
    checkRoleDefaults(descriptor, "MAPREDUCE",
        MapReduceServiceHandler.RoleNames.TASKTRACKER.toString(),
        MapReduceParams.TASK_TRACKER_PARAMS);

    checkRoleDefaults(descriptor, "MGMT",
        MgmtServiceHandler.RoleNames.ALERTPUBLISHER.toString(),
        MgmtParams.AlertPublisherParams.PARAM_SPECS);
    checkRoleDefaults(descriptor, "MGMT",
        MgmtServiceHandler.RoleNames.EVENTSERVER.toString(),
        MgmtParams.EVENTSERVER_PARAMS);
    checkRoleDefaults(descriptor, "MGMT",
        MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.toString(),
        MgmtParams.FIREHOSE_ACTIVITY_MONITOR_PARAMS);
    checkRoleDefaults(descriptor, "MGMT",
        MgmtServiceHandler.RoleNames.SERVICEMONITOR.toString(),
        MgmtParams.FIREHOSE_SERVICE_MONITOR_PARAMS);
    checkRoleDefaults(descriptor, "MGMT",
        MgmtServiceHandler.RoleNames.HOSTMONITOR.toString(),
        MgmtParams.FIREHOSE_HOST_MONITOR_PARAMS);

    checkRoleDefaults(descriptor, "OOZIE",
        OozieServiceHandler.RoleNames.OOZIE_SERVER.toString(),
        OozieParams.OOZIE_SERVER_PARAMS);
    
    checkRoleDefaults(descriptor, "IMPALA",
        ImpalaServiceHandler.RoleNames.IMPALAD.toString(),
        ImpalaParams.IMPALAD_PARAMS);
    checkRoleDefaults(descriptor, "IMPALA",
        ImpalaServiceHandler.RoleNames.STATESTORE.toString(),
        ImpalaParams.STATESTORE_PARAMS);
    
    checkRoleDefaults(descriptor, "ZOOKEEPER",
        ZooKeeperServiceHandler.RoleNames.SERVER.toString(),
        ZooKeeperParams.SERVER_PARAMS);

    // Host params are taken from the shared registry's host handler, the same source the factory
    // uses for its host defaults.
    checkHostsConfigDefaults(descriptor, shr.getHostHandler().getConfigSpec().getParams());
  }

  /**
   * Builds cluster-1 with hosts h1 and h2, the services hdfs, hbase, mr, zk and mgmt, and roles on
   * h1. It then adds cluster-2 holding only hdfs-c2, which makes six services in all. The counts
   * asserted in testScmDescriptor depend on exactly this data.
   */
  @Before
  public void setupCluster() {
    TestUtils.createCluster(emf, sdp, "cluster-1", 5L);
    TestUtils.createHost(emf, sdp, "h1-id", "h1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "h2-id", "h2", "1.1.1.2");
    TestUtils.createService(emf, sdp, "hdfs", "HDFS", "cluster-1");
    TestUtils.createService(emf, sdp, "hbase", "HBASE");
    TestUtils.createService(emf, sdp, "mr", "MAPREDUCE");
    TestUtils.createService(emf, sdp, "zk", "ZOOKEEPER");
    TestUtils.createService(emf, sdp, "mgmt", "MGMT");

    // Roles are created by role type name; all six sit on h1-id, so h2 carries no roles.
    TestUtils.createRole(emf, sdp, "n1", "hdfs", "h1-id",
        HdfsServiceHandler.RoleNames.NAMENODE.name());
    TestUtils.createRole(emf, sdp, "d1", "hdfs", "h1-id",
        HdfsServiceHandler.RoleNames.DATANODE.name());
    TestUtils.createRole(emf, sdp, "m1", "hbase", "h1-id",
        HbaseServiceHandler.RoleNames.MASTER.name());
    TestUtils.createRole(emf, sdp, "rs1", "hbase", "h1-id",
        HbaseServiceHandler.RoleNames.MASTER.name());
    TestUtils.createRole(emf, sdp, "f1", "mgmt", "h1-id",
        MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name());
    TestUtils.createRole(emf, sdp, "zk-server", "zk", "h1-id",
        ZooKeeperServiceHandler.RoleNames.SERVER.name());

    // set specific config values
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(), "/nn2",
        "hdfs", "NAMENODE");
    // An empty last argument makes a service-level config. testScmDescriptor reads the MapReduce
    // DFS_CONNECTOR created the same way back from mr's service configs. testServiceDerivedConfigs
    // expects this kerberos setting to make hdfs require Kerberos authentication.
    TestUtils.createConfig(emf, sdp, "hadoop_security_authentication",
        Authentication.AUTHENTICATION_TYPES.kerberos.name(), "hdfs", "");
    // Both connectors point at the service named hdfs, which links hbase and mr to it.
    TestUtils.createConfig(emf, sdp, MapReduceParams.DFS_CONNECTOR.getTemplateName(), "hdfs", "mr", "");
    TestUtils.createConfig(emf, sdp, HbaseParams.DFS_CONNECTOR.getTemplateName(), "hdfs", "hbase", "");
    // Both ports are set on role n1. The 5678 HDFS port is what testScmDescriptor later finds
    // inside hbase.rootdir.
    TestUtils.createConfig(emf, sdp, HdfsParams.NAMENODE_WEB_UI_PORT.getTemplateName(), "1234", "hdfs", "n1");
    TestUtils.createConfig(emf, sdp, HdfsParams.NAMENODE_HDFS_PORT.getTemplateName(), "5678", "hdfs", "n1");
    TestUtils.createConfig(emf, sdp, ZooKeeperParams.CLIENT_PORT.getTemplateName(), "9999", "zk", "zk-server");
    TestUtils.createConfig(emf, sdp, ZooKeeperParams.ENABLE_JMX_AGENT.getTemplateName(), "true", "zk", "zk-server");
    TestUtils.createConfig(emf, sdp, ZooKeeperParams.ENABLE_JMX_AUTHENTICATION.getTemplateName(), "true", "zk", "zk-server");
    // Created under the ALERTPUBLISHER role type name rather than a role name, so it lands in
    // mgmt's role config group. The descriptor must then report it as "REDACTED".
    TestUtils.createConfig(emf, sdp, MgmtParams.AlertPublisherParams.ALERT_MAILSERVER_PASSWORD.getParamSpec().getTemplateName(),
        "foo", "mgmt", MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name());
    TestUtils.createConfig(emf, sdp, ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER.getTemplateName(), ZK_SERVER_JMX_AUTH_USER, "zk", "zk-server");
    TestUtils.createConfig(emf, sdp, ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER_PASSWORD.getTemplateName(), ZK_SERVER_JMX_AUTH_USER_PASSWD, "zk", "zk-server");

    // Create a 2nd cluster to check that services report the cluster id and
    // name of their own cluster.
    TestUtils.createCluster(emf, sdp, "cluster-2", 5L);
    // Second HDFS service in cluster-2, used to check that each service reports its own cluster id
    // and name, not those of cluster-1.
    TestUtils.createService(emf, sdp, "hdfs-c2", "HDFS", "cluster-2");

  }

  @After
  public void cleanupCluster() {
    cleanDatabase();
  }

  /**
   * Generates a full SCM descriptor with the echo CSD installed and an extra host h3 that has no
   * IP. It checks hosts, services, per-level config counts, redaction of sensitive values and then
   * every default.
   */
  @Test
  public void testScmDescriptor() throws Exception {
    // h3 is persisted without an IP address. The later host count of 2 shows that such a host is
    // left out of the descriptor.
    addDbHostWithoutIP();
    CsdBundle csd = CsdTestUtils.getEchoServiceBundle();
    // Restubbed after the factory was built in before(), so the installed CSD is visible when
    // generateScmDescriptor runs.
    Mockito.when(csdRegistry.getInstalledCsds()).thenReturn(
        ImmutableList.of(csd));
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    ReadOnlyScmDescriptor descriptor;
    try {
      // A read-only session that rolls back is enough, since generation only reads the model;
      // closing in finally releases it even when generation throws.
      cmfEM.beginForRollbackAndReadonly();
      descriptor = descriptorFactory.generateScmDescriptor(cmfEM, false);
    } finally {
      cmfEM.close();
    }

    assertNotNull(descriptor);

    // A feature must be present unless TEST_SETTINGS_FOR_FEATURES lists it as false. Features set
    // to false in the test settings are not checked either way.
    for (ProductState.Feature feature : ProductState.Feature.values()) {
      if (!AbstractBaseTest.TEST_SETTINGS_FOR_FEATURES.keySet().contains(feature)
          || AbstractBaseTest.TEST_SETTINGS_FOR_FEATURES.get(feature)) {
        assertTrue(descriptor.hasFeature(feature));
      }
    }

    // Three hosts exist in the database (h1, h2 and the IP-less h3), yet only two are expected
    // here.
    assertEquals(descriptor.getHosts().size(), 2);
    ReadOnlyHostDescriptor h1 = descriptor.getHosts().get("h1-id");
    assertNotNull(h1);
    assertEquals(h1.getHostId(), "h1-id");
    assertEquals(h1.getName(), "h1");
    assertEquals(h1.getIpAddress(), "1.1.1.1");
    assertEquals(h1.getRackId(), "/default");

    ReadOnlyHostDescriptor h2 = descriptor.getHosts().get("h2-id");
    assertNotNull(h2);
    assertEquals(h2.getHostId(), "h2-id");
    assertEquals(h2.getName(), "h2");
    assertEquals(h2.getIpAddress(), "1.1.1.2");
    assertEquals(h1.getRackId(), "/default");

    // Six services: hdfs, hbase, mr, zk and mgmt from cluster setup, plus hdfs-c2. The echo CSD
    // adds no service because none of its type was created.
    assertEquals(6, descriptor.getServices().size());
    ReadOnlyServiceDescriptor hdfs = descriptor.getServices().get("hdfs");
    assertNotNull(hdfs);
    ServiceDescriptor hdfsRW = (ServiceDescriptor)hdfs;
    assertEquals(hdfs.getName(), "hdfs");
    // The expected id and name are read straight from the database, so the check does not depend
    // on how ids are assigned.
    assertEquals(hdfs.getClusterId(), getServiceClusterId("hdfs"));
    assertEquals(hdfs.getClusterName(), getServiceClusterName("hdfs"));
    assertEquals(hdfs.getServiceType(), "HDFS");
    // These counts are pinned to the setup data and to the derived configs the factory adds (for
    // example requires_authentication, which testServiceDerivedConfigs finds on every service).
    // They change if either changes.
    assertEquals(hdfsRW.getServiceConfigs().size(), 9);
    // One role config group entry for hdfs, from the DFS_NAME_DIR_LIST config created under the
    // NAMENODE role type.
    assertEquals(hdfsRW.getRoleConfigGroupConfigs().size(), 1);
    assertEquals(hdfsRW.getRoleConfigs().size(), 1);
    assertEquals(hdfsRW.getRoleConfigs().get("n1").size(), 3);

    assertEquals(hdfs.getRoles().size(), 2);
    Map<String, ReadOnlyRoleDescriptor> roles = hdfs.getRoles();
    assertNotNull(roles);
    ReadOnlyRoleDescriptor role = roles.get("n1");
    assertNotNull(role);
    assertEquals(role.getName(), "n1");
    assertEquals(role.getHostId(), "h1-id");
    assertEquals(role.getRoleType(), HdfsServiceHandler.RoleNames.NAMENODE.name());
    assertEquals(role.getServiceName(), "hdfs");

    ReadOnlyServiceDescriptor hbase = descriptor.getServices().get("hbase");
    assertNotNull(hbase);
    ServiceDescriptor hbaseRW = (ServiceDescriptor)hbase;
    assertEquals(hbase.getName(), "hbase");
    assertEquals(hbase.getServiceType(), "HBASE");
    assertEquals(hbaseRW.getServiceConfigs().size(), 5);
    assertEquals(hbaseRW.getServiceConfigs().get("hbase.rootdir"),
        "hdfs://h1:5678/hbase");

    ReadOnlyServiceDescriptor mr = descriptor.getServices().get("mr");
    assertNotNull(mr);
    ServiceDescriptor mrRW = (ServiceDescriptor)mr;
    assertEquals(mr.getName(), "mr");
    assertEquals(mr.getServiceType(), "MAPREDUCE");
    // mr has no roles in setup, so its group and role config maps are both empty.
    assertEquals(mr.getRoles().size(), 0);
    assertEquals(mrRW.getServiceConfigs().size(), 5);
    assertEquals(mrRW.getRoleConfigGroupConfigs().size(), 0);
    assertEquals(mrRW.getRoleConfigs().size(), 0);

    SortedMap<String, String> configs = mrRW.getServiceConfigs();
    assertNotNull(configs);
    assertEquals(configs.get(MapReduceParams.DFS_CONNECTOR.getTemplateName()), "hdfs");

    ReadOnlyServiceDescriptor mgmt = descriptor.getServices().get("mgmt");
    assertNotNull(mgmt);
    ServiceDescriptor mgmtRW = (ServiceDescriptor)mgmt;
    assertEquals(mgmt.getName(), "mgmt");
    assertEquals(mgmt.getServiceType(), "MGMT");
    assertEquals(mgmt.getRoles().size(), 1);
    // mgmt has one role, f1, whose type is ACTIVITYMONITOR; the ALERTPUBLISHER config sits in the
    // role config groups, not on a role.
    assertEquals(mgmtRW.getServiceConfigs().size(), 2);

    ReadOnlyServiceDescriptor zk = descriptor.getServices().get("zk");
    assertNotNull(zk);
    ServiceDescriptor zkRW = (ServiceDescriptor)zk;
    assertEquals(zk.getName(), "zk");
    assertEquals(zk.getServiceType(), "ZOOKEEPER");
    assertEquals(zk.getRoles().size(), 1);
    assertEquals(zkRW.getServiceConfigs().size(), 2);
    // Every zk config in setup was created on role zk-server, so the group map is empty and the
    // role map has exactly that one role.
    assertEquals(zkRW.getRoleConfigGroupConfigs().size(), 0);
    assertEquals(zkRW.getRoleConfigs().size(), 1);

    ReadOnlyServiceDescriptor hdfs_c2 = descriptor.getServices().get("hdfs-c2");
    assertNotNull(hdfs_c2);
    ServiceDescriptor hdfsRW_c2 = (ServiceDescriptor)hdfs_c2;
    assertEquals(hdfs_c2.getName(), "hdfs-c2");
    assertEquals(hdfs_c2.getClusterId(), getServiceClusterId("hdfs-c2"));
    assertEquals(hdfs_c2.getClusterName(), getServiceClusterName("hdfs-c2"));
    assertEquals(hdfs_c2.getServiceType(), "HDFS");
    // hdfs-c2 has no roles, so its role config map is empty even though it has the same type as
    // hdfs.
    assertEquals(hdfs_c2.getRoles().size(), 0);
    assertEquals(hdfsRW_c2.getRoleConfigs().size(), 0);

    SortedMap<String, SortedMap<String, String>> rcgcs = mgmtRW.getRoleConfigGroupConfigs();
    SortedMap<String, SortedMap<String, String>> rcs = mgmtRW.getRoleConfigs();
    // One group entry comes from the ALERTPUBLISHER password and one role entry comes from f1.
    Assert.assertEquals(1, rcgcs.size());
    Assert.assertEquals(1, rcs.size());
    Assert.assertNotNull(rcs.get("f1"));
    String rt = MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name();
    // Group configs are keyed by the base group name made from the service name and role type, not
    // by the role type alone.
    Assert.assertEquals("REDACTED", rcgcs.get(
        DbRoleConfigGroup.getBaseName(mgmt.getName(), rt)).get(
        MgmtParams.AlertPublisherParams.ALERT_MAILSERVER_PASSWORD.
            getParamSpec().getTemplateName()));
    
    // Both the JMX user and the password are expected redacted, so the JMX user param counts as
    // sensitive as well.
    SortedMap<String, SortedMap<String, String>> zkRoleConfigs = zkRW.getRoleConfigs();
    Assert.assertEquals("REDACTED", zkRoleConfigs.get("zk-server").get(
        ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER.getTemplateName()));
    Assert.assertEquals("REDACTED", zkRoleConfigs.get("zk-server").get(
        ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER_PASSWORD.getTemplateName()));

    // test defaults
    checkDefaults(descriptor);
  }

  /**
   * Reads the service's cluster id in its own short read-only session. It returns null when the
   * service is missing or has no cluster, and a null then only matches a descriptor that also
   * reports none.
   */
  private Long getServiceClusterId(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = cmfEM.findServiceByName(serviceName);
      if (service == null || service.getCluster() == null) {
        return null;
      }
      return service.getCluster().getId();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Same lookup as getServiceClusterId, returning the cluster's name instead of its id.
   */
  private String getServiceClusterName(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = cmfEM.findServiceByName(serviceName);
      if (service == null || service.getCluster() == null) {
        return null;
      }
      return service.getCluster().getName();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Commits, unlike the read-only sessions, so later sessions in the same test can see h3. On
   * failure it rolls back and rethrows the original exception; the manager is closed in finally
   * either way.
   */
  private void addDbHostWithoutIP() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      cmfEM.persistHost(new DbHost("h3-id", "h3", null, null));
      cmfEM.commit();
    } catch (Exception e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Checks that config descriptors are time-stamped snapshots. A descriptor asked for at an
   * earlier time still shows the values current then, after newer values have been written.
   */
  @Test
  public void testConfigDescriptor() {
    // setup configs
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(), "/nn1,/nn2",
        "hdfs", "NAMENODE");

    // timestamp and use a filter
    long time1 = new Instant().getMillis();
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    ReadOnlyConfigDescriptor descriptor;
    try {
      cmfEM.beginForRollbackAndReadonly();
      // As of time1, the NameNode dirs are "/nn1,/nn2", the value written at the start of this
      // test over setup's "/nn2", and the HDFS port is 5678 from setup.
      descriptor = descriptorFactory.getReadOnlyConfigDescriptor(cmfEM, time1);
    } finally {
      cmfEM.close();
    }
    assertNotNull(descriptor);

    // The lowest supported release is used only because the lookup needs a version; these values
    // were set explicitly, so no version-dependent default applies.
    assertEquals("hdfs", descriptor.getConfigForService("mr", "MAPREDUCE",
        CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, MapReduceParams.DFS_CONNECTOR.getTemplateName()));
    assertEquals(
        "5678",
        descriptor.getConfigForRole("n1", "HDFS", "NAMENODE",
            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, HdfsParams.NAMENODE_HDFS_PORT.getTemplateName()));

    // These writes happen after time1 and before time2, so only the time2 descriptor may see them.
    TestUtils.createConfig(emf, sdp, HdfsParams.NAMENODE_HDFS_PORT.getTemplateName(), "1111", "hdfs", "n1");
    TestUtils.createConfig(emf, sdp, HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(), "/nn3,/nn4",
        "hdfs", "NAMENODE");

    // timestamp and use a filter
    long time2 = new Instant().getMillis();
    // A fresh manager is needed here because the previous one was closed in finally.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      descriptor = descriptorFactory.getReadOnlyConfigDescriptor(cmfEM, time2);
    } finally {
      cmfEM.close();
    }

    assertEquals(
        "1111",
        descriptor.getConfigForRole("n1", "HDFS", "NAMENODE",
            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, HdfsParams.NAMENODE_HDFS_PORT.getTemplateName()));
    assertEquals(
        "/nn3,/nn4",
        descriptor.getConfigForRole("n1", "HDFS", "NAMENODE",
            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, HdfsParams.DFS_NAME_DIR_LIST.getTemplateName()));

    // test defaults
    checkDefaults(descriptor);

    // check the first timestamp again
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Asking again at time1 must give the earlier values: 5678 and "/nn1,/nn2", not 1111 and
      // "/nn3,/nn4".
      descriptor = descriptorFactory.getReadOnlyConfigDescriptor(cmfEM, time1);
    } finally {
      cmfEM.close();
    }

    assertEquals(
        "5678",
        descriptor.getConfigForRole("n1", "HDFS", "NAMENODE",
            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE,
            HdfsParams.NAMENODE_HDFS_PORT.getTemplateName()));
    assertEquals(
        "/nn1,/nn2",
        descriptor.getConfigForRole("n1", "HDFS", "NAMENODE",
            CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE,
            HdfsParams.DFS_NAME_DIR_LIST.getTemplateName()));

    // test defaults
    checkDefaults(descriptor);
  }

  /**
   * Installs a mock license provider that reports LICENSED and expects the NAVIGATOR feature in
   * the generated descriptor.
   */
  @Test
  public void testLicensedFeatures() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The existing license state is torn down first, so the mock provider is the one
      // setLicenseDataProvider installs.
      LicenseBaseTest.licenseTeardown();
      LicenseData.LicenseDataProvider mock = Mockito.mock(LicenseData.LicenseDataProvider.class);
      Mockito.when(mock.getState()).thenReturn(LicenseData.State.LICENSED);
      LicenseData.setLicenseDataProvider(mock, "descriptorFactoryTest");

      cmfEM.beginForRollbackAndReadonly();
      ReadOnlyScmDescriptor descriptor = descriptorFactory.generateScmDescriptor(cmfEM, false);
      assertNotNull(descriptor);
      assertTrue(descriptor.hasFeature(ProductState.Feature.NAVIGATOR));
    } finally {
      // Tears the mock down and runs the normal license setup again, so later tests see the usual
      // license state whether this test passed or failed.
      LicenseBaseTest.licenseTeardown();
      LicenseBaseTest.licenseSetup();
      cmfEM.close();
    }
  }

  /**
   * The common health test params that every monitored role type must have among its role config
   * defaults.
   */
  static Set<String> COMMON_MONITORING_PARAM_NAMES = ImmutableSet.of(
      "unexpected_exits_thresholds",
      "unexpected_exits_window",
      "log_directory_free_space_absolute_thresholds",
      "log_directory_free_space_percentage_thresholds"
  );

  /**
   * Test that we correctly register common health test param specs for all monitored role types. This is done in
   * DescriptorFactory, and the following test makes sure that each monitored role type gets them.
   *
   * @throws Exception
   */
  @Test
  public void testCommonHealthCheckParamSpecsPresent() throws Exception {
     // The default descriptor is built without a database session, from the registered handlers
     // alone.
     ScmDescriptor descriptor = descriptorFactory.getDefaultScmDescriptor();
    assertNotNull(descriptor);

    SortedMap<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>> roleConfigDefaults
        = descriptor.getRoleConfigDefaults();

    for (String serviceType : roleConfigDefaults.keySet()) {
      for (String roleType : roleConfigDefaults.get(serviceType).keySet()) {
        // Role types that SubjectType does not count as monitored are not required to carry these
        // params.
        if (!SubjectType.isMonitoredRoleType(serviceType, roleType)) {
          continue;
        }
        // Make sure each of these role types has all required paramspecs
        SortedMap<String, RangeMap<Release, String>> paramSpecToVersionMap
            = roleConfigDefaults.get(serviceType).get(roleType);
        Set<String> paramSpecSet = paramSpecToVersionMap.keySet();
        List<String> missingParamSpecs = Lists.newArrayList();
        // All missing names are collected first, so one failure reports every absent param for
        // that role type.
        for (String paramSpec : COMMON_MONITORING_PARAM_NAMES) {
          if (!paramSpecSet.contains(paramSpec)) {
            missingParamSpecs.add(paramSpec);
          }
        }
        assertTrue("Param specs not present for " + roleType + ": " + missingParamSpecs, missingParamSpecs.isEmpty());
      }
    }
  }

  @Test
  public void testServiceAndRoleRegistration() throws Exception {
    // Every service type from the latest major handlers must have service defaults and role
    // defaults. Each non-gateway role type must also have its own role defaults entry.
    ScmDescriptor defaultScmDescriptor = descriptorFactory.getDefaultScmDescriptor();
    SortedMap<String, SortedMap<String, RangeMap<Release, String>>> serviceConfigDefaults =
        defaultScmDescriptor.getServiceConfigDefaults();

    SortedMap<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>> roleConfigDefaults =
        defaultScmDescriptor.getRoleConfigDefaults();
    for (ServiceHandler sh : shr.getLatestMajor()) {
      String serviceType = sh.getServiceType();
      assertTrue(String.format("Missing default service config in %s for service type %s",
          DescriptorFactory.class.getCanonicalName(), serviceType),
          serviceConfigDefaults.containsKey(serviceType));
      assertTrue(String.format("Missing default role configs in %s for service type %s",
          DescriptorFactory.class.getCanonicalName(), serviceType),
          roleConfigDefaults.containsKey(serviceType));
      for (RoleHandler rh : sh.getRoleHandlers()) {
        // Role defaults are keyed by the role type enum's string form.
        String roleType = rh.getRoleTypeEnum().toString();
        if (rh instanceof AbstractGatewayRoleHandler) {
          // Gateway roles are not checked.
          continue;
        }
        assertTrue(String.format("Missing default role config in %s for role type %s",
            DescriptorFactory.class.getCanonicalName(), roleType),
            roleConfigDefaults.get(serviceType).containsKey(roleType));
      }
    }
  }

  /**
   * Test that we can populate the default descriptor with mock objects.
   */
  @Test
  public void testPopulatewithMocks() {
    // A fresh registry, populated from a mocked ServiceDataProvider, that hides the inherited shr
    // within this method.
    ServiceHandlerRegistry shr = new ServiceHandlerRegistry();
    ServiceDataProvider dataProvider = MockUtil.mockSdpWith(shr);
    shr.populate(dataProvider);
    CsdRegistry csdRegistry = Mockito.mock(CsdRegistry.class);
    // Passes if construction does not throw; the factory builds its defaults from the populated
    // registry.
    new DescriptorFactory(shr, csdRegistry, fm);
  }

  /**
   * Builds a service handler mock with the given type, role handlers and an empty config spec, so
   * its defaults are empty maps but its keys still appear.
   */
  private ServiceHandler mockServiceHandler(String type, RoleHandler... rhs) {
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    Mockito.when(sh.getServiceType()).thenReturn(type);
    Mockito.when(sh.getRoleHandlers()).thenReturn(Lists.newArrayList(rhs));
    ConfigSpec spec = mockConfigSpec();
    Mockito.when(sh.getConfigSpec()).thenReturn(spec);
    return sh;
  }

  /**
   * Only the role name and config spec are stubbed; every other call on the mock returns Mockito's
   * default.
   */
  private RoleHandler mockRoleHandler(String type) {
    RoleHandler rh = Mockito.mock(RoleHandler.class);
    Mockito.when(rh.getRoleName()).thenReturn(type);
    ConfigSpec spec = mockConfigSpec();
    Mockito.when(rh.getConfigSpec()).thenReturn(spec);
    return rh;
  }

  /**
   * A new spec with a new empty param set on each call, so no two mocks share a set.
   */
  private ConfigSpec mockConfigSpec() {
    ConfigSpec spec = Mockito.mock(ConfigSpec.class);
    Mockito.when(spec.getParams()).thenReturn(Sets.<ParamSpec<?>> newHashSet());
    return spec;
  }

  /**
   * Shows that notifyDefaultsChanged rebuilds the defaults from whatever the registry returns at
   * that moment. Service foo2 and roles bar21 and bar22 appear only after the registry is
   * restubbed and the notification is sent.
   */
  @Test
  public void testRepopulate() {
    // Should have service foo1, role bar1
    ServiceHandler sh1 = mockServiceHandler("foo1", mockRoleHandler("bar1"));
    ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
    Mockito.when(shr.getLatestMajor()).thenReturn(ImmutableList.<ServiceHandler> of(sh1));
    // The mocked registry hands back the real host handler rather than Mockito's default null, so
    // the factory has a working host config spec.
    Mockito.when(shr.getHostHandler()).thenReturn(BaseTest.shr.getHostHandler());
    CsdRegistry csdRegistry = Mockito.mock(CsdRegistry.class);
    DescriptorFactory descriptorFactory = new DescriptorFactory(shr, csdRegistry, fm);
    // Should now have service foo2, role bar21 and bar22
    RoleHandler r21 = mockRoleHandler("bar21");
    RoleHandler r22 = mockRoleHandler("bar22");
    ServiceHandler sh2 = mockServiceHandler("foo2", r21, r22);
    // Restubbing alone changes nothing the factory has already built; the notification on the next
    // line is what makes it read the registry again.
    Mockito.when(shr.getLatestMajor()).thenReturn(ImmutableList.<ServiceHandler> of(sh1, sh2));
    descriptorFactory.notifyDefaultsChanged();
    // Now check the default descriptor
    ScmDescriptor defaultScmDescriptor = descriptorFactory.getDefaultScmDescriptor();
    SortedMap<String, SortedMap<String, RangeMap<Release, String>>> serviceConfigDefaults =
        defaultScmDescriptor.getServiceConfigDefaults();
    assertTrue(serviceConfigDefaults.containsKey(sh2.getServiceType()));
    SortedMap<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>> roleConfigDefaults =
        defaultScmDescriptor.getRoleConfigDefaults();
    assertTrue(roleConfigDefaults.containsKey(sh1.getServiceType()));
    assertTrue(roleConfigDefaults.containsKey(sh2.getServiceType()));
    // In these mocked role defaults the role name is the key.
    assertTrue(roleConfigDefaults.get(sh2.getServiceType()).containsKey(r21.getRoleName()));
    assertTrue(roleConfigDefaults.get(sh2.getServiceType()).containsKey(r22.getRoleName()));
  }

  /**
   * In the sample data, all the ranges are either closed or unbounded on the
   * lower-side. Therefore, given a range, use the lower endpoint of the range if it's
   * defined; otherwise use the globally lowest supported version.
   *
   * @param range The range in question
   * @return A version in the range.
   */
  private static Release getVersionInRange(Range<Release> range) {
    // Given [R, +inf) or [R, S) it returns R. Given (-inf, S) it returns the lowest supported
    // release.
    if (range.hasLowerBound()) {
      // An open lower bound would make lowerEndpoint lie outside the range, so the test fails if
      // any default range is not closed below.
      assertEquals(BoundType.CLOSED, range.lowerBoundType());
      return range.lowerEndpoint();
    }
    return CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE;
  }

  /**
   * Serializes the default descriptor as indented JSON with alphabetically sorted properties and
   * writes it to a file. Sorting keeps the output stable, so two dumps can be compared line by
   * line.
   */
  @Ignore // Doesn't assert anything important, just dumps defaults to a file.
  public void generateDefaultScmDescriptorJson() throws IOException {
    DescriptorFactory descriptorFactory = new DescriptorFactory(shr, csdRegistry, fm);
    ScmDescriptor defaultDescriptor = descriptorFactory.getDefaultScmDescriptor();
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(JsonUtil.MODULE);
    mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    final String json = mapper.defaultPrettyPrintingWriter().writeValueAsString(defaultDescriptor);
    PrintWriter writer = new PrintWriter("/tmp/scm-descriptor-only-defaults_after.json", "UTF-8");
    writer.write(json);
    writer.close();
  }

  /**
   * Builds the HDFS client config archive directly through the service handler. It then expects
   * the descriptor's client config bytes for hdfs1 to unpack to the same files with the same
   * contents.
   */
  @Test
  public void testGenerateClientConfigs() throws ConfigGenException, IOException {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole gw1 hdfs1 foo GATEWAY",
        "createconfig dfs_name_dir_list /foo hdfs1 nn1"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbService hdfs = cmfEM.findServiceByName("hdfs1");
      ServiceHandler sh = shr.get(hdfs);
      // The archive built here is the expected value; the descriptor's copy is the one under test.
      byte[] archive = sh.getClientConfigHandler().buildClientConfig(hdfs);
      ReadOnlyScmDescriptor descriptor = descriptorFactory.generateScmDescriptor(cmfEM, false);
      verifyClientConfigs(archive, descriptor.getClientConfigForService("hdfs1"));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Creates a GATEWAY role with its own config override and expects the SCM descriptor to list no
   * GATEWAY role in any service.
   */
  @Test
  public void testGenerateWithGatewayOverride() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cdh " + Constants.SERVICE_CDH_LATEST_VERSION.major(),
        "createservice hdfs1 HDFS cdh",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole gw1 hdfs1 foo GATEWAY",
        "createconfig dfs_name_dir_list /foo hdfs1 nn1",
        "createconfig dfs_client_use_trash true hdfs1 gw1"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      ReadOnlyScmDescriptor descriptor = descriptorFactory.generateScmDescriptor(cmfEM, false);
      for (ReadOnlyServiceDescriptor service: descriptor.getServices().values()) {
        for (ReadOnlyRoleDescriptor role: service.getRoles().values()) {
          assertFalse(role.getRoleType().equals("GATEWAY"));
        }
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Compares two zip archives by their unpacked contents rather than their raw bytes, so entry
   * order and zip metadata do not affect the result.
   */
  private void verifyClientConfigs(byte[] expected, byte[] actual) throws IOException {
    assertNotNull(expected);
    assertNotNull(actual);
    Map<String, String> expectedFiles = ZipUtil.unzip(expected);
    Map<String, String> actualFiles = ZipUtil.unzip(actual);
    // Equal sizes together with every expected name being present mean the two archives hold
    // exactly the same file names.
    assertEquals(expectedFiles.size(), actualFiles.size());
    for (Map.Entry<String, String> entry : expectedFiles.entrySet()) {
      assertTrue(actualFiles.containsKey(entry.getKey()));
      assertEquals(entry.getValue(), actualFiles.get(entry.getKey()));
    }
  }

  /**
   * Makes client config building throw for hdfs1. Generation must still produce the descriptor and
   * flag the service as having bad client configs, not fail outright.
   */
  @Test
  public void testExceptionWhenGeneratingClientConfigs() throws Exception {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole gw1 hdfs1 foo GATEWAY",
            "createconfig dfs_name_dir_list /foo hdfs1 nn1"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Set up the service handler for generating client configs to throw an exception.
      DbService hdfs = cmfEM.findServiceByName("hdfs1");

      // The spy chain goes registry, then service handler, then client config handler, so that
      // only hdfs1's client config build is changed and everything else uses real behaviour.
      ServiceHandlerRegistry spyShr = Mockito.spy(shr);
      ServiceHandler sh = shr.get(hdfs);
      ServiceHandler spySh = Mockito.spy(sh);
      ClientConfigHandler cChandler = sh.getClientConfigHandler();
      ClientConfigHandler spyCcHandler = Mockito.spy(cChandler);

      Mockito.when(spyShr.get(hdfs)).thenReturn(spySh);
      Mockito.when(spySh.getClientConfigHandler()).thenReturn(spyCcHandler);
      // Forces the client config path to be taken, so the stubbed throw below is reached.
      Mockito.when(spyCcHandler.isCreateClientConfigAvailable(Matchers.anyObject(), Matchers.anyObject())).thenReturn(true);
      // when() on a spy calls the real buildClientConfig once while stubbing; only calls after
      // this line throw.
      Mockito.when(spyCcHandler.buildClientConfig(hdfs)).thenThrow(new RuntimeException());

      DescriptorFactory descriptorFactory = new DescriptorFactory(spyShr, csdRegistry, fm);
      ReadOnlyScmDescriptor descriptor = descriptorFactory.generateScmDescriptor(cmfEM, false);

      assertNotNull(descriptor);
      assertNotNull(descriptor.getServices().get("hdfs1"));
      // The failure is recorded on the service descriptor instead of being passed to the caller.
      assertTrue(descriptor.getServices().get("hdfs1").hasBadClientConfigs());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testExceptionWhenGeneratingDerivedConfigs() throws Exception {
    // oozie1 is created with no roles; the throws below are set on oozie1's service handler and on
    // the NameNode role handler.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createcluster cluster1 5",
            "createservice oozie1 OOZIE cluster1",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole gw1 hdfs1 foo GATEWAY",
            "createconfig dfs_name_dir_list /foo hdfs1 nn1"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Set up the service and role handlers for generating derived configs to throw an exception.
      DbService oozieService = cmfEM.findServiceByName("oozie1");
      DbRole nnRole = cmfEM.findRoleByName("nn1");

      ServiceHandlerRegistry spyShr = Mockito.spy(shr);
      ServiceHandler sh = shr.get(oozieService);
      ServiceHandler spySh = Mockito.spy(sh);
      RoleHandler rh = shr.getRoleHandler(nnRole);
      RoleHandler spyRh = Mockito.spy(rh);

      Mockito.when(spyShr.get(oozieService)).thenReturn(spySh);
      // The factory looks role handlers up by role config group, not by role.
      Mockito.when(spyShr.getRoleHandler(nnRole.getRoleConfigGroup())).thenReturn(spyRh);
      // doThrow is used because it does not call the real method while stubbing, unlike when() on
      // a spy.
      Mockito.doThrow(new RuntimeException()).when(spySh).getDerivedConfigsForDescriptor(oozieService, cmfEM);
      Mockito.doThrow(new RuntimeException()).when(spyRh).getDerivedConfigsForDescriptor(nnRole, cmfEM);

      // The spied registry is passed here, so the stubbed throws are reached through this
      // factory. Generation must still produce the oozie1 service.
      DescriptorFactory descriptorFactory = new DescriptorFactory(spyShr, csdRegistry, fm);
      ReadOnlyScmDescriptor descriptor = descriptorFactory.generateScmDescriptor(cmfEM, false);

      assertNotNull(descriptor);
      assertNotNull(descriptor.getServices().get("oozie1"));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Passes if building Oozie's derived configs with an empty set of Oozie servers does not throw.
   */
  @Test
  public void testGeneratingDerivedConfigsForOozieWithNoServers() throws Exception {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createcluster cluster1 5",
            "createservice oozie1 OOZIE cluster1",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole gw1 hdfs1 foo GATEWAY",
            "createconfig dfs_name_dir_list /foo hdfs1 nn1"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService oozieService = cmfEM.findServiceByName("oozie1");

      OozieServiceHandler sh = (OozieServiceHandler) shr.get(oozieService);
      OozieServiceHandler spySh = Mockito.spy(sh);
      // doReturn avoids running the real getOozieServers while stubbing; any argument gets the
      // empty set.
      Mockito.doReturn(ImmutableSet.of()).when(spySh).getOozieServers(Matchers.anyObject());

      spySh.getDerivedConfigsForDescriptor(oozieService, cmfEM);
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testOozieNonHaDerivedConfigs() throws DaemonRoleHandler.ProcessSupplierException, IOException {
    TestUtils.interpretCli(sdp,
            Lists.newArrayList(
                    "createhost foo foo 1.1.1.1 /default",
                    "createcluster cluster1 5",
                    "createservice oozie1 OOZIE cluster1",
                    "createrole os1 oozie1 foo OOZIE_SERVER",
                    "createconfig oozie_http_port 11001 oozie1 os1"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbService oozie = cmfEM.findServiceByName("oozie1");
      ReadOnlyScmDescriptor descriptor = descriptorFactory.generateScmDescriptor(cmfEM, false);

      String requiresSecurity = descriptor.getConfigForService(
              oozie.getName(),
              oozie.getServiceType(),
              oozie.getServiceVersion(),
              "requires_authentication");
      assertNotNull(requiresSecurity);
      assertEquals(false, Boolean.parseBoolean(requiresSecurity));

      String baseUrl = descriptor.getConfigForService(
              oozie.getName(),
              oozie.getServiceType(),
              oozie.getServiceVersion(),
              "oozie.base.url");
      assertNotNull(baseUrl);
      assertEquals("http://foo:11001/oozie", baseUrl);
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testOozieHaDerivedConfigs() throws DaemonRoleHandler.ProcessSupplierException, IOException {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice oozie1 OOZIE cluster1",
        "createrole os1 oozie1 foo OOZIE_SERVER",
        "createrole os2 oozie1 foo OOZIE_SERVER",
        "createconfig oozie_load_balancer loadbalancer oozie1",
        "createconfig oozie_load_balancer_https_port 9043 oozie1",
        "createconfig oozie_load_balancer_http_port 9000 oozie1"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbService oozie = cmfEM.findServiceByName("oozie1");
      ReadOnlyScmDescriptor descriptor = descriptorFactory.generateScmDescriptor(cmfEM, false);

      String requiresSecurity = descriptor.getConfigForService(
          oozie.getName(),
          oozie.getServiceType(),
          oozie.getServiceVersion(),
          "requires_authentication");
      assertNotNull(requiresSecurity);
      assertEquals(false, Boolean.parseBoolean(requiresSecurity));

      String baseUrl = descriptor.getConfigForService(
          oozie.getName(),
          oozie.getServiceType(),
          oozie.getServiceVersion(),
          "oozie.base.url");

      assertNotNull(baseUrl);
      assertEquals("http://loadbalancer:9000/oozie", baseUrl);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Tests that the fragments cache handles a corrupted CSD by keeping the old
   * fragment generation when regenerating the fragment fails.
   */
  @Test
  public void testCorruptCsd() throws Exception {
    addDbHostWithoutIP();
    CsdRegistry csdRegistry = Mockito.mock(CsdRegistry.class);
    CsdBundle csd = Mockito.spy(CsdTestUtils.getEchoServiceBundle());
    Mockito.when(csdRegistry.getInstalledCsds()).thenReturn(
        ImmutableList.of(csd));
    // when() on the spied bundle calls the real getServiceDescriptor once while stubbing; only
    // calls after this line throw "Boom!".
    Mockito.when(csd.getServiceDescriptor()).thenThrow(new RuntimeException("Boom!"));

    // The factory is spied so that generateDefaultsFragment can be made to throw later, while the
    // cache keeps calling back into this same object.
    DescriptorFactory descriptorFactory =
        Mockito.spy(new DescriptorFactory(shr, csdRegistry, fm));
    DescriptorFragmentsCache cache = descriptorFactory.getDescriptorFragmentsCache();

    // Populate the cache with default configs descriptor fragment.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    long genNum = 0;
    String fragHash = "";
    long timeoutDuration = 1000;
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The first fetch fills the cache; its generation and hash become the baseline for the
      // checks at the end.
      cache.getFragmentJson(cmfEM, FragmentName.CONFIG_DEFAULTS, descriptorFactory, timeoutDuration);
      genNum = cache.getCurrentFragmentGeneration(FragmentName.CONFIG_DEFAULTS);
      fragHash = cache.getCurrentFragmentHash(FragmentName.CONFIG_DEFAULTS);
    } finally {
      cmfEM.close();
    }

    // Make the cache regenerate the descriptor fragment.
    cache.incrementDefaultConfigsGeneration();

    // Now make it throw an exception.
    Mockito.doThrow(new RuntimeException("Boom!")).when(
      descriptorFactory).generateDefaultsFragment();

    // At this point the defaults generation has been bumped and generateDefaultsFragment throws.
    // The next fetch must rebuild the fragment, fail, and pass the failure to the caller.
    cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    try {
      cache.getFragmentJson(cmfEM, FragmentName.CONFIG_DEFAULTS, descriptorFactory, timeoutDuration);
      Assert.fail("We should not get here");
    } catch (RuntimeException e) {
      // Expected.
    } finally {
      cmfEM.close();
    }

    // Now confirm that the old fragment generation is still present in the cache
    assertEquals(genNum, cache.getCurrentFragmentGeneration(FragmentName.CONFIG_DEFAULTS).longValue());
    // After the failed rebuild, the cache keeps the old generation number but reports no hash. If
    // the baseline was generation g, it still reads g, with a null hash.
    assertNull(cache.getCurrentFragmentHash(FragmentName.CONFIG_DEFAULTS));
  }
  
  /**
   * Tests the case where a fragment gets invalidated while its generation is
   * in progress.
   * 
   * The mocked getDescriptorFragment() releases the first semaphore and then
   * waits for the second one before generating the fragment. While it waits,
   * the cache is invalidated a number of times. After the generation completes,
   * the cache holds the generation that was current when it started, and the
   * next get produces the newest generation.
   * 
   * @throws Exception
   */
  @Test
  public void testNoMissedUpdates() throws Exception {
    addDbHostWithoutIP();
    CsdRegistry csdRegistry = Mockito.mock(CsdRegistry.class);
    CsdBundle csd = Mockito.spy(CsdTestUtils.getEchoServiceBundle());
    Mockito.when(csdRegistry.getInstalledCsds()).thenReturn(
        ImmutableList.of(csd));
    DescriptorFactory factory = new DescriptorFactory(shr, csdRegistry, fm);
    DescriptorFactory spyFactory = Mockito.spy(factory);

    // The cache is taken from the spy, and the spy is passed into getFragmentJson, so fragment
    // generation goes through the stubbed getDescriptorFragment below.
    DescriptorFragmentsCache cache = spyFactory.getDescriptorFragmentsCache();

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Fills the cache once so that there is a current generation to count from.
      cache.getFragmentJson(cmfEM, FragmentName.SCM_DESCRIPTOR, spyFactory, 0L);
    } finally {
      cmfEM.close();
    }

    cache.incrementCurrentConfigsAndStateGeneration();

    // The cached fragment predates the increment above, so the background thread will build the
    // next generation. If the cache held g, the thread builds g + 1.
    long expectedGenNum = cache.getCurrentFragmentGeneration(FragmentName.SCM_DESCRIPTOR) + 1;

    final Semaphore sem1 = new Semaphore(0);
    final Semaphore sem2 = new Semaphore(0);
    // Fetches SCM_DESCRIPTOR through the spy, which blocks inside getDescriptorFragment until the
    // main thread releases sem2.
    Thread theThread = new Thread(new Runnable() {
      @Override
      public void run() {
        CmfEntityManager cmfEM = new CmfEntityManager(emf);
        try {
          cmfEM.beginForRollbackAndReadonly();
          cache.getFragmentJson(cmfEM, FragmentName.SCM_DESCRIPTOR, spyFactory, 0L);
        } catch (Exception e) {
          Assert.fail();
        } finally {
          cmfEM.close();
        }
      }
    });

    // Make the thread wait for a semaphore right after calling getDescriptorFragment()
    // as we want to generate changed version of the fragment while generating it.
    Mockito.doAnswer(new Answer<AbstractDescriptorFragment>() {
       @Override
       public AbstractDescriptorFragment answer(final InvocationOnMock invocation) throws Throwable {
         // sem1 tells the main thread that generation has started; sem2 holds it there. After that
         // the real, unspied factory builds the fragment, so its content is unaffected.
         sem1.release();
         sem2.acquire();
         return factory.getDescriptorFragment((CmfEntityManager) invocation.getArguments()[0],
             (AbstractDescriptorFragment.FragmentName) invocation.getArguments()[1]);
       }
      }).when(spyFactory).getDescriptorFragment(
          Matchers.anyObject(),
          Matchers.anyObject());
    // Started only after the stub is in place, so the thread's call is caught by it.
    theThread.start();

    // Waits until the thread is inside generation, so the increments below happen while it is in
    // progress.
    sem1.acquire();
    // Generate configs and/or host state a bunch of times before the thread
    // finishes.
    final int additionalGenNum = 3;
    // Three more invalidations during generation. With g cached at the start, the current
    // generation is now g + 4, while the thread is still building g + 1.
    for (int i = 0; i < additionalGenNum; ++i) {
      cache.incrementCurrentConfigsAndStateGeneration();
    }
    // Allow the thread to proceed.
    sem2.release();

    // Wait for the thread to complete.
    theThread.join();

    // Ensure that the generation started before the invalidations got saved
    // in the cache.
    assertEquals(expectedGenNum,
        cache.getCurrentFragmentGeneration(FragmentName.SCM_DESCRIPTOR)
            .longValue());

    // Now check that the current generation is reflected in value cache.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The plain factory is used so this fetch does not block. It must rebuild, because the
      // cached generation is behind the current one.
      cache.getFragmentJson(cmfEM, FragmentName.SCM_DESCRIPTOR, factory, 0L);
    } finally {
      cmfEM.close();
    }
    // The cache now holds g + 1 + 3, which shows that no invalidation made during the blocked
    // generation was lost.
    assertEquals(expectedGenNum + additionalGenNum,
        cache.getCurrentFragmentGeneration(FragmentName.SCM_DESCRIPTOR)
            .longValue());
  }
  
  /**
   * Tests that the timeout counter gets updated if waiting for the current
   * descriptor fragment times out.
   * 
   * @throws Exception
   */
  @Test
  public void testGetDescriptorAndHashTimeout() throws Exception {
    addDbHostWithoutIP();
    CsdRegistry csdRegistry = Mockito.mock(CsdRegistry.class);
    CsdBundle csd = Mockito.spy(CsdTestUtils.getEchoServiceBundle());
    Mockito.when(csdRegistry.getInstalledCsds()).thenReturn(
        ImmutableList.of(csd));

    DescriptorFactory factory = new DescriptorFactory(shr, csdRegistry, fm);
    DescriptorFragmentsCache cache = factory.getDescriptorFragmentsCache();

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Fills CONFIG_DEFAULTS before any spy exists, so the later fetches contend on a rebuild
      // instead of a first build.
      cache.getFragmentJson(cmfEM, FragmentName.CONFIG_DEFAULTS, factory, 0);
    } finally {
      cmfEM.close();
    }

    final Semaphore sem1 = new Semaphore(0);
    final Semaphore sem2 = new Semaphore(0);

    long waitInMillis = 1;
    // Spied after the first fetch, so only the blocker thread's regeneration goes through the
    // blocking stub.
    final DescriptorFactory spyFactory = Mockito.spy(factory);

    // Make the thread wait for a semaphore right after calling getDescriptorFragment()
    // so that the generation stays in progress.
    Mockito.doAnswer(new Answer<AbstractDescriptorFragment>() {
      @Override
      public AbstractDescriptorFragment answer(final InvocationOnMock invocation)
          throws Throwable {
        sem1.release();
        sem2.acquire();
        return factory.getDescriptorFragment((CmfEntityManager) invocation.getArguments()[0],
            (AbstractDescriptorFragment.FragmentName) invocation.getArguments()[1]);
      }
    }).when(spyFactory).getDescriptorFragment(
        Matchers.anyObject(),
        Matchers.anyObject());

    // Invalidates the defaults fragment and then regenerates it through the spy, which holds
    // generation open until sem2 is released.
    Thread blockerThread = new Thread(new Runnable() {
      @Override
      public void run() {
        CmfEntityManager cmfEM = new CmfEntityManager(emf);
        try {
          cmfEM.beginForRollbackAndReadonly();
          // Doesn't matter which fragment is selected to ensure contention.
          cache.incrementDefaultConfigsGeneration();
          cache.getFragmentJson(cmfEM, FragmentName.CONFIG_DEFAULTS, spyFactory, 0);
        } catch (Exception e) {
          Assert.fail();
        } finally {
          cmfEM.close();
        }
      }
    });
    // This thread waits for the blocked generation with a short timeout.
    Thread blockedThread = new Thread(new Runnable() {
      @Override
      public void run() {
        CmfEntityManager cmfEM = new CmfEntityManager(emf);
        try {
          cmfEM.beginForRollbackAndReadonly();
          // Uses the plain factory with a timeout of 1. Because the blocker is still generating,
          // this wait times out with MessageException.
          cache.getFragmentJson(cmfEM, FragmentName.CONFIG_DEFAULTS, factory, 1);
        } catch (MessageException e) {
          // Expected.
        } catch (Exception e) {
          Assert.fail();
        } finally {
          // Try to unblock the contending thread after getting out.
          sem2.release();
          cmfEM.close();
        }
      }
    });

    // The counter for config-defaults generation timeouts, read before and after so the test sees
    // exactly one new timeout.
    Counter timeouts = YammerMetricExtractor.lookupMetric(Counter.class,
        DescriptorFragmentsCache.class, "configDefaultsFragmentsGenerationTimeout");
    assertEquals(0, timeouts.count());
    blockerThread.start();
    // Gives the blocker time to start; sem1 below is what actually ensures it is inside
    // generation.
    Thread.sleep(100);
    // Wait until the blocker thread is generating the fragment.
    sem1.acquire();
    // Started only once generation is in progress, so its wait can only end by timing out. Its
    // finally block then releases sem2, which frees the blocker; without that release the
    // blocker's join would never return.
    blockedThread.start();

    blockerThread.join();
    blockedThread.join();
    assertEquals(1, timeouts.count());
  }

  /**
   * Every service must carry the derived keys requires_authentication and web_ui_ssl_enabled.
   * Kerberos is expected to be required for hdfs and mr and not for IMPALA or ZOOKEEPER.
   */
  @Test
  public void testServiceDerivedConfigs() throws Exception {
    addDbHostWithoutIP();
    CsdBundle csd = CsdTestUtils.getEchoServiceBundle();
    Mockito.when(csdRegistry.getInstalledCsds()).thenReturn(
        ImmutableList.of(csd));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    ReadOnlyScmDescriptorPlus descriptor;
    try {
      cmfEM.beginForRollbackAndReadonly();
      // ReadOnlyScmDescriptorPlus wraps the generated descriptor to add checks such as
      // isServiceRequiresKerberosAuthentication.
      descriptor = new ReadOnlyScmDescriptorPlus(descriptorFactory.generateScmDescriptor(cmfEM, false));
    } finally {
      cmfEM.close();
    }

    assertNotNull(descriptor);

    Map<String,ReadOnlyServiceDescriptor> services = descriptor.getServices();
    for (ReadOnlyServiceDescriptor service : services.values()) {
      ServiceDescriptor serviceDescriptor = (ServiceDescriptor)service;
      assertTrue(serviceDescriptor.getServiceConfigs().containsKey("requires_authentication"));
      assertTrue(serviceDescriptor.getServiceConfigs().containsKey("web_ui_ssl_enabled"));

      String serviceType = service.getServiceType();
      String serviceName = service.getName();

      if ("IMPALA".equals(serviceType) || "ZOOKEEPER".equals(serviceType)) {
        assertFalse(descriptor.isServiceRequiresKerberosAuthentication(serviceDescriptor));
      } else if ("hdfs".equalsIgnoreCase(serviceName) || "mr".equalsIgnoreCase(serviceName)) {
        assertTrue(descriptor.isServiceRequiresKerberosAuthentication(serviceDescriptor));
      }
    }
  }

  private ReadOnlyScmDescriptorPlus getReadOnlyDescriptor() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    ReadOnlyScmDescriptorPlus descriptor;
    try {
      cmfEM.beginForRollbackAndReadonly();
      descriptor = new ReadOnlyScmDescriptorPlus(descriptorFactory.generateScmDescriptor(cmfEM, false));
    } finally {
      cmfEM.close();
    }

    assertNotNull(descriptor);
    return descriptor;
  }
}
