/*
 * Tests HadoopCommonHelpers by feeding it Mockito mocks of services, roles and providers whose
 * config maps and return values drive each helper. The auth_to_local tests build rules from a
 * service's trusted-realm and extra-rule settings and install them with the static
 * KerberosName.setRules. They then map sample principals from the default realm and two other
 * realms, with and without an "App." prefix, to check which ones become the short name. Because
 * that rule state is global, each of these tests installs its own rules before translating. Other
 * tests check the ZooKeeper digest key, the HTTP principal added for a secure web UI, and the
 * exact Java options string.
 */
package com.wellerix.cmf.service.hadoopcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.security.authentication.util.KerberosName;
import org.junit.Assert;
import org.junit.Test;

import sun.security.krb5.Config;
import sun.security.krb5.KrbException;

public class HadoopCommonHelpersTest extends LicenseBaseTest {

  /**
   * Template names serve as keys in the mocked service config maps, which is where
   * makeAuthToLocalRules looks up these settings.
   */
  private static final String TRUSTED_REALMS
      = HdfsParams.TRUSTED_REALMS.getTemplateName();
  private static final String EXTRA_RULES
      = HdfsParams.EXTRA_AUTH_TO_LOCAL_RULES.getTemplateName();
  private static final String SHORT_NAME = "hdfs";
  private static final String LONG_NAME = "hdfs/test.host.com";
  private static final String PFX_SHORT_NAME = "App.hdfs";
  private static final String PFX_LONG_NAME = "App.hdfs/test.host.com";
  /**
   * One rule matches one-component principals and the other two-component ones; both keep only the
   * first component and drop a leading "App.". For example, App.hdfs/test.host.com@R gives
   * "App.hdfs" from [2:$1], and the substitution turns that into "hdfs".
   */
  private static final String PFX_REMOVING_RULES =
      "RULE:[1:$1](App\\..*)s/App\\.(.*)/$1/g\n"
          + "RULE:[2:$1](App\\..*)s/App\\.(.*)/$1/g\n";
  private static final String FIRST_REALM = "HADOOP.COM";
  private static final String SECOND_REALM = "CLOUDERA.COM";
  /**
   * Read once per class load from the JVM's Kerberos configuration; null when that configuration
   * cannot be read, which makes every realm-based test return early and pass without checking
   * anything.
   */
  private static final String DEFAULT_REALM;

  static {
    String defaultRealm;
    try {
      defaultRealm = Config.getInstance().getDefaultRealm();
    } catch (KrbException e) {
      // This may happen if the kerberos configuration is invalid.
      defaultRealm = null;
    }

    DEFAULT_REALM = defaultRealm;
  }

  /**
   * Re-translate names for a realm.
   *
   * @param realm Realm.
   * @param shouldReturnShortName Should we get a short name or not?
   */
  private void translateWithRealm(String realm,
                                                 boolean shouldReturnShortName) {
    // Checks both a one-component and a host-qualified principal in the realm. An IOException from
    // getShortName is rethrown unchecked, so in the negative case the rules must still yield some
    // name other than "hdfs" rather than throw.
    KerberosName sn = new KerberosName(SHORT_NAME + "@" + realm);
    try {
      if (shouldReturnShortName) {
        assertEquals(SHORT_NAME, sn.getShortName());
      } else {
        assertNotEquals(SHORT_NAME, sn.getShortName());
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    KerberosName ln = new KerberosName(LONG_NAME + "@" + realm);
    try {
      if (shouldReturnShortName) {
        assertEquals(SHORT_NAME, ln.getShortName());
      } else {
        assertNotEquals(SHORT_NAME, ln.getShortName());
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Try removing a prefix on names for a realm.
   *
   * @param realm Realm.
   * @param shouldStrip Should we strip the name or not?
   */
  private void translateWithPrefix(String realm, boolean shouldStrip) {
    // The expected result is either the stripped "hdfs" or "App.hdfs" for both forms, so the host
    // component of the long form must be dropped either way. Any IOException fails the test.
    KerberosName sn = new KerberosName(PFX_SHORT_NAME + "@" + realm);
    try {
      String shortName = sn.getShortName();
      assertEquals(shouldStrip ? SHORT_NAME : PFX_SHORT_NAME, shortName);
    } catch (IOException e) {
      fail();
    }
    KerberosName ln = new KerberosName(PFX_LONG_NAME + "@" + realm);
    try {
      String shortName = ln.getShortName();
      assertEquals(shouldStrip ? SHORT_NAME : PFX_SHORT_NAME, shortName);
    } catch (IOException e) {
      fail();
    }
  }

  /**
   * Test that the default auth_to_local rules see only the preconfigured
   * kerberos realm.
   */
  @Test
  public void testAuthToLocalEmpty() {
    // Without a readable default realm there is nothing to compare against, so the test ends as a
    // pass.
    if (DEFAULT_REALM == null) {
      return;
    }

    DbService s = mock(DbService.class);
    when(s.getServiceVersion()).thenReturn(CdhReleases.CDH4_0_0);
    // An empty config map means no trusted realms and no extra rules are set, leaving only what
    // the helper generates for the default realm.
    Map<String, String> props = Collections.emptyMap();
    when(s.getServiceConfigsMap()).thenReturn(props);

    // The last argument is the template text the helper fills in; the resulting rules replace any
    // rules installed by an earlier test.
    KerberosName.setRules(
        HadoopCommonHelpers.makeAuthToLocalRules(s,
            HdfsParams.EXTRA_AUTH_TO_LOCAL_RULES,
            HdfsParams.TRUSTED_REALMS,
            "{DEFAULT_RULES}"));

    // Only default-realm names map to "hdfs". Without extra rules the prefixed name keeps its
    // "App." prefix.
    translateWithRealm(DEFAULT_REALM, true);
    translateWithRealm(FIRST_REALM, false);
    translateWithRealm(SECOND_REALM, false);

    translateWithPrefix(DEFAULT_REALM, false);
  }

  /**
   * Test that for any existing setting we will see at least two realms for
   * each name: the default realm and the configured one.
   */
  @Test
  public void testAuthToLocalOneRealm() {
    if (DEFAULT_REALM == null) {
      return;
    }

    DbService s = mock(DbService.class);
    when(s.getServiceVersion()).thenReturn(CdhReleases.CDH4_0_0);
    // One trusted realm extends the mapping to FIRST_REALM, while SECOND_REALM, which is not
    // listed, stays unmapped.
    Map<String, String> props = ImmutableMap.of(TRUSTED_REALMS, FIRST_REALM);
    when(s.getServiceConfigsMap()).thenReturn(props);

    KerberosName.setRules(
        HadoopCommonHelpers.makeAuthToLocalRules(s,
            HdfsParams.EXTRA_AUTH_TO_LOCAL_RULES,
            HdfsParams.TRUSTED_REALMS,
            "{DEFAULT_RULES}"));

    translateWithRealm(DEFAULT_REALM, true);
    translateWithRealm(FIRST_REALM, true);
    translateWithRealm(SECOND_REALM, false);

    // A trusted realm alone does not strip prefixes; only the extra rules do that.
    translateWithPrefix(FIRST_REALM, false);
  }

  /**
   * Test that for any existing setting we will see at least three realms for
   * each name: the default realm and the two configured ones.
   */
  @Test
  public void testAuthToLocalTwoRealms() {
    if (DEFAULT_REALM == null) {
      return;
    }

    DbService s = mock(DbService.class);
    when(s.getServiceVersion()).thenReturn(CdhReleases.CDH4_0_0);
    // Trusted realms are given as one comma-separated value, so both listed realms plus the
    // default must map.
    Map<String, String> props = ImmutableMap.of(TRUSTED_REALMS,
        FIRST_REALM + "," + SECOND_REALM);
    when(s.getServiceConfigsMap()).thenReturn(props);

    KerberosName.setRules(
        HadoopCommonHelpers.makeAuthToLocalRules(s,
            HdfsParams.EXTRA_AUTH_TO_LOCAL_RULES,
            HdfsParams.TRUSTED_REALMS,
            "{DEFAULT_RULES}"));

    translateWithRealm(DEFAULT_REALM, true);
    translateWithRealm(FIRST_REALM, true);
    translateWithRealm(SECOND_REALM, true);

    translateWithPrefix(SECOND_REALM, false);
  }

  /**
   * Test that extra auth_to_local rules strip the prefix from names in the
   * default realm, while other realms stay untranslated.
   */
  @Test
  public void testAuthToLocalExtra() throws IOException {
    if (DEFAULT_REALM == null) {
      return;
    }

    DbService s = mock(DbService.class);
    when(s.getServiceVersion()).thenReturn(CdhReleases.CDH4_0_0);
    // Extra rules alone leave the trusted-realm set empty, so only default-realm principals map,
    // including the prefixed ones after stripping.
    Map<String, String> props = ImmutableMap.of(EXTRA_RULES,
        PFX_REMOVING_RULES);
    when(s.getServiceConfigsMap()).thenReturn(props);

    KerberosName.setRules(
        HadoopCommonHelpers.makeAuthToLocalRules(s,
            HdfsParams.EXTRA_AUTH_TO_LOCAL_RULES,
            HdfsParams.TRUSTED_REALMS,
            "{DEFAULT_RULES}"));
    translateWithRealm(DEFAULT_REALM, true);
    translateWithRealm(FIRST_REALM, false);
    translateWithRealm(SECOND_REALM, false);
    // Shows the extra rules take effect for the default realm even with no trusted realm
    // configured.
    translateWithPrefix(DEFAULT_REALM, true);
  }

  /**
   * Test that extra auth_to_local rules also strip the prefix from names in
   * a configured trusted realm.
   */
  @Test
  public void testAuthToLocalExtraRealm() throws IOException {
    if (DEFAULT_REALM == null) {
      return;
    }

    DbService s = mock(DbService.class);
    when(s.getServiceVersion()).thenReturn(CdhReleases.CDH4_0_0);
    // Combines both settings: the prefix stripping must also apply in the trusted FIRST_REALM and
    // not only in the default realm.
    Map<String, String> props = ImmutableMap.of(TRUSTED_REALMS, FIRST_REALM,
        EXTRA_RULES, PFX_REMOVING_RULES);
    when(s.getServiceConfigsMap()).thenReturn(props);

    KerberosName.setRules(
        HadoopCommonHelpers.makeAuthToLocalRules(s,
            HdfsParams.EXTRA_AUTH_TO_LOCAL_RULES,
            HdfsParams.TRUSTED_REALMS,
            "{DEFAULT_RULES}"));

    translateWithRealm(DEFAULT_REALM, true);
    translateWithRealm(FIRST_REALM, true);
    translateWithRealm(SECOND_REALM, false);

    translateWithPrefix(FIRST_REALM, true);
  }

  @Test
  public void testGenerateZKDigestAuthKey()
      throws NoSuchAlgorithmException, UnsupportedEncodingException {
    // Input has the form "name:password". The expected key keeps the "hdfs-fcs:" part followed by
    // a fixed digest string, so any change to the hashing or encoding breaks this assertion.
    String input = "hdfs-fcs:password";
    assertEquals("hdfs-fcs:4Z4crAqHhdXOAMHKmdFvQNbH60U=",
        HadoopCommonHelpers.generateZKDigestAuthKey(input));
  }

  @Test
  public void testAddHttpPrincForSecureWebUI() {
    DbRole r = mock(DbRole.class);
    DbService s = mock(DbService.class);
    // The same HashMap instance is returned on every call, so the put further down is seen by the
    // second helper call without re-stubbing.
    when(s.getServiceVersion()).thenReturn(Release.NULL);
    Map<String, String> serviceConfigsMap = Maps.newHashMap();
    when(r.getService()).thenReturn(s);
    when(s.getServiceConfigsMap()).thenReturn(serviceConfigsMap);

    Map<String, String> input = Maps.newHashMap();
    // With no secure-web-UI setting present, the helper must leave the principal key absent.
    HadoopCommonHelpers.addHttpPrincForSecureWebUI(r, input);
    Assert.assertNull(
        input.get(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL));

    // Reuses the same input map; setting the flag to "true" makes the second call add the "HTTP"
    // principal.
    serviceConfigsMap.put(SecurityParams.SECURE_WEB_UI.getTemplateName(),
        "true");
    HadoopCommonHelpers.addHttpPrincForSecureWebUI(r, input);
    Assert.assertEquals("HTTP",
        input.get(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL));
  }

  @Test
  public void testMakeJavaOpts() {
    // The heap default is 500 MiB, or 524288000 bytes, and the direct-memory default is 700 MiB,
    // or 734003200 bytes, which are the numbers expected in basicJavaOpts.
    MemoryParamSpec heapSizeParam = CommonParamSpecs.javaHeapSizeParamSpec(
        "foo", "foo_heap", 500L * 1024L * 1024L);
    MemoryParamSpec directMemoryParam = CommonParamSpecs.javaHeapSizeParamSpec(
        "foo", "foo_direct_mem", 700L * 1024L * 1024L);
    ParamSpec<String> additionalParam = CommonParamSpecs.javaAdditionalOptionsBuilder(
        "foo", "foo_jvm_opts").build();
    BooleanParamSpec catchEventsParam =
        MonitoringParams.enableEventCaptureBuilder().build();

    String heapDumpPath = "/heap/dump/path";

    Map<String, Object> configData = Maps.newHashMap();
    // configData holds each spec's unversioned default under its template name, the form
    // makeJavaOpts reads its inputs from.
    for (ParamSpec<?> ps : new ParamSpec<?>[] {heapSizeParam,
        directMemoryParam, additionalParam, catchEventsParam}) {
      configData.put(ps.getTemplateName(), ps.getDefaultValueNoVersion());
    }

    // The provider hands out the handler registry, the config helper and the SCM tracker store.
    // The role handler initially reports that no credentials are needed, so the ZooKeeper lookup
    // is not yet involved.
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    ConfigHelper cc = mock(ConfigHelper.class);
    when(sdp.getConfigHelper()).thenReturn(cc);
    DbService service = mock(DbService.class);
    ServiceHandler sh = mock(ServiceHandler.class);
    when(shr.get(service)).thenReturn(sh);
    DbRole role = mock(DbRole.class);
    RoleHandler rh = mock(RoleHandler.class);
    when(rh.requiresCredentials(any(CmfEntityManager.class), any(DbRole.class)))
        .thenReturn(false);
    ScmParamTrackerStore spts = mock(ScmParamTrackerStore.class);
    when(sdp.getScmParamTrackerStore()).thenReturn(spts);

    // Compared as one exact string, so the order of options and the single spaces between them are
    // part of what makeJavaOpts must produce. The heap size appears twice, as both -Xms and -Xmx.
    String basicJavaOpts = "-Xms524288000 -Xmx524288000"
        + " -XX:MaxDirectMemorySize=734003200"
        + " -Dhadoop.event.appender=,EventCatcher"
        + " -Dhadoop.security.logger=INFO,RFAS"
        + " -XX:+HeapDumpOnOutOfMemoryError -XX:HeapDumpPath=/heap/dump/path";

    // Test without extra opt.
    assertEquals(basicJavaOpts,
        HadoopCommonHelpers.makeJavaOpts(heapSizeParam,
            directMemoryParam, additionalParam, catchEventsParam,
            true, heapDumpPath, configData, rh, role, service, sdp));

    // Test with extra opt.
    String extraArgs = "-Dsun.security.krb5.disableReferrals=true";
    // Extra JVM options from the SCM store are appended last, after one separating space.
    when(spts.get(ScmParams.EXTRA_JVM_OPTS)).thenReturn(extraArgs);
    assertEquals(basicJavaOpts + " " + extraArgs,
        HadoopCommonHelpers.makeJavaOpts(heapSizeParam,
            directMemoryParam, additionalParam, catchEventsParam,
            true, heapDumpPath, configData, rh, role, service, sdp));
    // Reset
    when(spts.get(ScmParams.EXTRA_JVM_OPTS)).thenReturn("");

    // Test requiring ZK
    when(rh.requiresCredentials(any(CmfEntityManager.class), any(DbRole.class)))
        .thenReturn(true);
    // Once credentials are required, the ZooKeeper dependency is resolved through
    // getDependencyTypeFromChain with a null second argument, and its principal name comes from
    // that dependency's own handler.
    DbService zk = mock(DbService.class);
    when(zk.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    when(zk.getServiceType()).thenReturn("ZOOKEEPER");
    ServiceHandler zkSH = mock(ServiceHandler.class);
    when(zkSH.getKerberosPrincipalName(zk)).thenReturn("zookeeper");
    when(shr.get(zk)).thenReturn(zkSH);
    when(cc.getDependencyTypeFromChain(service, null, "ZOOKEEPER"))
        .thenReturn(zk);

    // Expects the basic string unchanged. The empty extra-options value therefore adds no trailing
    // space, and a principal named "zookeeper" adds no username option.
    assertEquals(basicJavaOpts,
        HadoopCommonHelpers.makeJavaOpts(heapSizeParam,
            directMemoryParam, additionalParam, catchEventsParam,
            true, heapDumpPath, configData, rh, role, service, sdp));

    // A principal other than "zookeeper" is passed on as -Dzookeeper.sasl.client.username,
    // appended after the basic options.
    when(zkSH.getKerberosPrincipalName(zk)).thenReturn("zkfoo");
    assertEquals(basicJavaOpts
        + " -Dzookeeper.sasl.client.username=zkfoo",
        HadoopCommonHelpers.makeJavaOpts(heapSizeParam,
            directMemoryParam, additionalParam, catchEventsParam,
            true, heapDumpPath, configData, rh, role, service, sdp));
  }
}
