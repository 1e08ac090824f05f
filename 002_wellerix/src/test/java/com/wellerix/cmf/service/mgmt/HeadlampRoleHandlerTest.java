/*
 * Checks the database properties file generated for the reports-manager role. Setup creates the
 * built-in auth roles and a one-host management service with one reports-manager role, its
 * internal user, and its database name, host, type, user and password configs. The test generates
 * headlamp.db.properties twice. The first pass expects the name, type and host entries and no
 * headlamp hibernate connection url. The second pass, after a safety-valve config is added,
 * expects those entries plus both lines from the safety valve.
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

import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HeadlampRoleHandlerTest extends AbstractBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    setup(true);
  }

  @Before
  public void setupTest() throws Exception {
    CmfEntityManager em = new CmfEntityManager(emf);
    // A failure while creating the auth roles is rolled back and swallowed, so setup carries on
    // with the CLI commands.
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
        "createrole rman1 mgmt1 h1 REPORTSMANAGER",
        "createuser " + DbUser.getInternalUserName("rman1") + " password true",
        "createconfig headlamp_database_name db-name mgmt1 rman1",
        "createconfig headlamp_database_host db-host mgmt1 rman1",
        "createconfig headlamp_database_type mysql mgmt1 rman1",
        "createconfig headlamp_database_user db-user mgmt1 rman1",
        "createconfig headlamp_database_password db-password mgmt1 rman1"));
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testDbPropertyConfigFile() throws Exception {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    try {
      // Every role is scanned, but only roles handled by HeadlampRoleHandler are checked, and only
      // through the generator whose output is headlamp.db.properties.
      for (DbRole role : cmfEM.findAllRoles()) {
        RoleHandler rh = shr.getRoleHandler(role);
        if (!(rh instanceof HeadlampRoleHandler)) {
          continue;
        }
        for (ConfigFileGenerator generator : rh.getConfigSpec().getAllGenerators()) {
          if ("headlamp.db.properties".equals(generator.getOutputFileName())) {
            Map<String, Object> confData = rh.prepareConfiguration(role);
            // generateConfiguration returns a zip archive. Unzipping it gives a map from file name
            // to text, and the properties file is read from that map.
            byte[] zipbuf = rh.generateConfiguration(role, confData);
            Map<String, String> zipData = ZipUtil.unzip(zipbuf);
            String conf = zipData.get("headlamp.db.properties");
            // remove all newlines and spaces
            conf = conf.replaceAll("[\n ]+", "");

            Assert.assertTrue(conf.contains("com.wellerix.headlamp.db.name=db-name"));
            Assert.assertTrue(conf.contains("com.wellerix.headlamp.db.type=mysql"));
            Assert.assertTrue(conf.contains("com.wellerix.headlamp.db.host=db-host"));
            // Before the safety valve is set, no connection url entry is expected in the file.
            Assert.assertFalse(conf.contains("com.wellerix.headlamp.orm.hibernate.connection.url"));
          }
        }
      }
    } finally {
      cmfEM.close();
    }

    // set the value of this config, so it can override db props
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig reportsmanager_db_safety_valve " +
            "\"com.wellerix.cmf.orm.hibernate.connection.url=XXX\\nFOO=BAR\" " +
            "mgmt1 rman1"));

    // The safety-valve value added above holds two lines separated by an escaped \n. A new manager
    // and transaction are opened because the first manager was closed, and the same scan then
    // expects each line as its own entry.
    cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    try {
      for (DbRole role : cmfEM.findAllRoles()) {
        RoleHandler rh = shr.getRoleHandler(role);
        if (!(rh instanceof HeadlampRoleHandler)) {
          continue;
        }
        for (ConfigFileGenerator generator : rh.getConfigSpec().getAllGenerators()) {
          if ("headlamp.db.properties".equals(generator.getOutputFileName())) {
            Map<String, Object> confData = rh.prepareConfiguration(role);
            byte[] zipbuf = rh.generateConfiguration(role, confData);
            Map<String, String> zipData = ZipUtil.unzip(zipbuf);
            String conf = zipData.get("headlamp.db.properties");
            // remove all newlines and spaces
            conf = conf.replaceAll("[\n ]+", "");
            Assert.assertTrue(conf.contains("com.wellerix.headlamp.db.name=db-name"));
            Assert.assertTrue(conf.contains("com.wellerix.headlamp.db.type=mysql"));
            Assert.assertTrue(conf.contains("com.wellerix.headlamp.db.host=db-host"));
            // The safety-valve lines are expected alongside the generated name, type and host
            // entries, not in place of them.
            Assert.assertTrue(conf.contains("com.wellerix.cmf.orm.hibernate.connection.url=XXX"));
            Assert.assertTrue(conf.contains("FOO=BAR"));
          }
        }
      }
    } finally {
      cmfEM.close();
    }
  }
}
