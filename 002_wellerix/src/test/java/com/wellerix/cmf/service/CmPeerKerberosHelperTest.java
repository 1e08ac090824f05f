/*
 * Tests how CmPeerKerberosHelper turns a source ApiKerberosInfo into the list of operator actions
 * for trusting a peer realm. These are the HDFS trusted-realm config change, a cluster-level
 * trusted-realm config change when krb5.conf is managed, stop, deploy and start steps, and either
 * a deploy-krb5 message or pasted krb5.conf text. Tests change SCM and HDFS config between calls
 * and expect different lists, so the helper reads that config on each call. The onFinish tests
 * stub the inspector outputs on a spied CmPeerKerberosCheckCmdWork and compare the JSON stored
 * under "kerberosCheckResult" with the helper's own output. Expected krb5.conf snippets come from
 * DOMAIN_REALM and REALMS, which use the realm, KDC and domains that initializeKerberosInfo
 * returns.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.cmf.command.flow.BasicCmdAction;
import com.wellerix.cmf.command.flow.CmdAction;
import com.wellerix.cmf.command.flow.CmdResultWithActions;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ConfigCmdAction;
import com.wellerix.cmf.inspector.InspectorOutput;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.model.Enums.MessageType;
import com.wellerix.cmf.service.CmPeerKerberosHelper.I18nKeys;
import com.wellerix.cmf.service.config.KerberosTrustedRealms;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.python.google.common.collect.Lists;

public class CmPeerKerberosHelperTest extends MockBaseTest {
  /**
   * This is the expected [domain_realm] section for the source info: each of its two domains,
   * "domain.com" and ".domain.com", maps to "realm".
   */
  private static final String DOMAIN_REALM = "\n" +
      "[domain_realm]\n" +
      "domain.com = realm\n" +
      ".domain.com = realm\n";
  /**
   * This is the expected [realms] stanza: the KDC and the admin server both take the source KDC
   * host, and default_domain is the first of the two domains.
   */
  private static final String REALMS = "\n" +
      "[realms]\n" +
      "realm = {\n" +
      "kdc = kdcHost\n" +
      "admin_server = kdcHost\n" +
      "default_domain = domain.com\n}\n";

  /**
   * The HDFS service whose TRUSTED_REALMS config the tests set; its id also appears as the scope
   * id in the expected ConfigCmdAction.
   */
  private DbService hdfsService;

  @Before
  public void setupMocks() {
    MockTestCluster testCluster = MockTestCluster
        .builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH5_RELEASE)
        .hostCount(3)
        .services("HDFS")
        .roles("hdfs1", "host1",
            HdfsServiceHandler.RoleNames.NAMENODE.name(),
            HdfsServiceHandler.RoleNames.DATANODE.name()).build();

    hdfsService = testCluster.getService("hdfs1");
  }


  @Test
  public void testGenerateKerberosCheckResult() {
    CmdWorkCtx ctx = CmdWorkCtx
        .of(CommandUtils.createCommand(DbNull.INSTANCE, null), sdp, em);

    // Don't manage krb5.conf
    createScmConfig(ScmParams.KRB_MANAGE_KRB5_CONF, false);
    
    // Set the realm which is not added.
    createConfig(hdfsService, HdfsParams.TRUSTED_REALMS, new ArrayList<String>());
    
    // An empty SCM trusted-realms value makes the realm count as absent, so the cluster-level
    // action appears once management is turned on.
    createScmConfig(ScmParams.KERBEROS_TRUSTED_REALMS, "");
    
    List<CmdAction> actions = CmPeerKerberosHelper.generateKerberosCheckResult(
        initializeKerberosInfo("realm"), ctx, false);
    // Unmanaged gives five actions: DFS config, stop, krb5.conf text, deploy and start, with no
    // cluster-level config action.
    assertTrustedRealmActions(actions, false);
    
    // With the same HDFS and trusted-realm config, turning management on adds the cluster-level
    // trusted-realm action at index 1, giving six actions.
    createScmConfig(ScmParams.KRB_MANAGE_KRB5_CONF, true);
    
    actions = CmPeerKerberosHelper.generateKerberosCheckResult(
      initializeKerberosInfo("realm"), ctx, false);
    
    assertTrustedRealmActions(actions, true);
  }

  private void assertTrustedRealmActions(List<CmdAction> actions, boolean managed) {
    // This offset shifts the later steps by one when the cluster-level action is present. Managed:
    // stop at 2, krb at 3, deploy at 4, start at 5. Unmanaged: stop at 1 through start at 4.
    int cmConfigIndex = managed ? 1 : 0;
    assertTrue(actions.size() == (managed ? 6 : 5));

    assertDfsConfigAction(actions.get(0));
    if (managed) {
      assertCMConfigAction(actions.get(1));
    }
    assertEquals(
        actions.get(1 + cmConfigIndex),
        new BasicCmdAction(I18n.t(I18nKeys.STOP_MESSAGE), MessageType.ACTION));
    // The krb action is expected in its full form (onlyDomainAction false), matching the false
    // passed to generateKerberosCheckResult.
    assertKrbConfAction(actions.get(2 + cmConfigIndex), managed, false);

    assertEquals(
        actions.get(3 + cmConfigIndex),
        new BasicCmdAction(I18n.t(I18nKeys.DEPLOY_MESSAGE), MessageType.ACTION));
    assertEquals(
        actions.get(4 + cmConfigIndex),
        new BasicCmdAction(I18n.t(I18nKeys.START_MESSAGE), MessageType.ACTION));
  }

  @Test
  public void testKrbConfAction() {
    CmdWorkCtx ctx = CmdWorkCtx
        .of(CommandUtils.createCommand(DbNull.INSTANCE, null), sdp, em);

    // Manage krb5.conf
    createScmConfig(ScmParams.KRB_MANAGE_KRB5_CONF, true);
    // When krb5.conf is managed, the action is only the deploy-krb message, not pasted config
    // text.
    CmdAction action = CmPeerKerberosHelper.getKrbConfAction(
        initializeKerberosInfo("realm"), ctx, false);
    assertKrbConfAction(action, true, false);

    createScmConfig(ScmParams.KRB_MANAGE_KRB5_CONF, false);
    action = CmPeerKerberosHelper.getKrbConfAction(
        initializeKerberosInfo("realm"), ctx, false);
    assertKrbConfAction(action, false, false);
    
    // Passing true asks for the [domain_realm] text alone, without the [realms] stanza.
    action = CmPeerKerberosHelper.getKrbConfAction(
        initializeKerberosInfo("realm"), ctx, true);
    assertKrbConfAction(action, false, true);    
    
  }

  /**
   * When managed is true, onlyDomainAction is ignored, because the deploy message is the same
   * either way.
   */
  private void assertKrbConfAction(CmdAction action, boolean managed, boolean onlyDomainAction) {
    assertTrue(action instanceof BasicCmdAction);
    if (managed) {
      assertEquals(I18n.t(I18nKeys.DEPLOY_KRB_MESSAGE), action.getMessage());
    } else {
      if (onlyDomainAction) {
        assertEquals(I18n.t(I18nKeys.KRB_CONF_DOMAIN_REALM, DOMAIN_REALM),
            action.getMessage());  
      } else {
            assertEquals(I18n.t(I18nKeys.KRB_CONF, REALMS, DOMAIN_REALM),
                action.getMessage());
      }
    }
  }

  @Test
  public void testDfsConfigAction() {
    CmdWorkCtx ctx = CmdWorkCtx
        .of(CommandUtils.createCommand(DbNull.INSTANCE, null), sdp, em);

    // Set the realm which is not added.
    createConfig(hdfsService, HdfsParams.TRUSTED_REALMS, new ArrayList<String>());
    // The realm is missing from HDFS trusted realms, so the result is the config change plus a
    // reminder to redeploy.
    List<CmdAction> actions = CmPeerKerberosHelper.getDfsConfigAction(
        initializeKerberosInfo("realm"), ctx, false);
    assertTrue(actions.size() == 2);
    assertDfsConfigAction(actions.get(0));

    assertEquals(actions.get(1),
        new BasicCmdAction(I18n.t(I18nKeys.RE_DEPLOY_MESSAGE), MessageType.ACTION));

    // Set the realm which is already added
    createConfig(hdfsService, HdfsParams.TRUSTED_REALMS, ImmutableList.of("realm"));
    // Once HDFS already lists "realm", getDfsConfigAction returns no actions at all, not even the
    // redeploy reminder.
    actions = CmPeerKerberosHelper.getDfsConfigAction(
        initializeKerberosInfo("realm"), ctx, false);
    assertTrue(actions.isEmpty());
  }

  private void assertDfsConfigAction(CmdAction action) {
    assertTrue(action instanceof ConfigCmdAction);
    // The existing list was empty, so the expected new value is a list holding only "realm", at
    // service scope with the service id as a string.
    assertEquals(action, new ConfigCmdAction(
        ConfigScope.SERVICE, hdfsService.getId() + "",
        HdfsParams.TRUSTED_REALMS.getTemplateName(),
        HdfsParams.TRUSTED_REALMS.toConfigFileString(Arrays.asList("realm")),
        null /* version */));
  }

  @Test
  public void testCMConfigAction() {
    // Enable manage krb5.conf. Otherwise, the result won't contain trustedRealm
    createScmConfig(ScmParams.KRB_MANAGE_KRB5_CONF, true);

    CmdWorkCtx ctx = CmdWorkCtx
        .of(CommandUtils.createCommand(DbNull.INSTANCE, null), sdp, em);
    createScmConfig(ScmParams.KERBEROS_TRUSTED_REALMS, "");
    // A safety valve that already holds [domain_realm] text makes the helper add a warning naming
    // the KRB_DOMAIN and safety valve display names, after the config action.
    createScmConfig(ScmParams.KRB_OTHER_SAFETY_VALVE, DOMAIN_REALM);
    List<CmdAction> actions = CmPeerKerberosHelper.getCMConfigAction(
        initializeKerberosInfo("realm"), ctx);
    assertEquals(2, actions.size());
    assertCMConfigAction(actions.get(0));
    assertEquals(
        actions.get(1),
        new BasicCmdAction(I18n.t(
            CmPeerKerberosHelper.I18nKeys.DOMAIN_REALM_SAFETY_VALVE,
            ScmParams.KRB_DOMAIN.getDisplayName(),
            ScmParams.KRB_OTHER_SAFETY_VALVE.getDisplayName()),
            MessageType.WARNING));

    // Clear the safety valve and the trusted realms
    createScmConfig(ScmParams.KRB_OTHER_SAFETY_VALVE, "");
    createScmConfig(ScmParams.KERBEROS_TRUSTED_REALMS, "");

    actions = CmPeerKerberosHelper.getCMConfigAction(
        initializeKerberosInfo("realm"), ctx);
    // With the safety valve emptied, only the trusted-realm config action remains.
    assertEquals(actions.size(), 1);
    String trustedRealm = assertCMConfigAction(actions.get(0));

    // Set the realm which is already added
    createScmConfig(ScmParams.KERBEROS_TRUSTED_REALMS, trustedRealm);
    actions = CmPeerKerberosHelper.getCMConfigAction(
        initializeKerberosInfo("realm"), ctx);
    assertTrue(actions.isEmpty());

    // Realm matched but the domain doesn't match.
    KerberosTrustedRealms ktr = new KerberosTrustedRealms("realm", "abc.xyz.com:88",
        "abc.xyz.com:749", "d.com");
    createScmConfig(ScmParams.KERBEROS_TRUSTED_REALMS,
        KerberosTrustedRealms.toJson(ImmutableList.of(ktr)));
    actions = CmPeerKerberosHelper.getCMConfigAction(
        initializeKerberosInfo("realm"), ctx);
    assertTrue(actions.isEmpty());
    
    // Realm matched but the domain empty.
    ktr = new KerberosTrustedRealms("realm", "abc.xyz.com:88",
        "abc.xyz.com:749", null);
    createScmConfig(ScmParams.KERBEROS_TRUSTED_REALMS,
        KerberosTrustedRealms.toJson(ImmutableList.of(ktr)));
    actions = CmPeerKerberosHelper.getCMConfigAction(
        initializeKerberosInfo("realm"), ctx);
    // The same realm with a null domain does not suppress the action: the full entry, with the
    // source's domains, is proposed again.
    assertEquals(actions.size(), 1);
    assertCMConfigAction(actions.get(0));
    
    // Disable krb5.conf management
    createScmConfig(ScmParams.KRB_MANAGE_KRB5_CONF, false);
  }

  private String assertCMConfigAction(CmdAction action) {
    assertTrue(action instanceof ConfigCmdAction);
    // Expected entry: realm "realm", the source KDC host as its KDC, no admin server, and the two
    // domains comma-joined.
    ImmutableList<String> domain = ImmutableList.of("domain.com", ".domain.com");
    String trustedRealm = KerberosTrustedRealms
        .toJson(ImmutableList.of(new KerberosTrustedRealms("realm",
            "kdcHost", null, KerberosTrustedRealms.toCommaDelimited(domain))));
    assertEquals(action,
        new ConfigCmdAction(ConfigScope.CLUSTER, null/* scopeId */,
            ScmParams.KERBEROS_TRUSTED_REALMS.getTemplateName(), trustedRealm,
            null /* version */));
    
    // The JSON is returned so a caller can store it as the existing config and test the
    // already-trusted case.
    return trustedRealm;
  }
  
  @Test
  public void testOnFinish() {
    // Don't manage krb5.conf
    createScmConfig(ScmParams.KRB_MANAGE_KRB5_CONF, false);

    // Set the realm which is not added.
    createConfig(hdfsService, HdfsParams.TRUSTED_REALMS, new ArrayList<String>());

    createScmConfig(ScmParams.KERBEROS_TRUSTED_REALMS, "");

    InspectorOutput output = new InspectorOutput();
    // One host reports the realm missing from /etc/krb5.conf, which should produce full krb5.conf
    // guidance (onlyDomainRealm false).
    output.etcKrbConfMessages.add(MessageWithArgs.of(
        "message.inspector.etcKrbConf.trustedRealmNotFound", "realm"));

    testAndVerifyOnFinish(ImmutableList.of(output), false);

    output = new InspectorOutput();
    output.etcKrbConfMessages.add(MessageWithArgs.of(
        "message.inspector.etcKrbConf.trustedDomainMappingNotFound", "domain.com"));
    output.etcKrbConfMessages.add(MessageWithArgs.of(
        "message.inspector.etcKrbConf.trustedDomainMappingNotFound", ".domain.com"));

    // Only domain mappings are missing, so the expected guidance is limited to the [domain_realm]
    // section.
    testAndVerifyOnFinish(ImmutableList.of(output), true);
    
    InspectorOutput output1 = new InspectorOutput();
    output1.etcKrbConfMessages.add(MessageWithArgs.of(
        "message.inspector.etcKrbConf.trustedRealmNotFound", "realm"));
    
    InspectorOutput output2 = new InspectorOutput();
    output2.etcKrbConfMessages.add(MessageWithArgs.of(
        "message.inspector.etcKrbConf.trustedDomainMappingNotFound", "domain.com"));

    InspectorOutput output3 = new InspectorOutput();
    // Messages are gathered across all outputs: an empty output, one missing only a domain
    // mapping, and one missing the realm together still produce full guidance.
    testAndVerifyOnFinish(ImmutableList.of(output3, output2, output1), false);
  }

  private void testAndVerifyOnFinish(List<InspectorOutput> resultData, boolean onlyDomainRealm) {
    CmdWorkCtx ctx = CmdWorkCtx
        .of(CommandUtils.createCommand(DbNull.INSTANCE, null), sdp, em);

    // A spy lets getResultData be stubbed with prepared inspector outputs, while onFinish runs as
    // written.
    CmPeerKerberosCheckCmdWork cmdWork =
        spy(new CmPeerKerberosCheckCmdWork());

    when(cmdWork.getResultData(ctx)).thenReturn(resultData);
    cmdWork.sourceKerberosInfo = initializeKerberosInfo("realm");

    // No step record is passed; the outcome is read from the context under "kerberosCheckResult".
    cmdWork.onFinish(null /*stepRecord*/, ctx);
    String result = ctx.getResult("kerberosCheckResult");
    // Verify the result
    assertNotNull(result);

    CmdResultWithActions resultWithActions =
        new CmdResultWithActions(CmPeerKerberosHelper.generateKerberosCheckResult(
            cmdWork.sourceKerberosInfo, ctx, onlyDomainRealm));
    String expectedResult = CmdResultWithActions.toJson(resultWithActions);
    assertEquals(expectedResult, result);
  }

  @Test
  public void testDomainRealmOnFinish() {
    // HDFS already trusts "realm", so no DFS config action is expected in the result.
    createConfig(hdfsService, HdfsParams.TRUSTED_REALMS,
        ImmutableList.of("realm"));

    CmdWorkCtx ctx = CmdWorkCtx.of(
        CommandUtils.createCommand(DbNull.INSTANCE, null), sdp, em);
    CmPeerKerberosCheckCmdWork cmdWork = spy(new CmPeerKerberosCheckCmdWork());
    InspectorOutput output = new InspectorOutput();
    output.etcKrbConfMessages.add(MessageWithArgs.of(
        "message.inspector.etcKrbConf.trustedDomainRealmNotFound", "realm"));
    when(cmdWork.getResultData(ctx)).thenReturn(ImmutableList.of(output));
    cmdWork.sourceKerberosInfo = initializeKerberosInfo("realm");
    // With no source domains, the expected result is just two warnings: the inspector's message
    // and the peer domain_realm safety valve advice.
    cmdWork.sourceKerberosInfo.setDomain(null);

    cmdWork.onFinish(null /* stepRecord */, ctx);
    String result = ctx.getResult("kerberosCheckResult");

    // Verify the result
    assertNotNull(result);

    List<CmdAction> actions = Lists.newArrayList();
    // The inspector message is passed through translated, as a warning.
    actions.add(new BasicCmdAction(I18n.t(MessageWithArgs.of(
        "message.inspector.etcKrbConf.trustedDomainRealmNotFound", "realm")),
        MessageType.WARNING));
    actions.add(new BasicCmdAction(I18n.t(
        CmPeerKerberosHelper.I18nKeys.PEER_DOMAIN_REALM_SAFETY_VALVE,
        ScmParams.KRB_DOMAIN.getDisplayName(),
        ScmParams.KRB_OTHER_SAFETY_VALVE.getDisplayName()),
        MessageType.WARNING));
    CmdResultWithActions resultWithActions =
        new CmdResultWithActions(actions);
    String expectedResult = CmdResultWithActions.toJson(resultWithActions);
    assertEquals(expectedResult, result);
  }

  @Test
  public void testI18nKeys() {
    I18nKeyTestHelper.test(CmPeerKerberosHelper.I18nKeys.values());
  }

  /**
   * The returned realm, the KDC "kdcHost" and the two domains are the values that DOMAIN_REALM,
   * REALMS and assertCMConfigAction expect.
   */
  private ApiKerberosInfo initializeKerberosInfo(String realm) {
    ApiKerberosInfo kerberosInfo = new ApiKerberosInfo(true);
    kerberosInfo.setKdcHost("kdcHost");
    kerberosInfo.setKdcType("MIT KDC");
    kerberosInfo.setKerberosRealm(realm);
    ImmutableList<String> domain = ImmutableList.of("domain.com", ".domain.com");
    kerberosInfo.setDomain(domain);
    return kerberosInfo;
  }
}
