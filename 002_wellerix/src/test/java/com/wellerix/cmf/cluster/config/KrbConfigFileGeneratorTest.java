/*
 * Checks the krb5.conf generator against one cluster, which is rebuilt before each test, under
 * three SCM settings: no trust, domain_realm text in the safety valve, and one trusted realm.
 * testGenerateConfigFile runs the generator and passes the resulting sections to three boolean
 * checks. The checks cover the libdefaults section, a realms section holding the default security
 * realm and any trusted realm, and the domain_realm entries. Settings are written with
 * createScmConfig before the shared helper runs, so each test sets its own SCM config first.
 */
package com.wellerix.cmf.cluster.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ClusterConfigFileDefinitions;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigSection;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.KerberosTrustedRealms;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test krb5.conf generation
 */
public class KrbConfigFileGeneratorTest extends MockBaseTest {

  /**
   * Replaced by setupCluster before every test and read by the shared helper through the
   * evaluation context.
   */
  private DbCluster cluster = null;

  @Before
  public void setupCluster() throws ConfigGenException {
    cluster = createCluster(1L, "cluster1", CdhReleases.LATEST_CDH5_RELEASE);
  }

  @Test
  public void testGenerateConfigFileNoTrust() {
    testGenerateConfigFile(null, false);
  }

  @Test
  public void testGenerateConfigFileNoTrustSafetyValve() {
    // With domain_realm text supplied this way, the helper is told to look for it in the values of
    // the file's top-level configs rather than in a domain_realm section.
    createScmConfig(ScmParams.KRB_OTHER_SAFETY_VALVE,
        "[domain_realm] corp.example=CORP.EXAMPLE .corp.example=CORP.EXAMPLE");
    testGenerateConfigFile(null, true);
    // need to reset
    createScmConfig(ScmParams.KRB_OTHER_SAFETY_VALVE,  "");
  }

  @Test
  public void testGenerateConfigFileWithTrust() {
    String trustedRealm = "CORP.EXAMPLE";
    // add a trust
    ImmutableList<String> domain = ImmutableList.of("corp.example",
        ".corp.example");
    // One trust for CORP.EXAMPLE with its KDC host and the two domains joined by commas; it is
    // stored as a one-element JSON list under KERBEROS_TRUSTED_REALMS.
    KerberosTrustedRealms trustedRealms =
        new KerberosTrustedRealms(trustedRealm, "kdc.corp.example", null,
            KerberosTrustedRealms.toCommaDelimited(domain));
    String trustedRealmsString =
        KerberosTrustedRealms.toJson(ImmutableList.of(trustedRealms));
    createScmConfig(ScmParams.KERBEROS_TRUSTED_REALMS, trustedRealmsString);

    // Expects CORP.EXAMPLE under realms and its lowercased form, corp.example, under domain_realm.
    testGenerateConfigFile(trustedRealm, false);
  }

  /**
   * A null trustedRealm means only the default realm is required; the flag decides where the
   * domain_realm check looks.
   */
  private void testGenerateConfigFile(String trustedRealm,
      boolean domainRealmInSafetyValve) {
    ConfigFileGenerator generator =
        ClusterConfigFileDefinitions.KRB5_CONF_GENERATOR;
    try {
      // The context carries the shared sdp and the cluster from setupCluster, with null as its
      // third argument.
      ConfigFile configFile =
          generator.generateConfigFile(ConfigEvaluationContext.of(sdp, cluster,
              null));
      List<? extends ConfigSection> sections = configFile.getSections();
      Assert.assertNotNull(sections);

      // verify the config file
      // 1.check libdefaults section
      Assert.assertTrue(checkLibDefaults(sections));
      // 2. check the realm sections
      Assert.assertTrue(checkRealms(sections, trustedRealm));
      // 3. check the domain_realm section
      Assert.assertTrue(checkDomainRealm(configFile, trustedRealm,
          domainRealmInSafetyValve));
    } catch (ConfigGenException e) {
      // Both generation exceptions become test failures carrying their message instead of erroring
      // the test.
      Assert.fail(e.getMessage());
    } catch (SkippedConfigGenerationException e) {
      Assert.fail(e.getMessage());
    }
  }

  /**
   * Only the section name is compared and its contents are not inspected; an empty section list
   * gives false.
   */
  private boolean checkLibDefaults(List<? extends ConfigSection> sections) {
    for (ConfigSection section : sections) {
      if (StringUtils.equals(section.getName(),
          ClusterConfigFileDefinitions.Sections.LIBDEFAULTS.getSectionName())) {
        return true;
      }
    }
    // Didn't find a libdefaults section
    return false;
  }

  /**
   * The first section named realms decides the result, and any later one is ignored. The default
   * realm always has to be present, while the trusted realm is checked only when one is given.
   */
  private boolean checkRealms(List<? extends ConfigSection> sections,
      String trustedRealm) {
    String realm =
        ScmParams.SECURITY_REALM.getDefaultValueNoVersion();
    for (ConfigSection section : sections) {
      if (StringUtils.equals(section.getName(),
          ClusterConfigFileDefinitions.Sections.REALMS.getSectionName())) {
        // realm should always be included
        return (findConfig(realm, section.getConfigs()))
            && (trustedRealm == null || findConfig(trustedRealm,
                section.getConfigs()));
      }
    }
    // didn't find a realm section
    return false;
  }

  private boolean checkDomainRealm(ConfigFile configFile, String trustedRealm,
      boolean domainRealmInSafetyValve) {
    // The safety-valve path passes without any domain_realm section, as long as some top-level
    // config value mentions corp.example.
    if (domainRealmInSafetyValve) {
      return findConfigInValue("corp.example", configFile.getConfigs());
    } else {
      List<? extends ConfigSection> sections = configFile.getSections();
      for (ConfigSection section : sections) {
        if (StringUtils.equals(section.getName(),
            ClusterConfigFileDefinitions.Sections.DOMAIN_REALM.getSectionName())) {
          // The trusted realm is lowercased before the lookup, so CORP.EXAMPLE must appear as an
          // entry named corp.example; with no trusted realm, the section merely has to exist.
          return (trustedRealm == null || findConfig(trustedRealm.toLowerCase(),
              section.getConfigs()));
        }
      }
      // didn't find a domain_realm section
      return false;

    }
  }

  /**
   * Checks whether the configs contain one named requiredConfigName
   */
  private boolean findConfig(String requiredConfigName,
      List<EvaluatedConfig> configs) {
    // Exact, case-sensitive name match; an empty list gives false.
    for (EvaluatedConfig config : configs) {
      if (StringUtils.equals(config.getName(), requiredConfigName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether any of the configs has a value containing requiredValue
   */
  private boolean findConfigInValue(String requiredValue,
      List<EvaluatedConfig> configs) {
    // A file with no top-level configs counts as not found.
    if (configs == null) {
      return false;
    }
    for (EvaluatedConfig config : configs) {
      // This is a substring match, so a value holding .corp.example also satisfies corp.example;
      // StringUtils.contains treats a null value as not containing it.
      if (StringUtils.contains(config.getValue(), requiredValue)) {
        return true;
      }
    }
    return false;
  }
}
