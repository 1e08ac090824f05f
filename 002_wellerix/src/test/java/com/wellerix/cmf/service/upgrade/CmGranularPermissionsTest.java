/*
 * Tests the CmGranularPermissions upgrade step against a real database. Inside one upgrade
 * transaction it creates the built-in auth roles and sets LDAP external auth with user and admin
 * groups through om.setConfig. It then runs the upgrader and counts the external mappings before
 * and after.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.BaseTest;

import org.junit.After;
import org.junit.Test;
import org.python.google.common.collect.Lists;

public class CmGranularPermissionsTest extends BaseTest {
  @After
  public void cleanDb() {
    cleanDatabase();
  }

  @Test
  public void testUpgrade() {
    runInTransaction(true, new RunnableWithUpgradeCmfEM() {
      @Override
      public void run(UpgradeCmfEntityManager cmfEM) {
        CmGranularPermissions upgrader = new CmGranularPermissions();
        // The built-in auth roles are created before the upgrade runs, and the test starts from
        // zero external mappings.
        cmfEM.createBuiltInAuthRoles();

        assertEquals(0, cmfEM.findAllExternalMappings().size());

        om.setConfig(cmfEM,
            ScmParams.EXTERNAL_AUTH_TYPE,
            ScmParams.ExternalAuthType.LDAP,
            null, null, null,
            cmfEM.getScmConfigProvider().getConfigContainer(), null);
        om.setConfig(cmfEM,
            ScmParams.LDAP_USER_GROUPS,
            Lists.newArrayList("guests", "users"),
            null, null, null,
            cmfEM.getScmConfigProvider().getConfigContainer(), null);
        om.setConfig(cmfEM,
            ScmParams.LDAP_USER_ADMIN_GROUPS,
            Lists.newArrayList("useradmins"),
            null, null, null,
            cmfEM.getScmConfigProvider().getConfigContainer(), null);
        upgrader.upgrade(cmfEM, sdp);

        // Three mappings equal the two user groups plus the one admin group configured above.
        assertEquals(3, cmfEM.findAllExternalMappings().size());
      }
    });
  }
}
