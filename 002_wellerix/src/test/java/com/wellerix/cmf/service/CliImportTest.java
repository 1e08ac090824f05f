/*
 * Runs a script of setsettings and createuser commands through TestUtils.interpretCli and checks
 * that SCM settings and users changed from their defaults. Defaults are read before the script
 * runs and results after, each time in a read-only transaction on a new CmfEntityManager that is
 * rolled back and closed, so neither check writes anything. Before each test the built-in auth
 * roles are created, and a failure there is taken to mean they already exist.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.google.common.collect.Lists;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CliImportTest extends AbstractServiceTest {

  /**
   * Returns a string suitably escaped for use with the Cmf CLI.
   *
   * @param str an unescaped string.
   * @return {@code str} in quotes and escaped for java.
   */
  private static String quoteAndEscape(String str) {
    // escapeJava turns the embedded quotes into backslash-quote and the tab and newline into
    // backslash-t and backslash-n, and the surrounding quotes keep the spaces, so the whole value
    // reaches the CLI as one argument.
    return '"' + StringEscapeUtils.escapeJava(str) + '"';
  }

  @Before
  public void beforeTests() {
    CmfEntityManager em = new CmfEntityManager(emf);
    // Any exception rolls back, so a second run that finds the roles already present does not
    // leave the transaction open; finally closes the manager on both paths.
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      // The built-in roles may already exist.
      em.rollback();
    } finally {
      em.close();
    }
  }

  @Test
  public void testImport() throws Exception {
    String trustStorePath = "/etc/cmf/truststore";
    // The cli trims any whitespace from the path, so the expected value is trimmed below.
    String keyStorePath = "A path with spaces and \"quotes\" and \t\n";
    long httpsPort = 443;

    // Check the default settings for this installation.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Reading in a transaction meant for rollback keeps these default checks from persisting
      // anything.
      cmfEM.beginForRollbackAndReadonly();
      final DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
      Assert.assertEquals(false, (boolean) ScmHandler.getScmConfigValue(ScmParams.WEB_TLS, provider));
      Assert.assertEquals(false, (boolean) ScmHandler.getScmConfigValue(ScmParams.AGENT_TLS, provider));
      Assert.assertEquals(null, ScmHandler.getScmConfigValue((ParamSpec) ScmParams.KEYSTORE_PATH, provider));
      Assert.assertEquals(null, ScmHandler.getScmConfigValue((ParamSpec) ScmParams.TRUSTSTORE_PATH, provider));
      Assert.assertEquals(7180L, (long) ScmHandler.getScmConfigValue(ScmParams.HTTP_PORT, provider));
      Assert.assertEquals(7183L, (long) ScmHandler.getScmConfigValue(ScmParams.HTTPS_PORT, provider));
      Assert.assertEquals(false, (boolean) ScmHandler.getScmConfigValue(ScmParams.LICENSE_FIRST_APPLIED, provider));
    } finally {
      cmfEM.close();
    }

    // Run some CLI commands.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "\n",
        "setsettings WEB_TLS true",
        "setsettings AGENT_TLS \"true\"",
        "setsettings TRUSTSTORE_PATH " + trustStorePath,
        "# A comment to be ignored",
        "setsettings KEYSTORE_PATH " + quoteAndEscape(keyStorePath),
        "setsettings HTTP_PORT 80",
        "setsettings HTTPS_PORT \"" + httpsPort + '"',
        "setsettings LICENCE_FIRST_APPLIED true",
        "createuser nonAdmin deadbeef 42 false",
        "createuser nonAdmin1 password false true",
        "createuser admin f00ba4 65536 true true"));

    // Assert the changes.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      final DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
      ScmHandler.getScmConfigValue(ScmParams.WEB_TLS, provider);
      Assert.assertEquals(true, (boolean) ScmHandler.getScmConfigValue(ScmParams.WEB_TLS, provider));
      Assert.assertEquals(true, (boolean) ScmHandler.getScmConfigValue(ScmParams.AGENT_TLS, provider));
      // The stored key store path is compared with the trimmed input, e.g. the trailing " \t\n" is
      // gone.
      Assert.assertEquals(keyStorePath.trim(),
          ScmHandler.getScmConfigValue((ParamSpec) ScmParams.KEYSTORE_PATH, provider));
      Assert.assertEquals(trustStorePath,
          ScmHandler.getScmConfigValue((ParamSpec) ScmParams.TRUSTSTORE_PATH, provider));
      Assert.assertEquals(80L, (long) ScmHandler.getScmConfigValue(ScmParams.HTTP_PORT, provider));
      // The HTTPS_PORT value was given as the quoted string "443" and is read back as the long
      // 443, the same as an unquoted number.
      Assert.assertEquals(443L, (long) ScmHandler.getScmConfigValue(ScmParams.HTTPS_PORT, provider));
      Assert.assertEquals(true, (boolean) ScmHandler.getScmConfigValue(ScmParams.LICENSE_FIRST_APPLIED, provider));

      // getPasswordLogin is expected to be true for all three users, and only the user named admin
      // is expected to hold ROLE_ADMIN.
      DbUser user = cmfEM.findUserByName("nonAdmin");
      Assert.assertFalse(user.hasRole(UserRole.ROLE_ADMIN));
      Assert.assertTrue(user.getPasswordLogin());

      user = cmfEM.findUserByName("nonAdmin1");
      Assert.assertFalse(user.hasRole(UserRole.ROLE_ADMIN));
      Assert.assertTrue(user.getPasswordLogin());

      user = cmfEM.findUserByName("admin");
      Assert.assertTrue(user.hasRole(UserRole.ROLE_ADMIN));
      Assert.assertTrue(user.getPasswordLogin());
    } finally {
      cmfEM.close();
    }
  }
}
