/*
 * Tests the firehose server role handler: the host values written into its generated cmon.conf,
 * and the tiers of its default non-Java memory minimum and recommendation. Before each test, the
 * built-in auth roles are created and the CLI sets up a one-host management service with four
 * roles, internal users for three of them and database settings for the activity monitor. The
 * database is cleaned after each test.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FirehoseServerRoleHandlerTest extends AbstractBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    setup(true);
  }

  @Before
  public void setupTest() throws Exception {
    CmfEntityManager em = new CmfEntityManager(emf);
    // An exception while creating the auth roles is rolled back and not rethrown, so the CLI setup
    // below still runs.
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h1 h1 1.1.1.1 /default",
        "createservice mgmt1 MGMT",
        "createrole smon1 mgmt1 h1 SERVICEMONITOR",
        "createrole hmon1 mgmt1 h1 HOSTMONITOR",
        "createrole amon1 mgmt1 h1 ACTIVITYMONITOR",
        "createrole eventsvr mgmt1 h1 EVENTSERVER",
        "createuser " + DbUser.getInternalUserName("smon1") + " password true",
        "createuser " + DbUser.getInternalUserName("hmon1") + " password true",
        "createuser " + DbUser.getInternalUserName("amon1") + " password true",
        "createconfig firehose_database_name fake_name mgmt1 amon1",
        "createconfig firehose_database_user fake_user mgmt1 amon1"));
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testDebugServerBindToWildcardAddress() throws Exception {
    // With no bind settings, both the server host and the debug servlet host are expected to be
    // the host name h1. After the three wildcard flags are set, both are expected to be 0.0.0.0.
    verifyFirehoseHostConfig("h1");

    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createconfig smon_bind_wildcard true mgmt1 smon1",
            "createconfig hmon_bind_wildcard true mgmt1 hmon1",
            "createconfig amon_bind_wildcard true mgmt1 amon1"));
    verifyFirehoseHostConfig("0.0.0.0");
  }

  @Test
  public void testGetDefaultNonJavaMemoryMinimum() {
    // 805306368 is 768 × 2^20, 2147483648 is 2 × 2^30, 6442450944 is 6 × 2^30 and 10737418240 is
    // 10 × 2^30. Since 500 and 501 give different values, a tier boundary lies between them.
    Assert.assertEquals(805306368L, FirehoseServerRoleHandler.getDefaultNonJavaMemoryMinimum(10L));
    Assert.assertEquals(2147483648L, FirehoseServerRoleHandler.getDefaultNonJavaMemoryMinimum(100L));
    Assert.assertEquals(6442450944L, FirehoseServerRoleHandler.getDefaultNonJavaMemoryMinimum(500L));
    Assert.assertEquals(10737418240L, FirehoseServerRoleHandler.getDefaultNonJavaMemoryMinimum(501L));
  }

  @Test
  public void testGetDefaultNonJavaMemoryRecommendation() {
    // For the same arguments the recommendation is 2, 6, 12 and 20 times 2^30, each above the
    // matching minimum.
    Assert.assertEquals(2147483648L, FirehoseServerRoleHandler.getDefaultNonJavaMemoryRecommendation(10L));
    Assert.assertEquals(6442450944L,
        FirehoseServerRoleHandler.getDefaultNonJavaMemoryRecommendation(100L));
    Assert.assertEquals(12884901888L,
        FirehoseServerRoleHandler.getDefaultNonJavaMemoryRecommendation(500L));
    Assert.assertEquals(21474836480L,
        FirehoseServerRoleHandler.getDefaultNonJavaMemoryRecommendation(501L));
  }

  /**
   * Generates the configuration of every role handled by FirehoseServerRoleHandler, unzips it, and
   * asserts that cmon.conf sets firehose.server.host and debug.servlet.host to the expected value.
   * Roles with other handlers are skipped.
   */
  private void verifyFirehoseHostConfig(String expectedHostStr) throws IOException {
    String expectedServerHost =
        "<name>" + "firehose.server.host" + "</name>" + "<value>"
            + expectedHostStr + "</value>";
    String expectedDebugServletHost =
        "<name>" + "debug.servlet.host" + "</name>"
            + "<value>" + expectedHostStr + "</value>";
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    try {
      for (DbRole role : cmfEM.findAllRoles()) {
        RoleHandler rh = shr.getRoleHandler(role);
        if (!(rh instanceof FirehoseServerRoleHandler)) {
          continue;
        }
        for (ConfigFileGenerator generator : rh.getConfigSpec().getAllGenerators()) {
          if ("cmon.conf".equals(generator.getOutputFileName())) {
            Map<String, Object> confData = rh.prepareConfiguration(role);
            byte[] zipbuf = rh.generateConfiguration(role, confData);
            Map<String, String> zipData = ZipUtil.unzip(zipbuf);
            String firehoseConf = zipData.get("cmon.conf");
            // remove all newlines and spaces
            firehoseConf = firehoseConf.replaceAll("[\n ]+", "");
            // Because whitespace is stripped, the expected strings, written with no space between
            // tags, match however the XML is indented.
            Assert.assertTrue(firehoseConf.contains(expectedServerHost));
            Assert.assertTrue(firehoseConf.contains(expectedDebugServletHost));
          }
        }
      }
    } finally {
      cmfEM.close();
    }
  }
}
