/*
 * Tests HBase role configuration generation and how hbase.rootdir and hbase_wal_dir are derived.
 * testConfigurationGeneration links HBase to HDFS and checks that master config generation throws
 * until a ZooKeeper service is linked as well. It then generates config for each HBase role and
 * checks the hdfs-site.xml values inside the returned zip. The three directory tests differ only
 * in the configs they set and check how relative paths are qualified against the NameNode host and
 * how full URIs pass through. cleanup clears the database after each test, because interpretCli
 * writes outside the rollback transactions.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.HadoopConfParser;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler.RoleNames;
import com.wellerix.cmf.service.hdfs.NameNodeRoleTest;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceTest;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class HbaseServiceTest extends AbstractServiceTest {
  /**
   * An arbitrary block size that must come back unchanged as dfs.blocksize in each role's
   * generated hdfs-site.xml.
   */
  private static final String DFS_BLOCK_SIZE = "123456789";

  @Test
  public void testConfigurationGeneration() throws Exception {

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createClusterString("cluster1", 5L),
        TestUtils.createServiceString("myservice", "HBASE", "cluster1"),
        TestUtils.createServiceString("hdfsservice4hbase", "HDFS", "cluster1"),
        TestUtils.createConfigString("dfs_name_dir_list",
            "/foo", "hdfsservice4hbase", "NAMENODE"),
        TestUtils.createConfigString("dfs_block_size",
            DFS_BLOCK_SIZE, "hdfsservice4hbase", ""),
        TestUtils.createRoleString("m1", "myservice", "host1", RoleNames.MASTER.name()),
        TestUtils.createRoleString("rs1", "myservice", "host1", RoleNames.REGIONSERVER.name()),
        TestUtils.createRoleString("rest1", "myservice", "host1", RoleNames.HBASERESTSERVER.name()),
        TestUtils.createRoleString("ts1", "myservice", "host1", RoleNames.HBASETHRIFTSERVER.name())
        ));

    // The NameNode and DataNode of the HBase HDFS dependency are created through
    // TestUtils.createRole, apart from the CLI batch above.
    TestUtils.createRole(emf, sdp, "nn1", "hdfsservice4hbase", "host1", NameNodeRoleTest.NAMENODE_ROLENAME);
    TestUtils.createRole(emf, sdp, "dn1", "hdfsservice4hbase", "host1", NameNodeRoleTest.DATANODE_ROLENAME);

    // Initializes host1 as a CDH5 host, starts both HDFS roles and sets DFS_CONNECTOR to the HDFS
    // service name.
    final AbstractBaseTest.RunnableWithCmfEM hdfsConnect =
        new RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            TestUtils.initHost(cmfEM, "host1", Enums.HostCDHVersion.CDH5);

            DbService hdfsService = cmfEM.findServiceByName("hdfsservice4hbase");
            TestUtils.startRole(cmfEM, "nn1");
            TestUtils.startRole(cmfEM, "dn1");

            DbService hbaseService = cmfEM.findServiceByName("myservice");
            DbConfig config =
                new DbConfig(hbaseService,
                    HbaseParams.DFS_CONNECTOR.getTemplateName(), hdfsService.getName());
            om.beginConfigWork(cmfEM, "hbase test");
            om.setConfig(cmfEM, HbaseParams.DFS_CONNECTOR, config);
          }
    };
    runInTransaction(hdfsConnect);

    // This entity manager is only begun and closed, never committed, because its work here is
    // reading and config generation.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    DbService service = cmfEM.findServiceByName("myservice");
    final HbaseServiceHandler hbaseServiceHandler =
        (HbaseServiceHandler)shr.get(service);

    final MasterRoleHandler masterRoleHandler = (MasterRoleHandler)hbaseServiceHandler.getRoleHandler(RoleNames.MASTER.toString());
    Assert.assertNotNull(masterRoleHandler.getConfigSpec());
    // it should fail now a zookeeper service isn't setup
    try {
      // The empty catch accepts any RuntimeException from generation. Assert.fail throws
      // AssertionError, an Error and not a RuntimeException, so the test still fails if generation
      // succeeds.
      DbRole role = service.getRoles().iterator().next();
      masterRoleHandler.generateConfiguration(role, masterRoleHandler.prepareConfiguration(role));
      Assert.fail("should not be reached as dependency is missing");
    } catch (RuntimeException e) {
    }
    cmfEM.close();

    // now set up the zk service, but still miss service_name
    String zkServiceName = "hbasezkservice";
    // The ZooKeeper service now exists but is not yet linked to HBase, so the first generation
    // attempt below must still throw.
    ZooKeeperServiceTest.setupZKServiceWithSingleRole(zkServiceName);
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("myservice");
        // it should fail now a selected service isn't in service_names
        try {
          DbRole role = service.getRoles().iterator().next();
          masterRoleHandler.generateConfiguration(role, masterRoleHandler.prepareConfiguration(role));
          Assert.fail("should not be reached as service name is missing");
        } catch (RuntimeException e) {
        }

        // ZOOKEEPER is set to the new service's name, which is what lets the later generation
        // succeed.
        DbConfig config =
            new DbConfig(service,
                HbaseParams.ZOOKEEPER.getTemplateName(), "hbasezkservice");
        om.beginConfigWork(cmfEM, "hbase test");
        om.setConfig(cmfEM, HbaseParams.ZOOKEEPER, config);

        TestUtils.startRole(cmfEM, "name1");
      }
    });

    cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    service = cmfEM.findServiceByName("myservice");
    // Keys each role by its type. With one role per type here, no entry is overwritten.
    Map<RoleNames, DbRole> roleMap = Maps.newEnumMap(RoleNames.class);
    for (DbRole r : service.getRoles()) {
      roleMap.put(RoleNames.valueOf(r.getRoleType()), r);
    }

    Map<RoleNames, BaseHbaseRoleHandler> roleHandlerMap = Maps.newEnumMap(RoleNames.class);
    // Every role type except GATEWAY gets a handler. Only types that have a role in roleMap are
    // tested in the loop below.
    for (RoleNames roleType : RoleNames.values()) {
      if (roleType.equals(RoleNames.GATEWAY)) continue;
      roleHandlerMap.put(roleType,
          (BaseHbaseRoleHandler)hbaseServiceHandler.getRoleHandler(roleType.toString()));
    }
    for (Map.Entry<RoleNames, DbRole> entry : roleMap.entrySet()) {
      testRoleHandlerConfig(roleHandlerMap.get(entry.getKey()), entry.getValue());
    }

    cmfEM.close();
  }

  private static void testRoleHandlerConfig(BaseHbaseRoleHandler h, DbRole role) throws IOException {
    // The generated config is a zip archive, unpacked into a map from file name to file contents.
    byte[] zipbuf = h.generateConfiguration(role, h.prepareConfiguration(role));
    Map<String, String> zipData = ZipUtil.unzip(zipbuf);

    Assert.assertTrue(zipData.containsKey("hbase-site.xml"));
    Assert.assertTrue(zipData.containsKey("hdfs-site.xml"));

    HadoopConfParser hdfsSite = new HadoopConfParser(zipData.get("hdfs-site.xml"));
    Assert.assertEquals(DFS_BLOCK_SIZE, hdfsSite.getRaw("dfs.blocksize"));
    // This test never configures replication, so the expected "3" is the value generated without
    // any setting.
    Assert.assertEquals("3", hdfsSite.getRaw("dfs.replication"));
  }

  /**
   * With no hdfs_rootdir set, the root dir is built from the NameNode host's name h1 (not its id
   * h1-id), port 8020 and /hbase.
   */
  @Test
  public void testHbaseRootDir() {
    // Default, without any FS specified.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createcluster cluster-1 5",
            "createhost h1-id h1 1.1.1.1 /default",
            "createservice hdfs HDFS cluster-1",
            "createrole nn1 hdfs h1-id NAMENODE",
            "createservice hbase HBASE cluster-1",
            "createrole master hbase h1-id MASTER",
            "createconfig hdfs_service hdfs hbase"));

    // The derived configs are only read, so the transaction is rolled back.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hbase");
        final HbaseServiceHandler hbaseServiceHandler =
            (HbaseServiceHandler)shr.get(service);
        Map<String, String> derivedConfigs =
            hbaseServiceHandler.getDerivedConfigsForDescriptor(service, cmfEM);

        Assert.assertEquals("hdfs://h1:8020/hbase", derivedConfigs.get("hbase.rootdir"));
      }
    });
  }

  @Test
  public void testSeparateDataAndWalDirs() {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createcluster cluster-1 7",
            "createhost h1-id h1 1.1.1.1 /default",
            "createservice hdfs HDFS cluster-1",
            "createrole nn1 hdfs h1-id NAMENODE",
            "createservice hbase HBASE cluster-1",
            "createrole master hbase h1-id MASTER",
            "createconfig hdfs_service hdfs hbase",
            "createconfig hdfs_rootdir s3a://my_bucket/hbase hbase",
            "createconfig hbase_wal_dir /hbase-wals hbase"));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hbase");
        final HbaseServiceHandler hbaseServiceHandler =
            (HbaseServiceHandler)shr.get(service);
        Map<String, String> derivedConfigs =
            hbaseServiceHandler.getDerivedConfigsForDescriptor(service, cmfEM);

        Assert.assertEquals("s3a://my_bucket/hbase", derivedConfigs.get("hbase.rootdir"));
        Assert.assertEquals("hdfs://h1:8020/hbase-wals", derivedConfigs.get("hbase_wal_dir"));
      }
    });
  }

  @Test
  public void testExplicitFileSystems() {
    // Both directories are full URIs. Neither is rewritten, and the WAL dir keeps somehost instead
    // of the NameNode host h1.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createcluster cluster-1 7",
            "createhost h1-id h1 1.1.1.1 /default",
            "createservice hdfs HDFS cluster-1",
            "createrole nn1 hdfs h1-id NAMENODE",
            "createservice hbase HBASE cluster-1",
            "createrole master hbase h1-id MASTER",
            "createconfig hdfs_service hdfs hbase",
            "createconfig hdfs_rootdir s3a://my_bucket/hbase hbase",
            "createconfig hbase_wal_dir hdfs://somehost:8020/hbase-wals hbase"));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hbase");
        final HbaseServiceHandler hbaseServiceHandler =
            (HbaseServiceHandler)shr.get(service);
        Map<String, String> derivedConfigs =
            hbaseServiceHandler.getDerivedConfigsForDescriptor(service, cmfEM);

        Assert.assertEquals("s3a://my_bucket/hbase", derivedConfigs.get("hbase.rootdir"));
        Assert.assertEquals("hdfs://somehost:8020/hbase-wals", derivedConfigs.get("hbase_wal_dir"));
      }
    });
  }

  @After
  public void cleanup() {
    // Runs after every test so rows created by interpretCli and by committed transactions do not
    // carry over into the next test.
    cleanDatabase();
  }
}
