package com.wellerix.cmf.service.config.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.GenericKeyStoreConfigFileGenerator;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Checks on the keystore file that a {@link CredentialProviderConfigTransform} adds to a role's
 * config files, for tests of the generators whose configs it moves there.
 */
public class CredentialProviderConfigTransformTest {

  /**
   * Asserts that the files hold the transform's keystore, written by a keystore generator, and
   * that the keystore holds each expected config name with its value.
   */
  public static void assertKeystore(CredentialProviderConfigTransform cpct,
      Map<ConfigFile, ConfigFileGenerator> configFiles, Map<String, String> expected) {
    ConfigFile keystore = null;
    for (Map.Entry<ConfigFile, ConfigFileGenerator> e : configFiles.entrySet()) {
      if (cpct.keyStoreFileName.equals(e.getKey().getFilename())) {
        keystore = e.getKey();
        assertTrue(e.getValue() instanceof GenericKeyStoreConfigFileGenerator);
      }
    }
    assertNotNull("no keystore " + cpct.keyStoreFileName, keystore);
    Map<String, String> stored = Maps.newHashMap();
    for (EvaluatedConfig ec : keystore.getConfigs()) {
      stored.put(ec.getName(), ec.getValue());
    }
    for (Map.Entry<String, String> e : expected.entrySet()) {
      assertEquals(e.getKey(), e.getValue(), stored.get(e.getKey()));
    }
  }
}
