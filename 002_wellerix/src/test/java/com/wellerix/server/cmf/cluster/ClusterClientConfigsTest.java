/*
 * Tests the krb5.conf that the cluster's client config handler builds, using mocked entities from
 * MockBaseTest. populateCluster sets up a cluster whose HDFS service uses Kerberos authentication,
 * plus SCM settings for realm FOO.COM, its KDC host, domains, two safety valves, krb5 management
 * and one trusted realm BAR.COM. The generation tests build the client config zip, unzip it and
 * compare the krb-conf/krb5.conf entry with an exact expected text; the other tests check only
 * isCreateClientConfigAvailable. populateCluster runs before every test and sets these SCM values
 * again.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ClusterClientConfigHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Ensures that the request to configure KRB5_CONF file goes to the correct place.
 */
public class ClusterClientConfigsTest extends MockBaseTest {
  private DbCluster cluster;
  private DbService hdfs;
  
  @Before
  public void populateCluster() {
    // Tests that need their own cluster use id 2 and new names alongside this one.
    cluster = createCluster(1L, "cluster1", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    hdfs = createService(1L, "hdfs1", "HDFS", cluster);
    // Kerberos on HDFS makes this a secure cluster; the krb5.conf body is built from the SCM
    // values set next.
    createConfig(hdfs, (ParamSpec) SecurityParams.SECURE_AUTHENTICATION, 
        Authentication.AUTHENTICATION_TYPES.kerberos.name());
    createScmConfig(ScmParams.SECURITY_REALM, "FOO.COM");
    createScmConfig((ParamSpec) ScmParams.KDC_HOST, "foo.host.com");
    // In the expected text the first entry gives default_domain = test.com, and each entry gets
    // its own domain_realm line mapped to FOO.COM.
    createScmConfig((ParamSpec) ScmParams.KRB_DOMAIN, ImmutableList.of("test.com",".test.com"));
    createScmConfig((ParamSpec) ScmParams.KRB_REALMS_SAFETY_VALVE, "krb_realms_safety_text");
    // This text shows up as the last part of the file, after [domain_realm], with no trailing
    // newline.
    createScmConfig((ParamSpec) ScmParams.KRB_OTHER_SAFETY_VALVE, "[other_section]\nkrb_other_safety_text");
    createScmConfig((ParamSpec) ScmParams.KRB_MANAGE_KRB5_CONF, true);
    // One trusted realm in JSON: with adminHost null, its host fills both kdc and admin_server for
    // BAR.COM, and the comma-separated domain gives default_domain = bar.com plus two domain_realm
    // lines.
    createScmConfig((ParamSpec) ScmParams.KERBEROS_TRUSTED_REALMS, "[{\"adminHost\":null,\"domain\":\"bar.com, .bar.com\",\"host\":\"bar.host.com\",\"realm\":\"BAR.COM\"}]");

  }

  @Test
  public void testConfigGenerateConfig() throws Exception {
    // Built with File, so the expected archive key uses the platform's path separator.
    String krbPath = new File("krb-conf", "krb5.conf").getPath();

    // Make the call. Ensure correctness of the output.
    ClusterClientConfigHandler clientConfigHandler =
        sdp.getServiceHandlerRegistry().get(cluster).getClientConfigHandler();

    Assert.assertTrue(clientConfigHandler.isCreateClientConfigAvailable(em, cluster));
    // The handler returns the zip as bytes; unzip maps each entry path to its contents as a
    // string.
    byte[] configBytes = clientConfigHandler.buildClientConfig(cluster);
    Map<String, String> archive = ZipUtil.unzip(configBytes);
    Assert.assertTrue(archive.containsKey(krbPath));
    String fileText = archive.get(krbPath);

    // Fixed [libdefaults] values come first; in [realms] the realms safety valve text goes inside
    // the FOO.COM block before its closing brace, and the trusted realm follows as its own block.
    String expectedText =
        "[libdefaults]\n" +
        "default_realm = FOO.COM\n" +
        "dns_lookup_kdc = false\n" +
        "dns_lookup_realm = false\n" +
        "ticket_lifetime = 86400\n" +
        "renew_lifetime = 604800\n" +
        "forwardable = true\n" +
        "default_tgs_enctypes = rc4-hmac\n" +
        "default_tkt_enctypes = rc4-hmac\n" +
        "permitted_enctypes = rc4-hmac\n" +
        "udp_preference_limit = 1\n" +
        "kdc_timeout = 3000\n" +
        "[realms]\n" +
        "FOO.COM = {\n" +
        "kdc = foo.host.com\n" +
        "admin_server = foo.host.com\n" +
        "default_domain = test.com" +
        "\n" + "krb_realms_safety_text\n" + "}\n" +
        "BAR.COM = {\n" +
        "kdc = bar.host.com\n" +
        "admin_server = bar.host.com\n" +
        "default_domain = bar.com\n" +
        "}\n" +
        "[domain_realm]\n" +
        "test.com = FOO.COM\n" +
        ".test.com = FOO.COM\n" +
        "bar.com = BAR.COM\n" +
        ".bar.com = BAR.COM\n" +
        "[other_section]\n" +
        "krb_other_safety_text";
    Assert.assertEquals(expectedText, fileText);

  }

  @Test
  public void testConfigGenerateConfigSafetyValve() throws Exception {
    // A safety valve that carries its own [domain_realm] section takes the place of the generated
    // mappings: the expected text lists only the foo.com lines, without the test.com and bar.com
    // lines of the first test.
    createScmConfig((ParamSpec) ScmParams.KRB_OTHER_SAFETY_VALVE,
        "[domain_realm]\nfoo.com = FOO.COM\n.foo.com = FOO.COM\n" +
            "[other_section]\nkrb_other_safety_text");
    String krbPath = new File("krb-conf", "krb5.conf").getPath();

    ClusterClientConfigHandler clientConfigHandler =
        sdp.getServiceHandlerRegistry().get(cluster).getClientConfigHandler();

    Assert.assertTrue(clientConfigHandler.isCreateClientConfigAvailable(em, cluster));

    byte[] configBytes = clientConfigHandler.buildClientConfig(cluster);
    Map<String, String> archive = ZipUtil.unzip(configBytes);
    Assert.assertTrue(archive.containsKey(krbPath));
    String fileText = archive.get(krbPath);

    String expectedText =
        "[libdefaults]\n" +
            "default_realm = FOO.COM\n" +
            "dns_lookup_kdc = false\n" +
            "dns_lookup_realm = false\n" +
            "ticket_lifetime = 86400\n" +
            "renew_lifetime = 604800\n" +
            "forwardable = true\n" +
            "default_tgs_enctypes = rc4-hmac\n" +
            "default_tkt_enctypes = rc4-hmac\n" +
            "permitted_enctypes = rc4-hmac\n" +
            "udp_preference_limit = 1\n" +
            "kdc_timeout = 3000\n" +
            "[realms]\n" +
            "FOO.COM = {\n" +
            "kdc = foo.host.com\n" +
            "admin_server = foo.host.com\n" +
            "default_domain = test.com" +
            "\n" + "krb_realms_safety_text\n" + "}\n" +
            "BAR.COM = {\n" +
            "kdc = bar.host.com\n" +
            "admin_server = bar.host.com\n" +
            "default_domain = bar.com\n" +
            "}\n" +
            "[domain_realm]\n" +
            "foo.com = FOO.COM\n" +
            ".foo.com = FOO.COM\n" +
            "[other_section]\n" +
            "krb_other_safety_text";
    Assert.assertEquals(expectedText, fileText);

    // Cleanup - for the other tests, make sure the safety valve doesn't contain foo.com.
    createScmConfig((ParamSpec) ScmParams.KRB_OTHER_SAFETY_VALVE,
        "[other_section]\nkrb_other_safety_text");
  }

  @Test
  public void testConfigAvailableCdh4() {
    // With the SCM settings from populateCluster, krb5 management included, a second Kerberos
    // cluster on the oldest supported release can still create client configs.
    cluster = createCluster(2L, "cluster2", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    hdfs = createService(2L, "hdfs2", "HDFS", cluster);
    createConfig(hdfs, (ParamSpec) SecurityParams.SECURE_AUTHENTICATION, 
        Authentication.AUTHENTICATION_TYPES.kerberos.name());
    Assert.assertTrue(sdp.getServiceHandlerRegistry().get(cluster).getClientConfigHandler().
        isCreateClientConfigAvailable(em, cluster));
  }

  @Test
  public void testConfigAvailableNoServicesKerb() {
    // This HDFS service has no Kerberos setting, yet creation is still expected to be available,
    // so availability does not need a secure service.
    cluster = createCluster(2L, "cluster2", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    hdfs = createService(2L, "hdfs2", "HDFS", cluster);
    Assert.assertTrue(sdp.getServiceHandlerRegistry().get(cluster).getClientConfigHandler()
        .isCreateClientConfigAvailable(em, cluster));
  }

  @Test
  public void testNotAvailableWhenKrb5NotManaged() {
    // Turning krb5 management off is the only difference from the previous test and makes creation
    // unavailable; populateCluster sets it back to true before the next test.
    createScmConfig((ParamSpec) ScmParams.KRB_MANAGE_KRB5_CONF, false);
    cluster = createCluster(2L, "cluster2", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    hdfs = createService(2L, "hdfs2", "HDFS", cluster);

    Assert.assertFalse(
        sdp.getServiceHandlerRegistry().get(cluster).getClientConfigHandler()
            .isCreateClientConfigAvailable(em, cluster));
  }
}
