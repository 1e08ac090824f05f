/*
 * Integration tests of DescriptorController against the database that BaseTest provides. A
 * one-time setup creates a cluster, a host, one ZooKeeper service with two server roles, and two
 * Impala services with one statestore role each. It also stores JMX and web-server credential
 * configs for those roles. The fragment test walks the hash exchange of getFragmentJson and checks
 * that the full descriptor parses both as JSON and as plaintext. The credential tests open a
 * CmfEntityManager with beginForRollbackAndReadonly, collect per-role credential maps through the
 * controller and close the manager in finally.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.DescriptorMessages;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.wellerix.server.web.common.NonHtmlTextView;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.joda.time.Instant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class DescriptorControllerTest extends BaseTest {
  /**
   * These are the expected JMX user and password values; the assertions only require that the
   * returned strings contain them.
   */
  private static final String ZK_SERVER1_JMX_AUTH_USER = "controlRole-1";
  private static final String ZK_SERVER1_JMX_AUTH_USER_PASSWD = "controlPasswd-1";
  private static final String ZK_SERVER2_JMX_AUTH_USER = "controlRole-2";
  private static final String ZK_SERVER2_JMX_AUTH_USER_PASSWD = "controlPasswd-2";
  
  private static DescriptorFactory factory;

  /**
   * JUnit makes a new instance for each test method, so each test gets a fresh controller, which
   * setupDescriptorController wires before it runs.
   */
  private DescriptorController dc = new DescriptorController();

  @BeforeClass
  public static void setupCluster() {
    CsdRegistry csdRegistry = mock(CsdRegistry.class);
    // getInstalledCsds is the only registry call stubbed; any other call on this mock returns
    // Mockito defaults.
    when(csdRegistry.getInstalledCsds()).thenReturn(ImmutableList.of());
    factory =
        new DescriptorFactory(BaseTest.shr, csdRegistry, fm);
    // The cluster, host and services are created before the roles, which refer to them by host id
    // and service name.
    TestUtils.createCluster(BaseTest.emf, BaseTest.sdp, "cluster-1", 5L);
    TestUtils.createHost(BaseTest.emf, BaseTest.sdp, "h1-id", "h1", "1.1.1.1");
    TestUtils.createService(BaseTest.emf, BaseTest.sdp, "zk", "ZOOKEEPER");
    TestUtils.createRole(BaseTest.emf, BaseTest.sdp, "zk_server_1",
        "zk", "h1-id", ZooKeeperServiceHandler.RoleNames.SERVER.name());
    TestUtils.createRole(BaseTest.emf, BaseTest.sdp, "zk_server_2",
        "zk", "h1-id", ZooKeeperServiceHandler.RoleNames.SERVER.name());

    TestUtils.createService(BaseTest.emf, BaseTest.sdp, "impala-1", "IMPALA");
    TestUtils.createService(BaseTest.emf, BaseTest.sdp, "impala-2", "IMPALA");
    TestUtils.createRole(BaseTest.emf, BaseTest.sdp, "statestore-1",
        "impala-1", "h1-id", ImpalaServiceHandler.RoleNames.STATESTORE.name());
    TestUtils.createRole(BaseTest.emf, BaseTest.sdp, "statestore-2",
        "impala-2", "h1-id", ImpalaServiceHandler.RoleNames.STATESTORE.name());

    // Configure zk_server_1 to enable JMX with authentication
    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        ZooKeeperParams.ENABLE_JMX_AGENT.getTemplateName(), "true",
        "zk", "zk_server_1");
    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        ZooKeeperParams.ENABLE_JMX_AUTHENTICATION.getTemplateName(), "true",
        "zk", "zk_server_1");

    // Configure zk_server_2 to enable JMX with authentication and TLS
    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        ZooKeeperParams.ENABLE_JMX_AGENT.getTemplateName(), "true",
        "zk", "zk_server_2");
    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        ZooKeeperParams.ENABLE_JMX_AUTHENTICATION.getTemplateName(), "true",
        "zk", "zk_server_2");
    // Only zk_server_2 gets the TLS flag, which is why jmx_tls_enabled is expected for it and must
    // be missing for zk_server_1.
    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        ZooKeeperParams.JMX_TLS_ENABLED.getTemplateName(), "true",
        "zk", "zk_server_2");

    // Credentials are set per role, so each server must get back its own user and password rather
    // than a shared pair.
    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER.getTemplateName(),
        ZK_SERVER1_JMX_AUTH_USER, "zk", "zk_server_1");
    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER_PASSWORD.getTemplateName(),
        ZK_SERVER1_JMX_AUTH_USER_PASSWD, "zk", "zk_server_1");

    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER.getTemplateName(),
        ZK_SERVER2_JMX_AUTH_USER, "zk", "zk_server_2");
    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER_PASSWORD.getTemplateName(),
        ZK_SERVER2_JMX_AUTH_USER_PASSWD, "zk", "zk_server_2");

    // Each statestore role gets a web-server user and password, which testGetImpalaAuthCredentials
    // reads back under the role's name.
    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        "webserver_htpassword_user",
         "user-1",
        "impala-2", "statestore-1");
    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        "webserver_htpassword_password",
         "password-1",
        "impala-1", "statestore-1");

    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        "webserver_htpassword_user",
         "user-2",
        "impala-2", "statestore-2");
    TestUtils.createConfig(BaseTest.emf, BaseTest.sdp,
        "webserver_htpassword_password",
         "password-2",
        "impala-2", "statestore-2");
  }

  @Before
  public void setupDescriptorController() {
    // descriptorFactory and store are assigned after initialize, so the shared factory and the
    // test store are the values in place when a test runs.
    dc.initialize(BaseTest.emf, BaseTest.sdp, BaseTest.cp);
    dc.descriptorFactory = factory;
    dc.store = BaseTest.sdp.getScmParamTrackerStore();
  }

  @Test
  public void testGetMethods() throws Exception {
    // With a null hash, the response must parse as a FragmentAndHash whose name, fragment and hash
    // are all present.
    NonHtmlTextView view = (NonHtmlTextView)dc.getFragmentJson(
        AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR.fragmentName, null);
    AbstractDescriptorFragment.FragmentAndHash fah1 = getFragmentAndHash(view.getData());
    assertNotNull(fah1);

    assertEquals(AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR.fragmentName,
        fah1.getFragmentName());
    assertNotNull(fah1.getFragment());
    assertNotNull(fah1.getFragmentHash());
    
    // Sending back the hash just received yields only the DESCRIPTOR_HASHES_MATCHED message
    // instead of the fragment.
    view = (NonHtmlTextView)dc.getFragmentJson(
        AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR.fragmentName, fah1.getFragmentHash());
    assertEquals(DescriptorMessages.DESCRIPTOR_HASHES_MATCHED.getMsg(), view.getData());
    
    // A hash that does not match returns the full fragment again, and its hash must equal the
    // first one because nothing changed in between.
    view = (NonHtmlTextView)dc.getFragmentJson(
        AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR.fragmentName, "baaaad_hash");
    AbstractDescriptorFragment.FragmentAndHash fah2 = getFragmentAndHash(view.getData());
    assertEquals(fah1.getFragmentHash(), fah2.getFragmentHash());

    // Both descriptor calls take the current time in milliseconds; the test only checks that each
    // body parses into an ScmDescriptor.
    view = (NonHtmlTextView)dc.getConfigDescriptorJson(new Instant().getMillis());
    ScmDescriptor cd = getScmDescriptor(view.getData());
    assertNotNull(cd);

    view = (NonHtmlTextView)dc.getConfigDescriptorPlaintext(new Instant().getMillis());
    cd = getScmDescriptor(view.getData());
    assertNotNull(cd);
  }

  @Test
  public void testGetZkServerJmxAuthCredentials() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(BaseTest.emf);
    // The manager is closed in finally so that a failing call still releases it; the assertions
    // then run on the map it returned.
    cmfEM.beginForRollbackAndReadonly();
    Map<String, Map<String, String>> jmxAuthCredentials;
    try {
      jmxAuthCredentials = dc.getZkJmxAuthCredentials(cmfEM);
    } finally {
      cmfEM.close();
    }

    assertNotNull(jmxAuthCredentials);
    // There is one entry per ZooKeeper server role created in setupCluster, keyed by role name.
    assertEquals(2, jmxAuthCredentials.size());

    Map<String, String> zk1Credentials = jmxAuthCredentials.get("zk_server_1");
    assertNotNull(zk1Credentials);
    Map<String, String> zk2Credentials = jmxAuthCredentials.get("zk_server_2");
    assertNotNull(zk2Credentials);

    String zk1UserName = zk1Credentials.get("jmx_passwd_file_readwrite_user");
    assertNotNull(zk1UserName);
    assertTrue(zk1UserName.contains(ZK_SERVER1_JMX_AUTH_USER));
    String zk1UserPasswd = zk1Credentials.get(
        "jmx_passwd_file_readwrite_user_password");
    assertNotNull(zk1UserPasswd);
    assertTrue(zk1UserPasswd.contains(ZK_SERVER1_JMX_AUTH_USER_PASSWD));
    // zk_server_1 never had JMX TLS configured, so the key must be absent, not present with a
    // false value.
    assertFalse(zk1Credentials.containsKey("jmx_tls_enabled"));

    String zk2UserName = zk2Credentials.get("jmx_passwd_file_readwrite_user");
    assertNotNull(zk2UserName);
    assertTrue(zk2UserName.contains(ZK_SERVER2_JMX_AUTH_USER));
    String zk2UserPasswd = zk2Credentials.get(
        "jmx_passwd_file_readwrite_user_password");
    assertNotNull(zk2UserPasswd);
    assertTrue(zk2UserPasswd.contains(ZK_SERVER2_JMX_AUTH_USER_PASSWD));
    String zk2TlsEnabled = zk2Credentials.get("jmx_tls_enabled");
    assertNotNull(zk2TlsEnabled);
    // The TLS flag comes back as the string form of Boolean.TRUE, matching the "true" stored in
    // setupCluster.
    assertEquals(zk2TlsEnabled, Boolean.TRUE.toString());
  }

  @Test
  public void testGetImpalaAuthCredentials() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(BaseTest.emf);
    cmfEM.beginForRollbackAndReadonly();
    Map<String, Map<String, String>> authCredentials;
    try {
      authCredentials = dc.getImpalaAuthCredentials(cmfEM);
    } finally {
      cmfEM.close();
    }

    assertNotNull(authCredentials);
    // There is one entry per statestore role, keyed by role name, with the user and password
    // stored for that role.
    assertEquals(2, authCredentials.size());

    Map<String, String> credentials1 = authCredentials.get("statestore-1");
    assertNotNull(credentials1);
    Map<String, String> credentials2 = authCredentials.get("statestore-2");
    assertNotNull(credentials2);

    assertEquals("user-1", credentials1.get("webserver_htpassword_user"));
    assertEquals("password-1", credentials1.get("webserver_htpassword_password"));
    assertEquals("user-2", credentials2.get("webserver_htpassword_user"));
    assertEquals("password-2", credentials2.get("webserver_htpassword_password"));
  }

  /**
   * Parses a view's text body with JsonUtil2 into the requested type, so a malformed response
   * fails the test there.
   */
  private AbstractDescriptorFragment.FragmentAndHash getFragmentAndHash(String data) {
    return JsonUtil2.valueFromString(AbstractDescriptorFragment.FragmentAndHash.class, data);
  }
  
  private ScmDescriptor getScmDescriptor(String data) {
    return JsonUtil2.valueFromString(ScmDescriptor.class, data);
  }
}
