/*
 * Exercises the upgrade-state helper that records a Keytrustee KMS service's configuration as one
 * JSON entry keyed "kt-kms-config" under session id 123, and reads it back. Save tests build a
 * mock cluster, set one config through the shared setters, call the helper, then verify that em
 * received an entry whose JSON matches a string assembled from the fields below. Read tests run
 * the other way: they stub em to return a prepared entry and check the maps and host list that the
 * static getters return. Every JSON string holds serviceConfigs, roleConfigs and hostIds, in that
 * order.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUpgradeStateEntry;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for {@link KeytrusteeKMSConfigHelper}.
 */
public class KeytrusteeKMSConfigHelperTest extends MockBaseTest {
  /**
   * Closing tail shared by every save test's expected JSON: an empty hostIds array followed by the
   * outer object's brace, so it must come last in each concatenation.
   */
  private String defaultHostsJson = ",\"hostIds\":[]}";
  /**
   * Fragments for the three entries the save tests expect in both serviceConfigs and roleConfigs
   * whenever saveServiceConfig runs; the role-only save tests expect neither map to contain them.
   */
  private String zkAuthConfig =
      "\"hadoop_kms_authentication_signer_secret_provider_zookeeper_auth_type\":" +
          "\"none\"";
  private String kmsAuthConfig = "\"hadoop_kms_authentication_type\":\"simple\"";
  private String zkPath =
      "\"hadoop_kms_authentication_signer_secret_provider_zookeeper_path\":" +
          "\"/kmsZKRoot\"";

  /**
   * Loads the Keytrustee KMS test CSD bundle once before any test, so the KEYTRUSTEE service type
   * and its params exist when clusters are built.
   */
  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getKeytrusteeKmsBundle()));
  }

  /**
   * Builds a fresh CDH 5.16.0 cluster on each call, with service keytrustee1 and one
   * KMS_KEYTRUSTEE role on host1; the setters below look up exactly these names.
   */
  private MockTestCluster createCluster() {
    MockTestCluster.Builder builder =
        MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.CDH5_16_0)
            .services("KEYTRUSTEE")
            .roles("keytrustee1", "host1", "KMS_KEYTRUSTEE");
    return builder.build();
  }

  /**
   * Creates a string param spec whose template name is the config key and whose i18n prefix is key
   * + "_paramspec", e.g. kms_service_config_paramspec; the role variant below builds the same
   * spec.
   */
  private StringParamSpec.Builder<?> serviceConfigParamBuilder(String key) {
    return (StringParamSpec.Builder<?>) (StringParamSpec.Builder<?>) StringParamSpec
        .builder()
        .templateName(key)
        .i18nKeyPrefix(key + "_paramspec");
  }

  private StringParamSpec.Builder<?> roleConfigParamBuilder(String key) {
    return (StringParamSpec.Builder<?>) (StringParamSpec.Builder<?>) StringParamSpec
        .builder()
        .templateName(key)
        .i18nKeyPrefix(key + "_paramspec");
  }

  /**
   * Stores value under key on the keytrustee1 service itself and returns that service, so the test
   * can pass it to saveServiceConfig.
   */
  private DbService setSeviceConfig(MockTestCluster cluster, String key, String value) {
    DbService kms = cluster.getService("keytrustee1");
    createConfig(kms, serviceConfigParamBuilder(key).build(), value);
    return kms;
  }

  /**
   * Stores value under key on the role config group of the KMS_KEYTRUSTEE role rather than on the
   * role, since saveRoleConfig takes the group.
   */
  private DbRoleConfigGroup setRoleConfig(MockTestCluster cluster, String key,
      String value) {
    DbRole kmsRole = cluster.getRole("keytrustee1", "host1", "KMS_KEYTRUSTEE");
    DbRoleConfigGroup roleConfigGroup = kmsRole.getRoleConfigGroup();
    createConfig(roleConfigGroup, roleConfigParamBuilder(key).build(), value);
    return roleConfigGroup;
  }

  @Test
  public void testSaveServiceConfig() {
    // Session id 123 is the same id the expected entry below is built with.
    UpgradeStateSessionWithValueVerification session =
        new UpgradeStateSessionWithValueVerification(123L);
    KeytrusteeKMSConfigHelper helper = new KeytrusteeKMSConfigHelper(session);

    String key = "kms_service_config";
    String value = "ServiceLevelConfig";
    // Expected value: the set key follows the three default entries in serviceConfigs, roleConfigs
    // holds only the defaults, and the empty host list closes it.
    String jsonValue =
        "{\"serviceConfigs\":{" + zkAuthConfig + "," + kmsAuthConfig + "," +
            zkPath + ",\"" + key + "\":\"" + value + "\"},\"roleConfigs\":{" +
            zkAuthConfig + "," + kmsAuthConfig + "," + zkPath + "}" +
            defaultHostsJson;

    MockTestCluster cluster = createCluster();
    DbService ktKmsService = setSeviceConfig(cluster, key, value);
    ServiceHandler sh =
        shr.get(ktKmsService.getServiceType(),
            ktKmsService.getServiceVersion());
    // Any exception from the helper fails the test with its message instead of surfacing as an
    // error.
    try {
      helper.saveServiceConfig(ktKmsService, sh);
    } catch (Exception e) {
      Assert.fail(e.getMessage());
    }

    DbUpgradeStateEntryWithValueVerification expected =
        DbUpgradeStateEntryWithValueVerification.createDbUpgradeStateEntryFrom(123L,
            "kt-kms-config", jsonValue);
    // Verifies that em was asked exactly once to persist an entry matching expected.
    Mockito.verify(em).persistUpgradeStateEntry(expected);
  }

  @Test
  public void testSaveRoleConfig() {
    UpgradeStateSessionWithValueVerification session =
        new UpgradeStateSessionWithValueVerification(123L);
    KeytrusteeKMSConfigHelper helper = new KeytrusteeKMSConfigHelper(session);

    String key = "kms_role_config";
    String value = "RoleLevelConfig";
    // Role-only save: serviceConfigs is empty and roleConfigs holds just the set key, with none of
    // the default entries.
    String jsonValue =
        "{\"serviceConfigs\":{},\"roleConfigs\":{\"" + key + "\":\"" + value + "\"}" +
            defaultHostsJson;

    MockTestCluster cluster = createCluster();
    DbRoleConfigGroup roleConfigGroup = setRoleConfig(cluster, key, value);

    try {
      helper.saveRoleConfig(roleConfigGroup);
    } catch (Exception e) {
      Assert.fail(e.getMessage());
    }

    DbUpgradeStateEntryWithValueVerification expected =
        DbUpgradeStateEntryWithValueVerification.createDbUpgradeStateEntryFrom(123L,
            "kt-kms-config", jsonValue);
    Mockito.verify(em).persistUpgradeStateEntry(expected);
  }

  @Test
  public void testSaveServiceAndRoleConfig() {
    UpgradeStateSessionWithValueVerification session =
        new UpgradeStateSessionWithValueVerification(123L);
    KeytrusteeKMSConfigHelper helper = new KeytrusteeKMSConfigHelper(session);

    String serviceKey = "kms_service_config";
    String serviceValue = "ServiceLevelConfig";
    String roleKey = "kms_role_config";
    String roleValue = "RoleLevelConfig";

    // Although both a role and a service config are set, the expected value holds only the service
    // key plus the defaults; verify checks that a persist with exactly this value happened once.
    String serviceJson =
        "{\"serviceConfigs\":{" + zkAuthConfig + "," + kmsAuthConfig + "," +
            zkPath + ",\"" + serviceKey + "\":\"" + serviceValue + "\"},";
    String roleJson =
        "\"roleConfigs\":{" + zkAuthConfig + "," + kmsAuthConfig + "," + zkPath + "}";
    String fullJsonValue = serviceJson + roleJson + defaultHostsJson;

    MockTestCluster cluster = createCluster();
    // The role config is set before the service config, but saveServiceConfig is called first
    // below.
    DbRoleConfigGroup roleConfigGroup = setRoleConfig(cluster, roleKey, roleValue);
    DbService ktKmsService = setSeviceConfig(cluster, serviceKey, serviceValue);
    ServiceHandler sh =
        shr.get(ktKmsService.getServiceType(),
            ktKmsService.getServiceVersion());
    try {
      helper.saveServiceConfig(ktKmsService, sh);
      helper.saveRoleConfig(roleConfigGroup);
    } catch (Exception e) {
      Assert.fail(e.getMessage());
    }

    DbUpgradeStateEntryWithValueVerification expected =
        DbUpgradeStateEntryWithValueVerification.createDbUpgradeStateEntryFrom(123L,
            "kt-kms-config", fullJsonValue);
    Mockito.verify(em).persistUpgradeStateEntry(expected);
  }

  @Test
  public void testSaveServiceEnvSafetyValve() {
    UpgradeStateSessionWithValueVerification session =
        new UpgradeStateSessionWithValueVerification(123L);
    KeytrusteeKMSConfigHelper helper = new KeytrusteeKMSConfigHelper(session);

    // the key is the name of the config in the Keytrustee test CSD
    String ktKey = "KEYTRUSTEE_service_env_safety_valve";
    // The helper is expected to store the Keytrustee service env safety valve under this key; in
    // the JSON it sits between the ZooKeeper auth type and the KMS auth type entries, so the
    // expected string fixes that position.
    String rangerKey = "RANGER_KMS_KTS_service_env_safety_valve";
    String value = "foo=bar";
    String jsonValue =
        "{\"serviceConfigs\":{" + zkAuthConfig + ",\"" + rangerKey + "\":\"" +
            value + "\"," + kmsAuthConfig + "," + zkPath + "},\"roleConfigs\":{" +
            zkAuthConfig + "," + kmsAuthConfig + "," +
            zkPath + "}" + defaultHostsJson;

    MockTestCluster cluster = createCluster();
    DbService ktKmsService = setSeviceConfig(cluster, ktKey, value);
    ServiceHandler sh =
        shr.get(ktKmsService.getServiceType(),
            ktKmsService.getServiceVersion());
    try {
      helper.saveServiceConfig(ktKmsService, sh);
    } catch (Exception e) {
      Assert.fail(e.getMessage());
    }

    DbUpgradeStateEntryWithValueVerification expected =
        DbUpgradeStateEntryWithValueVerification.createDbUpgradeStateEntryFrom(123L,
            "kt-kms-config", jsonValue);
    Mockito.verify(em).persistUpgradeStateEntry(expected);
  }

  @Test
  public void testSaveRoleEnvSafetyValve() {
    UpgradeStateSessionWithValueVerification session =
        new UpgradeStateSessionWithValueVerification(123L);
    KeytrusteeKMSConfigHelper helper = new KeytrusteeKMSConfigHelper(session);

    // the key is the name of the config in the Keytrustee test CSD
    String ktKey = "KMS_KEYTRUSTEE_role_env_safety_valve";
    // The role env safety valve is stored under this key in the same way; as a role-only save, it
    // lands in roleConfigs without defaults.
    String rangerKey = "RANGER_KMS_SERVER_KTS_role_env_safety_valve";
    String value = "foo=bar";
    String jsonValue =
        "{\"serviceConfigs\":{},\"roleConfigs\":{\"" + rangerKey + "\":\"" +
            value + "\"}" +
            defaultHostsJson;

    MockTestCluster cluster = createCluster();
    DbRoleConfigGroup roleConfigGroup = setRoleConfig(cluster, ktKey, value);

    try {
      helper.saveRoleConfig(roleConfigGroup);
    } catch (Exception e) {
      Assert.fail(e.getMessage());
    }

    DbUpgradeStateEntryWithValueVerification expected =
        DbUpgradeStateEntryWithValueVerification.createDbUpgradeStateEntryFrom(123L,
            "kt-kms-config", jsonValue);
    Mockito.verify(em).persistUpgradeStateEntry(expected);
  }

  @Test
  public void testSaveXMLSafetyValve() {
    UpgradeStateSessionWithValueVerification session =
        new UpgradeStateSessionWithValueVerification(123L);
    KeytrusteeKMSConfigHelper helper = new KeytrusteeKMSConfigHelper(session);

    // the key is the name of the config in the Keytrustee test CSD
    String ktKey = "kts-site.xml_role_safety_valve";
    // The kts-site.xml role safety valve is set on the service here and is expected in
    // serviceConfigs under the conf/-prefixed key, placed like the env safety valve above.
    String rangerKey = "conf/kts-site.xml_role_safety_valve";
    String value = "<property><name>foo</name><value>bar</value><property>";
    String jsonValue =
        "{\"serviceConfigs\":{" + zkAuthConfig + ",\"" + rangerKey + "\":\"" +
            value + "\"," + kmsAuthConfig + "," + zkPath + "},\"roleConfigs\":{" +
            zkAuthConfig + "," + kmsAuthConfig + "," +
            zkPath + "}" + defaultHostsJson;

    MockTestCluster cluster = createCluster();
    DbService ktKmsService = setSeviceConfig(cluster, ktKey, value);
    ServiceHandler sh =
        shr.get(ktKmsService.getServiceType(),
            ktKmsService.getServiceVersion());
    try {
      helper.saveServiceConfig(ktKmsService, sh);
    } catch (Exception e) {
      Assert.fail(e.getMessage());
    }

    DbUpgradeStateEntryWithValueVerification expected =
        DbUpgradeStateEntryWithValueVerification.createDbUpgradeStateEntryFrom(123L,
            "kt-kms-config", jsonValue);
    Mockito.verify(em).persistUpgradeStateEntry(expected);
  }

  @Test
  public void testGetServiceConfig() {
    // The read path uses the plain session class, with the same id 123 that the stubbed lookup
    // below answers to.
    UpgradeStateFactoryImpl.UpgradeStateSessionImpl session =
        new UpgradeStateFactoryImpl.UpgradeStateSessionImpl(123L);

    String key = "kms_service_config";
    String value = "ServiceLevelConfig";
    String jsonValue =
        "{\"serviceConfigs\":{\"" + key + "\":\"" + value + "\"},\"roleConfigs\":{}" +
            defaultHostsJson;

    DbUpgradeStateEntry entry =
        DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(123L, "kt-kms-config",
            jsonValue);
    // Both the full listing and the lookup by id and key are stubbed to return the entry, so the
    // getter finds it whichever em query it uses.
    Mockito.when(em.findAllUpgradeStateEntries()).thenReturn(ImmutableList.of(entry));
    Mockito.when(em.findUpgradeStateEntry(123L, "kt-kms-config"))
        .thenReturn(entry);

    Map<String, String> configs = null;
    try {
      configs = KeytrusteeKMSConfigHelper.getSavedServiceConfigs(session);
    } catch (Exception e) {
      Assert.fail(e.getMessage());
    }

    // The service map has exactly one pair, kms_service_config to ServiceLevelConfig, so iterator
    // order does not matter.
    assertEquals(1, configs.size());
    assertEquals(key, configs.keySet().iterator().next());
    assertEquals(value, configs.values().iterator().next());
  }

  @Test
  public void testGetRoleConfig() {
    UpgradeStateSessionWithValueVerification session =
        new UpgradeStateSessionWithValueVerification(123L);

    String key = "kms_role_config";
    String value = "RoleLevelConfig";
    String jsonValue =
        "{\"serviceConfigs\":{},\"roleConfigs\":{\"" + key + "\":\"" + value + "\"}" +
            defaultHostsJson;

    DbUpgradeStateEntry entry =
        DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(123L, "kt-kms-config",
            jsonValue);
    Mockito.when(em.findAllUpgradeStateEntries()).thenReturn(ImmutableList.of(entry));
    Mockito.when(em.findUpgradeStateEntry(123L, "kt-kms-config"))
        .thenReturn(entry);

    Map<String, String> configs = null;
    try {
      configs = KeytrusteeKMSConfigHelper.getSavedRoleConfigs(session);
    } catch (Exception e) {
      Assert.fail(e.getMessage());
    }

    assertEquals(1, configs.size());
    assertEquals(key, configs.keySet().iterator().next());
    assertEquals(value, configs.values().iterator().next());
  }

  @Test
  public void testRecallAll() {
    UpgradeStateFactoryImpl.UpgradeStateSessionImpl session =
        new UpgradeStateFactoryImpl.UpgradeStateSessionImpl(123L);

    String serviceKey = "kms_service_config";
    String serviceValue = "ServiceLevelConfig";
    String roleKey = "kms_role_config";
    String roleValue = "RoleLevelConfig";

    String serviceJson =
        "{\"serviceConfigs\":{\"" + serviceKey + "\":\"" + serviceValue + "\"},";
    // roleConfigs also repeats the service key, to check that getSavedRoleConfigs returns both
    // pairs present in that section.
    String roleJson =
        "\"roleConfigs\":{\"" + roleKey + "\":\"" + roleValue + "\",\"" + serviceKey +
            "\":\"" + serviceValue + "\"}";
    // A non-empty host list replaces defaultHostsJson, so getSavedHostIds has one id to return.
    String hostJson = ",\"hostIds\":[\"host1\"]}";

    String fullJsonValue = serviceJson + roleJson + hostJson;

    DbUpgradeStateEntry entry =
        DbUpgradeStateEntry.createDbUpgradeStateEntryFrom(123L,
            "kt-kms-config", fullJsonValue);
    Mockito.when(em.findAllUpgradeStateEntries()).thenReturn(ImmutableList.of(entry));
    Mockito.when(em.findUpgradeStateEntry(123L, "kt-kms-config"))
        .thenReturn(entry);

    // A Java assert is only checked when the JVM runs with assertions enabled; the assertEquals
    // calls below always run.
    assert KeytrusteeKMSConfigHelper.savedConfigExists(session);

    Map<String, String> serviceConfigs = null;
    Map<String, String> roleConfigs = null;
    List<String> hostIds = null;

    try {
      serviceConfigs = KeytrusteeKMSConfigHelper.getSavedServiceConfigs(session);
      roleConfigs = KeytrusteeKMSConfigHelper.getSavedRoleConfigs(session);
      hostIds = KeytrusteeKMSConfigHelper.getSavedHostIds(session);
    } catch (Exception e) {
      Assert.fail(e.getMessage());
    }

    assertEquals(1, serviceConfigs.size());
    assertEquals(serviceKey, serviceConfigs.keySet().iterator().next());
    assertEquals(serviceValue, serviceConfigs.values().iterator().next());

    // Two role entries, the role key and the repeated service key, each with its own value.
    assertEquals(2, roleConfigs.size());
    assert (roleConfigs.keySet().contains(serviceKey));
    assert (roleConfigs.keySet().contains(roleKey));
    assertEquals(serviceValue, roleConfigs.get(serviceKey));
    assertEquals(roleValue, roleConfigs.get(roleKey));

    assertEquals(1, hostIds.size());
    assertEquals("host1", hostIds.get(0));
  }
}
