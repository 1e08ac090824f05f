/*
 * Tests the peer Kerberos check work's three decisions, all taken from a source ApiKerberosInfo
 * and the targetRealm field set on the work object: whether both managers are Kerberized, whether
 * only the target is, and whether realm or KDC differ. The realm/KDC check also leaves a message
 * id in resultMessage, or null. setupMocks builds a three-host HDFS cluster with Kerberos
 * authentication and stores SCM KDC host "kdcHost" and realm "realm1", the target values the
 * comparisons are measured against. Each test makes its own command context and work object.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.service.CmPeerKerberosCheckCmdWork.I18nKeys.ENSURE_UNIFIED_KDC;
import static com.wellerix.cmf.service.CmPeerKerberosCheckCmdWork.I18nKeys.KERBEROS_REALM_EMPTY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Before;
import org.junit.Test;

public class CmPeerKerberosCheckCmdWorkTest extends MockBaseTest {

  @Before
  public void setupMocks() {
    MockTestCluster testCluster = MockTestCluster
        .builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH5_RELEASE)
        .hostCount(3)
        .services("HDFS")
        .roles("hdfs1", "host1", HdfsServiceHandler.RoleNames.NAMENODE.name(),
            HdfsServiceHandler.RoleNames.DATANODE.name()).build();

    DbService service = testCluster.getService("hdfs1");
    createConfig(service, SecurityParams.SECURE_AUTHENTICATION,
        Authentication.AUTHENTICATION_TYPES.kerberos.name());

    // These two SCM values are what the "same REALM and KDC" case matches:
    // initializeKerberosInfo("realm1", "kdcHost") equals both of them.
    createScmConfig(ScmParams.KDC_HOST, "kdcHost");
    createScmConfig(ScmParams.SECURITY_REALM, "realm1");
  }

  @Test
  public void testCheckBothCMKerberized() {
    CmdWorkCtx ctx = CmdWorkCtx
        .of(CommandUtils.createCommand(DbNull.INSTANCE, null), sdp, em);

    CmPeerKerberosCheckCmdWork cmdWork = new CmPeerKerberosCheckCmdWork();
    // The field is set directly rather than through command arguments, and the checks compare the
    // source realm against it.
    cmdWork.targetRealm = "realm1";

    // Source CM not Kerberized
    assertFalse(cmdWork.checkBothCMKerberized(new ApiKerberosInfo(false), ctx));

    // Both CMs Kerberized
    assertTrue(cmdWork.checkBothCMKerberized(initializeKerberosInfo("realm2"), ctx));
  }

  @Test
  public void testCheckTargetCMKerberized() {
    CmdWorkCtx ctx = CmdWorkCtx
        .of(CommandUtils.createCommand(DbNull.INSTANCE, null), sdp, em);

    CmPeerKerberosCheckCmdWork cmdWork = new CmPeerKerberosCheckCmdWork();
    cmdWork.targetRealm = "realm1";

    // Source CM not Kerberized
    assertTrue(cmdWork.checkTargetCMKerberized(new ApiKerberosInfo(false), ctx));

    // Both CMs Kerberized
    assertFalse(cmdWork.checkTargetCMKerberized(initializeKerberosInfo("realm2"), ctx));
  }

  @Test
  public void testCheckDifferentRealm() {
    CmdWorkCtx ctx = CmdWorkCtx
        .of(CommandUtils.createCommand(DbNull.INSTANCE, null), sdp, em);

    CmPeerKerberosCheckCmdWork cmdWork = new CmPeerKerberosCheckCmdWork();
    cmdWork.targetRealm = "realm1";

    // Same REALM and KDC
    assertFalse(cmdWork.checkDifferentRealmOrKdc(initializeKerberosInfo("realm1", "kdcHost"), ctx));
    // A full match returns false and sets no message, so resultMessage stays null.
    assertNull(cmdWork.resultMessage);

    // Same REALM but the different KDC
    assertTrue(cmdWork.checkDifferentRealmOrKdc(initializeKerberosInfo("realm1"), ctx));
    // Realm "realm1" matches, but the default KDC "testHost" differs from the configured
    // "kdcHost", so the check returns true and asks for a unified KDC.
    assertEquals(ENSURE_UNIFIED_KDC.getKey(), cmdWork.resultMessage.messageId);

    // A fresh work object is needed because resultMessage still holds ENSURE_UNIFIED_KDC from the
    // previous call, and the null check below would fail.
    cmdWork = new CmPeerKerberosCheckCmdWork();
    cmdWork.targetRealm = "realm1";

    // Realm mismatch
    assertTrue(cmdWork.checkDifferentRealmOrKdc(initializeKerberosInfo("realm2"), ctx));
    assertNull(cmdWork.resultMessage);

    // Realm empty
    assertFalse(cmdWork.checkDifferentRealmOrKdc(initializeKerberosInfo(""), ctx));
    assertEquals(KERBEROS_REALM_EMPTY.getKey(), cmdWork.resultMessage.messageId);
  }

  @Test
  public void testI18nKeys() {
    // Runs the shared i18n key check over every constant of the work's I18nKeys enum.
    I18nKeyTestHelper.test(CmPeerKerberosCheckCmdWork.I18nKeys.values());
  }

  /**
   * Defaults the KDC host to "testHost", which never equals the configured "kdcHost", so callers
   * get a KDC mismatch unless they pass the host explicitly.
   */
  private ApiKerberosInfo initializeKerberosInfo(String realm) {
    return initializeKerberosInfo(realm, "testHost");
  }

  private ApiKerberosInfo initializeKerberosInfo(String realm, String kdc) {
    // The constructor flag is true here, while the tests pass false to model a source manager that
    // is not Kerberized.
    ApiKerberosInfo kerberosInfo = new ApiKerberosInfo(true);
    kerberosInfo.setKdcHost(kdc);
    kerberosInfo.setKdcType("MIT KDC");
    kerberosInfo.setKerberosRealm(realm);
    return kerberosInfo;
  }
}
