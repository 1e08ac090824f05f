/*
 * Tests OperationsManagerImpl against a real entity manager. Covered: creating, renaming and
 * deleting clusters, hosts, services, roles, role config groups, users, auth roles, credentials,
 * peers, external accounts and control planes; setting and deleting configs, and the config
 * generation those changes bump; and the events and audits the operations publish. Most tests
 * build state first, through TestUtils.interpretCli command strings or TestUtils helpers, then run
 * the operation in one transaction and re-read state in another. Listeners added to the inherited
 * om are cleared at the end of the test or in delete(). CmdAuditHelper builds its own
 * OperationsManagerImpl over a spied handler registry to check command audits and events field by
 * field.
 */
package com.wellerix.server.cmf.components;

import com.google.common.base.Objects;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdAlertConfig;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.publish.NullPublishClientFactory;
import com.wellerix.cmf.externalAccounts.AwsAccessKeyAuthorizationHandler;
import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.CdhVersionChangeDiagnosticsEventDetails;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbAuthScope;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRevisionListener;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums.ConfigUpdateContext;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbDiagnosticsEventDao;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.scheduler.SchedulerTestUtils;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.EntityChange;
import com.wellerix.cmf.service.EntityUpdateListener;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.AuditEventPublisher;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.FeatureUnavailableException;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.MockEventPublisher;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.TooNewCdhException;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.wellerix.server.cmf.session.components.SessionServiceImpl;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.mockito.ArgumentMatcher;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.core.userdetails.UserDetails;

import static com.wellerix.cmf.version.CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.isA;
import static org.mockito.Mockito.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * The fields below hold the fixture that setupHdfsCluster builds. Only testSetDeleteConfig and
 * testSetDisabledConfig fill them, and each call overwrites every one of them. delete() does not
 * reset them, so their values are only meaningful inside the test that called setupHdfsCluster.
 */
public class OperationsManagerImplTest extends BaseTest {

  /**
   * List returned by TestClusterSetupUtils.setupHosts(1). Only its first element is used, as host.
   */
  private List<DbHost> hosts;
  private DbHost host;
  private DbCluster cluster;
  private DbService hdfs;
  /**
   * Role type string for the data-node role, taken from the handler's RoleNames enum.
   * DbTestUtils.createRole gets the same spelling the service's role config groups are keyed on.
   */
  private String dnType;
  private DbRole dn;
  private DbRole nn;
  /**
   * The entity manager's hosts config provider. setupHdfsCluster adds the host as a scope of its
   * container, so testSetDeleteConfig can set and delete a host-level config through that
   * container.
   */
  private DbConfigContainerConfigProvider hostsConfigProvider;

  /**
   * Runs after every test. The database is cleaned first. Then the command-schedule deletion
   * listeners added through addCmdScheduleDelListener are dropped, so a mock registered by one
   * test is not called during the next. Last, every Quartz scheduler the tests created is deleted,
   * so no scheduled job survives into a later test.
   */
  @After
  public void delete() {
    // Get rid of the host, cluster, etc...
    cleanDatabase();
    om.clearCmdScheduleDelListeners();

    // Delete all schedulers
    SchedulerTestUtils.deleteAllQuartzSchedulers();
  }

  /**
   * Lets callers inside RunnableWithCmfEM bodies create a cluster without a catch of their own. A
   * VersionChangeException is rethrown wrapped in an IllegalStateException, so a version problem
   * still fails the test, and its cause carries the original exception.
   */
  private DbCluster createCluster(CmfEntityManager em, String clusterName,
      long major) {
    try {
      return om.createCluster(em, clusterName, major);
    } catch (VersionChangeException e) {
      throw new IllegalStateException(e);
    }

  }

  /**
   * Same wrapper as above, for a full Release value instead of a major version number.
   */
  private DbCluster createCluster(CmfEntityManager em, String clusterName,
      Release release) {
    try {
      return om.createCluster(em, clusterName, release);
    } catch (VersionChangeException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Checks that a role update listener fires only when a role changes. An empty transaction leaves
   * the flag false. So does creating a cluster, a host and a service. Only the createrole command
   * sets it.
   */
  @Test
  public void testRoleUpdateListener() {
    // An AtomicBoolean, because the anonymous listener cannot assign a plain local variable of the
    // enclosing method; it can only change the state of an effectively final object.
    final AtomicBoolean seen = new AtomicBoolean(false);

    EntityUpdateListener<RoleChange> rul = new EntityUpdateListener<RoleChange>() {
      @Override
      public void onEntityUpdate(CmfEntityManager cmfEM,
          List<RoleChange> roleChanges) {
        seen.set(true);
      }
    };

    om.addRoleUpdateListener(rul);
    // An empty transaction must not trigger a role update notification. The first assertFalse
    // below checks that a commit with no changes is silent.
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
      }
    });
    Assert.assertFalse(seen.get());
    // A cluster, a host and a service are created together, with no role among them, so the flag
    // must still be false afterwards.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cluster1 5",
        "createhost foo_host foo_host 1.1.1.1", "createservice bar HDFS cluster1"));
    Assert.assertFalse(seen.get());
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole foo_dn bar foo_host DATANODE"));
    Assert.assertTrue(seen.get());
    // The listener is attached to the inherited om, so it is removed at the end. Otherwise it
    // would keep setting a flag nobody reads in later tests.
    om.clearRoleUpdateListeners();
  }

  /**
   * Keeps the first RoleChange of each notification and compares its service, role name, role type
   * and change type with the expected values. The role newDN1 is created and then deleted, and the
   * test expects CREATE and then DELETE.
   */
  @Test
  public void testRoleChanges() {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createcluster cluster1 5",
            "createhost newHost newHost 1.1.1.1",
            "createservice newHdfs HDFS cluster1"));
    // Mutable record of one role change. The listener fills in the single instance named actual.
    // Fresh instances built later hold the expected values, and checkChange compares the two field
    // by field with assertEquals.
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

    // Starts with every field null. If the create notification never came, the comparison below
    // fails on the null service. If the delete notification never came, the stale CREATE change
    // type fails the second check.
    final RoleChangeHolder actual = new RoleChangeHolder(null, null, null, null);

    EntityUpdateListener<RoleChange> rul = new EntityUpdateListener<RoleChange>() {
      @Override
      public void onEntityUpdate(CmfEntityManager cmfEM,
          List<RoleChange> roleChanges) {
        // Only the first change in each batch is kept. Each CLI command in this test touches one
        // role, so the first entry is the one that matters.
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
    // A one-element array lets the anonymous class hand the looked-up service back to the test
    // method. The final array reference cannot change, but its slot can be written.
    final DbService[] s = new DbService[1];
    // The service is looked up by name in its own transaction. It is then compared with the
    // service carried by each RoleChange, using whatever equality DbService defines.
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
    // The delete notification must carry the same service, role name and role type as the create.
    // Only the change type differs, DELETE instead of CREATE.
    new RoleChangeHolder(s[0], "newDN1", HdfsServiceHandler.RoleNames.DATANODE.name(),
        EntityChange.ChangeType.DELETE)
            .checkChange(actual);

    om.clearRoleUpdateListeners();
  }

  /**
   * Registers listener pre with the flag false and listener post with the flag true, then checks
   * how they run. Neither has run after beginConfigWork or createService. By the time commit
   * returns both have run, pre first and post second.
   */
  @Test
  public void testConfigUpdateListener() {
    // Shared counter. Each listener asserts the value it expects and then increments it: pre
    // expects 0 and post expects 1. If they ran in the other order, the assertion inside the
    // listener would fail.
    final AtomicInteger count = new AtomicInteger();

    ConfigUpdateListener pre = new ConfigUpdateListener() {
      @Override
      public void onConfigUpdate(CmfEntityManager cmfEM,
          Multimap<ParamSpec<?>, ConfigChange> configChanges) {
        // Get called first
        Assert.assertEquals(0, count.getAndIncrement());
      }
    };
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
    om.addConfigUpdateListener(post, true);

    // The transaction is driven by hand rather than through runInTransaction, so the count can be
    // checked between steps and again right after commit returns.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();

      // beginConfigWork is called before any config change in this transaction.
      // testConfigRevisionTrackingDoubleUse shows that a second call in the same transaction
      // throws IllegalStateException.
      om.beginConfigWork(cmfEM, "Test revision");
      Assert.assertEquals(0, count.get());

      DbCluster c =
          createCluster(cmfEM, "foo_cluster",
              CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
      DbService s = om.createService(cmfEM, c, "foo", "HDFS");
      Assert.assertEquals(0, count.get());

      // The one config change both listeners must see. The trailing arguments, service s and then
      // four nulls, give the target: service, role, group, config container and host, in that
      // order.
      om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION,
          Authentication.AUTHENTICATION_TYPES.simple.name(), s, null,
          null, null, null);

      cmfEM.commit();

      // Two increments, one from each listener, counted after commit.
      Assert.assertEquals(2, count.get());
    } catch (RuntimeException e) {
      // Rolls the open transaction back before rethrowing, so a failed step does not leave it
      // active. close still runs in the finally block.
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }

    om.clearConfigUpdateListeners();
  }

  /**
   * Follows one config of service test_hdfs through create, set and delete, each done by a CLI
   * command. After each step it compares the old value, new value and change type the listener
   * captured with the expected ones.
   */
  @Test
  public void testConfigChanges() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cluster1 5",
        "createservice test_hdfs HDFS"));
    // Mutable record of one ConfigChange. The listener fills the instance named actual, and each
    // step builds an expected instance to compare against it.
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
        // getOnlyElement throws if the batch holds zero changes, or more than one, for this param.
        // Each CLI command must therefore produce exactly one change to the authentication
        // setting.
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
    // A create has no old value: null before, "simple" after.
    new ConfigChangeHolder(null, "simple", EntityChange.ChangeType.CREATE).checkChange(actual);

    // Set the config.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("setconfig hadoop_security_authentication kerberos test_hdfs"));
    // An update carries both values, the previous "simple" and the new "kerberos".
    new ConfigChangeHolder("simple", "kerberos", EntityChange.ChangeType.UPDATE).checkChange(actual);

    // Delete the config
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("deleteconfig hadoop_security_authentication test_hdfs"));
    // A delete carries the last value as old and null as new.
    new ConfigChangeHolder("kerberos", null, EntityChange.ChangeType.DELETE).checkChange(actual);
  }

  /**
   * Stores six credentials and gives four roles a merged keytab, then calls deleteCredentials
   * twice. Deleting yarn/h1 affects one role, sec_nm1 on h1. Deleting HTTP/h2 affects two roles,
   * sec_nm2 and sec_nn, both on h2. After both deletes, sec_dn on h1 is the only role that still
   * has a keytab. Each result is read back in a fresh read-only entity manager.
   */
  @Test
  public void testCredentialDeletion() throws Exception {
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

      // Only these four roles get a keytab, and its bytes are just markers. The later checks look
      // at which of them come back null after each delete.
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
    // The test expects deleteCredentials to return the roles whose keytabs the deletion cleared:
    // here only sec_nm1.
    Set<DbRole> affectedRoles =
        om.deleteCredentials(cmfEM, Lists.newArrayList(cred1r));
    Assert.assertEquals(1, affectedRoles.size());
    cmfEM.commit();
    cmfEM.close();

    // Make sure the credentials have been deleted
    cmfEM = new CmfEntityManager(emf);
    // A fresh entity manager, opened with beginForRollbackAndReadonly, so the checks read what was
    // committed rather than entities cached by the manager used above.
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
    // Deleting the HTTP principal of h2 is expected to clear the keytabs of both roles on h2:
    // sec_nm2 and sec_nn. sec_dn is on h1, so its keytab stays, as the checks below confirm.
    affectedRoles = om.deleteCredentials(cmfEM, Lists.newArrayList(cred2h));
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

    Assert.assertNull(sec_tt1.getMergedKeytab());
    Assert.assertNull(sec_tt2.getMergedKeytab());
    Assert.assertNull(sec_nn.getMergedKeytab());
    Assert.assertNotNull(sec_dn.getMergedKeytab());

    cmfEM.close();
  }

  /**
   * Persists a credential for princ whose keytab bytes are the principal string's own bytes.
   * Callers only need a distinct, non-empty value per principal.
   */
  private DbCredential genCred(CmfEntityManager cmfEM, String princ) {
    DbCredential cred = new DbCredential(princ, princ.getBytes());
    cmfEM.persistCredential(cred);
    return cred;
  }

  /**
   * Host air still holds roles r1 and r2, so deleteHost is expected to throw
   * IllegalStateException. The catch rolls back and rethrows, so JUnit sees the exception the
   * annotation names.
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

  /**
   * A host with no roles can be deleted. The heartbeat set just before the delete is detached from
   * the entity in memory, and a fresh entity manager then finds no host with that id.
   */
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
    // Checked on the in-memory entity before commit, so deleteHost must clear the heartbeat on the
    // object itself, not only in the database.
    Assert.assertNull(host.getHeartbeat());
    cmfEM.commit();
    cmfEM.close();

    // New entity manager opened with beginForRollbackAndReadonly, so the lookup reads the
    // committed result of the delete.
    cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    Assert.assertNull(cmfEM.findHostByHostId("air2"));
    cmfEM.close();
  }

  /**
   * Ignored load check. Ten thousand inactive commands are attached to one host, then the time for
   * the transaction that deletes the host is printed to standard error.
   */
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
    for (int i = 0; i < 10000; i++) {
      DbCommand cmd =
          CommandUtils.createCommand(host, "foo");
      cmd.setActive(false);
      cmfEM.persistCommand(cmd);
    }
    cmfEM.commit();
    cmfEM.close();

    // The timing covers the whole delete transaction: a new entity manager, the host lookup,
    // deleteHost, commit and close.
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
   * Starts roles of all three services created in the first CLI list, then deletes testCluster in
   * the same transaction. The test expects deleteCluster to throw IllegalArgumentException.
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

        // The roles are started in the same transaction as the deleteCluster call, so the delete
        // runs against roles in their started state.
        TestUtils.startRole(cmfEM, "role1");
        TestUtils.startRole(cmfEM, "role2");
        TestUtils.startRole(cmfEM, "role3");

        om.deleteCluster(cmfEM, cluster.getId());
      }
    });

  }

  /**
   * Builds three clusters. clusterToBeDeleted has roles that are never started. runningCluster has
   * a role started in the transaction. stoppedCluster has a role that is never started. Only the
   * first cluster is deleted; the other two and their roles must still be found, and deleteCluster
   * returns the id of the cluster it removed.
   */
  @Test
  public void testClusterDeletionWithStoppedServices() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createcluster clusterToBeDeleted 5",
            "createservice hdfs HDFS clusterToBeDeleted",
            "createservice zk ZOOKEEPER clusterToBeDeleted",
            "createservice mgmt MGMT",
            "createrole role1 hdfs h1-id NAMENODE",
            "createrole role2 mgmt h1-id ACTIVITYMONITOR",
            "createrole role3 zk h1-id SERVER"));

    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createcluster runningCluster 5",
            "createservice hdfs2 HDFS runningCluster",
            "createrole runningRole hdfs2 h2-id NAMENODE"));

    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createcluster stoppedCluster 5",
            "createservice hdfs3 HDFS stoppedCluster",
            "createrole stoppedRole hdfs3 h3-id NAMENODE"));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // A started role in another cluster must not block deleting clusterToBeDeleted.
        TestUtils.startRole(cmfEM, "runningRole");

        Set<DbService> services = Sets.newLinkedHashSet();
        services.add(cmfEM.findServiceByName("hdfs"));
        services.add(cmfEM.findServiceByName("mgmt"));
        services.add(cmfEM.findServiceByName("zk"));

        // Delete the cluster
        DbCluster cluster = cmfEM.findClusterByName("clusterToBeDeleted");
        // The id is read before the delete and compared with the value deleteCluster returns.
        long liveID = cluster.getId();
        long deadID = om.deleteCluster(cmfEM, cluster.getId());

        assertEquals(liveID, deadID);

        // Both clusters should still exist.
        assertNotNull(cmfEM.findClusterByName("runningCluster"));
        assertNotNull(cmfEM.findClusterByName("stoppedCluster"));

        assertNotNull(cmfEM.findRoleByName("runningRole"));
        assertNotNull(cmfEM.findRoleByName("stoppedRole"));
      }
    });
  }

  /**
   * A host added to a cluster with no roles on it loses its cluster when the cluster is deleted.
   * Setup, delete and check each run in their own transaction, so the final lookup reads committed
   * state.
   */
  @Test
  public void testClusterDeletionWithHostsWithoutRoles() {
    final String clusterName = "cluster1";
    final String hostId = "host0";

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = createCluster(em, "cluster1",
                CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        DbHost host = om.createHost(em, "host0", "host0", "1.1.1.1", "/def");
        // addHostToCluster makes the host a cluster member without any role on it. This is the
        // case under test.
        om.addHostToCluster(em, host, cluster);
      }
    });

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.deleteCluster(em, "cluster1");
      }
    });

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertNull(em.findHostByHostId("host0").getCluster());
      }
    });
  }

  /**
   * A cluster persisted directly, with no services at all, can be deleted by name. The id returned
   * is the cluster's own id.
   */
  @Test
  public void testClusterDeletionWithoutServices() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        String name = "cluster1";
        DbCluster cluster = new DbCluster("cluster1",
                CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(cluster);
        // Flushed so the cluster row is written before the lookup by name and before its id is
        // read.
        em.flush();
        cluster = em.findClusterByName("cluster1");

        long liveID = cluster.getId();
        long deadID = om.deleteCluster(em, "cluster1");

        assertEquals(liveID, deadID);
      }
    });
  }

  /**
   * Deleting a cluster must also remove an auth role scoped to that cluster, and that role's
   * links. The user and the external mapping that were assigned the role must both end with no
   * auth roles, and the cluster must be gone.
   */
  public void testClusterDeletionWithGranularUser() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        String name = "cluster1";
        DbCluster cluster = new DbCluster("cluster1",
                CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(cluster);
        em.flush();
        DbAuthRole gpAuthRole = om.addAuthRole(em, UserRole.ROLE_CLUSTER_ADMIN);
        // The scope ties the cluster-admin auth role to this one cluster. That link is what lets
        // deleteCluster find the role.
        DbAuthScope clusterScope = new DbAuthScope(gpAuthRole, cluster);
        om.assignAuthScopes(em, gpAuthRole, Sets.newHashSet(clusterScope));
        DbUser user =  om.addUser(em, "adam", "pwd");
        om.assignUserAuthRoles(em, user, Sets.newHashSet(gpAuthRole));

        DbExternalMapping eMap = om.addExternalMapping(em, "emapping-admin", ExternalMappingType.LDAP.toString());
        om.assignExternalMappingAuthRoles(em, eMap, Sets.newHashSet(gpAuthRole));
        // Flushed so the user, the mapping and their role assignments are all written before
        // deleteCluster runs.
        em.flush();

        // Delete the cluster
        om.deleteCluster(em, "cluster1");
        em.flush();

        // Assert that role, scope and associations was removed
        assertNull(em.findAuthRoleByName(gpAuthRole.getName()));
        // Both in-memory entities lose the role, so the delete must update both sides of each
        // association.
        assertTrue(user.getImmutableAuthRole().isEmpty());
        assertTrue(eMap.getImmutableAuthRole().isEmpty());
        assertNull(em.findClusterByName("cluster1"));
      }
    });
  }

  // Gets the last 10 audits
  private List<DbAudit> getLastAudits(CmfEntityManager cmfEM) {
    // Sorted by ID descending
    List<DbAudit> audits = cmfEM.getAuditDao().getAudits(-1L, -1L, 0, 10);
    // Sorts the list in place by id, highest first, so index 0 is the newest audit. For ids 7 and
    // 9 the comparator returns 9 - 7 = 2, which puts 9 first.
    Collections.sort(audits, new Comparator<DbAudit>() {
      @Override
      public int compare(DbAudit o1, DbAudit o2) {
        return o2.getId().intValue() - o1.getId().intValue();
      }
    });
    return audits;
  }

  /**
   * An auth role added and committed is found in a later transaction, both by UserRole value and
   * by UUID, and is the only one there. deleteAuthRole then leaves none in the same transaction.
   */
  @Test
  public void testAddAuthRole() throws Exception {
    CmfEntityManager em = new CmfEntityManager(emf);

    try {

      em.begin();
      assertTrue(em.findAllAuthRoles().isEmpty());
      DbAuthRole role1 = om.addAuthRole(em, UserRole.ROLE_CLUSTER_ADMIN);
      em.commit();
      em.close();

      // Each step uses a new entity manager, so its reads see committed data rather than entities
      // cached by the previous manager.
      em = new CmfEntityManager(emf);
      em.begin();
      assertFalse(em.findAllAuthRoles().isEmpty());
      assertEquals(em.findAllAuthRoles().size(), 1);
      assertEquals(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN), role1);
      em.commit();
      em.close();

      em = new CmfEntityManager(emf);
      em.begin();
      // Looked up by UUID, the other finder; after the delete the count of auth roles in this
      // transaction must be 0.
      om.deleteAuthRole(em, em.findAuthRole(role1.getUuid()));
      assertEquals(0 , em.findAllAuthRoles().size());
      em.commit();

    } finally {
      em.close();
    }
  }

  /**
   * Unlike testAddAuthRole, the lookup and the delete happen in one transaction, and the count
   * drops to zero before commit.
   */
  @Test
  public void testDeleteAuthRole() throws Exception {

    CmfEntityManager em = new CmfEntityManager(emf);

    try {

      em.begin();
      assertTrue(em.findAllAuthRoles().isEmpty());
      DbAuthRole role1 = om.addAuthRole(em, UserRole.ROLE_CLUSTER_ADMIN);
      em.commit();
      em.close();

      em = new CmfEntityManager(emf);
      em.begin();
      assertFalse(em.findAllAuthRoles().isEmpty());
      assertEquals(em.findAllAuthRoles().size(), 1);
      assertEquals(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN), role1);
      om.deleteAuthRole(em, em.findAuthRole(role1.getUuid()));
      assertEquals(em.findAllAuthRoles().size(), 0);
      em.commit();

    } finally {
      em.close();
    }
  }

  /**
   * assignAuthScopes replaces a role's scopes. One scope gives exactly that set; an empty set
   * clears them, which a fresh lookup of the role confirms. The manager opened with
   * beginForRollbackAndReadonly is closed without a commit. A writable transaction at the end
   * deletes the role.
   */
  @Test
  public void testAuthRoleScope() {
    CmfEntityManager em = new CmfEntityManager(emf);

    try {
      em.begin();
      DbAuthRole role1 = om.addAuthRole(em, UserRole.ROLE_CLUSTER_ADMIN);
      em.commit();
      em.close();

      em = new CmfEntityManager(emf);
      em.beginForRollbackAndReadonly();
      assertFalse(em.findAllAuthRoles().isEmpty());
      assertEquals(em.findAllAuthRoles().size(), 1);
      assertEquals(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN), role1);

      // Built only in memory, with major version 4, to be the scope's target; the test never
      // persists it.
      DbCluster c1 = new DbCluster("c1", 4L);
      DbAuthScope s1 = new DbAuthScope(role1, c1);

      om.assignAuthScopes(em, role1, Sets.newHashSet(s1));
      assertEquals(role1.getScopes(), Sets.newHashSet(s1));

      // An empty set clears every scope, checked through a fresh lookup of the role.
      om.assignAuthScopes(em, role1, Sets.<DbAuthScope>newHashSet());

      assertTrue(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN).getScopes()
              .isEmpty());
      em.close();

      // Cleanup needs a writable transaction, because the read-only one above was closed without
      // commit.
      em = new CmfEntityManager(emf);
      em.begin();
      om.deleteAuthRole(em, em.findAuthRole(role1.getUuid()));
      em.commit();
    } finally {
      em.close();
    }
  }

  /**
   * assignUsers and assignExternalMappings set a role's members. One user and one LDAP mapping are
   * assigned and committed. They are then read back through role1 and finally cleared with empty
   * sets.
   */
  @Test
  public void testUpdateAuthRole() {
    CmfEntityManager em = new CmfEntityManager(emf);

    try {
      em.begin();
      assertTrue(em.findAllAuthRoles().isEmpty());
      DbAuthRole role1 = om.addAuthRole(em, UserRole.ROLE_CLUSTER_ADMIN);
      em.commit();
      em.close();

      em = new CmfEntityManager(emf);
      em.begin();
      assertFalse(em.findAllAuthRoles().isEmpty());
      assertEquals(em.findAllAuthRoles().size(), 1);
      assertEquals(em.findAuthRole(UserRole.ROLE_CLUSTER_ADMIN), role1);

      DbUser user1 = om.addUser(em, "user", "pwd");
      // The mapping is built as an entity and passed to the addExternalMapping overload that takes
      // one, unlike the code-and-type overload used in testClusterDeletionWithGranularUser.
      DbExternalMapping ext1 = new DbExternalMapping("ldap1", ExternalMappingType.LDAP);
      om.addExternalMapping(em, ext1);

      om.assignUsers(em, role1, Sets.newHashSet(user1));
      om.assignExternalMappings(em, role1, Sets.newHashSet(ext1));
      em.commit();
      em.close();

      em = new CmfEntityManager(emf);
      em.begin();

      // role1 is the object the assign calls above updated, so these checks read the collections
      // it holds in memory. Each of them holds exactly one entry, and the role has no scopes.
      assertTrue(role1.getName().equals("ROLE_CLUSTER_ADMIN"));
      assertTrue(role1.getExternalMappings().size() == 1);
      assertTrue(role1.getScopes().size() == 0);
      assertTrue(role1.getImmutableUsers().size() == 1);
      assertEquals(
              Iterables.getOnlyElement(role1.getExternalMappings()).getCode(),
              "ldap1");
      assertEquals(Iterables.getOnlyElement(role1.getExternalMappings())
              .getExternalMappingType(), ExternalMappingType.LDAP);

      assertEquals(Iterables.getOnlyElement(role1.getImmutableUsers()), user1);

      // Empty sets clear both memberships before the final commit.
      om.assignExternalMappings(em, role1, Sets.<DbExternalMapping>newHashSet());
      om.assignUsers(em, role1, Sets.<DbUser>newHashSet());
      em.commit();

    } finally {
      em.close();
    }
  }

  /**
   * Two users are added, each gets one auth role, and they are read back in a new transaction. The
   * role checks pass only for the assigned role, and an unknown name gives null. Four audits are
   * expected, newest first.
   */
  @Test
  public void testAddAndFindUser() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {

      cmfEM.begin();

      assertTrue(cmfEM.findAllAuthRoles().isEmpty());

      DbAuthRole arole = om.addAuthRole(cmfEM, UserRole.ROLE_ADMIN);
      DbAuthRole urole = om.addAuthRole(cmfEM, UserRole.ROLE_USER);

      // Add and re-find privileged user.
      DbUser admin = om.addUser(cmfEM, "admin", "adminPassword");
      om.assignUserAuthRoles(cmfEM, admin, Sets.newHashSet(arole));
      DbUser nonadmin = om.addUser(cmfEM, "nonadmin", "nonadminPassword");
      om.assignUserAuthRoles(cmfEM, nonadmin, Sets.newHashSet(urole));
      cmfEM.commit();
      cmfEM.close();

      cmfEM = new CmfEntityManager(emf);
      cmfEM.beginForRollbackAndReadonly();
      assertFalse(cmfEM.isUsersEmpty());
      assertNotNull(cmfEM.findUserByName("admin"));
      assertTrue(cmfEM.findUserByName("admin").hasRole(UserRole.ROLE_ADMIN));
      assertEquals(1, cmfEM.findUserByName("admin").getImmutableAuthRole().size());
      assertNotNull(cmfEM.findUserByName("nonadmin"));
      assertFalse(cmfEM.findUserByName("nonadmin").hasRole(UserRole.ROLE_ADMIN));
      assertTrue(cmfEM.findUserByName("nonadmin").hasRole(UserRole.ROLE_USER));
      assertEquals(1, cmfEM.findUserByName("nonadmin").getImmutableAuthRole().size());
      // A lookup of a name that does not exist returns null rather than throwing.
      assertNull(cmfEM.findUserByName("doesnotexist"));

      // Add user and role audit is recorded
      List<DbAudit> audits = getLastAudits(cmfEM);
      // Newest first. Each user gets a Created audit with an empty role list and then an Updated
      // audit listing its role, so the second user's two audits come before the first user's. The
      // acting user id is -1 on each of them.
      assertTrue(audits.size() >= 3);
      assertEquals(-1, audits.get(0).getActingUserId().longValue());
      assertEquals("Updated user nonadmin [ROLE_USER]", audits.get(0).getMessage());
      assertEquals(-1, audits.get(1).getActingUserId().longValue());
      assertEquals("Created user nonadmin []", audits.get(1).getMessage());
      assertEquals(-1, audits.get(2).getActingUserId().longValue());
      assertEquals("Updated user admin [ROLE_ADMIN]", audits.get(2).getMessage());
      assertEquals(-1, audits.get(3).getActingUserId().longValue());
      assertEquals("Created user admin []", audits.get(3).getMessage());

      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * A user added as iUser keeps its role when assignUsers empties the role's user set, while the
   * ordinary user loses it. The count goes from 2 to 1.
   */
  @Test
  public void testInternalUser() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {

      cmfEM.begin();

      assertTrue(cmfEM.findAllAuthRoles().isEmpty());
      DbAuthRole role = om.addAuthRole(cmfEM, UserRole.ROLE_USER);

      // The first user, iUser, is added under this specific name. The later checks show that its
      // membership survives the emptying.
      DbUser iUser = om.addUser(cmfEM, "__cloudera_internal_user__john", "adminPassword");
      om.assignUserAuthRoles(cmfEM, iUser, Sets.newHashSet(role));
      DbUser user = om.addUser(cmfEM, "user", "nadminPassword");
      om.assignUserAuthRoles(cmfEM, user, Sets.newHashSet(role));

      cmfEM.commit();
      cmfEM.close();

      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      assertFalse(cmfEM.isUsersEmpty());

      assertNotNull(cmfEM.findUserByName("user"));
      assertTrue(cmfEM.findUserByName("user").hasRole(UserRole.ROLE_USER));
      assertEquals(1, cmfEM.findUserByName("user").getImmutableAuthRole().size());
      assertNotNull(cmfEM.findUserByName("__cloudera_internal_user__john"));
      assertTrue(cmfEM.findUserByName("__cloudera_internal_user__john").hasRole(UserRole.ROLE_USER));
      assertTrue(cmfEM.findUserByName("__cloudera_internal_user__john").hasRole(UserRole.ROLE_USER));
      assertEquals(1, cmfEM.findUserByName("__cloudera_internal_user__john").getImmutableAuthRole().size());

      // Make sure removing users doesn't delete internal user
      DbAuthRole urole = cmfEM.findAuthRole(UserRole.ROLE_USER);
      assertEquals(2, urole.getImmutableUsers().size());
      // An empty set is passed, yet one member is left: iUser, which still has ROLE_USER
      // afterwards.
      om.assignUsers(cmfEM, urole, Sets.<DbUser>newHashSet());
      assertEquals(1, urole.getImmutableUsers().size());
      assertNotNull(cmfEM.findUserByName("__cloudera_internal_user__john"));
      assertTrue(cmfEM.findUserByName("__cloudera_internal_user__john").hasRole(UserRole.ROLE_USER));
      assertNotNull(cmfEM.findUserByName("user"));
      assertFalse(cmfEM.findUserByName("user").hasRole(UserRole.ROLE_USER));

      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * A user with one admin role is deleted. The lookup then returns null, and three audits record
   * create, update and delete in that order, newest first.
   */
  @Test
  public void testDeleteUser() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {

      cmfEM.begin();

      om.addAuthRole(cmfEM, UserRole.ROLE_ADMIN);
      om.addAuthRole(cmfEM, UserRole.ROLE_USER);
      DbUser admin = om.addUser(cmfEM, "adminTBDeleted", "adminPassword");
      // Both auth roles are added above before this call, which assigns by UserRole value rather
      // than by auth role entity.
      om.assignUserRoles(cmfEM, admin, ImmutableSet.of(UserRole.ROLE_ADMIN));
      cmfEM.commit();
      cmfEM.close();

      // Delete by admin username
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      assertFalse(cmfEM.isUsersEmpty());
      admin = cmfEM.findUserByName("adminTBDeleted");
      assertNotNull(admin);
      assertEquals(1, admin.getImmutableAuthRole().size());
      // The user is deleted in the same transaction that reads it, so the null lookup below checks
      // this transaction's own view.
      om.deleteUser(cmfEM, admin);
      assertNull(cmfEM.findUserByName("adminTBDeleted"));
      assertEquals(1, admin.getImmutableAuthRole().size()); // the in-memory entity keeps its role

      // Delete audit is recorded
      List<DbAudit> audits = getLastAudits(cmfEM);
      // Newest first: Deleted with the role it held, then Updated with the role granted, then
      // Created with no roles.
      assertTrue(audits.size() >= 3);
      assertEquals(-1, audits.get(0).getActingUserId().longValue());
      assertEquals("Deleted user adminTBDeleted [ROLE_ADMIN]", audits.get(0).getMessage());
      assertEquals(-1, audits.get(1).getActingUserId().longValue());
      assertEquals("Updated user adminTBDeleted [ROLE_ADMIN]", audits.get(1).getMessage());
      assertEquals(-1, audits.get(2).getActingUserId().longValue());
      assertEquals("Created user adminTBDeleted []", audits.get(2).getMessage());

      cmfEM.commit();

    } finally {
      cmfEM.close();
    }
  }

  /**
   * Two users swap roles through assignUserRoles. Each still holds exactly one auth role, now the
   * other's. The two newest audits are the second call's and then the first call's, each naming
   * the user and its new role.
   */
  @Test
  public void testGiveAndRevokeAdminPrivs() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      assertTrue(cmfEM.findAllAuthRoles().isEmpty());
      // Add user roles.
      om.addAuthRole(cmfEM, UserRole.ROLE_ADMIN);
      om.addAuthRole(cmfEM, UserRole.ROLE_USER);
      DbUser admin = om.addUser(cmfEM, "adminTBRevoked", "adminPassword");
      om.assignUserRoles(cmfEM, admin, ImmutableSet.of(UserRole.ROLE_ADMIN));
      DbUser nadmin = om.addUser(cmfEM, "nonadminTBGiven", "nonadminPassword");
      om.assignUserRoles(cmfEM, nadmin, ImmutableSet.of(UserRole.ROLE_USER));
      cmfEM.commit();
      cmfEM.close();

      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      admin = cmfEM.findUserByName("adminTBRevoked");
      DbUser nonadmin = cmfEM.findUserByName("nonadminTBGiven");

      assertEquals(1, admin.getImmutableAuthRole().size());
      assertTrue(admin.hasRole(UserRole.ROLE_ADMIN));
      assertEquals(1, nonadmin.getImmutableAuthRole().size());
      assertFalse(nonadmin.hasRole(UserRole.ROLE_ADMIN));

      // -- switch
      om.assignUserRoles(cmfEM, admin, ImmutableSet.of(UserRole.ROLE_USER));
      // The swap is done by UserRole value, and each call replaces the user's roles rather than
      // adding to them; the counts stay at 1.
      om.assignUserRoles(cmfEM, nonadmin, ImmutableSet.of(UserRole.ROLE_ADMIN));

      assertEquals(1, admin.getImmutableAuthRole().size());
      assertFalse(admin.hasRole(UserRole.ROLE_ADMIN));
      assertEquals(1, nonadmin.getImmutableAuthRole().size());
      assertTrue(nonadmin.hasRole(UserRole.ROLE_ADMIN));

      List<DbAudit> audits = getLastAudits(cmfEM);
      assertTrue(audits.size() >= 2);

      assertEquals(-1L, audits.get(0).getActingUserId().longValue());
      assertEquals("Updated user nonadminTBGiven [ROLE_ADMIN]",
          audits.get(0).getMessage());
      assertEquals(-1L, audits.get(1).getActingUserId().longValue());
      assertEquals("Updated user adminTBRevoked [ROLE_USER]", audits.get(1).getMessage());

      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Builds the fixture in the given transaction without going through om. It creates one host,
   * made a scope of the hosts config container, a cluster at the oldest supported release, and
   * service hdfs1 with roles dn1 (DATANODE) and nn (NAMENODE), both on that host. The roles are
   * added to the service before the service is persisted.
   */
  private void setupHdfsCluster(CmfEntityManager cmfEM) {
    hosts = TestClusterSetupUtils.setupHosts(1);
    host = hosts.get(0);
    hostsConfigProvider = cmfEM.getHostsConfigProvider();
    // Adding the host as a scope of the hosts container is what lets testSetDeleteConfig set a
    // config for the host through that container.
    hostsConfigProvider.getConfigContainer().addScope(host);
    cluster = new DbCluster("test", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    hdfs = new DbService(cluster, "hdfs1", "HDFS");
    dnType = HdfsServiceHandler.RoleNames.DATANODE.name();
    dn = DbTestUtils.createRole("dn1", host, dnType, hdfs);
    nn = DbTestUtils.createRole("nn", host, HdfsServiceHandler.RoleNames.NAMENODE.name(), hdfs);
    hdfs.addRole(dn);
    hdfs.addRole(nn);
    // The cluster and the host are persisted before the service, which refers to the cluster and
    // whose roles refer to the host.
    cmfEM.persistCluster(cluster);
    cmfEM.persistHost(host);
    cmfEM.persistService(hdfs);

  }

  /**
   * Sets and deletes one config at each level: service-wide, role config group, single role and
   * host. After the value, setConfig and deleteConfig take the target in the order service, role,
   * group, config container, host, with null in the unused slots. Everything rolls back in
   * finally.
   */
  @Test
  public void testSetDeleteConfig() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      // beginConfigWork comes before the fixture is built and before every config change in this
      // transaction.
      om.beginConfigWork(cmfEM, "Test revision");
      setupHdfsCluster(cmfEM);

      // Set a service wide config on the HDFS service
      om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION, "notsimple", hdfs,
          null, null, null, null);
      DbConfig cfg =
          hdfs.getServiceConfig(SecurityParams.SECURE_AUTHENTICATION.getTemplateName());
      assertNotNull(cfg);
      assertTrue("notsimple".equals(cfg.getValue()));

      // Now delete the service wide config
      om.deleteConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION, hdfs, null, null,
          null, null);
      cfg =
          hdfs.getServiceConfig(SecurityParams.SECURE_AUTHENTICATION.getTemplateName());
      assertNull(cfg);

      // First set a Role Group config
      DbRoleConfigGroup group =
          hdfs.getSingleRoleConfigGroup(HdfsServiceHandler.RoleNames.DATANODE.name());
      // 123456l is a long literal, and the stored value reads back as the string "123456". The
      // group slot is filled and the role slot is null.
      om.setConfig(cmfEM, HdfsParams.DATANODE_JAVA_HEAPSIZE, 123456l, hdfs, null, group,
          null, null);
      cfg =
          hdfs.getServiceConfig(group,
              HdfsParams.DATANODE_JAVA_HEAPSIZE.getTemplateName());
      assertNotNull(cfg);
      assertTrue("123456".equals(cfg.getValue()));

      // Now delete the roleconfig group config
      om.deleteConfig(cmfEM, HdfsParams.DATANODE_JAVA_HEAPSIZE, hdfs, null, group, null,
          null);
      cfg =
          hdfs.getServiceConfig(group,
              HdfsParams.DATANODE_JAVA_HEAPSIZE.getTemplateName());

      // Finally set a role config
      om.setConfig(cmfEM, HdfsParams.NAMENODE_WEB_UI_PORT, 1234l, hdfs, nn, null,
          null, null);
      cfg =
          hdfs.getServiceConfig(nn, HdfsParams.NAMENODE_WEB_UI_PORT.getTemplateName());
      assertNotNull(cfg);
      assertTrue("1234".equals(cfg.getValue()));

      // Now delete the role config
      om.deleteConfig(cmfEM, HdfsParams.NAMENODE_WEB_UI_PORT, hdfs, nn, null, null, null);
      cfg =
          hdfs.getServiceConfig(nn, HdfsParams.NAMENODE_WEB_UI_PORT.getTemplateName());

      // Should be able to set configs on host config provider
      DualThreshold dualThres = new DualThreshold(-1d, 3d, null);
      // The host-level target uses the container and host slots and leaves service, role and group
      // null. The value is stored in the threshold's string form, which the next check compares.
      om.setConfig(cmfEM, MonitoringParams.HOST_MEMORY_SWAPPING_THRESHOLDS, dualThres,
          null, null, null, hostsConfigProvider.getConfigContainer(), host);
      cfg =
          host.getConfig(MonitoringParams.HOST_MEMORY_SWAPPING_THRESHOLDS
              .getTemplateName());
      assertNotNull(cfg);
      assertEquals(dualThres.toString(), cfg.getValue());
      // Delete the config
      om.deleteConfig(cmfEM, MonitoringParams.HOST_MEMORY_SWAPPING_THRESHOLDS, null, null,
          null, hostsConfigProvider.getConfigContainer(), host);
      cfg =
          host.getConfig(MonitoringParams.HOST_MEMORY_SWAPPING_THRESHOLDS
              .getTemplateName());
      assertNull(cfg);
    } finally {
      // Always rolled back, so nothing from this test is committed.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Tracks the config generation of the container returned by getScmConfigProvider. Setting and
   * deleting HEARTBEAT_INTERVAL leave it unchanged. Setting and deleting HTTP_PORT raise it by one
   * each time. The test fixes this split between the two params.
   */
  @Test
  public void testConfigContainerConfigGeneration() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainerConfigProvider scmProvider = cmfEM.getScmConfigProvider();
      DbConfigContainer scmConfigContainer = scmProvider.getConfigContainer();
      // Baseline generation g. The ++ in later assertions moves the expected value with each
      // expected bump, so after the two HTTP_PORT changes it is g+2.
      Long currentGeneration = scmConfigContainer.getConfigGeneration();

      // Just start config work, regardless of changes it should not trigger anything
      om.beginConfigWork(cmfEM, "Test revision");

      // Set a config without changing the generation
      om.setConfig(cmfEM, ScmParams.HEARTBEAT_INTERVAL, 20l, null, null, null,
          scmConfigContainer, null);
      // Setting HEARTBEAT_INTERVAL must leave the generation at g.
      assertEquals(currentGeneration, scmConfigContainer.getConfigGeneration());

      // Delete that config - should not change the generation either
      om.deleteConfig(cmfEM, ScmParams.HEARTBEAT_INTERVAL, null, null, null,
          scmConfigContainer, null);
      assertEquals(currentGeneration, scmConfigContainer.getConfigGeneration());

      // Set a config - should bump the generation once
      om.setConfig(cmfEM, ScmParams.HTTP_PORT, 8888l, null, null, null,
          scmConfigContainer, null);
      // Prefix ++ raises the expected value before the comparison: g becomes g+1 here.
      assertEquals(++currentGeneration, scmConfigContainer.getConfigGeneration());

      // Delete that config - should bump the generation again
      om.deleteConfig(cmfEM, ScmParams.HTTP_PORT, null, null, null, scmConfigContainer,
          null);
      assertEquals(++currentGeneration, scmConfigContainer.getConfigGeneration());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * SESSION_LIMIT_CONCURRENCY goes from absent to 1, which bumps the generation. Setting it to 1
   * again does not. Changing it to 0 bumps it, and deleting it bumps it once more, so g ends as
   * g+3.
   */
  @Test
  public void testConfigContainerConfigGenerationWithEqualValues() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainerConfigProvider scmProvider = cmfEM.getScmConfigProvider();
      DbConfigContainer scmConfigContainer = scmProvider.getConfigContainer();
      Long currentGeneration = scmConfigContainer.getConfigGeneration();
      // Reduce the concurrency to a minimal setting, from a non existing setting. Should
      // trigger a config change and thus a generation rollover.
      om.beginConfigWork(cmfEM, "Test revision");
      om.setConfig(cmfEM, ScmParams.SESSION_LIMIT_CONCURRENCY, 1l, null, null, null,
          scmConfigContainer, null);
      assertEquals(++currentGeneration, scmConfigContainer.getConfigGeneration());

      // Update the setting to the same value, should not trigger anything
      om.setConfig(cmfEM, ScmParams.SESSION_LIMIT_CONCURRENCY, 1l, null, null, null,
          scmConfigContainer, null);
      // Same value as before, so the generation must stay where the first set left it.
      assertEquals(currentGeneration, scmConfigContainer.getConfigGeneration());

      // Update the setting to another value. Should trigger generation roll over
      om.setConfig(cmfEM, ScmParams.SESSION_LIMIT_CONCURRENCY, 0l, null, null, null,
          scmConfigContainer, null);
      assertEquals(++currentGeneration, scmConfigContainer.getConfigGeneration());

      // Delete the config. Should trigger generation roll over
      om.deleteConfig(cmfEM, ScmParams.SESSION_LIMIT_CONCURRENCY, null, null, null,
          scmConfigContainer, null);
      assertEquals(++currentGeneration, scmConfigContainer.getConfigGeneration());

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Boolean param tied to ProductState.Feature.LDAP, with dummy key prefix, template name and
   * versions. Only testSetDisabledConfig uses it, to hit the feature check in setConfig.
   */
  private final BooleanParamSpec bps = BooleanParamSpec.builder()
      .i18nKeyPrefix("config.dummy").templateName("dummy")
      .supportedVersions("dummy").defaultValue(true)
      .feature(ProductState.Feature.LDAP).build();

  /**
   * When the spied fm reports the param's feature as absent, setConfig is expected to throw
   * FeatureUnavailableException. The transaction is rolled back in finally either way.
   */
  @Test(expected = FeatureUnavailableException.class)
  public void testSetDisabledConfig() {
    // Make the feature unavailable by stubbing the feature manager
    fm = spy(fm);
    // Only this feature's answer is stubbed on the spy. Every other call goes to the real object.
    when(fm.hasFeature(bps.getFeature())).thenReturn(false);
    // Make om use the stubbed fm
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    // A local OperationsManagerImpl built with the spied fm shadows the inherited om, so only this
    // instance sees the stubbed answer.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      setupHdfsCluster(cmfEM);
      // Try to set config should go bang
      om.setConfig(cmfEM, bps, false, hdfs, null, null, null, null);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * With FINE_GRAINED_USER_ROLES and NAVIGATOR both reported absent, getAllowedUserRoles must
   * return exactly two roles: ROLE_ADMIN and ROLE_USER.
   */
  @Test
  public void testGetAllowedUserRoles() {
    // Make the features unavailable by stubbing the feature manager
    LicensedFeatureManager fmOld = fm;
    // fmOld keeps the instance from before the spy, so it can be assigned back at the end of the
    // test.
    fm = spy(fm);
    when(fm.hasFeature(ProductState.Feature.FINE_GRAINED_USER_ROLES)).thenReturn(false);
    when(fm.hasFeature(ProductState.Feature.NAVIGATOR)).thenReturn(false);
    // Make om use the stubbed fm
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Called on the local instance built with the spied fm, not on the inherited om.
      List<UserRole> roles = om.getAllowedUserRoles();
      assertEquals(2, roles.size());
      assertTrue(roles.contains(UserRole.ROLE_ADMIN));
      assertTrue(roles.contains(UserRole.ROLE_USER));
    } finally {
      cmfEM.close();
    }
    // Restore the feature manager
    fm = fmOld;
  }

  /**
   * Builds a SessionServiceImpl over a spied Spring SessionRegistryImpl, and a local
   * OperationsManagerImpl over that service. Two sessions are registered for each of two users.
   * The test checks that expireSessions marks only the first user's sessions expired and leaves
   * the second user's two sessions alone.
   */
  @Test
  public void testExpireUserSessions() {
    // spied session registry
    SessionRegistry sr = spy(new SessionRegistryImpl());
    // The inherited sessionService is replaced by one over the spy, and the old one is put back in
    // finally.
    SessionServiceImpl sessionServiceOld = sessionService;
    sessionService = new SessionServiceImpl(sr);
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Add some users
      final String alice = "alice";
      final String bob = "bob";
      cmfEM.begin();
      DbUser aliceUser = om.addUser(cmfEM, alice, "passwordAlice");
      om.assignUserRoles(cmfEM, aliceUser, ImmutableSet.of(UserRole.ROLE_ADMIN));
      om.addUser(cmfEM, bob, "passwordBob");
      cmfEM.commit();
      cmfEM.close();

      // UserDetails loaded by user name are the principals the sessions are registered under.
      UserDetails aliceUD = uds.loadUserByUsername(alice);
      UserDetails bobUD = uds.loadUserByUsername(bob);

      // Register multiple sessions
      cmfEM = new CmfEntityManager(emf);
      cmfEM.begin();
      sr.registerNewSession("aliceSession1", aliceUD);
      sr.registerNewSession("aliceSession2", aliceUD);
      // Make lookups by user name return the sessions registered for the user details
      doReturn(sr.getAllSessions(aliceUD, false)).when(sr)
          .getAllSessions(eq(alice), eq(false));
      // These stubs make a lookup by plain user name return the list found for the matching
      // UserDetails. The argument list is evaluated once, when the stub is set up; for the second
      // user that happens before its sessions are registered.
      doReturn(sr.getAllSessions(bobUD, false)).when(sr).getAllSessions(eq(bob),
          eq(false));
      // Verify that only alice is logged in
      List<Object> principals = sr.getAllPrincipals();
      // Only the first user has registered sessions so far, so the registry holds a single
      // principal.
      assertEquals(1, principals.size());
      UserDetails ud = (UserDetails) principals.get(0);
      assertEquals(aliceUD, ud);

      sr.registerNewSession("bobSession1", bobUD);
      sr.registerNewSession("bobSession2", bobUD);
      // Verify that both users are logged in
      assertEquals(2, sr.getAllPrincipals().size());

      // Verify that Alice's session is not expired.
      checkSessionExpiry(sr, aliceUD, false);
      // Verify that Bob's sessions are not expired.
      assertEquals(2, sr.getAllSessions(bobUD, false).size());

      // Now expire Alice's session
      om.expireSessions(cmfEM, alice);

      // verify no more alice sessions
      assertEquals(0, sr.getAllSessions(ud, false).size());
      // Verify tha Alice's session is expired
      checkSessionExpiry(sr, aliceUD, true);
      // Bob should not be affected
      assertEquals(2, sr.getAllSessions(bobUD, false).size());

      // cleanup the users
      aliceUser = cmfEM.findUserByName(alice);
      // Both users are deleted in this transaction, so no user from this test remains in the
      // database.
      DbUser bobUser = cmfEM.findUserByName(bob);
      om.deleteUser(cmfEM, aliceUser);
      om.deleteUser(cmfEM, bobUser);
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
      sessionService = sessionServiceOld;
    }
  }

  /**
   * Asks for sessions including expired ones, the true argument, expects the two registered for
   * ud, and checks each session's expired flag against hasExpired.
   */
  public void checkSessionExpiry(SessionRegistry sr, UserDetails ud, boolean hasExpired) {
    List<SessionInformation> sessions = sr.getAllSessions(ud, true);
    assertEquals(2, sessions.size());
    for (SessionInformation si : sessions) {
      assertEquals(hasExpired, si.isExpired());
    }
  }

  /**
   * With the unstubbed fm, getAllowedUserRoles returns one entry per UserRole value, including
   * ROLE_ADMIN and ROLE_USER.
   */
  @Test
  public void testGetAllowedUserRolesEnterprise() {
    // Default feature manager: all user roles are allowed
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<UserRole> roles = om.getAllowedUserRoles();
      assertEquals(UserRole.values().size(), roles.size());
      assertTrue(roles.contains(UserRole.ROLE_ADMIN));
      assertTrue(roles.contains(UserRole.ROLE_USER));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * With the same two features reported absent, getAllowedAuthRoles returns only the ROLE_ADMIN
   * and ROLE_USER auth roles out of the built-in set created just before.
   */
  @Test
  public void testGetAllowedAuthRoles() {
    // Make the features unavailable by stubbing the feature manager
    LicensedFeatureManager fmOld = fm;
    fm = spy(fm);
    when(fm.hasFeature(ProductState.Feature.FINE_GRAINED_USER_ROLES)).thenReturn(false);
    when(fm.hasFeature(ProductState.Feature.NAVIGATOR)).thenReturn(false);

    // Make om use the stubbed fm
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      // The built-in auth roles must exist first, because getAllowedAuthRoles returns DbAuthRole
      // entities that the checks below compare with lookups.
      cmfEM.createBuiltInAuthRoles();
      List<DbAuthRole> roles = om.getAllowedAuthRoles(cmfEM);
      assertEquals(2, roles.size());
      assertTrue(roles.contains(cmfEM.findAuthRole(UserRole.ROLE_ADMIN)));
      assertTrue(roles.contains(cmfEM.findAuthRole(UserRole.ROLE_USER)));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
    // Restore the feature manager
    fm = fmOld;
  }

  /**
   * With the unstubbed fm, the number of allowed auth roles must equal the number of UserRole
   * values, and the list must include ROLE_ADMIN and ROLE_USER.
   */
  @Test
  public void testGetAllowedAuthRolesEnterprise() {

    // Default feature manager: all auth roles are allowed
    OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new NullPublishClientFactory(), hbRequester,
            SupportedLocale.ENGLISH, sessionService, fm, currentUserMgr, pwEnc);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      cmfEM.createBuiltInAuthRoles();
      List<DbAuthRole> roles = om.getAllowedAuthRoles(cmfEM);
      assertEquals(UserRole.values().size(), roles.size());
      assertTrue(roles.contains(cmfEM.findAuthRole(UserRole.ROLE_ADMIN)));
      assertTrue(roles.contains(cmfEM.findAuthRole(UserRole.ROLE_USER)));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testConfigRevisionTrackingDoubleUse() {
    // Calling om.beginConfigWork() twice in the same transaction should fail.

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      om.beginConfigWork(cmfEM, "new revision");
      // This second call is expected to throw IllegalStateException. The catch only takes that
      // type, so any other exception propagates after the finally rolls back.
      om.beginConfigWork(cmfEM, "another new revision in same transaction");
      fail();
    } catch (IllegalStateException e) {
      // Success, we fail fast now.
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }

  }

  /**
   * Creates datanode0 once, then tries to create it again in two ways in one transaction: through
   * createNamedRole, and by adding a raw DbRole to the service and host and flushing. The test
   * passes when the exception from createNamedRole is of the same class as the flush's, or of a
   * subclass of it.
   */
  @Test
  public void testDuplicateRoleError() {
    // Test shows that we get a better exception from om than from emf for duplicate roles

    TestUtils.createHost(emf, sdp, "host0", "host0.foo.com", "1.2.3.4");
    TestUtils.createCluster(emf, sdp, "testCluster", 5L);
    TestUtils.createService(emf, sdp, "hdfs0", "HDFS", "testCluster");
    TestUtils.createRole(emf, sdp, "datanode0", "hdfs0", "host0", "DATANODE");

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Both start null. If either path succeeds, its fail() throws an AssertionError, which the
        // catch (Exception) blocks do not catch, so the test ends there.
        Exception omError = null, emError = null;

        // om should fail to create a duplicate role
        try {
          om.beginConfigWork(cmfEM, "Modifying config group");
          om.createNamedRole(cmfEM, "datanode0", "hdfs0", "host0", "host0.foo.com",
              "DATANODE", false);
          fail("Should have failed to create duplicate role.");
        } catch (Exception e) {
          omError = e;
        }

        // Contrasting how the role was created above, manually add the role to the host and service
        DbHost host = cmfEM.findHostByHostId("host0");
        assertNotNull(host);
        DbService service = cmfEM.findServiceByName("hdfs0");
        assertNotNull(service);

        try {
          // A role with the same name, attached to both sides by hand and flushed, so its failure
          // comes from persisting the entity rather than from any check in createNamedRole.
          DbRole role = new DbRole("datanode0", "DATANODE");
          service.addRole(role);
          host.addRole(role);
          cmfEM.persistRole(role);
          cmfEM.flush();
          fail("Should have failed to create duplicate role.");
        } catch (Exception e) {
          emError = e;
        }
        // om should have as good or better error handling than emf
        assertTrue(emError.getClass().isAssignableFrom(omError.getClass()));

      }
    });
  }

  /**
   * host0 already holds a role of cluster0's service, so createNamedRole for cluster1's service on
   * it must throw IllegalArgumentException. A role of the MGMT service, created without a cluster,
   * may still be placed on host0.
   */
  @Test
  public void testHostEligibility() throws Exception {
    // one cluster
    TestUtils.createHost(emf, sdp, "host0", "host0.foo.com", "1.2.3.4");
    TestUtils.createCluster(emf, sdp, "cluster0", 5L);
    TestUtils.createService(emf, sdp, "hdfs0", "HDFS", "cluster0");
    TestUtils.createRole(emf, sdp, "datanode0", "hdfs0", "host0", "DATANODE");

    // another cluster
    TestUtils.createCluster(emf, sdp, "cluster1", 5L);
    TestUtils.createService(emf, sdp, "hdfs1", "HDFS", "cluster1");

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // Can't put a role belonging to cluster1 on host0
          om.beginConfigWork(cmfEM, "Modified role config group");
          om.createNamedRole(cmfEM, "datanode1", "hdfs1", "host0", "host0.foo.com",
              "DATANODE", false);
          fail("host0 should be ineligible for a different cluster");
        } catch (IllegalArgumentException e) {
          // expected
        }
      }
    });

    // mgmt service running on the host should be fine
    TestUtils.createService(emf, sdp, "mgmt", "MGMT");
    // Must not throw: a service created without a cluster can still place roles on a host that
    // belongs to cluster0.
    TestUtils.createRole(emf, sdp, "amon", "mgmt", "host0", "ACTIVITYMONITOR");
  }

  /**
   * Asking service hdfs for a role type taken from HbaseServiceHandler's role names is expected to
   * throw IllegalStateException.
   */
  @Test(expected = IllegalStateException.class)
  public void testCreateRoleWrongService() throws Exception {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost air air.foo.com 1.1.1.1 /default",
            "createcluster cluster1 5",
            "createservice hdfs HDFS cluster1"));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // HDFS doesn't have HBASE roles
        om.createNamedRole(cmfEM, "bs", "hdfs", "air", "air.foo.com",
            HbaseServiceHandler.RoleNames.MASTER.name(), false);
        fail();
      }
    });
  }

  /**
   * The cluster is created at the SINCE release of the handler class used here. createRole for
   * that handler's GATEWAY role type there is expected to throw IllegalStateException.
   */
  @Test(expected = IllegalStateException.class)
  public void testCreateRoleWrongVersion() throws Exception {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = createCluster(cmfEM, "cluster", SentryServiceHandler.SINCE);
        om.createHost(cmfEM, "air", "air", "1.1.1.1", "/default");
        om.createService(cmfEM, cluster, "sentry", "SENTRY");
        om.createRole(cmfEM, "sentry", "air", SentryServiceHandler.RoleNames.GATEWAY.name(),
            false); // should fail
        fail();
      }
    });
  }

  /**
   * addHostToCluster on a host with no cluster returns true, passes the host to hbRequester, and
   * makes it the cluster's only host. Adding the same host again must throw
   * IllegalArgumentException. removeHostFromCluster then returns true and empties the cluster's
   * hosts.
   */
  @Test
  public void testAddHostToCluster() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = createCluster(em, "c", OLDEST_SUPPORTED_CDH_RELEASE);
        final DbHost host = om.createHost(em, "hostID1", "hostname1", "1.1.1.1", "/def");
        assertTrue(om.addHostToCluster(em, host, cluster));
        // Mockito's verify expects exactly one addHost call with this entity manager and host.
        verify(hbRequester).addHost(em, host);
        assertEquals(Sets.newHashSet(host), cluster.getHosts());

        // Adding the host again should fail.
        try {
          assertTrue(om.addHostToCluster(em, host, cluster));
          fail("Non orphan host should be rejected.");
        } catch (IllegalArgumentException e) {
          // ignored
        }

        assertTrue(om.removeHostFromCluster(em, host, cluster));
        assertTrue(cluster.getHosts().isEmpty());
      }
    });
  }

  /**
   * A host that carries a role of the cluster's service cannot be removed: removeHostFromCluster
   * is expected to throw IllegalArgumentException.
   */
  @Test
  public void testRemoveHostFromCluster() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Must precede createRole in this transaction, because createRole assigns the role to a
        // role config group; the message string names that reason.
        om.beginConfigWork(em, "Required by rcg.");

        DbCluster cluster = createCluster(em, "c", OLDEST_SUPPORTED_CDH_RELEASE);
        final DbHost host = om.createHost(em, "hostID1", "hostname1", "1.1.1.1", "/def");
        assertTrue(om.addHostToCluster(em, host, cluster));
        verify(hbRequester).addHost(em, host);
        assertEquals(Sets.newHashSet(host), cluster.getHosts());

        // Assign a role to the host.
        final DbService svc =
          om.createService(em, cluster, "hdfs1", "HDFS");
        // Creates a DATANODE role of svc on the host, so the host is no longer free when removal
        // is attempted.
        om.createRole(em, svc.getName(), host.getHostId(),
             HdfsServiceHandler.RoleNames.DATANODE.name(), false);

        try {
          assertTrue(om.removeHostFromCluster(em, host, cluster));
          fail("Non free host should be rejected.");
        } catch (IllegalArgumentException e) {
          // ignored
        }
      }
    });
  }

  /**
   * Creating a role on a host that belongs to no cluster adds that host to the role's cluster.
   * Deleting the role leaves the host there. deleteRole returns the deleted role's id.
   */
  @Test
  public void testClusterHostMembershipWithOneRole() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.beginConfigWork(em, "Required by rcg.");

        DbCluster cluster = createCluster(em, "c", OLDEST_SUPPORTED_CDH_RELEASE);

        final DbService svc =
          om.createService(em, cluster, "hdfs1", "HDFS");
        final DbHost host = om.createHost(em, "hostID1", "hostname1", "1.1.1.1", "/def");

        // Adding a role participating in that cluster adds the hosts to the cluster
        final DbRole role = om.createRole(em, svc.getName(), host.getHostId(),
             HdfsServiceHandler.RoleNames.DATANODE.name(), false);

        assertEquals(Sets.newHashSet(host), cluster.getHosts());

        // Removing the role keeps the host in the cluster
        assertEquals((long)role.getId(),
            om.deleteRole(em, role.getId()));
        assertFalse(cluster.getHosts().isEmpty());
      }
    });
  }

  /**
   * Two roles of the same service on one host. The host joins the cluster once, the hosts set
   * staying a single entry, and it stays in the cluster after each role is deleted.
   */
  @Test
  public void testClusterHostMembershipWithTwoRole() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.beginConfigWork(em, "Required by rcg.");

        DbCluster cluster = createCluster(em, "c", OLDEST_SUPPORTED_CDH_RELEASE);

        final DbService svc =
          om.createService(em, cluster, "hdfs1", "HDFS");
        final DbHost host = om.createHost(em, "hostID1", "hostname1", "1.1.1.1", "/def");

        // Adding a role participating in that cluster adds the hosts to the cluster
        final DbRole role1 = om.createRole(em, svc.getName(), host.getHostId(),
            HdfsServiceHandler.RoleNames.DATANODE.name(), false);
        assertEquals(Sets.newHashSet(host), cluster.getHosts());
        final DbRole role2 = om.createRole(em, svc.getName(), host.getHostId(),
            HdfsServiceHandler.RoleNames.NAMENODE.name(), false);
        assertEquals(Sets.newHashSet(host), cluster.getHosts());

        // Removing one of the role should not free the host.
        assertEquals((long)role2.getId(),
            om.deleteRole(em, role2.getId()));
        assertFalse(cluster.getHosts().isEmpty());

        // Removing the last role keeps the host in the cluster
        assertEquals((long)role1.getId(),
            om.deleteRole(em, role1.getId()));
        assertFalse(cluster.getHosts().isEmpty());
      }
    });
  }

  /**
   * A role of a cluster-less service alone does not add the host to any cluster. A later role of
   * the cluster's service does. Deleting the cluster role and then the other role both leave the
   * host in the cluster.
   */
  @Test
  public void testClusterMembershipForRolesOfServicesWithoutCluster() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.beginConfigWork(em, "Required by rcg.");

        DbCluster cluster = createCluster(em, "c", OLDEST_SUPPORTED_CDH_RELEASE);

        final DbService svc =
          om.createService(em, cluster, "hdfs1", "HDFS");
        // A null cluster creates the service outside any cluster.
        final DbService mgmt =
          om.createService(em, null, "mgmt1", "MGMT");

        final DbHost host = om.createHost(em, "hostID1", "hostname1", "1.1.1.1", "/def");

        // Only management roles on a host does not add it to any cluster.
        final DbRole mgmtRole = om.createRole(em, mgmt.getName(), host.getHostId(),
            MgmtServiceHandler.RoleNames.SERVICEMONITOR.name(),
            false);
        assertTrue(cluster.getHosts().isEmpty());

        // Now add a role for the cluster
        final DbRole role = om.createRole(em, svc.getName(), host.getHostId(),
            HdfsServiceHandler.RoleNames.NAMENODE.name(), false);
        assertEquals(Sets.newHashSet(host), cluster.getHosts());

        // Removing the role keeps the host in the cluster
        assertEquals((long)role.getId(), om.deleteRole(em, role.getId()));
        assertFalse(cluster.getHosts().isEmpty());

        // Removing the mgmt role keeps it there as well.
        assertEquals((long)mgmtRole.getId(),
            om.deleteRole(em, mgmtRole.getId()));
        assertFalse(cluster.getHosts().isEmpty());
      }
    });
  }

  /**
   * A role created without naming a group lands in its service's base role config group for its
   * role type.
   */
  @Test
  public void testCreateRoleInDefaultGroup() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h1 h1 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1"));

    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Modified role config group");
        om.createRole(cmfEM, "hdfs1", "h1", HdfsServiceHandler.RoleNames.DATANODE.name(), false);

        // getOnlyElement fails unless exactly one DATANODE role is found on host h1.
        DbRole role1 = Iterables.getOnlyElement(cmfEM.findRolesOnHosts("DATANODE", ImmutableList.of("h1")));
        DbRoleConfigGroup rcg = role1.getRoleConfigGroup();
        assertEquals(role1.getService().getBaseRoleConfigGroup(role1.getRoleType()), rcg);
      }
    });
  }

  /**
   * createRole with a group entity places the new role in that group. The group is flushed first,
   * so the lookup by name finds it.
   */
  @Test
  public void testCreateRoleInSpecifiedGroup() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost h1 h1 1.1.1.1 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1"));

    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Modified role config group");
        // The last argument, null, means there is no group to copy configs from. The clone tests
        // below pass a source group name there.
        om.createRoleConfigGroup(cmfEM, "hdfs1", "DATANODE", "test-group", null);
        cmfEM.flush();

        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("test-group");
        om.createRole(cmfEM, rcg, "h1");

        DbRole role1 = Iterables.getOnlyElement(cmfEM.findRolesOnHosts("DATANODE", ImmutableList.of("h1")));
        assertEquals(rcg, role1.getRoleConfigGroup());
      }
    });
  }

  /**
   * Naming a source group that does not exist makes createRoleConfigGroup throw
   * IllegalArgumentException.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testCreateRoleConfigGroupCloneFromNonExistentGroup() {

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1"));

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Creating role config group with non existing clone");
        om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "test-group", "doesnotexist");
      }
    });
  }

  /**
   * A group copied from DN-RCG1 gets DN-RCG1's own values: /bar, not the /foo set under DATANODE,
   * and 1 for the bandwidth. Every copied config keeps the AUTO_CONFIG update context set on the
   * source.
   */
  @Test
  public void testCreateRoleConfigGroupCloneConfigs() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1",
        // Add configs
        "createconfig dfs_replication 500000 hdfs",
        // Create a role config group
        "createroleconfiggroup DN-RCG1 DATANODE hdfs",
        // override at role type and rcg level
        "createconfig dfs_data_dir_list /foo hdfs DATANODE",
        "createconfig dfs_data_dir_list /bar hdfs DN-RCG1",
        "createconfig dfs_balance_bandwidthPerSec 1 hdfs DN-RCG1"));

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("DN-RCG1");
        assertNotNull(rcg);
        // Each config of the source group is marked AUTO_CONFIG and committed, so the copy made in
        // the next transaction reads that context.
        for (DbConfig c : rcg.getConfigs()) {
          c.setUpdateContext(ConfigUpdateContext.AUTO_CONFIG);
        }
      }
    });

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Creating role config group with clone");
        // The new group, DN-RCG2, is created from DN-RCG1 in its own committed transaction; the
        // next block reads it back.
        om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "DN-RCG2", "DN-RCG1");
      }
    });

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s = cmfEM.findServiceByName("hdfs");
        DbRoleConfigGroup group = cmfEM.findRoleConfigGroupByName("DN-RCG2");
        assertEquals("/bar", s.getServiceConfig(group, "dfs_data_dir_list").getValue());
        assertEquals("1", s.getServiceConfig(group, "dfs_balance_bandwidthPerSec").getValue());

        // All configs should be marked AUTO_CONFIG, as they are inherited
        // from rcg1
        for (DbConfig c : group.getConfigs()) {
          assertEquals(ConfigUpdateContext.AUTO_CONFIG, c.getUpdateContext());
        }
      }
    });
  }

  /**
   * A created group is found by name with the given role type and service. It can be deleted by
   * name and is gone in a later transaction. Deleting the base group then raises a
   * MessageException, and the catch compares its message with the isBase text.
   */
  @Test
  public void testCreateDeleteRoleConfigGroup() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1"));

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Creating role config group test-group");
        om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "test-group", null);
      }
    });

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRoleConfigGroup group = cmfEM.findRoleConfigGroupByName("test-group");
        assertNotNull(group);
        assertEquals(group.getName(), "test-group");
        assertEquals(group.getRoleType(), "DATANODE");
        assertEquals(group.getService(), cmfEM.findServiceByName("hdfs"));

        om.beginConfigWork(cmfEM, "Deleting role config group test-group");
        om.deleteRoleConfigGroup(cmfEM, "test-group");
      }
    });

    runInRollbackTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRoleConfigGroup group = cmfEM.findRoleConfigGroupByName("test-group");
        assertNull(group);

        DbService hdfs = cmfEM.findServiceByName("hdfs");
        DbRoleConfigGroup baseGroup = hdfs.getBaseRoleConfigGroup("DATANODE");
        try {
          om.deleteRoleConfigGroup(cmfEM, baseGroup);
        } catch (MessageException e) {
          // I18n.t builds the expected text from the same key and the base group's display name.
          assertEquals(I18n.t("error.roleGroups.isBase", baseGroup.getDisplayName()),
              e.getMessage());
        }
      }
    });
  }

  /**
   * Replaces the handler that shr.get returns for the service type and release 5.1.99 with one
   * whose getGeneration returns 2. It then checks that a service created at that release gets
   * generation 2. The original handler is restored in finally.
   */
  @Test
  public void testCreateServiceAddGeneration() {
    // Both the handler lookup and the new cluster use this release, so createService finds the
    // replacement handler.
    final Release version = CdhReleases.of(5, 1, 99);
    final long gen = 2;
    HdfsServiceHandler oldHandler =
        (HdfsServiceHandler) shr.get("HDFS", version);
    HdfsServiceHandler newHandler = new HdfsServiceHandler(sdp, version) {
      @Override
      public long getGeneration() {
        return gen;
      }
    };
    try {
      // The old handler is removed before the replacement is added, so only the replacement is
      // registered for this type and release.
      shr.remove(oldHandler);
      shr.add(newHandler);
      runInTransaction(false, new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbCluster cluster = createCluster(cmfEM, "c", version);
          DbService service = om.createService(cmfEM, cluster, "s", "HDFS");
          assertEquals(gen, service.getGeneration());
        }
      });
    } finally {
      shr.remove(newHandler);
      shr.add(oldHandler);
    }
  }

  /**
   * After createService, the service must hold a group for each role handler of its service
   * handler, found through getSingleRoleConfigGroup.
   */
  @Test
  public void testCreateServiceCreatesRoleConfigGroups() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = createCluster(cmfEM, "c", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        DbService service = om.createService(cmfEM, cluster, "s", "HDFS");
        for (RoleHandler rh : shr.get(service).getRoleHandlers()) {
          assertNotNull(service.getSingleRoleConfigGroup(rh.getRoleName()));
        }
      }
    });
  }

  /**
   * Deleting the base group of a new service, either by entity or by name, is expected to throw
   * IllegalArgumentException each time.
   */
  public void testCannotDeleteBaseRoleConfigGroup() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = createCluster(cmfEM, "c", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        DbService service = om.createService(cmfEM, cluster, "s", "HDFS");
        DbRoleConfigGroup group = service.getSingleRoleConfigGroup(
            HdfsServiceHandler.RoleNames.NAMENODE.name());
        try {
          om.deleteRoleConfigGroup(cmfEM, group);
          fail("Should have thrown!");
        } catch (IllegalArgumentException e) {
          // pass
        }
        try {
          om.deleteRoleConfigGroup(cmfEM, group.getName());
          fail("Should have thrown!");
        } catch (IllegalArgumentException e) {
          // pass
        }
      }
    });
  }

  @Test(expected = IllegalArgumentException.class)
  public void testCannotDeleteNonEmptyRoleConfigGroup() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1",
        "createhost h1 h1 1.1.1.1 /default",
        "createrole dn hdfs h1 DATANODE"
    ));

    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("dn");
        om.beginConfigWork(cmfEM, "Creating role config group test-group");
        om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "test-group",
            null);
        // changeRoleConfigGroup by group name moves role dn out of its base group into test-group.
        om.changeRoleConfigGroup(cmfEM, Lists.newArrayList(role), "test-group");
        // delete group with member should throw
        om.deleteRoleConfigGroup(cmfEM, "dn");
      }});
  }

  /**
   * Role dn starts in the base group whose name DbRoleConfigGroup.getBaseName gives for hdfs and
   * DATANODE, and is its only member. After changeRoleConfigGroup by group name, a later
   * transaction finds the role in test-group and the base group empty.
   */
  @Test
  public void testChangeRoleConfigGroupMembership() {
    // create cluster, service, host and role
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1",
        "createhost h1 h1 1.1.1.1 /default",
        "createrole dn hdfs h1 DATANODE"
    ));

    // verify that the role is in the base group
    final String baseGroupName = DbRoleConfigGroup.getBaseName("hdfs", "DATANODE");
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // before config changes, the role should be in the base group
        DbRole role = cmfEM.findRoleByName("dn");
        assertEquals(baseGroupName, role.getRoleConfigGroup().getName());
        DbRoleConfigGroup baseGroup = cmfEM.findRoleConfigGroupByName(baseGroupName);
        assertEquals(baseGroup.getRoles().size(), 1);

        // create a group and move the role from base to this group
        om.beginConfigWork(cmfEM, "Creating role config group test-group");
        om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "test-group",
            null);
        // The move is committed in this transaction, so the rollback transaction below reads it
        // from the database.
        om.changeRoleConfigGroup(cmfEM, Lists.newArrayList(role), "test-group");
      }
    });

    // should be reading new data in a roll back transaction
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // verify that the role is no longer in the base group
        DbRole role = cmfEM.findRoleByName("dn");
        assertEquals("test-group", role.getRoleConfigGroup().getName());
        DbRoleConfigGroup baseGroup = cmfEM.findRoleConfigGroupByName(baseGroupName);
        assertTrue(baseGroup.getRoles().isEmpty());
      }});
  }

  /**
   * Same as the test above, but it passes the group entity that createRoleConfigGroup returned,
   * and the service is created without a cluster.
   */
  @Test
  public void testChangeRoleConfigGroup() {
    // create cluster, service, host and role
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS",
        "createhost h1 h1 1.1.1.1 /default",
        "createrole dn hdfs h1 DATANODE"
    ));

    // verify that the role is in the base group
    final String baseGroupName = DbRoleConfigGroup.getBaseName("hdfs", "DATANODE");
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // before config changes, the role should be in the base group
        DbRole role = cmfEM.findRoleByName("dn");
        assertEquals(baseGroupName, role.getRoleConfigGroup().getName());
        DbRoleConfigGroup baseGroup = cmfEM.findRoleConfigGroupByName(baseGroupName);
        assertEquals(baseGroup.getRoles().size(), 1);

        // create a group and move the role from base to this group
        om.beginConfigWork(cmfEM, "Creating role config group test-group");
        DbRoleConfigGroup group = om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE", "test-group",
            null);
        om.changeRoleConfigGroup(cmfEM, Lists.newArrayList(role), group);
      }
    });

    // should be reading new data in a roll back transaction
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // verify that the role is no longer in the base group
        DbRole role = cmfEM.findRoleByName("dn");
        assertEquals("test-group", role.getRoleConfigGroup().getName());
        DbRoleConfigGroup baseGroup = cmfEM.findRoleConfigGroupByName(baseGroupName);
        assertTrue(baseGroup.getRoles().isEmpty());
      }});
  }

  /**
   * renameRoleConfigGroup changes the display name. It returns false when the new display name
   * equals the current one and true otherwise, and it also works on the base group. Renaming to
   * the group's own name is expected to raise a MessageException with the existingGroup text.
   */
  @Test
  public void testRenameRoleConfigGroup() {
    // create cluster, service, host and role
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs HDFS cluster1",
        "createhost h1 h1 1.1.1.1 /default",
        "createrole dn hdfs h1 DATANODE"
    ));

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        DbRoleConfigGroup baseGroup = hdfs.getBaseRoleConfigGroup("DATANODE");

        // create a new group
        om.beginConfigWork(cmfEM, "Created newGroupName datanode group");
        DbRoleConfigGroup newGroup = om.createRoleConfigGroup(cmfEM, "hdfs", "DATANODE",
            "newGroupName", null);

        // test renaming and get display name
        assertFalse(om.renameRoleConfigGroup(cmfEM, newGroup, newGroup.getDisplayName()));
        // The display name becomes "foo". The next call uses the group's name, which is a
        // different value.
        assertTrue(om.renameRoleConfigGroup(cmfEM, newGroup, "foo"));
        assertEquals("foo", newGroup.getDisplayName());

        // test existing group error
        try {
          om.renameRoleConfigGroup(cmfEM, newGroup, newGroup.getName());
        } catch (MessageException e) {
          assertEquals(I18n.t("error.roleGroups.existingGroup", newGroup.getName()),
              e.getMessage());
        }

        // rename base group
        assertTrue("rename base group", om.renameRoleConfigGroup(cmfEM, baseGroup, "bar"));
        assertEquals("bar", baseGroup.getDisplayName());
      }
    });
  }

  /**
   * createNamedCluster picks the lowest free index n. It names the cluster "cluster" for n = 1 and
   * "cluster" plus n otherwise, with display name "Cluster n". Trace: one gets 1 and two gets 2.
   * After one is deleted the next gets 1 (three); after three is deleted the next gets 1 again.
   * After two is deleted the next gets 2, then 3.
   */
  @Test
  public void testCreateClusterName() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertTrue(em.findAllClusters().isEmpty());

        DbCluster one = createAndCheckCluster(em, 1, 5);
        DbCluster two = createAndCheckCluster(em, 2, 6);

        // Deleting through the entity manager directly frees index 1 for the next
        // createNamedCluster call.
        em.deleteCluster(one);
        DbCluster three = createAndCheckCluster(em, 1, 6);
        em.deleteCluster(three);
        createAndCheckCluster(em, 1, 5);
        em.deleteCluster(two);
        createAndCheckCluster(em, 2, 6);
        createAndCheckCluster(em, 3, 5);
      }
    });
  }

  /**
   * A cluster made at major 5 starts on LATEST_CDH5_RELEASE. updateRelease to CDH6_0_0 and then to
   * a long parsed release string each record one SUCCESS diagnostics event. The second event keeps
   * the full string as its target version, while the cluster stores the rounded-off release.
   */
  @Test
  public void testClusterUpdateRelease() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster one = createAndCheckCluster(em, 1, 5);
        assertEquals(CdhReleases.LATEST_CDH5_RELEASE, one.getCdhVersion());
        try {
          om.updateRelease(em, one, CdhReleases.CDH6_0_0, "test");
        } catch (VersionChangeException e) {
          fail(e.getMessage());
        }
        assertEquals(CdhReleases.CDH6_0_0, one.getCdhVersion());

        DbDiagnosticsEventDao diagnosticsEventDao = em.getDiagnosticsEventDao();
        List<DbDiagnosticsEvent> eventList = diagnosticsEventDao.findAll();
        assertEquals(1, eventList.size());
        CdhVersionChangeDiagnosticsEventDetails details =
            (CdhVersionChangeDiagnosticsEventDetails)
                (eventList.get(0).getDetailsInternal());
        assertEquals(Enums.DiagnosticsEventPhase.SUCCESS, details.getPhase());

        // Test that an update based on a super specific release version yields a more sane result.
        Release superSpecific = Release.parse("CDH", "4.4.0-1.cdh4.4.0.p0.39");
        try {
          om.updateRelease(em, one, superSpecific, "test");
        } catch (VersionChangeException e) {
          fail(e.getMessage());
        }

        eventList = diagnosticsEventDao.findAll();
        assertEquals(2, eventList.size());
        details =
            (CdhVersionChangeDiagnosticsEventDetails)
                (eventList.get(1).getDetailsInternal());
        assertEquals(Enums.DiagnosticsEventPhase.SUCCESS, details.getPhase());
        assertEquals("CDH 4.4.0-1.cdh4.4.0.p0.39", details.getToVersion());
        assertEquals(CdhReleases.CDH6_0_0.toString(), details.getFromVersion());
        assertEquals(superSpecific.roundOff(), one.getCdhVersion());
      }
    });
  }

  /**
   * Updating to the release the cluster already has records no diagnostics event. A
   * TooNewCdhException is tolerated; any other VersionChangeException fails the test.
   */
  @Test
  public void testClusterUpdateReleaseSame() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster one = createAndCheckCluster(em, 1, 5);
        assertEquals(CdhReleases.LATEST_CDH5_RELEASE, one.getCdhVersion());
        try {
          om.updateRelease(em, one, CdhReleases.LATEST_CDH5_RELEASE, "test");
        } catch (TooNewCdhException e) {
          // tolerated; no diagnostics event is expected either way
        } catch (VersionChangeException e) {
          fail("Should not have thrown this exception.");
        }
        DbDiagnosticsEventDao diagnosticsEventDao = em.getDiagnosticsEventDao();
        List<DbDiagnosticsEvent> eventList = diagnosticsEventDao.findAll();
        assertEquals(0, eventList.size());
      }
    });
  }

  /**
   * A release one minor step past the server's own release is rejected with TooNewCdhException,
   * and one FAILURE diagnostics event is recorded. For a server release 7.1, for example, the
   * rejected target is 7.2.0.
   */
  @Test
  public void testClusterUpdateReleaseTooNew() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster one = createAndCheckCluster(em, 1, 5);
        assertEquals(CdhReleases.LATEST_CDH5_RELEASE, one.getCdhVersion());
        // Bump minor version
        Release cmRelease = VersionData.getRelease();
        // Major stays the same, minor is one more than the server's, and the patch level is 0.
        Release tooNew = Release.of("CDH", cmRelease.major(), cmRelease.minor() + 1, 0);
        try {
          om.updateRelease(em, one, tooNew, "test");
        } catch (TooNewCdhException e) {
          // expected because not in supported range by CM
        } catch (VersionChangeException e) {
          fail("Should not have thrown this exception.");
        }

        DbDiagnosticsEventDao diagnosticsEventDao = em.getDiagnosticsEventDao();
        List<DbDiagnosticsEvent> eventList = diagnosticsEventDao.findAll();
        assertEquals(1, eventList.size());
        CdhVersionChangeDiagnosticsEventDetails details =
            (CdhVersionChangeDiagnosticsEventDetails)
                (eventList.get(0).getDetailsInternal());
        assertEquals(Enums.DiagnosticsEventPhase.FAILURE, details.getPhase());
      }
    });
  }


  /**
   * renameCluster sets the display name and never the name. It returns false when the display name
   * is unchanged. Taking another cluster's name is expected to raise clusterAlreadyExists, while a
   * cluster may take its own name back as its display name.
   */
  @Test
  public void testClusterRename() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertTrue(em.findAllClusters().isEmpty());

        DbCluster one = createAndCheckCluster(em, 1, 5);
        DbCluster two = createAndCheckCluster(em, 2, 6);

        // rename one to existing cluster
        assertEquals(2, em.findAllClusters().size());
        try {
          om.renameCluster(em, one, two.getName());
        } catch (MessageException e) {
          assertEquals(I18n.t("message.clusterAlreadyExists", two.getName()), e.getMessage());
        }

        // normal rename
        final String oneName = one.getName();
        // The current display name, so there is nothing to change and the call returns false.
        assertFalse(om.renameCluster(em, one, one.getDisplayName()));
        assertTrue(om.renameCluster(em, one, "New Name"));
        assertEquals(oneName, one.getName());
        assertEquals("New Name", one.getDisplayName());

        // test existing cluster error
        try {
          om.renameCluster(em, two, oneName);
        } catch (MessageException e) {
          assertEquals(I18n.t("message.clusterAlreadyExists", oneName), e.getMessage());
        }

        // rename to self
        assertTrue(om.renameCluster(em, one, oneName));
        // Renaming to its own name succeeds, and afterwards name and display name are equal.
        assertEquals(oneName, one.getName());
        assertEquals(oneName, one.getDisplayName());
      }
    });
  }

  /**
   * Creates a cluster with createNamedCluster and checks the generated names for index idx. idx 1
   * gives name "cluster" and display name "Cluster 1"; idx 3 gives "cluster3" and "Cluster 3". A
   * VersionChangeException becomes an IllegalStateException.
   */
  private DbCluster createAndCheckCluster(CmfEntityManager em, int idx, long cdhVersion) {
    DbCluster c;
    try {
      c = om.createNamedCluster(em, cdhVersion);
    } catch (VersionChangeException e) {
      throw new IllegalStateException(e);
    }
    String expected = "cluster" + (idx == 1 ? "" : String.valueOf(idx));
    String expectedDisplayName = String.format("Cluster %d", idx);
    assertEquals(expected, c.getName());
    assertEquals(expectedDisplayName, c.getDisplayName());
    return c;
  }

  /**
   * With a cluster already named "cluster", createNamedCluster must skip index 1 and produce
   * "cluster2".
   */
  @Test
  public void testClusterNameCollision() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        createCluster(cmfEM, "cluster", 5);
        DbCluster c;
        try {
          c = om.createNamedCluster(cmfEM, 5L);
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }
        assertEquals("Should skip over cluster", "cluster2", c.getName());
      }
    });
  }

  /**
   * Creating a cluster at the next major release after the server's own must throw
   * VersionChangeException. The return leaves the body before fail() is reached.
   */
  @Test
  public void testClusterTooNewMajor() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // Create too new. Will bump major release.
          om.createCluster(cmfEM, "cluster", VersionData.getRelease().nextMajorRelease());
        } catch (VersionChangeException e) {
          return;
        }
        fail("Should have thrown TooNewCdhException");
      }
    });
  }

  /**
   * Same check one minor step past the server's release, at the same major version.
   */
  @Test
  public void testClusterTooNewMinor() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // Create too new. Will bump minor release.
          Release cmVersion = VersionData.getRelease();
          Release tooNew = CdhReleases.of(cmVersion.major(), cmVersion.minor() + 1);
          om.createCluster(cmfEM, "cluster", tooNew);
        } catch (VersionChangeException e) {
          return;
        }
        fail("Should have thrown TooNewCdhException");
      }
    });
  }

  /**
   * renameService changes only the display name. It rejects another service's display name with
   * serviceAlreadyExists and returns false when nothing changes. A successful rename writes audits
   * that mention both the service name and the new display name. After the transaction ends, the
   * last published event carries EV_SERVICE_RENAMED.
   */
  @Test
  public void testServiceRename() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertTrue(em.findAllServices().isEmpty());

        DbCluster c = createAndCheckCluster(em, 1, 5L);

        DbService s1 = om.createService(em, c, "service1", "HDFS");
        DbService s2 = om.createService(em, c, "service2", "MAPREDUCE");
        assertEquals(2L, em.findAllServices().size());
        assertEquals(s1.getName(), s1.getDisplayName());
        assertEquals(s2.getName(), s2.getDisplayName());

        try {
          om.renameService(em, s1, s2.getDisplayName());
        } catch (MessageException e) {
          assertEquals(I18n.t("message.serviceAlreadyExists",
              s2.getDisplayName()), e.getMessage());
        }
        assertFalse(om.renameService(em, s1, s1.getDisplayName()));

        // evPub is reset and the audits are captured right before the rename, so the set
        // difference afterwards holds only the audits the rename wrote.
        evPub.reset();
        Set<DbAudit> auditsBeforeRename = Sets.newHashSet(em.findAllAudits());
        String newDisplayName = "New Name";
        assertTrue(om.renameService(em, s1, newDisplayName));
        assertEquals(newDisplayName, s1.getDisplayName());
        assertEquals("service1", s1.getName());
        Set<DbAudit> auditsAfterRename = Sets.newHashSet(em.findAllAudits());
        Sets.SetView<DbAudit> newAudits =
            Sets.difference(auditsAfterRename, auditsBeforeRename);
        assertAudit(newAudits, s1.getName());
        assertAudit(newAudits, newDisplayName);
      }
    });
    // Checked after runInTransaction has returned, on the last event evPub recorded.
    assertEvent(Iterables.getLast(evPub.getEvents()), EventCode.EV_SERVICE_RENAMED);
  }

  /**
   * Deleting each service of cluster c, then the MGMT service, leaves host h0 in the cluster every
   * time.
   */
  @Test
  public void testServiceDeletion() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster c " + CdhReleases.CDH5_0_0.getVersion(),
        "createservice hdfs HDFS c",
        "createservice zk ZOOKEEPER c",
        "createservice mgmt MGMT",
        "createrole role1 hdfs h0 NAMENODE",
        "createrole role2 mgmt h0 ACTIVITYMONITOR",
        "createrole role3 zk h0 SERVER"
    ));

    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("c");
        Set<DbHost> hosts = Sets.newHashSet(cmfEM.findHostByHostId("h0"));
        assertEquals(hosts, cluster.getHosts());

        // Delete cluster service, hosts should stay.
        om.deleteService(cmfEM, "hdfs");
        // The host set must be unchanged after the first service of the cluster is deleted.
        assertEquals(hosts, cluster.getHosts());

        // Delete cluster service, hosts should not be cleared.
        om.deleteService(cmfEM, "zk");
        assertFalse(cluster.getHosts().isEmpty());

        // Delete management service, hosts should still not be cleared.
        om.deleteService(cmfEM, "mgmt");
        assertFalse(cluster.getHosts().isEmpty());
      }
    });
  }

  /**
   * Runs a start command on zk and finishes it and its children as successful. It adds a paused
   * HdfsReplicationCommand schedule for hdfs and a command run that refers to it. A second
   * transaction deletes both services; the test passes if neither delete throws.
   */
  @Test
  public void testServiceDeletionWithCommandsAndCommandSchedules()  {
    // Test the deletion of a service along with its associated commands and
    // command schedules.

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster c " + CdhReleases.CDH5_0_0.getVersion(),
        "createhost h0 h0 1.2.3.4 ",
        "createservice zk ZOOKEEPER c",
        "createservice hdfs HDFS c",
        "createrole role1 zk h0 SERVER"
    ));

    final AtomicLong cmdId = new AtomicLong();
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("c");
        Set<DbHost> hosts = Sets.newHashSet(cmfEM.findHostByHostId("h0"));
        assertEquals(hosts, cluster.getHosts());

        DbService service = cmfEM.findServiceByName("zk");

        // Start the service
        DbCommand cmd = om.executeServiceCmd(cmfEM, service, "Start",
            SvcCmdArgs.of(service.getRoles()));
        cmdId.set(cmd.getId());

        // Each child and then the parent is marked FINISHED with success, so no command of zk is
        // still active when the service is deleted.
        for (DbCommand childCmd : cmd.getChildren()) {
          childCmd.finish(Enums.CommandState.FINISHED, true, "");
        }
        cmd.finish(Enums.CommandState.FINISHED, true, "");

        // Schedule an hdfs replication command
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        String commandName = "HdfsReplicationCommand";
        DbCommandSchedule schedule = new DbCommandSchedule(commandName);
        schedule.setCluster(cluster);
        schedule.setService(hdfs);
        // Paused, so the schedule is stored without being set to fire during the test.
        schedule.setPaused(true);

        // Added through the schedule manager rather than persisted directly on the entity manager.
        sdp.getScheduleManager().addCommandSchedule(cmfEM, schedule);

        // Run the command
        SvcCmdArgs cmdArgs = SvcCmdArgs.of("test");
        DbCommand replicationCmd = om.executeServiceCmd(cmfEM, hdfs,
            commandName, cmdArgs);

        // Associate the schedule with the command
        replicationCmd.setSchedule(schedule);
      }
    });

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs");
        List<DbCommandSchedule> schedules = cmfEM.findCommandSchedulesByService(
            hdfs);
        assertNotNull(schedules);
        assertNotEquals(schedules.size(), 0L);

        // Delete hdfs
        om.deleteService(cmfEM, "hdfs");

        // Delete zookeeper
        om.deleteService(cmfEM, "zk");
      }
    });

  }

  /**
   * Ignored load check: one thousand DATANODE roles on one host, persisted with their service,
   * then deleteService on that service.
   */
  @Test @Ignore
  public void testServiceDeletionWithManyRoles() {
    final int NUM_ROLES = 1000;

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster c = new DbCluster("c", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        cmfEM.persistCluster(c);

        DbHost h = new DbHost("h0", "h0", "1.1.1.1", "/def");
        cmfEM.persistHost(h);

        DbService s = new DbService(c, "hdfs", "HDFS");
        for (int i = 0; i < NUM_ROLES; i++) {
          DbTestUtils.createRole("r" + i, h,
              HdfsServiceHandler.RoleNames.DATANODE.name(), s);
        }
        cmfEM.persistService(s);
      }
    });

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.deleteService(cmfEM, "hdfs");
      }
    });
  }

  /**
   * Runs the "Hello World" global command under different locales. The result is English by
   * default, and also when the thread's I18n locale is German. It is German only when the
   * OperationsManagerImpl is built with SupportedLocale.GERMAN. Each run must leave the caller's
   * I18n locale as it was.
   */
  @Test
  public void testCommandInternationalization() {
    TestUtils.createHost(emf, sdp, "host0", "host0", "1.2.3.4");
    TestUtils.createCluster(emf, sdp, "testCluster", 5L);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {
      cmfEM.begin();

      // By default, should execute the command and use the en_US locale.
      DbCommand cmd = om.executeGlobalCmd(cmfEM,
          "Hello World", BasicCmdArgs.of("now"));
      assertEquals("Hello World!", cmd.getResultMessage());

      // Set the locale to German.
      I18n.setLocale(Locale.GERMAN);

      // Create a global command
      cmd = om.executeGlobalCmd(cmfEM, "Hello World",
          BasicCmdArgs.of("now"));
      assertEquals("Hello World!", cmd.getResultMessage());
      // The command runs under the server's locale, but it must put the caller's German I18n
      // locale back afterwards.
      assertEquals("Locale should be restored", Locale.GERMAN, I18n.getLocale());

      // Change the server locale.
      OperationsManagerImpl newOM = new OperationsManagerImpl(shr, uhr,
          new NullPublishClientFactory(),
          hbRequester, SupportedLocale.GERMAN, sessionService, fm, currentUserMgr,
          pwEnc);

      // A second OperationsManagerImpl built with SupportedLocale.GERMAN; only its results are
      // expected in German.
      cmd = newOM.executeGlobalCmd(cmfEM, "Hello World",
          BasicCmdArgs.of("now"));
      assertEquals("Server language should be german.",
          "Hallo!", cmd.getResultMessage());

      // Test recursive execution.
      cmd = om.executeGlobalCmd(cmfEM, "Hello World",
          BasicCmdArgs.of("recurse"));
      // The "recurse" argument makes the command run one child command; both parent and child
      // messages are English.
      assertEquals("Hello World!", cmd.getResultMessage());
      assertEquals("Hello World!", Iterables.getOnlyElement(
          cmd.getChildren()).getResultMessage());

      cmfEM.rollback();
    } finally {
      // Reset in finally, so a failure above cannot leave later tests running under the German
      // locale.
      I18n.setLocale(Locale.ENGLISH);
      cmfEM.close();
    }
  }

  /**
   * Entering and exiting cluster maintenance mode each publish one event and write an audit, and
   * doing either a second time publishes nothing. Each step is its own transaction, and the
   * published events are checked after it ends.
   */
  @Test
  public void testMaintenanceMode() {
    final String clusterName = "mmCluster";

    // Create cluster
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertTrue(em.findAllClusters().isEmpty());
        // Created at major version 4; maintenance mode starts off.
        DbCluster c = createCluster(em, clusterName, 4L);
        assertFalse(c.checkMaintenanceMode().isOn());
      }
    });

    // Enter maintenance mode
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c = em.findClusterByName(clusterName);
        evPub.reset();
        assertFalse(c.checkMaintenanceMode().isOn());
        om.enterMaintenanceMode(em, c);
      }
    });
    assertEvent(Iterables.getOnlyElement(evPub.getEvents()),
        EventCode.EV_CLUSTER_MAINTENANCE_MODE_ENTERED);

    // Enter maintenance mode again, should be a no-op
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c = em.findClusterByName(clusterName);
        evPub.reset();
        assertTrue(c.checkMaintenanceMode().isOn());
        // Already on, so this call is expected to publish no event; the check follows the
        // transaction.
        om.enterMaintenanceMode(em, c);
      }
    });
    assertTrue(evPub.getEvents().isEmpty());

    // Check the audit
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Entered Maintenance Mode");

        // Exit maintenance mode
        DbCluster c = em.findClusterByName(clusterName);
        assertTrue(c.checkMaintenanceMode().isOn());
        evPub.reset();
        // evPub is reset just before the exit, so the single event checked afterwards comes from
        // this call.
        om.exitMaintenanceMode(em, c);
      }
    });
    assertEvent(Iterables.getOnlyElement(evPub.getEvents()),
        EventCode.EV_CLUSTER_MAINTENANCE_MODE_EXITED);

    // Exit maintenance mode again, should be a no-op
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster c = em.findClusterByName(clusterName);
        assertFalse(c.checkMaintenanceMode().isEffectivelyOn());
        evPub.reset();
        om.exitMaintenanceMode(em, c);
      }
    });
    assertTrue(evPub.getEvents().isEmpty());

    // Check the audit
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Exited Maintenance Mode");
        DbCluster c = em.findClusterByName(clusterName);
        assertFalse(c.checkMaintenanceMode().isEffectivelyOn());
      }
    });
  }

  /**
   * Walks a host through its commission states: COMMISSIONED, DECOMMISSIONING, DECOMMISSIONED and
   * back to COMMISSIONED. Each real transition publishes exactly one event and writes an audit.
   * Each call that does not apply publishes nothing: finishing on a commissioned host, starting
   * twice, or recommissioning a commissioned host.
   */
  @Test
  public void testDecommission() {
    final String hostName = "decomHost";

    // A local publisher, returned by the event client factory below, so the events checked here
    // come only from this test's OperationsManagerImpl.
    final MockEventPublisher evPub = new MockEventPublisher();

    final OperationsManager om =
        new OperationsManagerImpl(shr, uhr, new EventPublishClientFactory() {
          @Override
          public EventStorePublishAPI getPublishAPI() {
            return evPub;
          }
        }, hbRequester, SupportedLocale.ENGLISH, sessionService, fm,
          currentUserMgr, pwEnc);

    // Create host
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertTrue(em.findAllHosts().isEmpty());
        DbHost c = om.createHost(em, hostName, hostName, "1.1.1.1", "/default");
        assertEquals(CommissionState.COMMISSIONED, c.getCommissionState());
      }
    });

    // Finish decommissioning a commissioned host, no-op.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.COMMISSIONED, c.getCommissionState());
        // Finishing a decommission on a host that never started one is expected to publish
        // nothing.
        om.finishDecommissioning(em, c);
      }
    });
    assertTrue(evPub.getEvents().isEmpty());

    // Start decommissioning on a commissioned host, creates event.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.COMMISSIONED, c.getCommissionState());
        om.startDecommissioning(em, c);
      }
    });
    assertEvent(Iterables.getOnlyElement(evPub.getEvents()),
        EventCode.EV_HOST_START_DECOMMISSION);

    // Start decommissioning again, no-op, check the audit.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Started Decommission");
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.DECOMMISSIONING, c.getCommissionState());
        // Starting again on a decommissioning host must publish no event.
        om.startDecommissioning(em, c);
      }
    });
    assertTrue(evPub.getEvents().isEmpty());

    // Finish decommissioning a decommissioning host.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Started Decommission");
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.DECOMMISSIONING, c.getCommissionState());
        om.finishDecommissioning(em, c);
      }
    });
    assertEvent(Iterables.getOnlyElement(evPub.getEvents()),
        EventCode.EV_HOST_FINISH_DECOMMISSION);

    // Recommission a decommissioned host.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Finished Decommission");
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.DECOMMISSIONED, c.getCommissionState());
        // Moves the DECOMMISSIONED host back to COMMISSIONED, with one EV_HOST_RECOMMISSION event.
        om.recommission(em, c);
      }
    });
    assertEvent(Iterables.getOnlyElement(evPub.getEvents()),
        EventCode.EV_HOST_RECOMMISSION);

    // Recommission again, no-op
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost c = em.findHostByHostName(hostName);
        evPub.reset();
        assertEquals(CommissionState.COMMISSIONED, c.getCommissionState());
        om.recommission(em, c);
      }
    });
    assertTrue(evPub.getEvents().isEmpty());

    // Check the audit
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        assertAudit(em.findAllAudits(), "Recommissioned");
        DbHost c = em.findHostByHostName(hostName);
        assertEquals(CommissionState.COMMISSIONED, c.getCommissionState());
      }
    });
  }

  /**
   * Creates two peers, updates one and deletes both. updateCmPeer keeps fields passed as null. It
   * throws IllegalArgumentException when the name or the type differs from the stored one, or when
   * a user name comes without a password. The second transaction expects six audits: two creates,
   * two successful updates and two deletes.
   */
  @Test
  public void testCmPeers() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCmPeer peer = om.createCmPeer(em, new DbCmPeer("peer1", "url1",
            "user1", "passwd", CmPeerType.REPLICATION, true));
        assertEquals("peer1", peer.getName());
        assertEquals("url1", peer.getUrl());
        assertEquals("user1", peer.getUsername());
        assertEquals("passwd", peer.getPassword());
        assertEquals(CmPeerType.REPLICATION, peer.getType());
        assertEquals(true, peer.getCreatedRemoteUser());

        // Update the user
        peer = om.updateCmPeer(em, peer, "peer1", null, "user2", "passwd", null);
        assertEquals("peer1", peer.getName());
        assertEquals("url1", peer.getUrl());
        assertEquals("user2", peer.getUsername());
        assertEquals("passwd", peer.getPassword());
        assertEquals(CmPeerType.REPLICATION, peer.getType());
        assertEquals(true, peer.getCreatedRemoteUser());

        // Update the URL
        peer = om.updateCmPeer(em, peer, "peer1", "url2", null, null,
            CmPeerType.REPLICATION);
        // The URL changed while the user name and password stayed from the previous update.
        assertEquals("peer1", peer.getName());
        assertEquals("url2", peer.getUrl());
        assertEquals("user2", peer.getUsername());
        assertEquals("passwd", peer.getPassword());
        assertEquals(CmPeerType.REPLICATION, peer.getType());

        // Illegal update, name changed.
        try {
          // A different name is rejected even though every other field matches.
          om.updateCmPeer(em, peer, "peer2", "url2", "user2", "passwd",
              null);
          fail();
        } catch (IllegalArgumentException e) { /* Expected. */ }

        // Illegal update, type changed.
        try {
          om.updateCmPeer(em, peer, "peer1", null, null, null,
              CmPeerType.STATUS_AGGREGATION);
          fail();
        } catch (IllegalArgumentException e) { /* Expected. */ }

        // Illegal update, user changed without passing a password.
        try {
          // A user name with a null password is rejected, even though it equals the stored one.
          om.updateCmPeer(em, peer, "peer1", "url2", "user2", null, null);
          fail();
        } catch (IllegalArgumentException e) { /* Expected. */ }

        // Create a second peer
        DbCmPeer peer2 = om.createCmPeer(em, new DbCmPeer("peer2", "url2", "user2",
            "passwd", CmPeerType.STATUS_AGGREGATION, false));
        assertEquals("peer2", peer2.getName());
        assertEquals("url2", peer2.getUrl());
        assertEquals("user2", peer2.getUsername());
        assertEquals("passwd", peer2.getPassword());
        assertEquals(CmPeerType.STATUS_AGGREGATION, peer2.getType());
        assertEquals(false, peer2.getCreatedRemoteUser());

        // Delete the peers
        om.deleteCmPeer(em, peer);
        // After both deletes the audits hold a Deleted CM peer entry, checked in the next
        // transaction.
        om.deleteCmPeer(em, peer2);
      }
    });

    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        List<DbAudit> audits = em.findAllAudits();
        assertEquals(6, audits.size());
        assertAudit(audits, "Created CM peer");
        assertAudit(audits, "Updated CM peer");
        assertAudit(audits, "Deleted CM peer");
      }
    });
  }

  /**
   * Events carry their attributes as lists of strings keyed by attribute name. The event passes if
   * the EVENTCODE list contains the code's string form.
   */
  private void assertEvent(Event ev, EventCode evCode) {
    String attr = EventAttribute.EVENTCODE.name();
    assertTrue(ev.getAttributes().containsKey(attr));
    @SuppressWarnings("unchecked")
    List<String> val = ev.getAttributes().get(attr);
    assertTrue(val.contains(evCode.toString()));
  }

  /**
   * Creates five schedules: a global one, and one each tied to cluster c1, service s1, role r1 and
   * host h1. Deleting role, service, cluster and host in turn removes exactly the matching
   * schedule, leaving 4, 3, 2 and then 1. The mocked deletion listener hears of each one only
   * after its transaction ends.
   */
  @Test
  public void testCmdScheduleDeletion() {
    final DbCommandSchedule gs = new DbCommandSchedule("global");
    gs.setStartTime(Instant.now());
    final DbCommandSchedule cs = new DbCommandSchedule("cluster");
    cs.setStartTime(Instant.now());
    final DbCommandSchedule ss = new DbCommandSchedule("service");
    ss.setStartTime(Instant.now());
    final DbCommandSchedule rs = new DbCommandSchedule("role");
    rs.setStartTime(Instant.now());
    final DbCommandSchedule hs = new DbCommandSchedule("host");
    hs.setStartTime(Instant.now());

    // Create cluster with service with role and host and schedule for each
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.persistCommandSchedule(gs);
        DbCluster c1 = createCluster(em, "c1", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        DbHost h1 = om.createHost(em, "h1", "h1", "1.1.1.1", null);
        DbService s1 = om.createService(em, c1, "s1", "GREET");
        DbRole r1;
        // Needed before createRole, which puts role r1 into a role config group.
        om.beginConfigWork(em, "Modifying role group");
        r1 = om.createRole(em, "s1", "h1", "ENGLISH", false);
        cs.setCluster(c1);
        em.persistCommandSchedule(cs);
        ss.setService(s1);
        em.persistCommandSchedule(ss);
        rs.setRole(r1);
        em.persistCommandSchedule(rs);
        hs.setHost(h1);
        em.persistCommandSchedule(hs);
      }
    });

    // Register a listener
    OperationsManager.CmdScheduleDelListener listener =
        mock(OperationsManager.CmdScheduleDelListener.class);
    // Added to the inherited om; delete() removes it after the test.
    om.addCmdScheduleDelListener(listener);

    // Delete role, verify that one schedule is removed, and four are left
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.deleteRole(em, rs.getRole().getName());
        assertNull(em.findCommandSchedule(rs.getId()));
        assertEquals(4, em.findAllCommandSchedules().size());
        // the listener must not be notified before the transaction ends
        verify(listener, never()).onCmdScheduleDeletion(
            isA(DbCommandSchedule.class));
      }
    });
    // Called once, with the role's schedule, after the transaction has finished.
    verify(listener).onCmdScheduleDeletion(rs);
    // Clears the recorded calls, so the next verify sees only the next deletion.
    reset(listener);

    // Delete service, verify that one more schedule is removed, and three are left
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.deleteService(em, "s1");
        assertNull(em.findCommandSchedule(ss.getId()));
        assertEquals(3, em.findAllCommandSchedules().size());
        // the listener must not be notified before the transaction ends
        verify(listener, never()).onCmdScheduleDeletion(
            isA(DbCommandSchedule.class));
      }
    });
    verify(listener).onCmdScheduleDeletion(ss);
    reset(listener);

    // Delete cluster, verify that one more schedule is removed, and two are left
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        om.deleteCluster(em, "c1");
        assertNull(em.findCommandSchedule(cs.getId()));
        assertEquals(2, em.findAllCommandSchedules().size());
        // the listener must not be notified before the transaction ends
        verify(listener, never()).onCmdScheduleDeletion(
            isA(DbCommandSchedule.class));
      }
    });
    verify(listener).onCmdScheduleDeletion(cs);
    reset(listener);

    // Delete host, verify that one more schedule is removed, and only the global one is left
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The host still holds role r1's old place, but r1 was deleted above, so deleteHost can
        // remove it.
        om.deleteHost(em, om.getHost(em, "h1"));
        assertNull(em.findCommandSchedule(hs.getId()));
        assertEquals(1, em.findAllCommandSchedules().size());
        // the listener must not be notified before the transaction ends
        verify(listener, never()).onCmdScheduleDeletion(
            isA(DbCommandSchedule.class));
      }
    });
    verify(listener).onCmdScheduleDeletion(hs);
  }

  // Verifies that a role config group name can't be reused by another service.
  @Test(expected = IllegalArgumentException.class)
  public void testRoleConfigGroupNameGlobalUniqueness() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createservice mr1 MAPREDUCE cluster1"));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Created role groups for test.");
        // The first group named group_1 under hdfs1; the next call tries the same name under mr1
        // and is expected to throw IllegalArgumentException.
        om.createRoleConfigGroup(cmfEM, "hdfs1", "DATANODE", "group_1", null);
        om.createRoleConfigGroup(cmfEM, "mr1", "TASKTRACKER", "group_1", null);
      }
    });
  }

  // Test role config group naming generation.
  @Test
  public void testRoleConfigGroupNameGeneration() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // A service with no cluster, persisted directly, is all generateGroupName needs here.
        DbService s = new DbService("s", "stype");
        cmfEM.persistService(s);
        String roleType = "RT";

        DbRoleConfigGroup first = null;
        for (int i = 1; i <= 3; i++) {
          // generateGroupName returns service, role type and the lowest free n joined by dashes:
          // s-RT-1, s-RT-2 and s-RT-3 as each group is added. Once s-RT-1 is removed, the next
          // name is s-RT-1 again.
          String name = om.generateGroupName(cmfEM, s.getName(), roleType);
          assertEquals("s-RT-" + i, name);
          DbRoleConfigGroup g = new DbRoleConfigGroup(roleType, name);
          if (first == null) {
            first = g;
          }
          s.addRoleConfigGroup(g);
        }

        // Delete the first config and check the name that will be generated.
        s.removeRoleConfigGroup(first);
        assertEquals("s-RT-1", om.generateGroupName(cmfEM, s.getName(), roleType));
      }
    });
  }

  /**
   * For each scope (global, cluster, service, role and host), starting a command publishes one
   * event and writes one audit containing "Started". The event must equal the one CmdAuditHelper
   * builds from expected values.
   */
  @Test
  public void testCommandStartAudits() throws IOException {
    // The same name as DEFAULT_USER in CmdAuditHelper, which the expected events use as the acting
    // user.
    currentUserMgr.setUsername("clouderaManager");
    // Validate that start events get posted properly.
    MockEventPublisher pub = new MockEventPublisher();
    CmdAuditHelper cah = new CmdAuditHelper(pub, hbRequester);
    BasicCmdArgs testArgs = BasicCmdArgs.of("test args");
    List<String> testArgsList = Lists.newArrayList(testArgs.toString());
    SvcCmdArgs svcTestArgs = SvcCmdArgs.of("test args");
    List<String> svcTestArgsList = Lists.newArrayList(svcTestArgs.toString());
    long cmdId;

    cmdId = cah.startGlobalCommand(testArgs);
    assertEquals(1, pub.getEvents().size());
    cah.validateGlobalCmdAudit(cmdId, testArgsList, null, CommandStatus.STARTED,
        1L, "Started", pub.getEvents().get(0), false);
    // Read once and used for the expected cluster event below.
    Long clusterId = cah.getClusterId();

    // Cleared between scopes, so each check sees only the event from the command just started.
    pub.getEvents().clear();
    cmdId = cah.startClusterCommand(testArgs);
    assertEquals(1, pub.getEvents().size());
    cah.validateClusterCmdAudit(clusterId, cmdId, testArgsList, null,
        CommandStatus.STARTED, 1L, "Started", pub.getEvents().get(0), false);

    pub.getEvents().clear();
    cmdId = cah.startServiceCommand(svcTestArgs);
    assertEquals(1, pub.getEvents().size());
    cah.validateServiceCmdAudit(cmdId, svcTestArgsList, null,
        CommandStatus.STARTED, 1L, "Started", pub.getEvents().get(0), false);

    pub.getEvents().clear();
    cmdId = cah.startRoleCommand(testArgs);
    assertEquals(1, pub.getEvents().size());
    cah.validateRoleCmdAudit(cmdId, testArgsList, null, CommandStatus.STARTED,
        1L, "Started", pub.getEvents().get(0), false);

    pub.getEvents().clear();
    cmdId = cah.startHostCommand(testArgs);
    assertEquals(1, pub.getEvents().size());
    cah.validateHostCmdAudit(cmdId, testArgsList, null, CommandStatus.STARTED,
        1L, "Started", pub.getEvents().get(0), false);
  }

  /**
   * Aborting publishes one ABORTED event and adds one audit. That makes two audits when the start
   * was audited, and one when the start went straight to the handler registry. A command whose
   * stored arguments no longer parse still gets its abort event.
   */
  @Test
  public void testCommandAbortAudits() throws IOException {
    currentUserMgr.setUsername("clouderaManager");
    // Validate that abort events get posted properly.
    MockEventPublisher pub = new MockEventPublisher();
    CmdAuditHelper cah = new CmdAuditHelper(pub, hbRequester);
    BasicCmdArgs testArgs = BasicCmdArgs.of("test args");
    List<String> testArgsList = Lists.newArrayList(testArgs.toString());
    SvcCmdArgs svcTestArgs = SvcCmdArgs.of("test args");
    List<String> svcTestArgsList = Lists.newArrayList(svcTestArgs.toString());
    long cmdId;

    // Start by testing global commands.
    cmdId = cah.startGlobalCommand(testArgs);
    pub.getEvents().clear();
    // The helper's stub finishes the command as CANCELLED, so the event carries the result
    // "completed test cmd".
    cah.abortCommand(cmdId);
    assertEquals(1, pub.getEvents().size());
    cah.validateGlobalCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.ABORTED, 2L, "Aborted", pub.getEvents().get(0), false);

    // Test service commands.
    cmdId = cah.startServiceCommand(svcTestArgs);
    pub.getEvents().clear();
    cah.abortCommand(cmdId);
    assertEquals(1, pub.getEvents().size());
    cah.validateServiceCmdAudit(cmdId, svcTestArgsList, "completed test cmd",
        CommandStatus.ABORTED, 2L, "Aborted", pub.getEvents().get(0), false);

    // No start event is published here; the abort still publishes one.
    pub.getEvents().clear();
    // skipAudit is true, so the command runs through the handler registry directly: no start event
    // and no start audit.
    cmdId = cah.startServiceCommand(svcTestArgs, true, false, false);
    assertEquals(0, pub.getEvents().size());
    cah.abortCommand(cmdId);
    assertEquals(1, pub.getEvents().size());
    cah.validateServiceCmdAudit(cmdId, svcTestArgsList, "completed test cmd",
        CommandStatus.ABORTED, 1L, "Aborted", pub.getEvents().get(0), false);

    // A command whose stored arguments can't be parsed should still yield an
    // event, with "unknown" as its arguments.
    pub.getEvents().clear();
    final long id = cah.startServiceCommand(svcTestArgs, true, false, false);
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = cmfEM.findCommand(id);
        // Overwrites the stored arguments with text that does not parse, in a committed
        // transaction, before the abort reads the command.
        cmd.setArguments("some junk");
      }
    });
    cah.abortCommand(id);
    assertEquals(1, pub.getEvents().size());
    cah.validateServiceCmdAudit(id, Arrays.asList("unknown"),
        "completed test cmd", CommandStatus.ABORTED, 1L, "Aborted", pub.getEvents().get(0), false);
  }

  /**
   * Commands finished before they are handed to the OperationsManagerImpl publish a start and an
   * end event back to back, with two audits. The end status is FAILED or SUCCEEDED according to
   * the success flag.
   */
  @Test
  public void testCompletedCmdAudits() throws IOException {
    currentUserMgr.setUsername("clouderaManager");
    // Validate that completion events get posted properly.
    MockEventPublisher pub = new MockEventPublisher();
    CmdAuditHelper cah = new CmdAuditHelper(pub, hbRequester);
    SvcCmdArgs testArgs = SvcCmdArgs.of("test args");
    List<String> testArgsList = Lists.newArrayList(testArgs.toString());
    long cmdId;

    // finishCmdImmediately is true and success is false, so the second event reports FAILED.
    cmdId = cah.startServiceCommand(testArgs, false, true, false);
    assertEquals(2, pub.getEvents().size());
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), false);
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.FAILED, 2L, "Failed", pub.getEvents().get(1), false);

    pub.getEvents().clear();
    cmdId = cah.startServiceCommand(testArgs, false, true, true);
    assertEquals(2, pub.getEvents().size());
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), false);
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.SUCCEEDED, 2L, "Succeeded", pub.getEvents().get(1), false);
  }

  /**
   * Turns on one alert flag at a time and checks that only the matching event, for start, success,
   * failure or abort, has its alert bit set. Each flag is turned off again before the next case,
   * because the same args and alert config objects are reused throughout.
   */
  @Test
  public void testCmdAuditAlerts() throws IOException {
    currentUserMgr.setUsername("clouderaManager");
    // Validate that cmd audit events are ok with alert filters. In particular,
    // verify that the alert bit is only set when it should be.
    MockEventPublisher pub = new MockEventPublisher();
    CmdAuditHelper cah = new CmdAuditHelper(pub, hbRequester);
    SvcCmdArgs testArgs = SvcCmdArgs.of("test args");
    long cmdId;
    CmdAlertConfig alertCfg = new CmdAlertConfig();
    testArgs.setAlertConfig(alertCfg);
    List<String> testArgsList;

    // Start off by testing the various types of alerting.
    alertCfg.setAlertOnStart(true);
    cmdId = cah.startServiceCommand(testArgs, false, true, true);
    assertEquals(2, pub.getEvents().size());
    // Rebuilt after each flag change, so the expected argument list matches the args' current
    // string form.
    testArgsList = Lists.newArrayList(testArgs.toString());
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), true);
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.SUCCEEDED, 2L, "Succeeded", pub.getEvents().get(1), false);
    alertCfg.setAlertOnStart(false);

    pub.getEvents().clear();
    alertCfg.setAlertOnSuccess(true);
    cmdId = cah.startServiceCommand(testArgs, false, true, true);
    assertEquals(2, pub.getEvents().size());
    testArgsList = Lists.newArrayList(testArgs.toString());
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), false);
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.SUCCEEDED, 2L, "Succeeded", pub.getEvents().get(1), true);
    alertCfg.setAlertOnSuccess(false);

    pub.getEvents().clear();
    alertCfg.setAlertOnFail(true);
    cmdId = cah.startServiceCommand(testArgs, false, true, false);
    assertEquals(2, pub.getEvents().size());
    testArgsList = Lists.newArrayList(testArgs.toString());
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), false);
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.FAILED, 2L, "Failed", pub.getEvents().get(1), true);
    alertCfg.setAlertOnFail(false);

    pub.getEvents().clear();
    alertCfg.setAlertOnAbort(true);
    // An unfinished command, so the abort below produces the second event.
    cmdId = cah.startServiceCommand(testArgs);
    cah.abortCommand(cmdId);
    assertEquals(2, pub.getEvents().size());
    testArgsList = Lists.newArrayList(testArgs.toString());
    cah.validateServiceCmdAudit(cmdId, testArgsList, null,
        CommandStatus.STARTED, 2L, "Started", pub.getEvents().get(0), false);
    cah.validateServiceCmdAudit(cmdId, testArgsList, "completed test cmd",
        CommandStatus.ABORTED, 2L, "Aborted", pub.getEvents().get(1), true);
    alertCfg.setAlertOnAbort(false);
  }

  /**
   * Fixture for the command-audit tests. Its constructor creates one host, cluster, service and
   * role, and builds an OperationsManagerImpl over a spy of the shared handler registry and the
   * caller's publisher. The start methods stub the spy to return a prepared command, run it, and
   * return its id. The validate methods check the stored audits and compare the actual event with
   * one built by a second publisher from expected values.
   */
  private static class CmdAuditHelper {

    private static final String CLUSTER_NAME = "testCluster";

    private static final String HOST_NAME = "host0_name";
    private static final String HOST_ID = "host0";

    private static final String SERVICE_NAME = "testService";
    private static final String SERVICE_TYPE = "HDFS";

    private static final String ROLE_NAME = "testRole";
    private static final String ROLE_TYPE = "NAMENODE";

    /**
     * Event codes given to the mocked command handlers. toEventCode maps each to the EventCode
     * constant of the same name in the expected events.
     */
    private static final CommandEventCode GLOBAL_CMD_EV_CODE =
        CommandEventCode.EV_GLOBAL_COLLECT_HOST_STATS;
    private static final String GLOBAL_CMD_NAME = "globalCmd";

    private static final CommandEventCode CLUSTER_CMD_EV_CODE =
        CommandEventCode.EV_CLUSTER_STARTED;
    private static final String CLUSTER_CMD_NAME = "clusterCmd";

    private static final CommandEventCode SERVICE_CMD_EV_CODE =
        CommandEventCode.EV_SERVICE_STARTED;
    private static final String SERVICE_CMD_NAME = "serviceCmd";

    private static final CommandEventCode ROLE_CMD_EV_CODE =
        CommandEventCode.EV_ROLE_STARTED;
    private static final String ROLE_CMD_NAME = "roleCmd";

    private static final CommandEventCode HOST_CMD_EV_CODE =
        CommandEventCode.EV_HOST_INSPECTOR_RUN;
    private static final String HOST_CMD_NAME = "hostCmd";

    private static final String DEFAULT_USER = "clouderaManager";

    /**
     * The result text with which the helper finishes or cancels commands, so the expected events
     * can name it.
     */
    public static final String CMD_RESULT = "completed test cmd";

    /**
     * expAuditPub publishes into expPub, and each validate method compares the last event in
     * expPub with the actual one. Neither sees the calls made by om.
     */
    private final MockEventPublisher expPub = new MockEventPublisher();
    private final AuditEventPublisher expAuditPub =
        new AuditEventPublisher(expPub, SupportedLocale.ENGLISH);
    
    /**
     * A spy of the shared registry, so stubs set here do not change BaseTest.shr. The stubs the
     * start methods add stay on the spy for the helper's lifetime.
     */
    private final ServiceHandlerRegistry shr = spy(BaseTest.shr);
    private final OperationsManager om;

    /**
     * Creates the entities each start method later finds by name, each in its own transaction
     * through TestUtils, before any command is started.
     */
    public CmdAuditHelper(final MockEventPublisher evPub,
        HeartbeatRequester hbRequester) {
      // Setup
      TestUtils.createHost(emf, sdp, HOST_ID, HOST_NAME, "1.2.3.4");
      TestUtils.createCluster(emf, sdp, CLUSTER_NAME, 5L);
      TestUtils.createService(emf, sdp, SERVICE_NAME, SERVICE_TYPE, CLUSTER_NAME);
      TestUtils.createRole(emf, sdp, ROLE_NAME, SERVICE_NAME, HOST_ID, ROLE_TYPE);
      this.om = new OperationsManagerImpl(shr, uhr,
          new EventPublishClientFactory() {
            public EventStorePublishAPI getPublishAPI() {
              return evPub;
            }
          }, hbRequester, SupportedLocale.ENGLISH,
          sessionService, fm, currentUserMgr, pwEnc);
    }

    /**
     * Returns the id of testCluster, or null if no such cluster exists, read in a read-only
     * transaction that is always closed.
     */
    public Long getClusterId() {
      CmfEntityManager cmfEM = new CmfEntityManager(emf);
      try {
        cmfEM.beginForRollbackAndReadonly();
        DbCluster cluster = cmfEM.findClusterByName(CLUSTER_NAME);
        if (cluster == null) {
          return null;
        }
        return cluster.getId();
      } finally {
        cmfEM.close();
      }
    }

    /**
     * Builds the command and makes the spy return it for this name and these args. It registers a
     * handler mock with the global event code and runs the command through executeGlobalCmd. The
     * id is copied out through an AtomicLong, because the anonymous class cannot assign a local
     * variable.
     */
    public long startGlobalCommand(final CmdArgs cmdArgs) {
      final AtomicLong cmdId = new AtomicLong();
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbCommand cmd = CommandUtils.createCommand(GLOBAL_CMD_NAME);
            doReturn(cmd).when(shr).executeGlobalCommandHelper(
                GLOBAL_CMD_NAME, cmdArgs, null);
            addCmdHandler(shr, cmd, GLOBAL_CMD_EV_CODE);
            om.executeGlobalCmd(cmfEM, GLOBAL_CMD_NAME, cmdArgs);
            cmdId.set(cmd.getId());
          }
      });
      return cmdId.get();
    }

    public long startClusterCommand(final CmdArgs args) {
      final AtomicLong cmdId = new AtomicLong();
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbCluster cluster = cmfEM.findClusterByName(CLUSTER_NAME);
            DbCommand cmd = CommandUtils.createCommand(
                cluster, CLUSTER_CMD_NAME);
            // Persisted before execution, so the command has an id the audits can refer to.
            cmfEM.persistCommand(cmd);
            doReturn(cmd).when(shr).executeClusterCommandHelper(
                CLUSTER_CMD_NAME, cluster, args, null);
            addCmdHandler(shr, cmd, CLUSTER_CMD_EV_CODE);
            om.executeClusterCmd(cmfEM, cluster, CLUSTER_CMD_NAME, args);
            cmdId.set(cmd.getId());
          }
      });
      return cmdId.get();
    }

    public long startServiceCommand(final SvcCmdArgs args) {
      return startServiceCommand(args, false, false, false);
    }

    /**
     * skipAudit sends the command to the registry directly instead of through om.
     * finishCmdImmediately finishes it before it is persisted; success chooses between a
     * successful and a failed FINISHED state, so om receives a command that is already done.
     */
    public long startServiceCommand(final SvcCmdArgs args,
        final boolean skipAudit, final boolean finishCmdImmediately,
        final boolean success) {
      final AtomicLong cmdId = new AtomicLong();
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbService service = cmfEM.findServiceByName(SERVICE_NAME);
            DbCommand cmd = CommandUtils.createCommand(
                service, SERVICE_CMD_NAME);
            if (finishCmdImmediately) {
              cmd.finish(Enums.CommandState.FINISHED, success, CMD_RESULT);
            }
            cmfEM.persistCommand(cmd);
            doReturn(cmd).when(shr).executeCommandHelper(
                service, SERVICE_CMD_NAME, args, null);
            addCmdHandler(shr, cmd, SERVICE_CMD_EV_CODE);
            if (skipAudit) {
              shr.executeCommand(service, SERVICE_CMD_NAME, args);
            } else {
              om.executeServiceCmd(cmfEM, service, SERVICE_CMD_NAME, args);
            }
            cmdId.set(cmd.getId());
          }
      });
      return cmdId.get();
    }

    public long startRoleCommand(final CmdArgs args) {
      final AtomicLong cmdId = new AtomicLong();
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbRole role = cmfEM.findRoleByName(ROLE_NAME);
            DbCommand cmd = CommandUtils.createCommand(
                role, ROLE_CMD_NAME);
            cmfEM.persistCommand(cmd);
            doReturn(cmd).when(shr).executeRoleCommandHelper(
                role, ROLE_CMD_NAME, args, null);
            addCmdHandler(shr, cmd, ROLE_CMD_EV_CODE);
            om.executeRoleCommand(cmfEM, role, ROLE_CMD_NAME, args);
            cmdId.set(cmd.getId());
          }
      });
      return cmdId.get();
    }

    public long startHostCommand(final CmdArgs args) {
      final AtomicLong cmdId = new AtomicLong();
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbHost host = cmfEM.findHostByHostId(HOST_ID);
            DbCommand cmd = CommandUtils.createCommand(
                host, HOST_CMD_NAME);
            cmfEM.persistCommand(cmd);
            // Host commands are stubbed with matchers. isA accepts any HostHandler as the first
            // argument, the others must equal the given values, and the last must be null.
            doReturn(cmd).when(shr).executeHostCommandHelper(
                isA(HostHandler.class), eq(host), eq(HOST_CMD_NAME), eq(args),
                isNull(DbCommand.class));
            addCmdHandler(shr, cmd, HOST_CMD_EV_CODE);
            om.executeHostCommand(cmfEM, host, HOST_CMD_NAME, args);
            cmdId.set(cmd.getId());
          }
      });
      return cmdId.get();
    }

    /**
     * Stubs the spy so that aborting this command finishes it as CANCELLED, unsuccessful, with
     * CMD_RESULT. It then calls abortCmd by id in its own committed transaction.
     */
    public void abortCommand(final long cmdId) {
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbCommand cmd = cmfEM.findCommand(cmdId);
            doAnswer(new Answer<Void>() {
                public Void answer(InvocationOnMock invocation) {
                  DbCommand c = (DbCommand)invocation.getArguments()[0];
                  c.finish(Enums.CommandState.CANCELLED, false, CMD_RESULT);
                  return null;
                }
            }).when(shr).abortCommand(cmd);
            om.abortCmd(cmfEM, cmdId);
          }
      });
    }

    /**
     * Checks the audit count and content for the command. It then publishes the expected global
     * event through expAuditPub and compares it with the actual event e.
     */
    public void validateGlobalCmdAudit(long cmdId, List<String> cmdArgs,
        String cmdResult, CommandStatus cmdStatus, long expAudits,
        String auditStr, Event e, boolean alert) {
      validateCmdDbAudit(cmdId, expAudits, Enums.AuditType.COMMAND_GLOBAL, auditStr);
      expAuditPub.publishGlobalCommandEvent(DEFAULT_USER,
          GLOBAL_CMD_NAME, cmdId, cmdArgs, cmdResult, cmdStatus, alert,
          toEventCode(GLOBAL_CMD_EV_CODE));
      validateEvent(getLastEvent(expPub), e);
    }

    public void validateClusterCmdAudit(Long clusterId, long cmdId,
        List<String> cmdArgs, String cmdResult, CommandStatus cmdStatus,
        long expAudits, String auditStr, Event e, boolean alert) {
      validateCmdDbAudit(cmdId, expAudits, Enums.AuditType.COMMAND_GLOBAL, auditStr);
      expAuditPub.publishClusterCommandEvent(DEFAULT_USER,
          CLUSTER_NAME, clusterId, CLUSTER_CMD_NAME, cmdId,
          cmdArgs, cmdResult, cmdStatus, alert,
          toEventCode(CLUSTER_CMD_EV_CODE));
      validateEvent(getLastEvent(expPub), e);
    }

    /**
     * Same pattern for service commands, with COMMAND_SERVICE audits and the service's name and
     * type in the expected event.
     */
    public void validateServiceCmdAudit(long cmdId, List<String> cmdArgs,
        String cmdResult, CommandStatus cmdStatus, long expAudits,
        String auditStr, Event e, boolean alert) {
      validateCmdDbAudit(cmdId, expAudits, Enums.AuditType.COMMAND_SERVICE, auditStr);
      expAuditPub.publishServiceCommandEvent(DEFAULT_USER,
          SERVICE_NAME, SERVICE_TYPE, SERVICE_CMD_NAME, cmdId, cmdArgs,
          cmdResult, cmdStatus, alert,
          toEventCode(SERVICE_CMD_EV_CODE));
      validateEvent(getLastEvent(expPub), e);
    }

    public void validateRoleCmdAudit(long cmdId, List<String> cmdArgs,
        String cmdResult, CommandStatus cmdStatus, long expAudits,
        String auditStr, Event e, boolean alert) {
      validateCmdDbAudit(cmdId, expAudits, Enums.AuditType.COMMAND_ROLE, auditStr);
      expAuditPub.publishRoleCommandEvent(DEFAULT_USER,
          ROLE_NAME, ROLE_TYPE, SERVICE_NAME, SERVICE_TYPE,
          HOST_NAME, HOST_ID, ROLE_CMD_NAME, cmdId,
          cmdArgs, cmdResult, cmdStatus, alert,
          toEventCode(ROLE_CMD_EV_CODE));
      validateEvent(getLastEvent(expPub), e);
    }

    public void validateHostCmdAudit(long cmdId, List<String> cmdArgs,
        String cmdResult, CommandStatus cmdStatus, long expAudits,
        String auditStr, Event e, boolean alert) {
      validateCmdDbAudit(cmdId, expAudits, Enums.AuditType.COMMAND_HOST, auditStr);
      expAuditPub.publishHostCommandEvent(DEFAULT_USER,
          HOST_NAME, HOST_ID, HOST_CMD_NAME, cmdId,
          cmdArgs, cmdResult, cmdStatus, alert,
          toEventCode(HOST_CMD_EV_CODE));
      validateEvent(getLastEvent(expPub), e);
    }

    /**
     * Makes the spy return a mock handler for any command with cmd's name. The mock answers
     * getCommandEventCode with code, which ends up in the published event.
     */
    private static void addCmdHandler(ServiceHandlerRegistry mockShr,
        DbCommand cmd, CommandEventCode code) {
      CommandHandler mockCh = mock(CommandHandler.class);
      when(mockCh.getCommandEventCode()).thenReturn(code);
      final String cmdName = cmd.getName();
      // Matches by name rather than by equality, so another DbCommand instance with the same name,
      // loaded elsewhere, also gets the mock.
      ArgumentMatcher<DbCommand> cmdArgMatcher = new ArgumentMatcher<DbCommand>() {
        public boolean matches(Object argument) {
          DbCommand c = (DbCommand)argument;
          return Objects.equal(c.getName(), cmdName);
        }
      };
      doReturn(mockCh).when(mockShr).getCommandHandler(
          argThat(cmdArgMatcher));
    }

    /**
     * Loads the audits by commandId in a new transaction and requires exactly numAudits of them.
     * It passes if any one has the given type and a message that contains both auditStr and the
     * command's name; otherwise it fails.
     */
    private static void validateCmdDbAudit(final long cmdId,
        final long numAudits,
        final Enums.AuditType auditType,
        final String auditStr) {
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            DbCommand cmd = cmfEM.findCommand(cmdId);
            List<DbAudit> audits = cmfEM.findAudit("commandId", cmdId);
            assertEquals(numAudits, audits.size());
            for (DbAudit audit : audits) {
              if (auditType == audit.getAuditTypeEnum() &&
                  audit.getMessage().contains(auditStr) &&
                  audit.getMessage().contains(cmd.getName())) {
                return;
              }
            }
            fail("No matching audit found");
          }
      });
    }

    /**
     * Works because each CommandEventCode used here has an EventCode constant with the same name;
     * valueOf throws IllegalArgumentException otherwise.
     */
    private static EventCode toEventCode(CommandEventCode cmdEvCode) {
      return EventCode.valueOf(cmdEvCode.toString());
    }

    /**
     * The expected event is the last one in the list, since each validate call publishes exactly
     * one into expPub.
     */
    private static Event getLastEvent(MockEventPublisher mockPub) {
      return mockPub.getEvents().get(mockPub.getEvents().size()-1);
    }

    /**
     * Compares content and the whole attribute map; on a mismatch the message shows the differing
     * entries from Maps.difference.
     */
    private static void validateEvent(Event exp, Event act) {
      assertEquals(exp.getContent(), act.getContent());
      assertTrue("Difference in event attributes - "+
          Maps.difference(exp.getAttributes(), act.getAttributes()),
          exp.getAttributes().equals(act.getAttributes()));
    }
  }

  /**
   * A unit test for the regular expression that determines if a rackname is
   * considered valid.
   */
  @Test
  public void testRackRe() {
    // Valid rack
    assertTrue(OperationsManagerImpl.VALID_RACK.matcher("/valid").matches());

    // no whitespace
    assertFalse(OperationsManagerImpl.VALID_RACK.matcher("/trailingwhitespace ").matches());
    // No leading slash here, so the string cannot match even apart from the trailing space inside
    // it.
    assertFalse(OperationsManagerImpl.VALID_RACK.matcher("noleadingslash/trailingwhitespace").matches());

    // allow multiple hierarchies
    assertTrue(OperationsManagerImpl.VALID_RACK.matcher("/lots/of/h/i/e/a/r/c/h/y").matches());

    // must not end in a slash
    assertFalse(OperationsManagerImpl.VALID_RACK.matcher("/notrailingcomponent/").matches());

    // special characters are rejected
    assertFalse(OperationsManagerImpl.VALID_RACK.matcher("/funny***business/").matches());

    // Further rack strings that must be accepted, including ones with
    // dots, dashes and underscores.
    List<String> validRacks = Lists.newArrayList(
        "/00",
        "/0000",
        "/x0",
        "/x00",
        "/x-00",
        "/x0-0",
        "/x0-00",
        "/x00x0x0",
        "/xx00",
        "/xx-00",
        "/xx-000000",
        "/xx/0000000000000",
        "/xx0/xxxx0",
        "/xx0/xxxx00",
        "/xx0/xxxx-xx00",
        "/xxx",
        "/xxx0/0xx",
        "/xxx00.xx00.xx000",
        "/xxx0x0",
        "/xxx0/x0",
        "/xxx0x0xxxx0",
        "/xxxx0",
        "/xxxx00",
        "/xxx-x00",
        "/xxx-x0-0",
        "/xxxx-00",
        "/xxxx000",
        "/xxxx0xxxx00",
        "/xxxx-xx00",
        "/xxxxxxx",
        "/xxxxxxx0",
        "/xxxxxxx/xxx",
        "/xxxxxxx/xxxx0",
        "/xxxxxxx/xxxx000",
        "/xxx/xxx_xxxxxx_0"
        );

    // Each entry must match the whole pattern; the message names the rack that failed.
    for (String r : validRacks) {
      assertTrue("Rack " + r + " should have passed.",
          OperationsManagerImpl.VALID_RACK.matcher(r).matches());
    }
  }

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

    // Sets one host config, four service configs, seven role config group configs (four base
    // groups and three named ones) and three role configs. That makes fifteen in all, each of
    // which the deletions below remove.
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
    // The role and one named group are deleted first, then the four services, which take their
    // remaining groups, roles and configs with them, and the host last.
    TestUtils.deleteRoleConfigGroup(emf, sdp, "g-s0");
    TestUtils.deleteService(emf, sdp, "s0");
    TestUtils.deleteService(emf, sdp, "s1");
    TestUtils.deleteService(emf, sdp, "s2");
    TestUtils.deleteService(emf, sdp, "s3");
    TestUtils.deleteHost(emf, sdp, "h0");

    // Expected number of deleted configs per scope: 1 host, 7 group (4 base plus 3 named), 3 role
    // and 4 service configs, 15 in all.
    final Multiset<Enums.ConfigScope> expectedScopes = EnumMultiset.create(
                                                                Enums.ConfigScope.class);
    expectedScopes.add(Enums.ConfigScope.HOST,               1);
    expectedScopes.add(Enums.ConfigScope.ROLE_CONFIG_GROUP,  4+3);
    expectedScopes.add(Enums.ConfigScope.ROLE,               2+1);
    expectedScopes.add(Enums.ConfigScope.SERVICE,            3+1);

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        // Reads the revision history in a rollback transaction; only changes of type DEL take part
        // below.
        final DbRevisionDao dao = cmfEM.getRevisionDao();
        for (DbRevisionDao.Change<DbConfig> change : dao.<DbConfig>getChanges(-1).values()) {

            // only deletions are checked for their scope
           if (change.getType() != DbRevisionDao.ChangeType.DEL) {
              continue;
           }

           DbConfig deleted = change.getPrev();
           // Multiset.remove takes away one occurrence and returns false when none is left, so an
           // unexpected or surplus deletion fails here. The isEmpty check below catches deletions
           // that are missing.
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
    // A service with a command schedule, and a snapshot policy that uses that schedule, can be
    // deleted. The test passes if deleteService does not throw.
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

          om.deleteService(em, service.getName());
        }
      });
  }

  ////////////////////
  // Revision Message Tests
  ////////////////////

  @Test
  public void testRevisionMessageCleanup() {
    // The revision message must be cleared on both paths, commit and rollback.
    revisionMessageTestHelper(true);  // test commit
    revisionMessageTestHelper(false); // test rollback
  }

  /**
   * The revision message that beginConfigWork sets must be null before begin and again once the
   * entity manager is closed, whichever way the transaction ended.
   */
  private void revisionMessageTestHelper(boolean commit) {
    Assert.assertNull("Message not null before begin", DbRevisionListener.getMessage());

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();

      String initialMessage = "initial revision message";
      // Sets the message that DbRevisionListener returns while this transaction is open.
      om.beginConfigWork(em, initialMessage);
      Assert.assertEquals("Message not set after beginConfigWork", initialMessage,
          DbRevisionListener.getMessage());

      if (commit) {
        em.commit();
      } else {
        em.rollback();
      }
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }

    // Checked after close in finally, so it covers both the commit and the rollback path.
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
    // Two services of type MGMT without a cluster: the second createService is expected to throw
    // IllegalArgumentException.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          om.createService(cmfEM, null, "mgmt1", "MGMT");
          om.createService(cmfEM, null, "mgmt2", "MGMT");
        }
      });
  }

  /**
   * Cluster releases are rounded off when stored: CDH 5.3.0 stays CDH5_3_0, and CDH 5.4.0-SNAPSHOT
   * becomes CDH5_4_0.
   */
  @Test
  public void testCreateClusterRoundOff() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbCluster c1 = createCluster(cmfEM, "cluster", Release.parse("CDH 5.3.0"));
          Assert.assertEquals(CdhReleases.CDH5_3_0, c1.getCdhVersion());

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
          // A display name with angle brackets is expected to make renameCluster throw
          // MessageException.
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
          om.renameService(cmfEM, s1, "<SERVICE NAME IS BAD>");
        }
      });
  }

  /**
   * The test expects renameRoleConfigGroup to throw MessageException for a display name with angle
   * brackets; the assertFalse runs only if it returns.
   */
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
          om.beginConfigWork(cmfEM, "Created newGroupName datanode group");
          // Create a new group
          DbRoleConfigGroup newGroup = om.createRoleConfigGroup(cmfEM,
              "hdfs", "DATANODE", "Good GroupName", null);
          Assert.assertFalse(om.renameRoleConfigGroup(cmfEM, newGroup, "<Bad Group Name>"));
        }
      });
  }

  /**
   * Creates an access-key account with no configs and sets every param of
   * AwsAccessKeyAuthorizationHandler.PARAMS to "test". It reads back the access key and the secret
   * key, then deletes the account. The deleted account returned still has its name, display name
   * and type, but no configs.
   */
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
          for (ParamSpec<?> ps : AwsAccessKeyAuthorizationHandler.PARAMS) {
            configs.put(ps, value);
          }

          // The config count must match the map, one entry per param.
          acc = om.updateExternalAccount(cmfEM, name, displayName, configs);
          Assert.assertEquals(name, acc.getName());
          Assert.assertEquals(displayName, acc.getDisplayName());
          Assert.assertEquals(DbExternalAccountType.AWS_ACCESS_KEY_AUTH, acc.getType());
          Assert.assertEquals(configs.size(), acc.getImmutableConfigs().size());
          Assert.assertEquals(value,
              acc.getConfigValue(ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName()));
          Assert.assertEquals(value,
              acc.getConfigValue(ExternalAccountParams.AWS_SECRET_KEY.getTemplateName()));

          acc = om.deleteExternalAccount(cmfEM, name);
          Assert.assertEquals(name, acc.getName());
          Assert.assertEquals(displayName, acc.getDisplayName());
          Assert.assertEquals(DbExternalAccountType.AWS_ACCESS_KEY_AUTH, acc.getType());
          Assert.assertEquals(0L, acc.getImmutableConfigs().size());
        }
      });
  }

  /**
   * A second account with the same name is expected to throw IllegalArgumentException, even with a
   * different display name.
   */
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

          acc = om.createExternalAccount(cmfEM, name, displayName + "a",
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH, null);
        }
      });
  }

  /**
   * The first delete must succeed; any exception there fails the test. Deleting the same name
   * again is expected to throw IllegalArgumentException.
   */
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

          try {
            acc = om.deleteExternalAccount(cmfEM, name);
          } catch (Exception e) {
            Assert.fail(e.getMessage());
          }

          acc = om.deleteExternalAccount(cmfEM, name);
        }
      });
  }

  /**
   * Updating an account under a name that was never created is expected to throw
   * IllegalArgumentException.
   */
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

          acc = om.updateExternalAccount(cmfEM, name + "a", displayName, null);
        }
      });
  }

  /**
   * A new name with a display name already in use is expected to throw IllegalArgumentException.
   */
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

          acc = om.createExternalAccount(cmfEM, name + "a", displayName,
              DbExternalAccountType.AWS_ACCESS_KEY_AUTH, null);
        }
      });
  }

  /**
   * createControlPlane is expected to store every argument as given and to assign a UUID. The
   * stored plane must be the only one found afterwards, and equal to the returned object.
   */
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
        DbControlPlane cp = om.createControlPlane(cmfEM, namespace, dnsSuffix, remoteRepoUrl, k8Type, version, manifest, valuesYaml);
        Assert.assertEquals(namespace, cp.getNamespace());
        Assert.assertEquals(dnsSuffix,  cp.getDnsSuffix());
        Assert.assertNotNull(cp.getUuid());
        Assert.assertEquals(remoteRepoUrl, cp.getRemoteRepoUrl());
        Assert.assertEquals(k8Type, cp.getK8Type());
        Assert.assertEquals(version, cp.getVersion());
        Assert.assertEquals(manifest, cp.getManifest());
        Assert.assertEquals(valuesYaml, cp.getValuesYaml());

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
                // Deleting by id leaves the list of control planes empty in the same transaction.
                om.deleteControlPlane(cmfEM, cp.getId());

                Assert.assertTrue(CollectionUtils.isEmpty(cmfEM.findAllControlPlanes()));
              }
            });
  }

  /**
   * Two control planes with the same namespace and DNS suffix: the second is expected to throw
   * IllegalArgumentException, even though its other fields differ.
   */
  @Test(expected=IllegalArgumentException.class)
  public void testCreateDuplicateControlPlane() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
              @Override
              public void run(CmfEntityManager cmfEM) {
                String namespace = "cloudera-dev";
                String dnsSuffix  = "example.domain.com";
                om.createControlPlane(cmfEM, namespace, dnsSuffix, "foo", "Openshift", "1.0.0", "someJson", "someYaml");
                om.createControlPlane(cmfEM, namespace, dnsSuffix, "bar", "Openshift", "1.1.0", "someJson", "someYaml");
              }
            });
  }

  /**
   * Creates hosts foo and bar and a cluster at release 5.7.0; testSkipCdhVersionMismatch builds on
   * it.
   */
  public static void createOldCDHService() {
    TestUtils.createHost(emf, sdp, "foo", "foo", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "bar", "bar", "2.2.2.2");
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5.7.0"));
  }

  /**
   * The host's heartbeat is mocked to report HostCDHVersion.CDH7. createRole on it, for a service
   * created in cluster1 at release 7.2.1, is first rejected with the incompatible-version message,
   * and no role is added. After an upgrade session is created for the cluster, the same call
   * succeeds and the host has one more role.
   */
  @Test
  public void testSkipCdhVersionMismatch() {
    createOldCDHService();
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager em) {
            DbCluster cluster = em.findClusterByName("cluster1");
            om.createService(em, cluster, "HiveOnTez", "HIVE_ON_TEZ", "CDH 7.2.1");
            DbHost host = em.findHostByHostId("foo");
            int noOfRoles = host.getRoles().size();
            // A Mockito mock, so getHostCDHVersion is the only stubbed answer and other getters
            // return Mockito defaults.
            DbHostHeartbeat hb = Mockito.mock(DbHostHeartbeat.class);
            Mockito.when(hb.getHostCDHVersion()).thenReturn(Enums.HostCDHVersion.CDH7);
            host.setHeartbeat(hb);
            try {
              om.createRole(em, "HiveOnTez", "foo", "HIVESERVER2", false);
            } catch (IllegalArgumentException e) {
              Assert.assertTrue(e.getMessage().contains("Host software version incompatible with service version"));
            }
            Assert.assertEquals("hs2 role added to foo host", host.getRoles().size(), noOfRoles);
            // Opening an upgrade session for this cluster is the one change between the rejected
            // call above and the accepted one below.
            uhr.getUpgradeStateFactory().createSession(cluster.getId());
            om.createRole(em, "HiveOnTez", "foo", "HIVESERVER2", false);
            Assert.assertEquals("unable to add hs2 to foo host", host.getRoles().size(), noOfRoles + 1);
          }
        });
  }
}
