/*
 * Tests a host command run under the name "PerfInspectorBandwidthServer". Running "start" and
 * "stop" on one set-up host must yield active commands, and an unknown operation must throw
 * IllegalArgumentException. The static operation message must map "start" and "stop" to English
 * words. The host-level tests run inside a rollback transaction, so the hosts they create are
 * rolled back.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.wellerix.server.web.common.I18n;

import java.util.List;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class PerfInspectorBandwidthServerCommandTest extends BaseTest {

  @Test
  public void testBandwidthServerStartStop() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbHost> hostList = TestClusterSetupUtils.setupHosts(1,
            cmfEM.getHostsConfigProvider(), cmfEM);
        DbCommand cmd = om.executeHostCommand(cmfEM, hostList.get(0),
            "PerfInspectorBandwidthServer",
            BasicCmdArgs.of("start"));
        Assert.assertTrue(cmd.isActive());

        // The stop command targets the same host right after start, and it must also be active
        // when it is returned.
        cmd = om.executeHostCommand(cmfEM, hostList.get(0),
            "PerfInspectorBandwidthServer",
            BasicCmdArgs.of("stop"));
        Assert.assertTrue(cmd.isActive());
      }
    });
  }

  /**
   * Passes only if IllegalArgumentException reaches this method, whatever the assertFalse below
   * would find.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testBandwidthServerInvalidOperation() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<DbHost> hostList = TestClusterSetupUtils.setupHosts(1,
            cmfEM.getHostsConfigProvider(), cmfEM);
        DbCommand cmd = om.executeHostCommand(cmfEM, hostList.get(0),
            "PerfInspectorBandwidthServer",
            BasicCmdArgs.of("invalid_op"));
        Assert.assertFalse(cmd.isActive());
      }
    });
  }

  @Test
  public void testI18nOperationMsg() {
    // An early return makes the test pass silently, not show as skipped.
    if (!I18n.getLocale().equals(Locale.ENGLISH)) {
      // Tests depend on en locale. Skip to avoid dep on env.
      return;
    }

    BasicCmdArgs args = BasicCmdArgs.of("start");
    Assert.assertEquals("starting",
        PerfInspectorBandwidthServerCommand.getI18nOperationMsg(args));
    args = BasicCmdArgs.of("stop");
    Assert.assertEquals("stopping",
        PerfInspectorBandwidthServerCommand.getI18nOperationMsg(args));
  }
}
