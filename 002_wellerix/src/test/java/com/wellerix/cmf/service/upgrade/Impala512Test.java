/*
 * Checks three things about the Impala 5.12 handler. It asks for one confirmation whose main and
 * checkbox texts are the translations of its two BDR keys, and its keys pass the i18n helper. The
 * registry from the base test returns it for a 5.10 to 5.12 Impala upgrade but not for 5.10 to
 * 5.11.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.web.common.I18n;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class Impala512Test extends MockBaseTest {
  private DbService impala;
  private Impala512 upgrader;

  @Before
  public void setupTest() {
    upgrader = new Impala512();
    impala = mock(DbService.class);
  }

  @Test
  public void testConfirmation() {
    // The service is an unstubbed mock; the test still expects exactly one confirmation.
    List<ConfirmInfo> cis = upgrader.getConfirmations(impala);
    assertEquals(1, cis.size());
    ConfirmInfo ci = cis.get(0);
    assertEquals(
        I18n.t(Impala512.I18nKeys.BDR_NOT_REPLICATING_IMPALA_UDFS),
        ci.getMainText());
    assertEquals(
        I18n.t(Impala512.I18nKeys.BDR_NOT_REPLICATING_IMPALA_UDFS_CONFIRMATION),
        ci.getCheckboxText());
  }

  @Test
  public void testI8nKeys() {
    for (I18nKey key : Impala512.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testRegistration() {
    List<UpgradeHandler> upgradeHandlers;
    boolean found = false;

    // The context spans CDH 5.10.0 to 5.12.0 for the IMPALA service type, and the handler must be
    // among those returned.
    upgradeHandlers = uhr.getUpgradeHandlers(TestUtils.getUpgradeContextForTest(
        sdp, CdhReleases.CDH5_10_0, CdhReleases.CDH5_12_0, "IMPALA"));
    // Verify registration is among the upgrade handlers.
    for (UpgradeHandler handler : upgradeHandlers) {
      if (handler instanceof Impala512) {
        found = true;
        break;
      }
    }
    assertTrue(found);

    // With 5.11.0 as the target the range stops short of 5.12, and the handler must be absent.
    upgradeHandlers = uhr.getUpgradeHandlers(TestUtils.getUpgradeContextForTest(
        sdp, CdhReleases.CDH5_10_0, CdhReleases.CDH5_11_0, "IMPALA"));
    // Verify registration is not among the upgrade handlers.
    found = false;
    for (UpgradeHandler handler : upgradeHandlers) {
      if (handler instanceof Impala512) {
        found = true;
        break;
      }
    }
    assertFalse(found);
  }
}
