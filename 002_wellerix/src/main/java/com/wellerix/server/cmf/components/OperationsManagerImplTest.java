package com.wellerix.server.cmf.components;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.SchedulerTestUtils;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.EntityChange;
import com.wellerix.cmf.service.EntityUpdateListener;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class OperationsManagerImplTest extends BaseTest {

  private List<DbHost> hosts;
  private DbHost host;
  private DbCluster cluster;
  private DbService hdfs;
  private String dnType;
  private DbRole dn;
  private DbRole nn;
  private DbConfigContainerConfigProvider hostsConfigProvider;

  @After
  public void delete() {
    // Get rid of the host, cluster, etc...
    cleanDatabase();
    // Listeners registered on om would otherwise outlive the test; clearing them here also covers
    // tests that fail before their own clear call.
    om.clearCmdScheduleDelListeners();

    // Delete all schedulers
    SchedulerTestUtils.deleteAllQuartzSchedulers();
  }

  /**
   * Wraps the checked VersionChangeException so callers inside transaction callbacks need no
   * throws clause.
   */
  private DbCluster createCluster(CmfEntityManager em, String clusterName,
      long major) {
    try {
      return om.createCluster(em, clusterName, major);
    } catch (VersionChangeException e) {
      throw new IllegalStateException(e);
    }

  }

  private DbCluster createCluster(CmfEntityManager em, String clusterName,
      Release release) {
    try {
      return om.createCluster(em, clusterName, release);
    } catch (VersionChangeException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void testRoleUpdateListener() {
    final AtomicBoolean seen = new AtomicBoolean(false);

    // Only records that some role change was delivered; the content of the list is not checked
    // here.
    EntityUpdateListener<RoleChange> rul = new EntityUpdateListener<RoleChange>() {
      @Override
      public void onEntityUpdate(CmfEntityManager cmfEM,
          List<RoleChange> roleChanges) {
        seen.set(true);
      }
    };

    om.addRoleUpdateListener(rul);
    // An empty committed transaction must not notify role listeners, so seen stays false.
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
      }
    });
    Assert.assertFalse(seen.get());
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cluster1 5",
        "createhost foo_host foo_host 1.1.1.1", "createservice bar HDFS cluster1"));
    // Creating a cluster, host and service is not a role change, so the listener must still not
    // have fired.
    Assert.assertFalse(seen.get());
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole foo_dn bar foo_host DATANODE"));
    Assert.assertTrue(seen.get());
    om.clearRoleUpdateListeners();
  }

  @Test
  public void testRoleChanges() {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createcluster cluster1 5",
            "createhost newHost newHost 1.1.1.1",
            "createservice newHdfs HDFS cluster1"));
    // Holds one expected or observed role change; checkChange compares every field, so a null on
    // one side must be null on the other.
    final class RoleChangeHolder {
      private DbService service;
      private String roleName;
      private String roleType;
      private EntityChange.ChangeType changeType;

      RoleChangeHolder(DbService service, String roleName, String roleType, EntityChange.ChangeType changeType) {
        this.service = service;
        this.roleName = roleName;
        this.roleType = roleType;
        this.changeType = changeType;
      }

      private void checkChange(RoleChangeHolder rch) {
        Assert.assertEquals(service, rch.service);
        Assert.assertEquals(roleName, rch.roleName);
        Assert.assertEquals(roleType, rch.roleType);
        Assert.assertEquals(changeType, rch.changeType);
      }
    };

    // Starts all null and is filled by the listener, so a listener that never fires fails the
    // first check.
    final RoleChangeHolder actual = new RoleChangeHolder(null, null, null, null);

    EntityUpdateListener<RoleChange> rul = new EntityUpdateListener<RoleChange>() {
      @Override
      public void onEntityUpdate(CmfEntityManager cmfEM,
          List<RoleChange> roleChanges) {
        // Only the first change of each notification is recorded; each CLI command here is
        // expected to produce the role change first.
        RoleChange rc = roleChanges.get(0);
        actual.service = rc.getService();
        actual.roleName = rc.getRoleName();
        actual.roleType = rc.getRoleType();
        actual.changeType = rc.getChangeType();
      }
    };
    om.addRoleUpdateListener(rul);

    // Create a datanode.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole newDN1 newHdfs newHost DATANODE"));
    // One-element array lets the anonymous callback hand the looked-up service back out of the
    // transaction.
    final DbService[] s = new DbService[1];
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        s[0] = cmfEM.findServiceByName("newHdfs");
      }
    });

    new RoleChangeHolder(s[0], "newDN1", HdfsServiceHandler.RoleNames.DATANODE.name(),
        EntityChange.ChangeType.CREATE)
            .checkChange(actual);

    // Delete a datanode
    TestUtils.interpretCli(sdp, Lists.newArrayList("deleterole newDN1"));
    // The delete notice must still carry the service, name and type of the removed role, not
    // nulls.
    new RoleChangeHolder(s[0], "newDN1", HdfsServiceHandler.RoleNames.DATANODE.name(),
        EntityChange.ChangeType.DELETE)
            .checkChange(actual);

    om.clearRoleUpdateListeners();
  }

  @Test
  public void testConfigUpdateListener() {
    final AtomicInteger count = new AtomicInteger();

    // Registered with false, so it must run inside the transaction before commit; the counter
    // proves it runs before the post-commit listener.
    ConfigUpdateListener pre = new ConfigUpdateListener() {
      @Override
      public void onConfigUpdate(CmfEntityManager cmfEM,
          Multimap<ParamSpec<?>, ConfigChange> configChanges) {
        // Get called first
        Assert.assertEquals(0, count.getAndIncrement());
      }
    };
    // Registered with true, so it must run only after commit; it expects the counter at 1, i.e.
    // after the pre listener.
    ConfigUpdateListener post = new ConfigUpdateListener() {
      @Override
      public void onConfigUpdate(CmfEntityManager cmfEM,
          Multimap<ParamSpec<?>, ConfigChange> configChanges) {
        // Get called second due to post commit
        Assert.assertEquals(1, count.getAndIncrement());
      }
    };

    // Add pre and post commit listeners
    om.addConfigUpdateListener(pre, false);
    // Listeners registered in opposite order to their expected calls would still pass, since
    // ordering comes from the pre/post flag.
    om.addConfigUpdateListener(post, true);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      om.beginConfigWork(cmfEM, "Test revision");
      // Starting config work alone must not notify anyone.
      Assert.assertEquals(0, count.get());

      DbCluster c =
          createCluster(cmfEM, "foo_cluster",
              CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
      DbService s = om.createService(cmfEM, c, "foo", "HDFS");
      // Creating a cluster and service inside the transaction must not yet fire config listeners.
      Assert.assertEquals(0, count.get());

      om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION,
          Authentication.AUTHENTICATION_TYPES.simple.name(), s, null,
          null, null, null);

      // Both listeners fire around this commit: pre brings the count from 0 to 1, post from 1 to
      // 2.
      cmfEM.commit();

      Assert.assertEquals(2, count.get());
    } catch (RuntimeException e) {
      // Rolls back so a failed assertion inside a listener leaves no half-written data behind.
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }

    om.clearConfigUpdateListeners();
  }

  @Test
  public void testConfigChanges() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cluster1 5",
        "createservice test_hdfs HDFS"));
    final class ConfigChangeHolder {
      public String oldValue;
      public String newValue;
      public EntityChange.ChangeType changeType;

      public ConfigChangeHolder(String oldValue, String newValue, EntityChange.ChangeType changeType) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.changeType = changeType;
      }

      public void checkChange(ConfigChangeHolder cch) {
        Assert.assertEquals(oldValue, cch.oldValue);
        Assert.assertEquals(newValue, cch.newValue);
        Assert.assertEquals(changeType, cch.changeType);
      }
    };

    final ConfigChangeHolder actual = new ConfigChangeHolder(null, null, null);

    ConfigUpdateListener cul = new ConfigUpdateListener() {
      @Override
      public void onConfigUpdate(CmfEntityManager cmfEM,
          Multimap<ParamSpec<?>, ConfigChange> configChanges) {
        // getOnlyElement fails if the batch holds zero or more than one change for this parameter,
        // so each CLI command must yield exactly one.
        ConfigChange kerbChange =
            Iterables.getOnlyElement(configChanges.get(SecurityParams.SECURE_AUTHENTICATION));
        actual.oldValue = kerbChange.getOldValue();
        actual.newValue = kerbChange.getNewValue();
        actual.changeType = kerbChange.getChangeType();
      }
    };

    om.addConfigUpdateListener(cul);

    // Create a config
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createconfig hadoop_security_authentication simple test_hdfs"));
    // A newly created config has no old value.
    new ConfigChangeHolder(null, "simple", EntityChange.ChangeType.CREATE).checkChange(actual);

    // Set the config.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("setconfig hadoop_security_authentication kerberos test_hdfs"));
    new ConfigChangeHolder("simple", "kerberos", EntityChange.ChangeType.UPDATE).checkChange(actual);

    // Delete the config
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("deleteconfig hadoop_security_authentication test_hdfs"));
    // A deleted config has no new value.
    new ConfigChangeHolder("kerberos", null, EntityChange.ChangeType.DELETE).checkChange(actual);
  }

  @Test
  public void testCredentialDeletion() throws Exception {
    // Layout: h1 runs sec_dn and sec_nm1, h2 runs sec_nn and sec_nm2; credentials are matched to
    // roles by service user and host in the principal.
    TestUtils
        .interpretCli(
            sdp,
            Lists.newArrayList(
                "createcluster testCluster 5",
                "createhost h1 h1 1.1.1.1 /default",
                "createhost h2 h2 1.1.1.1 /default",
                "createservice sec_hdfs HDFS testCluster",
                "createservice sec_yarn YARN testCluster",
                "createrole sec_nn sec_hdfs h2 NAMENODE",
                "createrole sec_dn sec_hdfs h1 DATANODE",
                "createrole sec_nm1 sec_yarn h1 NODEMANAGER",
                "createrole sec_nm2 sec_yarn h2 NODEMANAGER",
                "setsettings SECURITY_REALM abc.com",
                "#"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // The first entity manager is replaced at once and never begun or closed.
    cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    {
      DbService sec_mr = cmfEM.findServiceByName("sec_yarn");
      DbRole sec_tt1 = sec_mr.getRoleWithName("sec_nm1");
      DbRole sec_tt2 = sec_mr.getRoleWithName("sec_nm2");
      DbService sec_hdfs = cmfEM.findServiceByName("sec_hdfs");
      DbRole sec_nn = sec_hdfs.getRoleWithName("sec_nn");
      DbRole sec_dn = sec_hdfs.getRoleWithName("sec_dn");

      // Gen 2 HTTP credentials, 2 yarn ones and 2 hdfs ones.
      DbCredential cred1h = genCred(cmfEM, "HTTP/h1@abc.com");
      DbCredential cred2h = genCred(cmfEM, "HTTP/h2@abc.com");
      DbCredential cred1r = genCred(cmfEM, "yarn/h1@abc.com");
      DbCredential cred2r = genCred(cmfEM, "yarn/h2@abc.com");
      DbCredential cred3r = genCred(cmfEM, "hdfs/h2@abc.com");
      DbCredential cred4r = genCred(cmfEM, "hdfs/h1@abc.com");

      // Each role gets a merged keytab so the test can see which ones are cleared when a
      // credential they depend on is deleted.
      sec_tt1.setMergedKeytab("keytab1".getBytes());
      sec_tt2.setMergedKeytab("keytab2".getBytes());
      sec_nn.setMergedKeytab("keytab3".getBytes());
      sec_dn.setMergedKeytab("keytab4".getBytes());
    }
    cmfEM.commit();
    cmfEM.close();

    // Delete cred1r
    cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    DbCredential cred1r =
        cmfEM.findCredentialByPrincipal("yarn/h1@abc.com");
    Set<DbRole> affectedRoles =
        om.deleteCredentials(cmfEM, Lists.newArrayList(cred1r));
    // yarn/h1 is used only by sec_nm1, so exactly one role is affected.
    Assert.assertEquals(1, affectedRoles.size());
    cmfEM.commit();
    cmfEM.close();

    // Make sure the credentials have been deleted
    cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();

    Assert.assertNull(cmfEM.findCredentialByPrincipal("yarn/h1@abc.com"));
    Assert.assertNotNull(cmfEM.findCredentialByPrincipal("HTTP/h1@abc.com"));
    Assert.assertNotNull(cmfEM.findCredentialByPrincipal("HTTP/h2@abc.com"));
    Assert.assertNotNull(cmfEM.findCredentialByPrincipal("yarn/h2@abc.com"));
    Assert.assertNotNull(cmfEM.findCredentialByPrincipal("hdfs/h2@abc.com"));
    Assert.assertNotNull(cmfEM.findCredentialByPrincipal("hdfs/h1@abc.com"));

    DbService sec_mr = cmfEM.findServiceByName("sec_yarn");
    DbRole sec_tt1 = sec_mr.getRoleWithName("sec_nm1");
    DbRole sec_tt2 = sec_mr.getRoleWithName("sec_nm2");
    DbService sec_hdfs = cmfEM.findServiceByName("sec_hdfs");
    DbRole sec_nn = sec_hdfs.getRoleWithName("sec_nn");
    DbRole sec_dn = sec_hdfs.getRoleWithName("sec_dn");

    // Only the affected role loses its merged keytab; the others keep theirs.
    Assert.assertNull(sec_tt1.getMergedKeytab());
    Assert.assertNotNull(sec_tt2.getMergedKeytab());
    Assert.assertNotNull(sec_nn.getMergedKeytab());
    Assert.assertNotNull(sec_dn.getMergedKeytab());

    cmfEM.close();

    // Delete h2 host principal.
    cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    DbCredential cred2h =
        cmfEM.findCredentialByPrincipal("HTTP/h2@abc.com");
    affectedRoles = om.deleteCredentials(cmfEM, Lists.newArrayList(cred2h));
    // The HTTP principal for h2 affects two roles, matching the two keytabs cleared below: sec_nm2
    // and sec_nn, both on h2.
    Assert.assertEquals(2, affectedRoles.size());
    cmfEM.commit();
    cmfEM.close();

    // Make sure the credentials have been deleted
    cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();

    Assert.assertNull(cmfEM.findCredentialByPrincipal("yarn/h1@abc.com"));
    Assert.assertNull(cmfEM.findCredentialByPrincipal("HTTP/h2@abc.com"));
    Assert.assertNotNull(cmfEM.findCredentialByPrincipal("HTTP/h1@abc.com"));
    Assert.assertNotNull(cmfEM.findCredentialByPrincipal("yarn/h2@abc.com"));
    Assert.assertNotNull(cmfEM.findCredentialByPrincipal("hdfs/h2@abc.com"));
    Assert.assertNotNull(cmfEM.findCredentialByPrincipal("hdfs/h1@abc.com"));

    sec_mr = cmfEM.findServiceByName("sec_yarn");
    sec_tt1 = sec_mr.getRoleWithName("sec_nm1");
    sec_tt2 = sec_mr.getRoleWithName("sec_nm2");
    sec_hdfs = cmfEM.findServiceByName("sec_hdfs");
    sec_nn = sec_hdfs.getRoleWithName("sec_nn");
    sec_dn = sec_hdfs.getRoleWithName("sec_dn");

    // sec_nm1 stays cleared from the first deletion; sec_dn on h1 keeps its keytab since no h1
    // credential it uses was removed.
    Assert.assertNull(sec_tt1.getMergedKeytab());
    Assert.assertNull(sec_tt2.getMergedKeytab());
    Assert.assertNull(sec_nn.getMergedKeytab());
    Assert.assertNotNull(sec_dn.getMergedKeytab());

    cmfEM.close();
  }

  /**
   * The principal bytes stand in as keytab content; only presence matters to these tests.
   */
  private DbCredential genCred(CmfEntityManager cmfEM, String princ) {
    DbCredential cred = new DbCredential(princ, princ.getBytes());
    cmfEM.persistCredential(cred);
    return cred;
  }

  /**
   * Deleting a host that still has roles must throw IllegalStateException; Assert.fail guards
   * against the call returning normally.
   */
  @Test(expected = IllegalStateException.class)
  public void testHostDeletionWithActiveRole() throws Exception {

    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createhost air air 1.1.1.1 /default", "createcluster cluster1 5",
            "createservice g1 GREET", "createrole r1 g1 air FRENCH", "createrole r2 g1 air ENGLISH"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      om.deleteHost(cmfEM, cmfEM.findHostByHostId("air"));
      Assert.fail();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testHostDeletionWithOutActiveRole() throws Exception {

    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost air2 air2 1.1.1.2 /default"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    cmfEM.begin();
    DbHost host = cmfEM.findHostByHostId("air2");
    // Create an heartbeat
    host.setHeartbeat(new DbHostHeartbeat());
    om.deleteHost(cmfEM, host);
    // deleteHost must detach the heartbeat from the in-memory host, not only delete the row.
    Assert.assertNull(host.getHeartbeat());
    cmfEM.commit();
    cmfEM.close();

    cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    Assert.assertNull(cmfEM.findHostByHostId("air2"));
    cmfEM.close();
  }

  @Ignore
  @Test
  public void testHostDeletionWithLotsOfCommand() throws Exception {

    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost air2 air2 1.1.1.2 /default"));

    // Set up lots of commands
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    DbHost host = cmfEM.findHostByHostId("air2");
    // 10000 inactive commands tied to the host measure how long deleteHost takes when it must
    // handle many commands; the timing is only printed, never asserted.
    for (int i = 0; i < 10000; i++) {
      DbCommand cmd =
          CommandUtils.createCommand(host, "foo");
      cmd.setActive(false);
      cmfEM.persistCommand(cmd);
    }
    cmfEM.commit();
    cmfEM.close();

    Instant begin = new Instant();
    {
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      host = cmfEM.findHostByHostId("air2");
      om.deleteHost(cmfEM, host);
      cmfEM.commit();
      cmfEM.close();
    }
    Instant end = new Instant();
    System.err.println("Delete host took " + new Duration(begin, end));

    cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    Assert.assertNull(cmfEM.findHostByHostId("air2"));
    cmfEM.close();
  }

  /**
   * Deleting a cluster with started roles must throw IllegalArgumentException.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testClusterDeletionWithUnstoppedServices() {

    // Create a cluster with three services and start their roles
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createcluster testCluster 5", "createservice hdfs HDFS testCluster",
            "createservice zk ZOOKEEPER testCluster", "createservice mgmt MGMT testCluster",
            "createrole role1 hdfs h1-id NAMENODE",
            "createrole role2 mgmt h1-id ACTIVITYMONITOR",
            "createrole role3 zk h1-id SERVER"));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Set up state for transaction
        Set<DbService> services = Sets.newLinkedHashSet();
        services.add(cmfEM.findServiceByName("hdfs"));
        services.add(cmfEM.findServiceByName("mgmt"));
        DbCluster cluster = cmfEM.findClusterByName("testCluster");

        TestUtils.startRole(cmfEM, "role1");
        TestUtils.startRole(cmfEM, "role2");
        TestUtils.startRole(cmfEM, "role3");

        om.deleteCluster(cmfEM, cluster.getId());
      }
    });

  }

}
