package com.wellerix.server.cmf.components;
import com.wellerix.cmf.externalAccounts.AwsAccessKeyAuthorizationHandler;
import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRevisionListener;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.MessageException;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests OperationsManagerImpl's functionality.
 */
public class OperationsManagerImplTest extends BaseTest {

  private DbHost host;
  private DbCluster cluster;
  private DbService hdfs;

  ////////////////////
  // Configuration History Tests
  ////////////////////

  @Test
  @SuppressWarnings("unchecked")
  public void testConfigHistoryScopingIsNotNullified() {
    // Checks that the scope of deleted configurations is never set to null
    // in the configuration history.

    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createcluster c0 5",
      "createservice s0 HBASE c0",
      "createservice s1 HBASE c0",
      "createservice s2 HBASE c0",
      "createservice s3 HBASE c0",
      "createhost h0 hostname 1.2.3.4 /default",
      "createroleconfiggroup g-s0 REGIONSERVER s0",
      "createroleconfiggroup g-s1 REGIONSERVER s1",
      "createroleconfiggroup g-s2 REGIONSERVER s2",
      "createrole r-s0 s0 h0 REGIONSERVER",
      "createrole r-s1 s1 h0 REGIONSERVER g-s1",
      "createrole r-s2 s2 h0 REGIONSERVER g-s2"));

    // These values are set in a second batch, after all entities exist. Each deletion below should
    // then leave behind a config revision carrying the scope it was set at.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      // -> host:
      "sethostconfig parcels_directory foo h0",
      // -> service:
      "setconfig hbase_client_pause 0 s0",
      "setconfig hbase_client_pause 1 s1",
      "setconfig hbase_client_pause 2 s2",
      "setconfig hbase_client_pause 3 s3",
      // -> config group:
      "setconfig hbase_regionserver_java_heapsize 1 s0 s0-REGIONSERVER-BASE",
      "setconfig hbase_regionserver_java_heapsize 2 s1 s1-REGIONSERVER-BASE",
      "setconfig hbase_regionserver_java_heapsize 3 s2 s2-REGIONSERVER-BASE",
      "setconfig hbase_regionserver_java_heapsize 4 s3 s3-REGIONSERVER-BASE",
      "setconfig hbase_regionserver_java_heapsize 5 s0 g-s0",
      "setconfig hbase_regionserver_java_heapsize 6 s1 g-s1",
      "setconfig hbase_regionserver_java_heapsize 7 s2 g-s2",
      // -> Roles:
      "setconfig hbase_regionserver_java_heapsize 8 s0 r-s0",
      "setconfig hbase_regionserver_java_heapsize 9 s1 r-s1",
      "setconfig hbase_regionserver_java_heapsize 10 s2 r-s2"));

    // lets delete some of which we created.

    TestUtils.deleteRole(emf, sdp, "r-s1");
    // The explicitly deleted role and group go first, then the services. The host goes last, after
    // the services that own its roles.
    TestUtils.deleteRoleConfigGroup(emf, sdp, "g-s0");
    TestUtils.deleteService(emf, sdp, "s0");
    TestUtils.deleteService(emf, sdp, "s1");
    TestUtils.deleteService(emf, sdp, "s2");
    TestUtils.deleteService(emf, sdp, "s3");
    TestUtils.deleteHost(emf, sdp, "h0");

    // The totals come from the settings made above. HOST is the one parcels_directory value on h0.
    // ROLE_CONFIG_GROUP is the four base groups s0..s3 plus the three named groups g-s0..g-s2.
    // ROLE is the three role-level heap sizes on r-s0..r-s2. SERVICE is the four
    // hbase_client_pause values. Adding a config at another scope changes these counts.
    final Multiset<Enums.ConfigScope> expectedScopes = EnumMultiset.create(
                                                                Enums.ConfigScope.class);
    expectedScopes.add(Enums.ConfigScope.HOST,               1);
    expectedScopes.add(Enums.ConfigScope.ROLE_CONFIG_GROUP,  4+3);
    expectedScopes.add(Enums.ConfigScope.ROLE,               2+1);
    expectedScopes.add(Enums.ConfigScope.SERVICE,            3+1);

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        final DbRevisionDao dao = cmfEM.getRevisionDao();
        // Every recorded change is walked, but only DEL entries consume expected counts. Adds and
        // modifications made during setup do not affect the tally.
        for (DbRevisionDao.Change<DbConfig> change : dao.getChanges(-1).values()) {

            // only deletions are checked for their scope
           if (change.getType() != DbRevisionDao.ChangeType.DEL) {
              continue;
           }

           DbConfig deleted = change.getPrev();
           // Multiset.remove returns false when no count is left for that scope. So a deletion
           // with a null scope fails here, and so does one more deletion than expected at any
           // scope.
           Assert.assertTrue(expectedScopes.remove(deleted.getConfigScope()));
        }
        // check for any leftovers.
        Assert.assertTrue(expectedScopes.isEmpty());
       }
    });
  }

  ////////////////////
  // Deletion Tests
  ////////////////////

  @Test
  public void testDeletionOfServiceWithPolicies() {
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbService service = new DbService("foo", "fooType");
          em.persistService(service);

          DbCommandSchedule schedule = new DbCommandSchedule("fooCmd");
          schedule.setStartTime(Instant.now());
          schedule.setService(service);
          em.persistEntity(schedule);

          DbSnapshotPolicy policy =
              new DbSnapshotPolicy("pId1", "pName1", service, schedule);
          em.persistEntity(policy);

          // There is no assertion. The test passes as long as deleting a service that a schedule
          // and a snapshot policy still reference does not throw.
          om.deleteService(em, service.getName());
        }
      });
  }

  ////////////////////
  // Revision Message Tests
  ////////////////////

  @Test
  public void testRevisionMessageCleanup() {
    // Commit and rollback must both clear the message. Commit runs first, so a message leaked by
    // it fails the null check at the start of the rollback run.
    revisionMessageTestHelper(true);  // test commit
    revisionMessageTestHelper(false); // test rollback
  }

  private void revisionMessageTestHelper(boolean commit) {
    // The revision message must start out cleared. Otherwise a value left by an earlier test would
    // hide whether beginConfigWork set it.
    Assert.assertNull("Message not null before begin", DbRevisionListener.getMessage());

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();

      String initialMessage = "initial revision message";
      // beginConfigWork sets the message that DbRevisionListener reports for this transaction.
      om.beginConfigWork(em, initialMessage);
      Assert.assertEquals("Message not set after beginConfigWork", initialMessage,
          DbRevisionListener.getMessage());

      if (commit) {
        em.commit();
      } else {
        em.rollback();
      }
    } catch (RuntimeException e) {
      // A failure before commit or rollback still rolls back, so close() is never reached with an
      // open transaction.
      em.rollback();
      throw e;
    } finally {
      em.close();
    }

    // Closing the entity manager must clear the message whether the transaction was committed or
    // rolled back.
    Assert.assertNull("Message not null after close", DbRevisionListener.getMessage());
  }

  ////////////////////
  // Bad Input Tests
  ////////////////////

  @Test(expected=IllegalArgumentException.class)
  public void testCreateTooManyServices() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbCluster c = createCluster(cmfEM, "test_cluster", 5L);
          // Max HDFS is 1
          om.createService(cmfEM, c, "hdfs1", "HDFS");
          om.createService(cmfEM, c, "hdfs2", "HDFS");
        }
      });
  }

  @Test(expected=IllegalArgumentException.class)
  public void testCreateTooManyServicesNoCluster() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          // With no cluster the same one-per-type limit applies, here to MGMT services.
          om.createService(cmfEM, null, "mgmt1", "MGMT");
          om.createService(cmfEM, null, "mgmt2", "MGMT");
        }
      });
  }

  @Test
  public void testCreateClusterRoundOff() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          // A plain release is stored as the matching CdhReleases constant.
          DbCluster c1 = createCluster(cmfEM, "cluster", Release.parse("CDH 5.3.0"));
          Assert.assertEquals(CdhReleases.CDH5_3_0, c1.getCdhVersion());

          // A -SNAPSHOT suffix is dropped: 5.4.0-SNAPSHOT is stored as CDH5_4_0.
          DbCluster c2 = createCluster(cmfEM, "cluster-with-snapshot",
              Release.parse("CDH 5.4.0-SNAPSHOT"));
          Assert.assertEquals(CdhReleases.CDH5_4_0, c2.getCdhVersion());
        }
      });
  }

  @Test(expected=MessageException.class)
  public void testClusterRenameWithBadDisplayName() {
    final String newDisplayName = "<Cluster NAME IS BAD>";
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbCluster c1 = createCluster(cmfEM, "cluster", Release.parse("CDH 5.3.0"));
          // The angle brackets make the display name invalid. Renaming must throw MessageException
          // rather than store it.
          om.renameCluster(cmfEM, c1, "<Cluster NAME IS BAD>");
        }
      });
  }

  @Test(expected=MessageException.class)
  public void testServiceRenameWithBadDisplayName() {
    final String newDisplayName = "<SERVICE NAME IS BAD>";
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbService s1 = new DbService("foo", "fooType");
          cmfEM.persistService(s1);
          // Same display-name check as for clusters, applied to services.
          om.renameService(cmfEM, s1, "<SERVICE NAME IS BAD>");
        }
      });
  }

  @Test(expected=MessageException.class)
  public void testRCGRenameWithBadDisplayName() {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createcluster cluster1 5",
            "createservice hdfs HDFS cluster1",
            "createhost h1 h1 1.1.1.1 /default",
            "createrole dn hdfs h1 DATANODE"
        ));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbService hdfs = cmfEM.findServiceByName("hdfs");
          hdfs.getBaseRoleConfigGroup("DATANODE");
          // Creating a role config group needs config work begun with a revision message.
          om.beginConfigWork(cmfEM, "Created newGroupName datanode group");
          // Create a new group
          DbRoleConfigGroup newGroup = om.createRoleConfigGroup(cmfEM,
              "hdfs", "DATANODE", "Good GroupName", null);
          // The test expects renameRoleConfigGroup to throw MessageException on the bad name. The
          // assertFalse only matters if it returns instead.
          Assert.assertFalse(om.renameRoleConfigGroup(cmfEM, newGroup, "<Bad Group Name>"));
        }
      });
  }

  @Test
  public void testExternalAccountsPos() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          String name = "foo";
          String displayName = "foo1";
          String value = "test";
          DbExternalAccount acc = om.createExternalAccount(cmfEM, name, displayName,
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH, null);
          Assert.assertEquals(name, acc.getName());
          Assert.assertEquals(displayName, acc.getDisplayName());
          Assert.assertEquals(DbExternalAccountType.AWS_ACCESS_KEY_AUTH, acc.getType());
          Assert.assertTrue(acc.getEffectiveConfigs().isEmpty());

          Map<ParamSpec<?>, String> configs = Maps.newHashMap();
          // Every parameter gets the same value. The config count must then equal the number of
          // handler parameters, and each key reads back as that value.
          for (ParamSpec<?> ps : AwsAccessKeyAuthorizationHandler.PARAMS) {
            configs.put(ps, value);
          }

          acc = om.updateExternalAccount(cmfEM, name, displayName, configs);
          Assert.assertEquals(name, acc.getName());
          Assert.assertEquals(displayName, acc.getDisplayName());
          Assert.assertEquals(DbExternalAccountType.AWS_ACCESS_KEY_AUTH, acc.getType());
          Assert.assertEquals(configs.size(), acc.getImmutableConfigs().size());
          Assert.assertEquals(value,
              acc.getConfigValue(ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName()));
          Assert.assertEquals(value,
              acc.getConfigValue(ExternalAccountParams.AWS_SECRET_KEY.getTemplateName()));

          // The returned account keeps its name, display name and type, but its configs are gone.
          acc = om.deleteExternalAccount(cmfEM, name);
          Assert.assertEquals(name, acc.getName());
          Assert.assertEquals(displayName, acc.getDisplayName());
          Assert.assertEquals(DbExternalAccountType.AWS_ACCESS_KEY_AUTH, acc.getType());
          Assert.assertEquals(0L, acc.getImmutableConfigs().size());
        }
      });
  }

  @Test(expected=IllegalArgumentException.class)
  public void testExternalAccountsDuplicateName() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          String name = "foo";
          String displayName = "foo1";
          DbExternalAccount acc = om.createExternalAccount(cmfEM, name, displayName,
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH, null);
          Assert.assertEquals(name, acc.getName());
          Assert.assertEquals(displayName, acc.getDisplayName());
          Assert.assertEquals(DbExternalAccountType.AWS_ACCESS_KEY_AUTH, acc.getType());
          Assert.assertTrue(acc.getEffectiveConfigs().isEmpty());

          // A second account with an existing name must be rejected even when the display name
          // differs.
          acc = om.createExternalAccount(cmfEM, name, displayName + "a",
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH, null);
        }
      });
  }

  @Test(expected=IllegalArgumentException.class)
  public void testExternalAccountsDuplicateDelete() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          String name = "foo";
          String displayName = "foo1";
          DbExternalAccount acc = om.createExternalAccount(cmfEM, name, displayName,
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH, null);
          Assert.assertEquals(name, acc.getName());
          Assert.assertEquals(displayName, acc.getDisplayName());
          Assert.assertEquals(DbExternalAccountType.AWS_ACCESS_KEY_AUTH, acc.getType());
          Assert.assertTrue(acc.getEffectiveConfigs().isEmpty());

          // The first delete must succeed. Any failure here becomes an assertion error, so the
          // expected IllegalArgumentException can only come from the second delete.
          try {
            acc = om.deleteExternalAccount(cmfEM, name);
          } catch (Exception e) {
            Assert.fail(e.getMessage());
          }

          // Deleting a name that no longer exists must throw IllegalArgumentException.
          acc = om.deleteExternalAccount(cmfEM, name);
        }
      });
  }

  @Test(expected=IllegalArgumentException.class)
  public void testExternalAccountsInvalidUpdate() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          String name = "foo";
          String displayName = "foo1";
          DbExternalAccount acc = om.createExternalAccount(cmfEM, name, displayName,
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH, null);
          Assert.assertEquals(name, acc.getName());
          Assert.assertEquals(displayName, acc.getDisplayName());
          Assert.assertEquals(DbExternalAccountType.AWS_ACCESS_KEY_AUTH, acc.getType());
          Assert.assertTrue(acc.getEffectiveConfigs().isEmpty());

          // Updating an account name that was never created must throw IllegalArgumentException.
          acc = om.updateExternalAccount(cmfEM, name + "a", displayName, null);
        }
      });
  }

  @Test(expected=IllegalArgumentException.class)
  public void testExternalAccountsDuplicateDisplayName() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          String name = "foo";
          String displayName = "foo1";
          DbExternalAccount acc = om.createExternalAccount(cmfEM, name, displayName,
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH, null);
          Assert.assertEquals(name, acc.getName());
          Assert.assertEquals(displayName, acc.getDisplayName());
          Assert.assertEquals(DbExternalAccountType.AWS_ACCESS_KEY_AUTH, acc.getType());
          Assert.assertTrue(acc.getEffectiveConfigs().isEmpty());

          // Display names must be unique too: a new name with an existing display name is
          // rejected.
          acc = om.createExternalAccount(cmfEM, name + "a", displayName,
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH, null);
        }
      });
  }

  @Test
  public void testCreateControlPlane() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        String namespace = "cloudera-dev";
        String dnsSuffix  = "example.domain.com";
        String remoteRepoUrl = "remote/cdp-1.0.0";
        String k8Type = "Openshift";
        String version = "1.0.0";
        String manifest   = "{\n" +
                            "  \"path\": \"cdp-private-1.0.0.tgz\",\n" +
                            "  \"version\": \"1.0.0\"\n" +
                            "}";
        String valuesYaml = "Services:\n" +
                            " common:\n" +
                            "  Config:\n" +
                            "    database:\n" +
                            "      host: example-1.domain.com\n" +
                            "      username: foo\n" +
                            "      password: bar\n" +
                            "      port: 1234";
        // The manifest and values YAML are stored verbatim, as the equality checks below require.
        DbControlPlane cp = om.createControlPlane(cmfEM, namespace, dnsSuffix, remoteRepoUrl, k8Type, version, manifest, valuesYaml);
        Assert.assertEquals(namespace, cp.getNamespace());
        Assert.assertEquals(dnsSuffix,  cp.getDnsSuffix());
        Assert.assertNotNull(cp.getUuid());
        Assert.assertEquals(remoteRepoUrl, cp.getRemoteRepoUrl());
        Assert.assertEquals(k8Type, cp.getK8Type());
        Assert.assertEquals(version, cp.getVersion());
        Assert.assertEquals(manifest, cp.getManifest());
        Assert.assertEquals(valuesYaml, cp.getValuesYaml());

        // getOnlyElement fails if zero or several control planes exist, so exactly one was
        // persisted.
        DbControlPlane persistedControlPlane =
          Iterables.getOnlyElement(cmfEM.findAllControlPlanes());
        Assert.assertEquals(cp, persistedControlPlane);
      }
    });
  }

  @Test
  public void testDeleteControlPlane() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
              @Override
              public void run(CmfEntityManager cmfEM) {
                DbControlPlane cp = om.createControlPlane(cmfEM, "cloudera-dev", "example.domain.com", "foo", "Openshift", "1.0.0", "somejson", "someYaml");
                om.deleteControlPlane(cmfEM, cp.getId());

                // After deletion by id no control plane remains.
                Assert.assertTrue(CollectionUtils.isEmpty(cmfEM.findAllControlPlanes()));
              }
            });
  }

  @Test(expected=IllegalArgumentException.class)
  public void testCreateDuplicateControlPlane() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
              @Override
              public void run(CmfEntityManager cmfEM) {
                String namespace = "cloudera-dev";
                String dnsSuffix  = "example.domain.com";
                om.createControlPlane(cmfEM, namespace, dnsSuffix, "foo", "Openshift", "1.0.0", "someJson", "someYaml");
                // Same namespace and DNS suffix as the first control plane. This must fail even
                // though repo URL and version differ.
                om.createControlPlane(cmfEM, namespace, dnsSuffix, "bar", "Openshift", "1.1.0", "someJson", "someYaml");
              }
            });
  }

  /**
   * Builds two hosts and a cluster at 5.7.0, older than the service version used below.
   */
  public static void createOldCDHService() {
    TestUtils.createHost(emf, sdp, "foo", "foo", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "bar", "bar", "2.2.2.2");
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5.7.0"));
  }

  @Test
  public void testSkipCdhVersionMismatch() {
    createOldCDHService();
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager em) {
            DbCluster cluster = em.findClusterByName("cluster1");
            // The service is created for CDH 7.2.1 inside the 5.7.0 cluster, setting up the
            // version mismatch.
            om.createService(em, cluster, "HiveOnTez", "HIVE_ON_TEZ", "CDH 7.2.1");
            DbHost host = em.findHostByHostId("foo");
            int noOfRoles = host.getRoles().size();
            // The mocked heartbeat reports the host as CDH7, the host software version that
            // createRole checks.
            DbHostHeartbeat hb = Mockito.mock(DbHostHeartbeat.class);
            Mockito.when(hb.getHostCDHVersion()).thenReturn(Enums.HostCDHVersion.CDH7);
            host.setHeartbeat(hb);
            // Adding the role is expected to fail with the incompatibility message. If no
            // exception comes, the role count check below still catches the added role.
            try {
              om.createRole(em, "HiveOnTez", "foo", "HIVESERVER2", false);
            } catch (IllegalArgumentException e) {
              Assert.assertTrue(e.getMessage().contains("Host software version incompatible with service version"));
            }
            // The role count must be unchanged after the rejected attempt.
            Assert.assertEquals("hs2 role added to foo host", host.getRoles().size(), noOfRoles);
            // With an upgrade session open on the cluster, the version check is skipped and the
            // same call must succeed.
            uhr.getUpgradeStateFactory().createSession(cluster.getId());
            om.createRole(em, "HiveOnTez", "foo", "HIVESERVER2", false);
            // Exactly one role was added by the call made during the upgrade session.
            Assert.assertEquals("unable to add hs2 to foo host", host.getRoles().size(), noOfRoles + 1);
          }
        });
  }
}
