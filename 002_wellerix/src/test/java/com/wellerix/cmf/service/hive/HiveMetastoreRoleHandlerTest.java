/*
 * Tests how the Hive metastore role handler renders hive-site.xml and its process environment, and
 * how several Hive validators react to configuration, using small mock clusters built per test.
 * Each test builds a one-host cluster for a chosen CDH release, with or without Sentry or Kudu,
 * and changes values through createConfig. It then either generates the metastore role's
 * hive-site.xml and compares selected keys, or runs a validator against a ValidationContext for
 * the role or service and checks the returned states and message arguments. Generation and
 * validation read the current configs on each call, so one cluster can be reused across cases by
 * overwriting values.
 */
package com.wellerix.cmf.service.hive;

import static com.wellerix.cmf.service.TestUtils.verifyValidations;
import static com.wellerix.cmf.service.hdfs.HdfsParams.DFS_NAME_DIR_LIST;
import static com.wellerix.cmf.service.hive.HiveHmsMaxMessageSizeValidator.INTEGER_MAX_IN_LONG;
import static com.wellerix.cmf.service.hive.HiveParams.HIVE_ENABLE_DB_NOTIFICATION;
import static com.wellerix.cmf.service.hive.HiveParams.KUDU;
import static com.wellerix.cmf.service.hive.HiveParams.SENTRY;
import static com.wellerix.cmf.service.hive.HiveServiceHandler.I18nKeys.HMS_DB_NOTIFICATIONS_REQUIRED_BY_KUDU;
import static com.wellerix.cmf.service.hive.HiveServiceHandler.I18nKeys.HMS_DB_NOTIFICATIONS_REQUIRED_BY_SENTRY;
import static com.wellerix.cmf.version.CdhReleases.CDH5_11_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_12_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_13_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_5_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_8_0;
import static com.wellerix.cmf.version.CdhReleases.CDH6_3_0;
import static com.wellerix.cmf.version.CdhReleases.CDH7_0_0;
import static com.wellerix.cmf.version.CdhReleases.LATEST_CDH7_RELEASE;
import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.SENTRYSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.SNN_RT;
import static java.util.Collections.emptySet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.hive.HiveServiceHandler.I18nKeys;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * createConfig, generateConfigs, shr and sdp are inherited from MockBaseTest; the role handlers
 * and validators under test are reached through them.
 */
public class HiveMetastoreRoleHandlerTest extends MockBaseTest {
  /**
   * These property names and listener class names are compared as literal strings against the
   * generated hive-site.xml values, so they must match the rendered text exactly.
   */
  private static final String HIVE_LISTENER = "hive.metastore.event.listeners";
  private static final String HIVE_DB_NOTIFICATION_TTL = "hive.metastore.event.db.listener.timetolive";
  private static final String HIVE_TRANSACTIONAL_LISTENER = "hive.metastore.transactional.event.listeners";
  /**
   * Class name the handler is expected to put into the event listener list whenever Hive is linked
   * to Sentry.
   */
  private static final String METASTORE_POST_EVENT_LISTENER =
    "org.apache.sentry.binding.metastore.SentryMetastorePostEventListener";
  /**
   * Listener class expected when database notifications are enabled; from CDH 5.12 it moves from
   * the event listener list to the transactional listener list.
   */
  private static final String DB_NOTIFICATION_LISTENER = "org.apache.hive.hcatalog.listener.DbNotificationListener";

  /**
   * Sets up test cluster with Sentry and HMS.
   */
  private MockTestCluster setupCluster(Release release) {
    return setupCluster(release, true);
  }

  /**
   * Builds a single-host cluster with the metastore and HiveServer2 roles on host1, plus a Sentry
   * server there when withSentry is true. The tests below expect the Sentry listener without
   * linking Sentry themselves, so they rely on the built cluster already linking hive1 to sentry1.
   */
  private MockTestCluster setupCluster(Release release, boolean withSentry) {
    List<String> serviceTypes = withSentry ? Arrays.asList("HIVE", "SENTRY") : Arrays.asList
        ("HIVE");
    MockTestCluster.Builder bld = MockTestCluster.builder(this)
        .hostCount(1)
        .cdhVersion(release)
        .services(serviceTypes)
        .roles("hive1", "host1", HMS_RT, HS2_RT);
    // The Sentry role is added only when the SENTRY service type was requested; adding it without
    // the service would have nothing to attach to.
    if (withSentry) {
      bld.roles("sentry1", "host1", SENTRYSERVER_RT);
    }
    return bld.build();
  }

  /**
   * Clears the Hive service's SENTRY dependency while leaving the Sentry service in the cluster,
   * so tests can check output for Hive without Sentry on an otherwise identical cluster.
   */
  private void unsetSentryService(MockTestCluster cluster) {
    DbService hive1 = cluster.getService("hive1");
    createConfig(hive1, SENTRY, null);
  }

  /**
   * Sets the flag on the metastore's role config group rather than the role, so it applies to
   * every role in that group. With shouldSetTtl false no TTL is stored and the generated file must
   * carry the default instead.
   */
  private void enableDbNotification(MockTestCluster cluster, boolean shouldSetTtl) {
    DbRoleConfigGroup hmsGroup = cluster.getRole("hive1-host1-HIVEMETASTORE")
        .getRoleConfigGroup();
    createConfig(hmsGroup, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, true);
    if (shouldSetTtl) {
      // The stored value 1111 is expected back in hive-site.xml as "1111s", so the handler appends
      // a seconds suffix.
      createConfig(hmsGroup, HiveParams.HIVE_DB_NOTIFICATION_TTL, 1111L);
    }
  }

  /**
   * Test Sentry2 got depended, and DbNotification is enabled with the TTL, and CDH 5.8.0.
   */
  @Test
  public void testSentryDbNotification58() {
    MockTestCluster cluster = setupCluster(CDH5_8_0);
    enableDbNotification(cluster, true);
    // Double-brace initialization builds the expected map as an anonymous HashMap subclass; a null
    // value means the key must be absent from the generated file.
    assertHiveSiteConfigs(cluster, new HashMap<String, String>() {{
        // On CDH 5.8 both listeners share one comma-joined property, Sentry's listener first and
        // the notification listener second.
        put(HIVE_LISTENER, METASTORE_POST_EVENT_LISTENER + "," + DB_NOTIFICATION_LISTENER);
        put(HiveParams.HIVE_DB_NOTIFICATION_TTL.getPropertyName(CDH5_8_0), "1111s");
      }
    });
  }

  /**
   * Set the Sentry dependency unset, and Db-Notification-enabled with no TTL, and CDH 5.8.0,
   * that would enable the DbNotificationListener and its default TTL(2 days).
   */
  @Test
  public void testNoSentryDbNotification58() {
    MockTestCluster cluster = setupCluster(CDH5_8_0);
    unsetSentryService(cluster);
    enableDbNotification(cluster, false);
    // Without a stored TTL the handler emits its default of 172800 seconds, the two days named in
    // the comment above.
    String expectedTtl = String.valueOf(172800L) + "s";
    assertHiveSiteConfigs(cluster, new HashMap<String, String>() {{
        put(HIVE_LISTENER, DB_NOTIFICATION_LISTENER);
        put(HIVE_DB_NOTIFICATION_TTL, expectedTtl);
      }
    });
  }

  /**
   * Set the HIVE_ENABLE_DB_NOTIFICATION unset but depend on SENTRY, and CDH 5.8.0,
   * so only Sentry2 listener should be set.
   */
  @Test
  public void testSentryNoDbNotification58() {
    MockTestCluster cluster = setupCluster(CDH5_8_0);
    assertHiveSiteConfigs(cluster, new HashMap<String, String>() {{
        // Notifications were never enabled here, so only the Sentry listener appears and the TTL
        // key must be missing entirely.
        put(HIVE_LISTENER, METASTORE_POST_EVENT_LISTENER);
        put(HiveParams.HIVE_DB_NOTIFICATION_TTL.getPropertyName(CDH5_8_0), null);
      }
    });
  }

  /**
   * Set both the Sentry dependency unset, and Db-Notification enablement unset, that  should not
   * include any listener.
   */
  @Test
  public void testNoSentryNoDbNotification58() {
    MockTestCluster cluster = setupCluster(CDH5_8_0);
    unsetSentryService(cluster);
    assertHiveSiteConfigs(cluster, new HashMap<String, String>() {
      {
        // An empty string expects the listener key to be present with an empty value, which
        // differs from null, where the key must not be generated at all.
        put(HIVE_LISTENER, "");
        put(HIVE_DB_NOTIFICATION_TTL, null);
      }
    });
  }

  /**
   * Test Sentry got depended on CDH5.5.0, only Sentry2 listener should be set.
   */
  @Test
  public void testSentry55() {
    MockTestCluster cluster = setupCluster(CDH5_5_0);
    assertHiveSiteConfigs(cluster, new HashMap<String, String>() {
      {
        // On CDH 5.5, with Sentry linked and notifications not enabled, the expected listener list
        // holds only the Sentry listener.
        put(HIVE_LISTENER, METASTORE_POST_EVENT_LISTENER);
        put(HiveParams.HIVE_DB_NOTIFICATION_TTL.getPropertyName(CDH5_8_0), null);
      }
    });
  }

  /**
   * Test both Sentry and Db-Notification dependency unset on CDH5.5.0, that should not include
   * any listener.
   */
  @Test
  public void testNoSentry55() {
    MockTestCluster cluster = setupCluster(CDH5_5_0);
    unsetSentryService(cluster);
    assertHiveSiteConfigs(cluster, new HashMap<String, String>() {
      {
        put(HIVE_LISTENER, "");
        put(HIVE_DB_NOTIFICATION_TTL, null);
      }
    });
  }
  @Test
  public void testHmsOnlyPrincipalsGenerationCdh7() {
    // Kerberos is enabled and only the metastore role is deployed for Hive, without a HiveServer2
    // role.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(1)
        .cdhVersion(CDH7_0_0)
        .enableKerberos(true)
        .services("HDFS", "HIVE")
        .roles("hdfs1", "host1", NN_RT, SNN_RT, DN_RT)
        .roles("hive1", "host1", HMS_RT)
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    // The NameNode is given a name directory list before hive-site.xml is generated for the
    // metastore.
    createConfig(hdfs, DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    assertHiveSiteConfigs(cluster, new HashMap<String, String>() {{
        // Both the metastore and the HiveServer2 principals are expected in the metastore's file,
        // each using the _HOST placeholder rather than a concrete host name.
        put("hive.metastore.kerberos.principal","hive/_HOST@HADOOP.COM");
        put("hive.server2.authentication.kerberos.principal", "hive/_HOST@HADOOP.COM");
      }
    });
  }

  /**
   * Regenerates hive-site.xml for the metastore role on every call, so it reflects whatever
   * configs the test has set so far. Only keys in expectedValues are checked; any other generated
   * keys are ignored.
   */
  private void assertHiveSiteConfigs(MockTestCluster cluster, Map<String, String> expectedValues) {
    Map<String, EvaluatedConfig> configsMap = generateConfigs(cluster.getRole("hive1-host1-HIVEMETASTORE"),
        "hive-site.xml");

    for (String configKey : expectedValues.keySet()) {
      EvaluatedConfig evaluatedConfig = configsMap.get(configKey);
      String expectedValue = expectedValues.get(configKey);
      // A null expectation asserts that the key was not generated, not that it was generated with
      // an empty value.
      if (expectedValue == null) {
        Assert.assertNull(evaluatedConfig);
      } else {
        // The key is named in the failure message so a missing property can be told apart from a
        // wrong value.
        Assert.assertNotNull("Config missing: " + configKey, evaluatedConfig);
        Assert.assertEquals(expectedValue, evaluatedConfig.getValue());
      }
    }
  }

  /**
   * Fails if any of the given keys appears in the generated file, whatever its value; an empty set
   * asserts nothing.
   */
  private void assertHiveSiteConfigsAbsent(MockTestCluster cluster, Set<String> unexpectedProperties) {
    Map<String, EvaluatedConfig> configsMap = generateConfigs(cluster.getRole("hive1-host1-HIVEMETASTORE"),
        "hive-site.xml");
    for (String configKey : unexpectedProperties) {
      Assert.assertFalse(configsMap.containsKey(configKey));
    }
  }

  @Test
  public void testEnableDbNotification512() {
    MockTestCluster cluster = setupCluster(CDH5_12_0);
    enableDbNotification(cluster, true);
    assertHiveSiteConfigs(cluster, new HashMap<String, String>() {{
        // From CDH 5.12 the notification listener goes into the transactional listener list, and
        // the TTL again shows the "s" suffix on the stored 1111.
        put(HIVE_TRANSACTIONAL_LISTENER, DB_NOTIFICATION_LISTENER);
        put(HiveParams.HIVE_DB_NOTIFICATION_TTL.getPropertyName(CDH5_12_0), "1111s");
        // should not manipulate the sentry listener
        put(HIVE_LISTENER, METASTORE_POST_EVENT_LISTENER);
      }
    });
  }

  @Test
  public void testDisableDbNotification512() {
    MockTestCluster cluster = setupCluster(CDH5_12_0);
    // Despite the test name, this enables notifications and only skips the TTL, so the listener is
    // still expected along with the 172800-second default.
    enableDbNotification(cluster, false);
    String expectedTtl = String.valueOf(172800L) + "s";
    assertHiveSiteConfigs(cluster, new HashMap<String, String>() {{
        put(HIVE_TRANSACTIONAL_LISTENER, DB_NOTIFICATION_LISTENER);
        put(HiveParams.HIVE_DB_NOTIFICATION_TTL.getPropertyName(CDH5_12_0), expectedTtl);
        // should not manipulate the sentry listener
        put(HIVE_LISTENER, METASTORE_POST_EVENT_LISTENER);
      }
    });
  }

  @Test
  public void testNoDbNotification512() {
    MockTestCluster cluster = setupCluster(CDH5_12_0);
    assertHiveSiteConfigs(cluster, new HashMap<String, String>() {{
        // should not manipulate the sentry listener
        put(HIVE_LISTENER, METASTORE_POST_EVENT_LISTENER);
      }
    });
    // Without notifications neither the transactional listener key nor the TTL key may be
    // generated.
    assertHiveSiteConfigsAbsent(cluster, ImmutableSet.of(HIVE_TRANSACTIONAL_LISTENER,
                                   HiveParams.HIVE_DB_NOTIFICATION_TTL.getPropertyName(CDH5_11_0)));
  }

  /**
   * Looks up the handler for the metastore role and casts it to AbstractDaemonRoleHandler to reach
   * getEnvironment. The variable is named hs2Rh but holds the metastore role's handler.
   */
  private Map<String, String> getHmsEnv(MockTestCluster cluster) {
    DbRole hms = cluster.getRole("hive1-host1-HIVEMETASTORE");
    AbstractDaemonRoleHandler hs2Rh =
        (AbstractDaemonRoleHandler) shr.getRoleHandler(hms);
    // prepareConfiguration runs first and its result is passed in, because getEnvironment derives
    // its variables from that prepared configuration.
    return hs2Rh.getEnvironment(hms, hs2Rh.prepareConfiguration(hms));
  }

  @Test
  public void testEnableDbNotificationAndKudu() {
    MockTestCluster cluster = setupCluster(CDH6_3_0, false);
    // The Kudu handler is registered from its bundle before addService, so the KUDU service type
    // has a handler when the service is created.
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getKuduBundle(), sdp, CDH6_3_0);

    // Kudu is added with no automatic dependencies, so Hive gets linked to it only through the
    // explicit createConfig below.
    DbService kudu = cluster.addService("KUDU", false,
        MockTestCluster.AutoDependencyLevel.NONE, false);

    DbService hive = cluster.getService("hive1");
    DbRole hmsRole = cluster.getRole("hive1-host1-HIVEMETASTORE");

    createConfig(hive, KUDU, kudu);
    createConfig(hmsRole, HIVE_ENABLE_DB_NOTIFICATION, true);
    assertHiveSiteConfigs(cluster, new HashMap<String, String>() {{
        // With Kudu linked and notifications enabled, the Kudu metastore plugin is appended after
        // the notification listener in the same comma-joined transactional list.
        put(HIVE_TRANSACTIONAL_LISTENER, DB_NOTIFICATION_LISTENER + ",org.apache.kudu" +
                ".hive.metastore.KuduMetastorePlugin");
      }
    });

    Map<String, String> hmsEnv = getHmsEnv(cluster);
    // Linking Kudu must also add the environment flag, with the value "true".
    Assert.assertTrue(hmsEnv.containsKey("INCLUDE_KUDU_HIVE_JAR"));
    Assert.assertEquals("true", hmsEnv.get("INCLUDE_KUDU_HIVE_JAR"));

    // Remove Kudu.
    createConfig(hive, KUDU, null);
    // Unlinking Kudu and disabling notifications together must remove the transactional listener
    // key, not just leave it with an empty value.
    createConfig(hmsRole, HIVE_ENABLE_DB_NOTIFICATION, false);
    assertHiveSiteConfigsAbsent(cluster, ImmutableSet.of(HIVE_TRANSACTIONAL_LISTENER));

    hmsEnv = getHmsEnv(cluster);
    // The flag disappears from the environment once Kudu is no longer linked.
    Assert.assertFalse(hmsEnv.containsKey("INCLUDE_KUDU_HIVE_JAR"));
  }

  @Test
  public void testMaxMessageSizeValidator() {
    MockTestCluster cluster = setupCluster(CDH5_8_0);
    DbRole hmsRole = cluster.getRole("hive1-host1-HIVEMETASTORE");
    HiveHmsMaxMessageSizeValidator validator = new HiveHmsMaxMessageSizeValidator();
    // The validator reports itself as suppressible.
    assertTrue(validator.isSuppressible());

    String maxMsgName = HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE.getDisplayName();
    String javaHeapSizeName = HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE.getDisplayName();
    Long maxMsgSize;
    Long javaHeapSize;

    // Case where maxMsg >= heapsize / 10. There will be no warning.
    maxMsgSize = 1048576L; // 1mb
    // 9 MB of heap gives an ideal of 9437184 / 10 = 943718, which is below the 1048576 maximum
    // message size, so no validation is returned.
    javaHeapSize = 9 * maxMsgSize; // 9mb

    createConfig(hmsRole, HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE, maxMsgSize);
    createConfig(hmsRole, HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE, javaHeapSize);

    assertTrue(validator.validate(shr, ValidationContext.of(hmsRole)).isEmpty());

    // Case where maxMsg < heapsize / 10. There will be a warning.
    maxMsgSize = 1048576L; // 1mb
    // 11534336 / 10 = 1153433 exceeds 1048576, giving one warning whose last argument is that
    // ideal value, heap divided by ten with integer division.
    javaHeapSize = 11 * maxMsgSize; // 11mb

    createConfig(hmsRole, HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE, maxMsgSize);
    createConfig(hmsRole, HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE, javaHeapSize);
    Collection<Validation> validations = validator.validate(shr, ValidationContext.of(hmsRole));
    assertEquals(1, validations.size());
    Validation warning = Iterables.getOnlyElement(validations);
    assertEquals(Validation.ValidationState.WARNING, warning.getState());
    assertEquals(
        MessageWithArgs.of("message.hive.hmsMaxMessageSizeValidator.maxMessageSizeLessThanIdeal",
          maxMsgName,
          maxMsgSize.toString(),
          javaHeapSizeName,
          INTEGER_MAX_IN_LONG.toString(),
          String.valueOf(javaHeapSize / 10)),
        warning.getMessageWithArgs());

    // Now increase heapsize to be 21gb
    maxMsgSize = 1048576L; // 1mb
    // 22548578304 / 10 = 2254857830 is above INTEGER_MAX_IN_LONG, and the expected message shows
    // the ideal argument capped at INTEGER_MAX_IN_LONG instead of the raw tenth.
    javaHeapSize = 22548578304L; // 21gb

    createConfig(hmsRole, HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE, maxMsgSize);
    createConfig(hmsRole, HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE, javaHeapSize);
    validations = validator.validate(shr, ValidationContext.of(hmsRole));
    assertEquals(1, validations.size());
    warning = Iterables.getOnlyElement(validations);
    assertEquals(Validation.ValidationState.WARNING, warning.getState());
    assertEquals(
        MessageWithArgs.of("message.hive.hmsMaxMessageSizeValidator.maxMessageSizeLessThanIdeal",
          maxMsgName,
          maxMsgSize.toString(),
          javaHeapSizeName,
          INTEGER_MAX_IN_LONG.toString(),
          INTEGER_MAX_IN_LONG.toString()),
      warning.getMessageWithArgs());

    // Case where maxMsgSize > INTEGER.MAX. There will be an error.
    maxMsgSize = INTEGER_MAX_IN_LONG + 1L;
    // A maximum of INTEGER_MAX_IN_LONG + 1 yields one error. With 9x heap no warning would apply,
    // and 9 * maxMsgSize is computed as a long, so it cannot overflow.
    javaHeapSize = 9 * maxMsgSize;

    createConfig(hmsRole, HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE, maxMsgSize);
    createConfig(hmsRole, HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE, javaHeapSize);
    validations = validator.validate(shr, ValidationContext.of(hmsRole));
    assertEquals(1, validations.size());
    Validation error = Iterables.getOnlyElement(validations);
    assertEquals(Validation.ValidationState.ERROR, error.getState());
    assertEquals(
        MessageWithArgs.of("message.hive.hmsMaxMessageSizeValidator.maxMessageSizeAllowed",
          maxMsgName,
          INTEGER_MAX_IN_LONG.toString()),
        error.getMessageWithArgs());

    maxMsgSize = INTEGER_MAX_IN_LONG + 1L;
    // With 11x heap the warning condition also holds, yet exactly one validation, the error, comes
    // back, so the error replaces the warning instead of being added to it.
    javaHeapSize = 11 * maxMsgSize;

    createConfig(hmsRole, HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE, maxMsgSize);
    createConfig(hmsRole, HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE, javaHeapSize);
    validations = validator.validate(shr, ValidationContext.of(hmsRole));
    assertEquals(1, validations.size());
    error = Iterables.getOnlyElement(validations);
    assertEquals(Validation.ValidationState.ERROR, error.getState());
    assertEquals(
        MessageWithArgs.of("message.hive.hmsMaxMessageSizeValidator.maxMessageSizeAllowed",
          maxMsgName,
          INTEGER_MAX_IN_LONG.toString()),
        error.getMessageWithArgs());

    // Case: maxMsgSize = INTEGER.MAX_VALUE. No warning should be generated.
    maxMsgSize = INTEGER_MAX_IN_LONG;
    // INTEGER_MAX_IN_LONG itself is within the allowed limit, so no error is raised.
    javaHeapSize = 9 * maxMsgSize;

    createConfig(hmsRole, HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE, maxMsgSize);
    createConfig(hmsRole, HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE, javaHeapSize);
    assertTrue(validator.validate(shr, ValidationContext.of(hmsRole)).isEmpty());

    maxMsgSize = INTEGER_MAX_IN_LONG;
    // Here heap / 10 exceeds the maximum, but the ideal is capped at INTEGER_MAX_IN_LONG, which
    // the maximum already equals, so no warning is raised.
    javaHeapSize = 11 * maxMsgSize;

    createConfig(hmsRole, HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE, maxMsgSize);
    createConfig(hmsRole, HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE, javaHeapSize);
    assertTrue(validator.validate(shr, ValidationContext.of(hmsRole)).isEmpty());

    // Now try to add configs to the role-config-group.
    maxMsgSize = INTEGER_MAX_IN_LONG;
    javaHeapSize = 11 * maxMsgSize;

    // The same values are written at role-config-group level as well, and the result is still
    // empty; the role-level values set above remain in place.
    createConfig(hmsRole.getRoleConfigGroup(), HiveParams.HIVE_METASTORE_MAX_MESSAGE_SIZE, maxMsgSize);
    createConfig(hmsRole.getRoleConfigGroup(), HiveParams.HIVE_METASTORE_JAVA_HEAPSIZE, javaHeapSize);
    assertTrue(validator.validate(shr, ValidationContext.of(hmsRole)).isEmpty());
  }

  @Test
  public void testDbNotificationValidator() {
    MockTestCluster cluster = setupCluster(CDH5_8_0);
    DbRole hmsRole = cluster.getRole("hive1-host1-HIVEMETASTORE");
    // The validator is obtained from a static factory on HiveMetastoreRoleHandler and takes sdp.
    ConditionalErrorParamSpecValidator<Boolean> validator = HiveMetastoreRoleHandler.getHmsDbNotificationValidator(sdp);
    // With the notification flag never set, no validation is returned.
    assertTrue(validator.validate(shr, ValidationContext.of(hmsRole)).isEmpty());

    createConfig(hmsRole, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, false);
    assertTrue(validator.validate(shr, ValidationContext.of(hmsRole)).isEmpty());

    // Enabling notifications produces a single warning whose only argument is the parameter's
    // display name.
    createConfig(hmsRole, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, true);
    Validation warning = Iterables.getOnlyElement(validator.validate(shr, ValidationContext.of(hmsRole)));
    assertEquals(Validation.ValidationState.WARNING, warning.getState());
    MessageWithArgs messageWithArgs = warning.getMessageWithArgs();
    assertEquals(I18nKeys.HMS_DB_NOTIFICATIONS_ENABLED.getKey(), messageWithArgs.messageId);
    assertEquals(1, messageWithArgs.args.length);
    assertEquals(HiveParams.HIVE_ENABLE_DB_NOTIFICATION.getDisplayName(), messageWithArgs.args[0]);
  }

  @Test
  public void testSentryDbNotificationReqValidator() {
    // The same validator instance is reused across two clusters because it is applied through the
    // ValidationContext passed to each call.
    ConditionalErrorParamSpecValidator<Boolean> validator = HiveMetastoreRoleHandler.getSentryDbNotificationRequiredValidator(sdp);
    // No Sentry.
    MockTestCluster cluster = setupCluster(CDH5_13_0, false);
    DbRole hmsRole = cluster.getRole("hive1-host1-HIVEMETASTORE");
    // Disable notifications.
    createConfig(hmsRole, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, false);
    assertTrue(validator.validate(shr, ValidationContext.of(hmsRole)).isEmpty());

    // Sentry present.
    cluster = setupCluster(CDH5_13_0, true);
    hmsRole = cluster.getRole("hive1-host1-HIVEMETASTORE");
    // Enable notifications.
    createConfig(hmsRole, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, true);
    // With Sentry present and notifications enabled, the requirement is met and no validation is
    // returned.
    assertTrue(validator.validate(shr, ValidationContext.of(hmsRole)).isEmpty());

    // Ensure if sentry service is not linked in HiveService, the validation is skipped.
    createConfig(cluster.getService("hive1"), SENTRY, null);
    // Once Sentry is unlinked from Hive, disabled notifications no longer raise anything, even
    // though the Sentry service still exists in the cluster.
    createConfig(hmsRole, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, false);
    assertTrue(validator.validate(shr, ValidationContext.of(hmsRole)).isEmpty());

    // Sentry is linked, and notifications are disabled.
    createConfig(cluster.getService("hive1"), SENTRY, cluster.getService("sentry1"));
    createConfig(hmsRole, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, false);
    // Relinking sentry1 while notifications stay disabled yields exactly one ERROR, despite the
    // variable name warning, carrying the Sentry-specific key and the display name as its only
    // argument.
    Validation warning = Iterables.getOnlyElement(validator.validate(shr, ValidationContext.of(hmsRole)));
    assertEquals(Validation.ValidationState.ERROR, warning.getState());
    MessageWithArgs messageWithArgs = warning.getMessageWithArgs();
    assertEquals(HMS_DB_NOTIFICATIONS_REQUIRED_BY_SENTRY.getKey(), messageWithArgs.messageId);
    assertEquals(1, messageWithArgs.args.length);
    assertEquals(HiveParams.HIVE_ENABLE_DB_NOTIFICATION.getDisplayName(), messageWithArgs.args[0]);
  }

  @Test
  public void testHiveKuduNotificationListenerValidator() {
    // The validator is created before the cluster exists and is only applied later through each
    // ValidationContext.
    Validator v = HiveMetastoreRoleHandler.hiveKuduNotificationListenerValidator(sdp);

    MockTestCluster cluster = setupCluster(CDH6_3_0, false);
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getKuduBundle(), sdp, CDH6_3_0);

    DbService kudu = cluster.addService("KUDU", false,
        MockTestCluster.AutoDependencyLevel.NONE, false);

    DbService hive = cluster.getService("hive1");
    DbRole hmsRole = cluster.getRole("hive1-host1-HIVEMETASTORE");

    // No kudu.
    assertEquals(ImmutableList.of(),
        v.validate(shr, ValidationContext.of(hmsRole)));

    // Kudu present. Notifications enabled.
    createConfig(hive, KUDU, kudu);
    createConfig(hmsRole, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, true);
    assertEquals(ImmutableList.of(),
        v.validate(shr, ValidationContext.of(hmsRole)));

    // Kudu present, but Notifications disabled.
    createConfig(hmsRole, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, false);
    // With Kudu linked and notifications disabled, exactly one ERROR is returned, carrying the
    // Kudu-specific key and the parameter's display name as its single argument.
    Validation error = Iterables.getOnlyElement(
        v.validate(shr, ValidationContext.of(hmsRole)));
    assertEquals(Validation.ValidationState.ERROR, error.getState());
    MessageWithArgs messageWithArgs = error.getMessageWithArgs();
    assertEquals(HMS_DB_NOTIFICATIONS_REQUIRED_BY_KUDU.getKey(),
        messageWithArgs.messageId);
    assertEquals(1, messageWithArgs.args.length);
    assertEquals(HiveParams.HIVE_ENABLE_DB_NOTIFICATION.getDisplayName(),
        messageWithArgs.args[0]);
  }

  @Test
  public void testDmlEventsValidator() {
    // No Sentry is deployed, so only the DML events setting and the disabled notifications decide
    // the result.
    MockTestCluster cluster = setupCluster(LATEST_CDH7_RELEASE, false);

    DbService hive = cluster.getService("hive1");
    DbRole hms = cluster.getRole("hive1-host1-HIVEMETASTORE");
    // Disable notifications.
    createConfig(hms, HiveParams.HIVE_ENABLE_DB_NOTIFICATION, false);

    // Enable HIVE_FIRE_EVENTS_FOR_DML.
    createConfig(hive, HiveParams.HIVE_FIRE_EVENTS_FOR_DML, true);
    // This validator belongs to HiveServiceHandler and is checked against a service-level context,
    // unlike the role-level validators above.
    ConditionalErrorParamSpecValidator hive_validator = HiveServiceHandler.getDmlEventsValidator(sdp);
    ValidationContext context = ValidationContext.of(hive);
    // The first two expected sets are empty and the third holds exactly the error message the
    // validator builds for HIVE_FIRE_EVENTS_FOR_DML, because DML events are turned on while
    // notifications are disabled.
    verifyValidations(context, hive_validator, shr,  emptySet(), emptySet(),
        ImmutableSet.of(hive_validator.makeValidationErrorMessage(HiveParams.HIVE_FIRE_EVENTS_FOR_DML)));
  }
}
