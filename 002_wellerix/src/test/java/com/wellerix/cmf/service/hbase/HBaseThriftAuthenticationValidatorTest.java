package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests {@link HBaseThriftAuthenticationValidator}
 */
public class HBaseThriftAuthenticationValidatorTest extends MockBaseTest {

  private MockTestCluster cluster;

  private static final Set<MessageWithArgs> EMPTY_SET = Collections.emptySet();

  /**
   * Builds a four-host cluster with one Thrift server role on each host, so SSL can be set per
   * role and a single host can be left out. Tests that only touch service-level settings still get
   * all four Thrift roles.
   */
  private void setupCluster(Release release) {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(release)
        .hostCount(4)
        .services("YARN", "HDFS", "HBASE")
        .roles("yarn1", "host1", MockTestCluster.RM_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.DN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT)
        .roles("hbase1", "host1", MockTestCluster.RS_RT)
        .roles("hbase1", "host2", MockTestCluster.RS_RT)
        .roles("hbase1", "host3", MockTestCluster.RS_RT)
        .roles("hbase1", "host4", MockTestCluster.RS_RT)
        .roles("hbase1", "host1", MockTestCluster.HBTS_RT)
        .roles("hbase1", "host2", MockTestCluster.HBTS_RT)
        .roles("hbase1", "host3", MockTestCluster.HBTS_RT)
        .roles("hbase1", "host4", MockTestCluster.HBTS_RT)
        .build();
  }

  private void enableHBaseSecureAuthorization(boolean enable) {
    DbService service = cluster.getService("hbase1");
    createConfig(service, HbaseParams.HBASE_SECURE_AUTHORIZATION, enable);
  }

  private void enableHBaseThriftHTTP(boolean enable) {
    DbService service = cluster.getService("hbase1");
    createConfig(service, HbaseParams.HBASE_THRIFTSERVER_HTTP, enable);
  }

  private void setHBaseThriftSecureAuthentication(String qop) {
    DbService service = cluster.getService("hbase1");
    createConfig(service, HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION, qop);
  }

  private void enableHBaseThriftProxyUser(boolean enable) {
    DbService service = cluster.getService("hbase1");
    createConfig(service, HbaseParams.HBASE_THRIFTSERVER_SUPPORT_PROXYUSER, enable);
  }

  private void enableHBaseThriftSSL(String host, boolean enable) {
    DbRole role = cluster.getRole("hbase1", host, MockTestCluster.HBTS_RT);
    createConfig(role, HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE, enable);
  }

  private void enableHBaseThriftSSLOnRoleGroup(boolean enable) {
    DbService service = cluster.getService("hbase1");
    DbRoleConfigGroup baseRcg = service.getBaseRoleConfigGroup(MockTestCluster.HBTS_RT);
    createConfig(baseRcg, HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE, enable);
  }

  /**
   * Validates from the Thrift server role on host1. A warning in a test therefore has to come from
   * host1's own settings or from service-level settings.
   */
  private void testValidation(Set<MessageWithArgs> expectedChecks,
      Set<MessageWithArgs> expectedWarnings,
      Set<MessageWithArgs> expectedErrors) {
    testValidation(true, expectedChecks, expectedWarnings, expectedErrors);
  }

  /**
   * When onRole is true, validation runs on the host1 Thrift server role. When it is false, it
   * runs on the service with the base Thrift server config group, which is how settings made only
   * on the role group are checked.
   */
  private void testValidation(boolean onRole,
      Set<MessageWithArgs> expectedChecks,
      Set<MessageWithArgs> expectedWarnings,
      Set<MessageWithArgs> expectedErrors) {
    ValidationContext vc;
    if (onRole) {
      DbRole role = cluster.getRole("hbase1", "host1", MockTestCluster.HBTS_RT);
      vc = ValidationContext.of(role);
    } else {
      DbService service = cluster.getService("hbase1");
      DbRoleConfigGroup baseRcg = service.getBaseRoleConfigGroup(MockTestCluster.HBTS_RT);
      vc = ValidationContext.of(service, baseRcg);
    }

    // The validator is checked for suppressibility and for its notification id before any
    // validation is run. Renaming the producer id fails every test in this class, even the ones
    // that expect no messages.
    Validator validator = new HBaseThriftAuthenticationValidator();
    Assert.assertTrue("Validator should be suppressable", validator.isSuppressible());
    Assert.assertEquals("Wrong validator", "hbase_kerberos_secure_thrift_validator",
        validator.getNotificationProducerId());

    // A fresh validator instance is passed here. It is not the one asserted above, so the two
    // checks do not share any state.
    TestUtils.verifyValidations(vc,
        new HBaseThriftAuthenticationValidator(),
        shr, expectedChecks, expectedWarnings, expectedErrors);
  }

  @Test
  public void testDefault() {
    // With no settings changed, the validator must raise nothing at all, not even a check message.
    setupCluster(CdhReleases.CDH5_11_0);
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  // Test 1: hbase.thrift.security.qop in {auth, auth-int, auth-conf} -> valid
  @Test
  public void testHBaseSecureAuthorizationEnabledAndQOPAuthConf() {
    // Secure authorization is on and the QOP is any value other than none. This is the passing
    // counterpart to the QOP none case below.
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    setHBaseThriftSecureAuthentication("auth-conf");
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  @Test
  public void testHBaseSecureAuthorizationEnabledAndQOPAuth() {
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    setHBaseThriftSecureAuthentication("auth");
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  @Test
  public void testHBaseSecureAuthorizationEnabledAndQOPAuthInt() {
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    setHBaseThriftSecureAuthentication("auth-int");
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  // Test 2: hbase.thrift.security.qop not set (none) -> invalid
  @Test
  public void testHBaseSecureAuthorizationEnabledAndQOPNone() {
    // The QOP value none with secure authorization on gives one warning. Its arguments are the QOP
    // display name followed by "auth-conf" and "auth-int", in that order, and any other order or
    // set of arguments fails the match.
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    setHBaseThriftSecureAuthentication("none");
    Set<MessageWithArgs> warnings =
        ImmutableSet.of(
               MessageWithArgs.of(
                   HBaseThriftAuthenticationValidator.I18nKeys.SECURE_THRIFT_AUTH_MUST_SET_QOP.getKey(),
                   HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION.getDisplayName(),
                   "auth-conf", "auth-int"));
    testValidation(EMPTY_SET, // Checks
        warnings, // Warnings
        EMPTY_SET); // Errors
  }

  // Test 3: security-authorization set to false -> valid
  @Test
  public void testHBaseSecureAuthorizationDisabledAndQOPNotNone() {
    // Secure authorization off makes the QOP setting irrelevant, so nothing is reported.
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(false);
    setHBaseThriftSecureAuthentication("auth-conf");
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  // Test 4.1: security-authorization enabled, thrift over HTTP enabled
  //   qop is something other than none or auth, and the HTTP SSL is turned
  // on for all hosts -> valid
  @Test
  public void testHBaseSecureAuthorizationEnabledAndThriftHTTPEnabledAndQOPAuthConfAddHTTPSSLEnabled() {
    // Every Thrift role gets SSL enabled here, so the host1 role used for validation has SSL
    // enabled.
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    setHBaseThriftSecureAuthentication("auth-conf");
    enableHBaseThriftHTTP(true);
    enableHBaseThriftSSL("host1", true);
    enableHBaseThriftSSL("host2", true);
    enableHBaseThriftSSL("host3", true);
    enableHBaseThriftSSL("host4", true);
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  // Test 4.2: security-authorization enabled, thrift over HTTP enabled
  //   qop is something other than none or auth, and the HTTP SSL is turned
  // off for all roles -> valid
  @Test
  public void testHBaseSecureAuthorizationEnabledAndThriftHTTPEnabledAndQOPAuthConfAddHTTPSSLDisabled() {
    // Proxy user is never enabled in this test, so SSL being off on every role gives no warning.
    // The SSL warning is only expected together with proxy user.
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    setHBaseThriftSecureAuthentication("auth-conf");
    enableHBaseThriftHTTP(true);
    enableHBaseThriftSSL("host1", false);
    enableHBaseThriftSSL("host2", false);
    enableHBaseThriftSSL("host3", false);
    enableHBaseThriftSSL("host4", false);
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  // Test 5.1: security-authorization enabled, thrift over HTTP enabled
  //   qop is not set; thrift proxyuser enabled, and the HTTP SSL is set on
  // the role -> valid
  @Test
  public void testHBaseSecureAuthorizationEnabledAndThriftHTTPEnabledAndProxyAndHTTPSSLSetOnROle() {
    // No QOP is set here. Proxy user plus HTTP plus SSL on all roles passes without any QOP value.
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    enableHBaseThriftProxyUser(true);
    enableHBaseThriftHTTP(true);
    enableHBaseThriftSSL("host1", true);
    enableHBaseThriftSSL("host2", true);
    enableHBaseThriftSSL("host3", true);
    enableHBaseThriftSSL("host4", true);
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  // Test 5.2: security-authorization enabled, thrift over HTTP enabled
  //   qop is not set; thrift proxyuser enabled, and the HTTP SSL is not set on
  // the role -> warning
  @Test
  public void testHBaseSecureAuthorizationEnabledAndThriftHTTPEnabledAndProxyAndHTTPSSLNotSetOnROle() {
    // Only host1 has SSL off. Because validation runs on the host1 role, this single role is
    // enough to raise the warning.
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    enableHBaseThriftProxyUser(true);
    enableHBaseThriftHTTP(true);
    enableHBaseThriftSSL("host1", false);
    enableHBaseThriftSSL("host2", true);
    enableHBaseThriftSSL("host3", true);
    enableHBaseThriftSSL("host4", true);
    // The warning arguments are the SSL, HTTP and proxy-user display names, in that order.
    Set<MessageWithArgs> warnings =
        ImmutableSet.of(
            MessageWithArgs.of(
                HBaseThriftAuthenticationValidator.I18nKeys.REQUIRE_SECURE_THRIFT_AUTH_SSL.getKey(),
                HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE.getDisplayName(),
                HbaseParams.HBASE_THRIFTSERVER_HTTP.getDisplayName(),
                HbaseParams.HBASE_THRIFTSERVER_SUPPORT_PROXYUSER.getDisplayName()));
    testValidation(EMPTY_SET, // Checks
        warnings, // Warnings
        EMPTY_SET); // Errors
  }


  // Test 6: security-authorization enabled, thrift over HTTP disabled
  //   qop is set and proxyuser enabled -> invalid
  @Test
  public void testHBaseSecureAuthorizationEnabledAndThriftHTTPDisabledAndProxyUserEnabled() {
    // Proxy user with HTTP turned off gives the HTTP-required warning. This happens even though
    // the QOP is auth-conf.
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    setHBaseThriftSecureAuthentication("auth-conf");
    enableHBaseThriftHTTP(false);
    enableHBaseThriftProxyUser(true);
    // The HTTP display name comes before the proxy-user display name in this warning's arguments.
    Set<MessageWithArgs> warnings =
        ImmutableSet.of(
            MessageWithArgs.of(
                HBaseThriftAuthenticationValidator.I18nKeys.HTTP_SERVER_REQUIRED.getKey(),
                HbaseParams.HBASE_THRIFTSERVER_HTTP.getDisplayName(),
                HbaseParams.HBASE_THRIFTSERVER_SUPPORT_PROXYUSER.getDisplayName()));
    testValidation(EMPTY_SET, // Checks
        warnings, // Warnings
        EMPTY_SET); // Errors
  }


  // Test 7.1: security-authorization enabled, thrift over HTTP enabled
  //   qop is something other than none or auth, and the HTTP SSL is turned
  // on for all hosts -> valid
  @Test
  public void testHBaseSecureAuthorizationEnabledAndThriftHTTPEnabledAndQOPAuthConfAndHTTPSSLEnabled() {
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    setHBaseThriftSecureAuthentication("auth-conf");
    enableHBaseThriftHTTP(true);
    enableHBaseThriftSSL("host1", true);
    enableHBaseThriftSSL("host2", true);
    enableHBaseThriftSSL("host3", true);
    enableHBaseThriftSSL("host4", true);
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  // Test 7.2: security-authorization enabled, thrift over HTTP enabled
  //   Thrift proxyuser is enabled, and the HTTP SSL is set to false via base
  //   role group -> Warning
  @Test
  public void testHBaseSecureAuthorizationEnabledAndThriftHTTPEnabledAndProxyAndOneHTTPSSLDisabledOnRoleGroup() {
    // SSL is turned off only on the base role config group and no role overrides it. Validation
    // runs at the group level (onRole false), so the warning comes from the group value.
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    enableHBaseThriftProxyUser(true);
    enableHBaseThriftHTTP(true);
    enableHBaseThriftSSLOnRoleGroup(false);
    Set<MessageWithArgs> warnings =
        ImmutableSet.of(MessageWithArgs.of(
            HBaseThriftAuthenticationValidator.I18nKeys.REQUIRE_SECURE_THRIFT_AUTH_SSL.getKey(),
            HbaseParams.HBASE_THRIFTSERVER_HTTP_SSL_ENABLE.getDisplayName(),
            HbaseParams.HBASE_THRIFTSERVER_HTTP.getDisplayName(),
            HbaseParams.HBASE_THRIFTSERVER_SUPPORT_PROXYUSER.getDisplayName()));
    testValidation(false, // onRole
        EMPTY_SET, // Checks
        warnings, // Warnings
        EMPTY_SET); // Errors
  }

  // Test 7.3: security-authorization enabled, thrift over HTTP enabled
  //   Thrift proxyuser is enabled, and the HTTP SSL is set via base
  //   role group to true -> Valid
  @Test
  public void testHBaseSecureAuthorizationEnabledAndThriftHTTPEnabledAndProxyAndOneHTTPSSLEnabledOnRoleGroup() {
    // Same setup as the previous test, except SSL is true on the base group, so validating at the
    // group level reports nothing.
    setupCluster(CdhReleases.CDH5_11_0);
    enableHBaseSecureAuthorization(true);
    enableHBaseThriftProxyUser(true);
    enableHBaseThriftHTTP(true);
    enableHBaseThriftSSLOnRoleGroup(true);
    testValidation(false, // onRole
        EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  // Test 8: hbase.thrift.security.qop=auth-* not supported
  @Test
  public void testHBaseQOPUnsupported() {
    // On this older release, turning secure authorization on with no QOP set gives no QOP warning,
    // unlike the QOP none case on the newer release.
    setupCluster(CdhReleases.CDH5_1_0);
    enableHBaseSecureAuthorization(true);
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  // Test 9: hbase.thrift.HTTP, proxy user and thrift SSL not configurable
  //  -> valid
  @Test
  public void testHBaseHTTPAndProxyAndSSLUnsupportedAndQOPAuthConf() {
    // On this release every non-none QOP value passes. None of the HTTP, proxy-user or SSL
    // settings are made here.
    setupCluster(CdhReleases.CDH5_3_0);
    enableHBaseSecureAuthorization(true);
    setHBaseThriftSecureAuthentication("auth-conf");
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  @Test
  public void testHBaseHTTPAndProxyAndSSLUnsupportedAndQOPAuth() {
    setupCluster(CdhReleases.CDH5_3_0);
    enableHBaseSecureAuthorization(true);
    setHBaseThriftSecureAuthentication("auth");
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }

  @Test
  public void testHBaseHTTPAndProxyAndSSLUnsupportedAndQOPAuthInt() {
    setupCluster(CdhReleases.CDH5_3_0);
    enableHBaseSecureAuthorization(true);
    setHBaseThriftSecureAuthentication("auth-int");
    testValidation(EMPTY_SET, // Checks
        EMPTY_SET, // Warnings
        EMPTY_SET); // Errors
  }


  @Test
  public void testI18n() {
    // Checks that every key in the validator's I18nKeys enum resolves.
    I18nKeyTestHelper.test(HBaseThriftAuthenticationValidator.I18nKeys.values());
  }
}
