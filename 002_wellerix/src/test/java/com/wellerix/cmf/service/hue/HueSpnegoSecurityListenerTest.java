/*
 * Checks when HueSpnegoSecurityListener.onConfigUpdate queues a GenerateCredentials command and
 * nulls role keytabs. The shared listener is built once from the KT_RENEWER role handler for HUE
 * at CDH5_1_0. setupTest creates hue1 with one kt1 role, and each case feeds one ConfigChange
 * inside a rolled-back transaction. Across the four cases, a trigger happens only when
 * AUTH_BACKEND changes to or from the Spnego backend.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HueSpnegoSecurityListenerTest extends BaseTest {
  private static final ParamSpec<?> PS = HueParams.AUTH_BACKEND;
  private static final ParamSpec<?> FOO_BAR_PS = HueParams.DATABASE_NAME;
  /**
   * assertEquals on arrays compares references, so the later checks prove that this exact array is
   * still on each role.
   */
  private static final byte[] initialKeyTab = "foobar".getBytes();
  private static final HueSpnegoSecurityListener listener = 
      new HueSpnegoSecurityListener(sdp, (KtRenewerRoleHandler) 
          sdp.getServiceHandlerRegistry().get("HUE", CdhReleases.CDH5_1_0).getRoleHandler(
              HueServiceHandler.RoleNames.KT_RENEWER.name()));
  
  @Before
  public void setupTest() {
    TestUtils.interpretCli(sdp, Arrays.asList(
        "createhost host host 1.2.3.4 /default",
        "createservice hue1 HUE",
        "createrole kt1 hue1 host KT_RENEWER"
    ));
  }
  
  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testFromSpnego() {
    testTriggerGenerateCredentials(PS, "desktop.auth.backend.SpnegoDjangoBackend",
        "desktop.auth.backend.LdapBackend", 1);
  }

  @Test
  public void testToSpnego() {
    testTriggerGenerateCredentials(PS, null, 
        "desktop.auth.backend.SpnegoDjangoBackend", 1);
  }

  @Test
  public void testIrrelevantChange() {
    // Neither the old nor the new value is the Spnego backend, so no command is expected.
    testTriggerGenerateCredentials(PS, "desktop.auth.backend.PamBackend",
        "desktop.auth.backend.LdapBackend",0);
  }

  @Test
  public void testIrrelevantPS() {
    testTriggerGenerateCredentials(FOO_BAR_PS, "foobar", "blahblah",0);
  }

  public void testTriggerGenerateCredentials(
      final ParamSpec<?> ps, final String oldValue, final String newValue,
      final int expectedCount) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      @SuppressWarnings("unchecked")
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Hue spnego config test");
        DbService hue = cmfEM.findServiceByName("hue1");
        
        // set keytab to something non-null so that we can see 
        // it's getting nulled out
        for (DbRole r : hue.getRoles()) {
          // Keytabs are set inside the rolled-back transaction, so they do not outlive the test.
          r.setMergedKeytab(initialKeyTab);
        }
        
        Multimap<ParamSpec<?>, ConfigChange> configChanges =
            HashMultimap.create();

        // Baseline: no command exists yet and the keytabs are untouched, so the later count comes
        // from the listener alone.
        assertGenCredsCommand(cmfEM, hue, 0);

        DbConfig old = null;
        // A null oldValue leaves old null, modelling a value that is being set for the first time.
        if (oldValue != null) {
          old = new DbConfig(hue, ps.getTemplateName(), oldValue);
        }

        DbConfig newCfg = new DbConfig(hue, ps.getTemplateName(), newValue);
        configChanges.put(ps, new ConfigChange(ps, old, newCfg));

        listener.onConfigUpdate(cmfEM, configChanges);

        assertGenCredsCommand(cmfEM, hue, expectedCount);
      }

      // findCommandsByName counts matching commands across the whole database, not just hue1's; a
      // nonzero count also requires every role's merged keytab to be null.
      private void assertGenCredsCommand(CmfEntityManager cmfEM, DbService hue, int expectedSize) {
        List<DbCommand> genCredList = cmfEM.findCommandsByName("GenerateCredentials");
        Assert.assertEquals(expectedSize, genCredList.size());
        
        if (expectedSize == 0) {
          for (DbRole r : hue.getRoles()) {
            Assert.assertEquals(initialKeyTab, r.getMergedKeytab());
          }
        } else {
          for (DbRole r : hue.getRoles()) {
            Assert.assertNull(r.getMergedKeytab());
          }
        }
      }
    });
  }
}
