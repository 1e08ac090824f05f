/*
 * Exercises the version 17 manager resource against a fresh test database: it reads Kerberos info,
 * runs a global command, and runs the hosts offline-or-decommission command under different
 * feature flag combinations. Before each test, setup creates two hosts, cluster1 with HDFS service
 * hdfs1, and the built-in auth roles. After each test the database is wiped and the two offline
 * flags are reset. The three flag tests share one helper that sets both flags, calls the command
 * and checks whether the call was rejected.
 */
package com.wellerix.api.v17.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.api.v1.impl.CommandsResourceTest;
import com.wellerix.api.v17.ClouderaManagerResourceV17;
import com.wellerix.api.v43.impl.RootResourceV43Impl;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;

import javax.ws.rs.ServiceUnavailableException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings("squid:S2068")
public class ClouderaManagerResourceV17Test extends ApiBaseTest {

  @Before
  public void setupCluster() {
    // Hosts, cluster and service are created through the API, and the auth roles are then created
    // directly through the entity manager.
    RootResourceV43Impl rootV17 = getRootProxy().getRootV17();
    ApiTestUtils.createHost(rootV17, "host1", "1.1.1.1");
    ApiTestUtils.createHost(rootV17, "host2", "1.1.1.2");
    ApiCluster cluster = ApiTestUtils.createCluster(rootV17, "cluster1", ApiClusterVersion.CDH5);
    ApiTestUtils.createService(rootV17, cluster, "hdfs1", "HDFS");

    // The auth roles are created in their own transaction. Any failure is rolled back without
    // being rethrown, so setup carries on, and the manager is closed in every case.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @After
  public void cleanup() {
    cleanDatabase();
    // Leaves OFFLINE_CMD off and OFFLINE_CMD_5_14 on after every test, whatever flags a flag test
    // set.
    setOfflineFeatureFlags(false, true);
  }

  @Test
  public void testKerberosInfoFalse() {
    // Setup never enables Kerberos, so the report is expected to say not kerberized, with every
    // KDC field null.
    ClouderaManagerResourceV17 proxy = getClouderaManagerResource();
    ApiKerberosInfo info = proxy.getKerberosInfo();
    Assert.assertFalse(info.isKerberized());
    Assert.assertNull(info.getKdcHost());
    Assert.assertNull(info.getKdcType());
    Assert.assertNull(info.getKerberosRealm());
  }

  @Test
  public void testKerberosInfoTrue() {
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Inside one transaction, turns on Kerberos authentication for hdfs1 and adds a NAMENODE
        // role on host1, all before the info is read.
        om.beginConfigWork(cmfEM, "kerberosInfoTest");
        om.setConfig(cmfEM, (ParamSpec) SecurityParams.SECURE_AUTHENTICATION, "kerberos",
            cmfEM.findServiceByName("hdfs1"),
            null, null, null, null);
        om.createRole(cmfEM, "hdfs1", "host1", "NAMENODE", false);
      }
    });

    // No KDC settings are written anywhere, so the reported host, type and realm should equal the
    // parameter defaults.
    String kdcType = ScmParams.KDC_TYPE.getDefaultValueNoVersion();
    String kdcHost = ScmParams.KDC_HOST.getDefaultValueNoVersion();
    String kerberosRealm = ScmParams.SECURITY_REALM.getDefaultValueNoVersion();

    ClouderaManagerResourceV17 proxy = getClouderaManagerResource();
    ApiKerberosInfo info = proxy.getKerberosInfo();
    Assert.assertTrue(info.isKerberized());
    Assert.assertEquals(kdcHost, info.getKdcHost());
    Assert.assertEquals(kdcType, info.getKdcType());
    Assert.assertEquals(kerberosRealm, info.getKerberosRealm());
  }

  @Test
  public void testGlobalCommand() {
    // Create an global command and make sure commands listing works.
    ApiCommand cmd = getClouderaManagerResource().deleteCredentialsCommand();
    // The command may already have finished. Only while it is active is it expected to be the sole
    // active command. It is then aborted, and the returned aborted command replaces cmd for the
    // final check.
    if (cmd.isActive()) {
      ApiCommandList commands =
        getClouderaManagerResource().listActiveCommands(DataView.FULL);
      Assert.assertEquals(1L, commands.getCommands().size());

      cmd = getRootProxy().getRootV17().getCommandsResource().abortCommand(cmd.getId());
    }
    CommandsResourceTest.checkCommand(cmd, false);
  }

  /**
   * Fetches the resource anew from the root proxy on each call.
   */
  private ClouderaManagerResourceV17 getClouderaManagerResource() {
    return getRootProxy().getRootV17().getClouderaManagerResource();
  }

  private void setOfflineFeatureFlags(boolean oldFlag, boolean newFlag) {
    sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.OFFLINE_CMD, oldFlag);
    sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.OFFLINE_CMD_5_14, newFlag);
  }

  // Call this with one or both flags set on to verify different code paths
  private void testCallHostsOfflineOrDecommission(boolean oldFlag, boolean newFlag, boolean shouldFail) {
    // The flags are set before the call because the resource's answer depends on them. Only
    // ServiceUnavailableException counts as a rejection; any other exception escapes and fails the
    // test.
    setOfflineFeatureFlags(oldFlag, newFlag);

    RootResourceV17Impl root = getRootProxy().getRootV17();
    boolean failed = false;
    Exception caughtException = null;
    try {
      root.getClouderaManagerResource().hostsOfflineOrDecommissionCommand(
        new ApiHostNameList(ImmutableList.of("host1", "host2")),
          9999L);
    }
    catch (ServiceUnavailableException e) {
      // ServiceUnavailableException is expected since that is what a disabled feature flag will trigger.
      failed = true;
      caughtException = e;
    }

    if (shouldFail) {
      Assert.assertTrue("API hostsOfflineOrDecommissionCommand() should have failed", failed);
    } else {
      // When success is expected, a caught exception is put into the failure message so the cause
      // is visible.
      if (caughtException != null) {
        Assert.fail("API hostsOfflineOrDecommissionCommand() should not have failed, Exception: "+caughtException.toString());
      }
      Assert.assertFalse("API hostsOfflineOrDecommissionCommand() should not have failed, Exception: none", failed);
    }
  }


  @Test
  public void testHostsOfflineOrDecommissionCommandOldFlagFalseNewFlagFalse() throws Exception {
    testCallHostsOfflineOrDecommission(false, false, true /* should_fail */);
  }

  @Test
  public void testHostsOfflineOrDecommissionCommandOldFlagTrueNewFlagFalse() throws Exception {
    // With OFFLINE_CMD on and OFFLINE_CMD_5_14 off the call is still rejected, so the old flag
    // alone does not enable the command.
    testCallHostsOfflineOrDecommission(true, false, true /* should_fail */);
  }

  @Test
  public void testHostsOfflineOrDecommissionCommandOldFlagFalseNewFlagTrue() throws Exception {
    // Of the three combinations covered, this is the only one expected to succeed:
    // OFFLINE_CMD_5_14 on, OFFLINE_CMD off.
    testCallHostsOfflineOrDecommission(false, true, false /* should_fail */);
  }
}
