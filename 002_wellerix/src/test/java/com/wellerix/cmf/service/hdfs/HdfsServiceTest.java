/*
 * Tests how the HDFS service handler finds nameservices, detects HA, builds per-role configuration
 * zips, reports health, orders its role types, names log files and picks roles for a nameservice.
 * Most tests run inside runInTransaction and call setupTest first. setupTest fills the shared
 * fields with five hosts, one cluster, and an HDFS service whose NameNode, DataNode,
 * SecondaryNameNode and HttpFS roles all sit on the first host. createFederatedCluster reads
 * service and hosts, so it must run after setupTest. testConfigurationGeneration and testGetLog
 * open their own CmfEntityManager and close it in a finally block.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HadoopConfParser;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.config.ZipUtil;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * shr, sdp and emf are not declared here, so they come from AbstractServiceTest, as does
 * runInTransaction. JUnit 4 creates a new instance for each test method, so the fields below never
 * carry state from one test into the next.
 */
public class HdfsServiceTest extends AbstractServiceTest {

  // filled in by setupTest()
  private DbService service;
  /**
   * setupTest sets each of these to a role on hosts.get(0), so every base role shares one host.
   */
  private DbRole nnRole;
  private DbRole dnRole;
  private DbRole snRole;
  private DbRole httpfsRole;
  private List<DbHost> hosts;

  private void setupTest(CmfEntityManager cmfEM, long version) {
    for (int i = 0; i < 5; i++) {
      DbHost host = new DbHost("h" + i, "myhost" + i, "5.5.5." + i, "/default");
      cmfEM.persistHost(host);
    }
    DbCluster cluster = new DbCluster("test", version);
    cmfEM.persistCluster(cluster);
    service = new DbService(cluster, "myservice", "HDFS");
    cmfEM.persistService(service);

    // hosts is read back after persisting, so later tests index the managed entities rather than
    // the locally built ones.
    hosts = cmfEM.findAllHosts();

    nnRole = DbTestUtils.createRole("nn1", hosts.get(0),
        RoleNames.NAMENODE.name(), service);
    dnRole = DbTestUtils.createRole("dn1", hosts.get(0),
        RoleNames.DATANODE.name(), service);
    snRole = DbTestUtils.createRole("snn1", hosts.get(0),
        RoleNames.SECONDARYNAMENODE.name(), service);
    service.addRole(nnRole);
    service.addRole(dnRole);
    service.addRole(snRole);

    // Creates a GATEWAY group although no GATEWAY role is added.
    service.getOrCreateRoleConfigGroup("GATEWAY");

    // getSingleRoleConfigGroup looks up the group of a role type already added, which is why the
    // three roles are added before these configs.
    service.addConfig(new DbConfig(service, service.getSingleRoleConfigGroup(RoleNames.SECONDARYNAMENODE.name()),
                                   HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName(),
                                   "/foo/checkpoint"));
    service.addConfig(new DbConfig(service, service.getSingleRoleConfigGroup(RoleNames.NAMENODE.name()),
                                   HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(),
                                   "/foo/namedir"));
    service.addConfig(new DbConfig(service, service.getSingleRoleConfigGroup(RoleNames.DATANODE.name()),
                                   HdfsParams.DFS_DATA_DIR_LIST.getTemplateName(),
                                   "/foo/datadir"));
    httpfsRole = DbTestUtils.createRole("httpfs1", hosts.get(0),
        RoleNames.HTTPFS.name(), service);
    service.addRole(httpfsRole);

    // Flushes so that finders and handlers used by the tests see the persisted hosts, service,
    // roles and configs.
    cmfEM.flush();
  }

  @Test
  public void testGetNameServicesSimple() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        setupTest(cmfEM, 5L);
        HdfsServiceHandler serviceHandler = (HdfsServiceHandler) shr.get(service);
        // With no nameservice config on any NameNode, the handler is expected to return an empty
        // set rather than a default name.
        assertTrue(serviceHandler.getNameservices(service).isEmpty());
      }
    });
  }

  @Test
  public void testGetNameServicesHAOneNN() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        setupTest(cmfEM, 5L);
        // The value is set on the NameNode group, so the single NameNode nn1 picks up ns1 and
        // exactly one name comes back.
        service.addConfig(new DbConfig(service, service.getSingleRoleConfigGroup(RoleNames.NAMENODE.name()),
                                       HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns1"));
        HdfsServiceHandler serviceHandler = (HdfsServiceHandler) shr.get(service);
        Set<String> nameservices = serviceHandler.getNameservices(service);
        assertEquals(1, nameservices.size());
        assertEquals("ns1", nameservices.iterator().next());
      }
    });
  }

  @Test
  public void testGetNameServicesHA() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        setupTest(cmfEM, 5L);
        // nn2 joins the same NameNode group, so both NameNodes inherit ns1 from one group-level
        // config. The returned set still holds a single entry.
        service.addRole(DbTestUtils.createRole("nn2", hosts.get(1), RoleNames.NAMENODE.name(), service));
        service.addConfig(new DbConfig(service, service.getSingleRoleConfigGroup(RoleNames.NAMENODE.name()),
            HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns1"));
        cmfEM.flush();
        HdfsServiceHandler serviceHandler = (HdfsServiceHandler) shr.get(service);
        Set<String> nameservices = serviceHandler.getNameservices(service);
        assertEquals(1, nameservices.size());
        assertEquals("ns1", nameservices.iterator().next());
      }
    });
  }

  /**
   * Leaves four NameNodes. nn1 and nn2 take ns1 from the group, and nn3 and nn4 carry role-level
   * ns2 values. The result is two nameservices with two NameNodes each, and the SecondaryNameNode
   * tagged ns1. This method does not flush, so callers flush before querying.
   */
  private void createFederatedCluster(CmfEntityManager cmfEM) {
    service.addRole(DbTestUtils.createRole("nn2", hosts.get(1), RoleNames.NAMENODE.name(), service));
    DbRole nn3 = DbTestUtils.createRole("nn3", hosts.get(2), RoleNames.NAMENODE.name(), service);
    DbRole nn4 = DbTestUtils.createRole("nn4", hosts.get(3), RoleNames.NAMENODE.name(), service);
    service.addRole(nn3);
    service.addRole(nn4);

    service.addConfig(new DbConfig(service, service.getSingleRoleConfigGroup(RoleNames.NAMENODE.name()),
                                   HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
                                   "ns1"));
    service.addConfig(new DbConfig(service, service.getSingleRoleConfigGroup(RoleNames.SECONDARYNAMENODE.name()),
                                   HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE.getTemplateName(),
                                   "ns1"));
    // A role-level value on nn3 and nn4; the later assertion that ns2 is found shows it takes
    // effect over the group's ns1.
    service.addConfig(new DbConfig(nn3, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns2"));
    service.addConfig(new DbConfig(nn4, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns2"));
  }

  @Test
  public void testGetNameServicesFederation() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        setupTest(cmfEM, 5L);
        createFederatedCluster(cmfEM);

        // nn5 on the fifth host gets its own ns3, giving three distinct nameservices: ns1, ns2 and
        // ns3.
        DbRole nn5 = DbTestUtils.createRole("nn5", hosts.get(4), RoleNames.NAMENODE.name(), service);
        service.addRole(nn5);
        service.addConfig(new DbConfig(nn5, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns3"));

        cmfEM.flush();
        HdfsServiceHandler serviceHandler = (HdfsServiceHandler) shr.get(service);
        Set<String> nameservices = serviceHandler.getNameservices(service);
        assertEquals(3, nameservices.size());
        assertTrue(nameservices.contains("ns1"));
        assertTrue(nameservices.contains("ns2"));
        assertTrue(nameservices.contains("ns3"));
      }
    });
  }

  @Test
  public void testCDH5ConfigurationGeneration() throws IOException {
    testConfigurationGeneration(5L);
  }

  /**
   * Builds the fixture in its own entity manager, gives every host a fresh heartbeat, and pairs
   * process states with configured states. The pairs are RUNNING/RUNNING for the NameNode,
   * FATAL/RUNNING for the DataNode and STOPPING/STOPPED for the SecondaryNameNode. The test
   * expects health GOOD, BAD and CONCERNING for these, and CONCERNING for the service as a whole.
   */
  private void testConfigurationGeneration(long version) throws IOException {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      setupTest(cmfEM, version);
      for (DbHost host : cmfEM.findAllHosts()) {
        DbHostHeartbeat hh = new DbHostHeartbeat();
        hh.setLastSeen(new Instant());
        host.setHeartbeat(hh);
      }
      // Role-level overrides on nn1 only; the trash interval is the value later looked for in the
      // generated files.
      DbConfig config = new DbConfig(nnRole, HdfsParams.NAMENODE_HDFS_PORT.getTemplateName(), "2121");
      service.addConfig(config);
      DbConfig trash = new DbConfig(nnRole, HdfsParams.FS_TRASH_INTERVAL.getTemplateName(),
          "68861149");
      service.addConfig(trash);
      DbProcess nnProc = DbTestUtils.makeProcess(nnRole);
      DbProcess dnProc = DbTestUtils.makeProcess(dnRole);
      DbProcess snProc = DbTestUtils.makeProcess(snRole);
      // Flushes the new processes and role configs before the process heartbeats and configured
      // statuses are set on them.
      cmfEM.flush();
      nnProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(nnProc, ProcessState.RUNNING));
      dnProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(dnProc, ProcessState.FATAL));
      snProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(snProc, ProcessState.STOPPING));
      nnRole.setConfiguredStatusEnum(RoleState.RUNNING);
      dnRole.setConfiguredStatusEnum(RoleState.RUNNING);
      snRole.setConfiguredStatusEnum(RoleState.STOPPED);

      HdfsServiceHandler serviceHandler = (HdfsServiceHandler) shr.get(service);
      // Reloads the service by id from the same entity manager before the handlers read its roles.
      service = cmfEM.findService(service.getId());

      // NameNode
      NameNodeRoleHandler nnrh = (NameNodeRoleHandler) serviceHandler.getRoleHandler(RoleNames.NAMENODE.toString());
      DbRole role = service.getRolesWithType(nnrh.getRoleName()).iterator().next();
      // prepareConfiguration builds the input that generateConfiguration turns into zip bytes.
      // ZipUtil.unzip maps each file name in the zip to its content, which HadoopConfParser then
      // reads.
      byte[] zipbuf = nnrh.generateConfiguration(role, nnrh.prepareConfiguration(role));
      HadoopConfParser hdfsSite = new HadoopConfParser(ZipUtil.unzip(zipbuf).get("hdfs-site.xml"));
      HadoopConfParser coreSite = new HadoopConfParser(ZipUtil.unzip(zipbuf).get("core-site.xml"));
      assertNotNull(nnrh.getConfigSpec());
      // fs.trash.interval is expected only in core-site.xml, holding 68861149, and absent from
      // hdfs-site.xml.
      assertFalse(hdfsSite.contains("fs.trash.interval"));
      assertEquals("68861149", coreSite.getRaw("fs.trash.interval"));

      assertTrue(nnrh.getHealth(nnRole) == Enums.ScmHealth.GOOD);

    // DataNode
      DataNodeRoleHandler dnrh = (DataNodeRoleHandler) serviceHandler.getRoleHandler(RoleNames.DATANODE.toString());
      role = service.getRolesWithType(dnrh.getRoleName()).iterator().next();
      // The DataNode and SecondaryNameNode checks only require that hdfs-site.xml is present, not
      // any particular key.
      zipbuf = dnrh.generateConfiguration(role, dnrh.prepareConfiguration(role));
      assertNotNull(dnrh.getConfigSpec());
      assertTrue(ZipUtil.unzip(zipbuf).containsKey("hdfs-site.xml"));
      assertTrue(dnrh.getHealth(dnRole) == Enums.ScmHealth.BAD);

    // SecondaryNameNode
      SecondaryNameNodeRoleHandler snnrh = (SecondaryNameNodeRoleHandler) serviceHandler.getRoleHandler(RoleNames.SECONDARYNAMENODE.toString());
      role = service.getRolesWithType(snnrh.getRoleName()).iterator().next();
      zipbuf = snnrh.generateConfiguration(role, snnrh.prepareConfiguration(role));
      assertNotNull(snnrh.getConfigSpec());
      assertTrue(ZipUtil.unzip(zipbuf).containsKey("hdfs-site.xml"));
      assertTrue(snnrh.getHealth(snRole) == Enums.ScmHealth.CONCERNING);

    // HttpFS
      HttpfsRoleHandler httpfsrh = (HttpfsRoleHandler) serviceHandler.getRoleHandler(RoleNames.HTTPFS.toString());
      // The HttpFS zip is checked for httpfs-site.xml instead of hdfs-site.xml.
      zipbuf = httpfsrh.generateConfiguration(httpfsRole, httpfsrh.prepareConfiguration(role));
      assertTrue(ZipUtil.unzip(zipbuf).containsKey("httpfs-site.xml"));

    // Service health:
      HdfsServiceHandler sHandler = (HdfsServiceHandler) shr.get(service);
      // Service health is asserted as CONCERNING even though the DataNode alone is expected to be
      // BAD.
      assertTrue(sHandler.getHealth(service) == Enums.ScmHealth.CONCERNING);
    } finally {
      // Rolls back everything this test persisted before closing, whether or not an assertion
      // failed.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test public void testHdfsRoleHandlerRoleTypeOrdering() {
    // Expects the handler to list its nine role types in this fixed order.
    List<String> roleNames = getRoleNames(5L);
    assertEquals(Lists.newArrayList("DATANODE", "NAMENODE",
            "SECONDARYNAMENODE", "BALANCER", "GATEWAY", "HTTPFS",
            "FAILOVERCONTROLLER", "JOURNALNODE", "NFSGATEWAY"), roleNames);
  }

  /**
   * Builds a fresh HdfsServiceHandler for the given release and collects each role handler's name
   * in order, without touching the database. The result is a Guava ArrayList, so callers may
   * change it.
   */
  private List<String> getRoleNames(long version) {
    List<String> roleNames = Lists.newArrayList();
    for (RoleHandler rh : new HdfsServiceHandler(sdp,
        CdhReleases.of(version)).getRoleHandlers()) {
      roleNames.add(rh.getRoleName());
    }
    return roleNames;
  }

  @Test
  public void testGetLog() {
    // Creates service hdfs4, host host4 and NameNode role namenode4 through CLI-style strings,
    // committed outside the entity manager opened below.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(TestUtils.createServiceString("hdfs4", "HDFS"),
                           TestUtils.createHostString("host4", "host4", "127.0.0.1"),
                           TestUtils.createRoleString("namenode4", "hdfs4",
                               "host4", RoleNames.NAMENODE.name())));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Opens a read-only transaction meant for rollback, so the finally block only has to close
      // it.
      cmfEM.beginForRollbackAndReadonly();
      HdfsServiceHandler sh = new HdfsServiceHandler(sdp, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
      RoleHandler rh = sh.getNameNodeRoleHandler();
      DbRole role = cmfEM.findRoleByName("namenode4");
      assertNotNull(role);
      String logDir = rh.getLogDirectory(role);
      String logName = rh.getLogFileName(role);
      // The log directory must equal the NameNode log dir default for the service's version. The
      // file name follows hadoop-cmf-service-roletype-host.log.out, so here it is
      // hadoop-cmf-hdfs4-NAMENODE-host4.log.out.
      assertEquals(logDir, HdfsParams.NAMENODE_LOG_DIR.getDefaultValue(
          role.getService().getServiceVersion()));
      assertEquals(logName, String.format("hadoop-cmf-%s-%s-%s.log.out",
          role.getService().getName(), role.getRoleType(),
          role.getHost().getName()));

    } finally {
      cmfEM.close();
    }
  }

  @Test public void testIsHASimple() {
    runInTransaction(false, new RunnableWithCmfEM() {
        @Override public void run(CmfEntityManager cmfEM) {
          setupTest(cmfEM, 5L);
          HdfsServiceHandler serviceHandler = new HdfsServiceHandler(sdp,
              CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
          // The fixture has one NameNode and no nameservice, so isHA is expected to be false.
          assertFalse(serviceHandler.isHA(service));
        }
    });
  }

  /**
   * Two NameNodes, each tagged ns1 at role level, form one pair sharing a nameservice, so isHA is
   * expected to be true.
   */
  @Test public void testIsHA() {
    runInTransaction(false, new RunnableWithCmfEM() {
        @Override public void run(CmfEntityManager cmfEM) {
          setupTest(cmfEM, 5L);
          DbRole nn2 = DbTestUtils.createRole("nn2", hosts.get(1),
              RoleNames.NAMENODE.name(), service);
          service.addRole(nn2);
          service.addConfig(new DbConfig(nnRole, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns1"));
          service.addConfig(new DbConfig(nn2, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns1"));
          cmfEM.flush();
          HdfsServiceHandler serviceHandler = new HdfsServiceHandler(sdp,
              CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
          assertTrue(serviceHandler.isHA(service));
        }
    });
  }

  @Test public void testIsHAFederation() {
    runInTransaction(false, new RunnableWithCmfEM() {
        @Override public void run(CmfEntityManager cmfEM) {
          setupTest(cmfEM, 5L);
          createFederatedCluster(cmfEM);
          cmfEM.flush();
          HdfsServiceHandler serviceHandler = new HdfsServiceHandler(sdp,
              CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
          // The federated layout has two NameNodes in each of ns1 and ns2, so at least one pair
          // exists and isHA is expected to be true.
          assertTrue(serviceHandler.isHA(service));
        }
    });
  }

  /**
   * Four NameNodes each get a different nameservice: nn1 inherits ns1 from the group while nn2,
   * nn3 and nn4 override it with ns2, ns3 and ns4. No nameservice has two NameNodes, so federation
   * alone must not count as HA.
   */
  @Test public void testIsHAPureFederation() {
    runInTransaction(false, new RunnableWithCmfEM() {
        @Override public void run(CmfEntityManager cmfEM) {
          setupTest(cmfEM, 5L);

          DbRole nn2 = DbTestUtils.createRole("nn2", hosts.get(1), RoleNames.NAMENODE.name(), service);
          DbRole nn3 = DbTestUtils.createRole("nn3", hosts.get(2), RoleNames.NAMENODE.name(), service);
          DbRole nn4 = DbTestUtils.createRole("nn4", hosts.get(3), RoleNames.NAMENODE.name(), service);
          service.addRole(nn2);
          service.addRole(nn3);
          service.addRole(nn4);
          service.addConfig(new DbConfig(service, service.getSingleRoleConfigGroup(RoleNames.NAMENODE.name()),
                                         HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns1"));
          service.addConfig(new DbConfig(nn2, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns2"));
          service.addConfig(new DbConfig(nn3, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns3"));
          service.addConfig(new DbConfig(nn4, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns4"));
          cmfEM.flush();
          HdfsServiceHandler serviceHandler = new HdfsServiceHandler(sdp, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
          assertFalse(serviceHandler.isHA(service));
        }
    });
  }

  /**
   * Adds one role of every type on one host, each named after its type, and tags the NameNode and
   * SecondaryNameNode groups with ns1. It then expects getRoles(service, "ns1") to include a role
   * of every type except NFSGATEWAY. Only presence is checked, so extra or repeated roles in the
   * result do not fail the test.
   */
  @Test
  public void testGetRoles() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        DbHost host = new DbHost("h", "myhost", "5.5.5.1", "/default");
        cmfEM.persistHost(host);
        DbCluster cluster = new DbCluster("test", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
        cmfEM.persistCluster(cluster);
        service = new DbService(cluster, "myservice", "HDFS");
        cmfEM.persistService(service);
        List<String> roleNames = getRoleNames(5L);
        for (String roleName : roleNames) {
          service.addRole(DbTestUtils.createRole(roleName, host, roleName, service));
        }
        String nameservice = "ns1";
        service.addConfig(new DbConfig(service, service.getSingleRoleConfigGroup(RoleNames.NAMENODE.name()),
                                       HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
                                       nameservice));
        service.addConfig(new DbConfig(service, service.getSingleRoleConfigGroup(RoleNames.SECONDARYNAMENODE.name()),
                                       HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE.getTemplateName(),
                                       nameservice));

        HdfsServiceHandler hdfsSH = new HdfsServiceHandler(sdp, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
        Set<DbRole> nsRoles = hdfsSH.getRoles(service, nameservice);
        // NFSGATEWAY is not expected among the nameservice roles
        roleNames.remove(RoleNames.NFSGATEWAY.name());
        // A linear scan per expected type; with nine types and at most nine roles this stays
        // small.
        for (String roleName : roleNames) {
          boolean found = false;
          for (DbRole nsRole : nsRoles) {
            if (nsRole.getRoleType().equals(roleName)) {
              found = true;
              break;
            }
          }
          if (!found) {
            Assert.fail("Role of type " + roleName + " is not added to method getRoles(service, nameservice)");
          }
        }
      }
    });
  }
}
