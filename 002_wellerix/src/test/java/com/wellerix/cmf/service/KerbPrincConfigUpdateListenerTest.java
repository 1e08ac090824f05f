/*
 * Tests that Kerberos principal changes, made at HDFS service level or at HttpFS role level, clear
 * merged keytabs on the matching roles and start one GenerateCredentials global command.
 * setupCluster builds a one-host secure HDFS cluster with NAMENODE, DATANODE and HTTPFS roles,
 * each with a non-null merged keytab. Each test first checks that nothing has fired yet. It then
 * passes one ConfigChange, with a null old value, to its listener and checks again. check walks
 * every role and the registry mock to verify both effects.
 */
package com.wellerix.cmf.service;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import org.junit.Before;
import org.junit.Test;

/**
 * Test config update listeners when patterns for kerberos principals are updated
 */
public class KerbPrincConfigUpdateListenerTest extends MockBaseTest {
  private static ServiceKerbPrincConfigUpdateListener sul;
  private static RoleKerbPrincConfigUpdateListener rul;
  private DbCluster cluster;

  @Before
  public void setupCluster() {
    cluster = createCluster(1L, "cluster", 5L);
    DbService hdfs = createService(1L, "hdfs1", "HDFS", cluster);
    // Marks the service as Kerberos-secured before any role is made.
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    createGroup(1L, "HTTPFS", hdfs, true);

    DbHost host = createHost(1L, "host", "host", cluster);
    DbRole nn = createRole(1L, "NAMENODE", host, hdfs);
    // Gives each role a merged keytab, so clearing it to null is an observable change.
    when(nn.getMergedKeytab()).thenReturn("foobar".getBytes());

    DbRole dn = createRole(2L, "DATANODE", host, hdfs);
    when(dn.getMergedKeytab()).thenReturn("foobar".getBytes());

    DbRole httpfs = createRole(3L, "HTTPFS", host, hdfs);
    when(httpfs.getMergedKeytab()).thenReturn("foobar".getBytes());

    ServiceHandler hdfsSH = shr.get("HDFS", CdhReleases.CDH5_0_0);
    sul = new ServiceKerbPrincConfigUpdateListener(hdfsSH, HdfsParams.HDFS_KERBEROS_PRINC, shr);
    // The HTTPFS role handler is cast to DaemonRoleHandler, which the role listener's constructor
    // takes.
    rul = new RoleKerbPrincConfigUpdateListener((DaemonRoleHandler) hdfsSH.getRoleHandler(
        "HTTPFS"), HdfsParams.HTTPFS_KERBEROS_PRINC, shr);
  }

  @Test
  public void testServiceListener() {
    // Precondition: nothing has been cleared or generated before the listener runs.
    check(em, false, false);
    DbConfig cfg = new DbConfig(em.findServiceByName("hdfs1"),
        HdfsParams.HDFS_KERBEROS_PRINC.getTemplateName(), "fooprinc");
    Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();
    // One change keyed by the param spec, old value null and new config cfg, as the listener
    // receives it.
    configChanges.put(
        HdfsParams.HDFS_KERBEROS_PRINC, new ConfigChange(HdfsParams.HDFS_KERBEROS_PRINC,
            null, cfg));
    sul.onConfigUpdate(em, configChanges);
    // After a service-level change, NAMENODE and DATANODE lose their keytabs but HTTPFS does not.
    check(em, true, false);
  }

  @Test
  public void testRoleListener() {
    check(em, false, false);
    DbService hdfs = em.findServiceByName("hdfs1");
    DbConfig cfg = new DbConfig(hdfs, hdfs.getBaseRoleConfigGroup("HTTPFS"), HdfsParams.HTTPFS_KERBEROS_PRINC.getTemplateName(),
        "fooprinc");
    Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();
    configChanges.put(
        HdfsParams.HTTPFS_KERBEROS_PRINC, new ConfigChange(HdfsParams.HTTPFS_KERBEROS_PRINC,
        null, cfg));
    rul.onConfigUpdate(em, configChanges);
    check(em, false, true);
  }

  /**
   * Check for expected merged keytab state as well as if generate cred flow
   * was triggered.
   */
  private void check(CmfEntityManager cmfEM, boolean serviceListenerTriggered,
      boolean roleListenerTriggered) {
    for (DbRole r : cmfEM.findAllRoles()) {
      // HTTPFS roles are judged by the role-listener flag; every other role type is judged by the
      // service-listener flag.
      if (r.getRoleType().equals("HTTPFS")) {
        if (roleListenerTriggered) {
          verify(r).setMergedKeytab(null);
        } else {
          verify(r, never()).setMergedKeytab(null);
        }
      } else {
        if (serviceListenerTriggered) {
          verify(r).setMergedKeytab(null);
        } else {
          verify(r, never()).setMergedKeytab(null);
        }
      }
    }
    if (!serviceListenerTriggered && !roleListenerTriggered) {
      verify(shr, never()).executeGlobalCommand(anyString(), any(CmdArgs.class));
    } else {
      // verify defaults to exactly one call, so a second GenerateCredentials call with empty
      // arguments would also fail.
      verify(shr).executeGlobalCommand("GenerateCredentials",
          BasicCmdArgs.of());
    }
  }
}
