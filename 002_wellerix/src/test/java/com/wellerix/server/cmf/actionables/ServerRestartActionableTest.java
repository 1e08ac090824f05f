/*
 * Runs ServerRestartActionable against a real entity manager inside a test transaction and follows
 * one WARN count through three states. First nothing has changed, then an SCM setting that needs a
 * server restart is changed, then the restart notification is suppressed through its SCM
 * suppression parameter. Each step changes the config container used by the previous one, so the
 * steps must run in this order.
 */
package com.wellerix.server.cmf.actionables;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.NotificationParams;
import com.wellerix.cmf.service.config.NotificationSuppressionParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class ServerRestartActionableTest extends BaseTest {
  @Test
  public void testServerRestartActionableTest() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Empty
        ServerRestartActionable sra = new ServerRestartActionable(scmDbValueStore);
        Map<MessageLevel, Integer> actionableCount = sra
                .getAggregateActionableCounts(cmfEM, shr);
        List<Actionable> actionables = sra.getActionables(cmfEM, shr);
        // Even with nothing to report, the count map holds a WARN entry with value 0 instead of
        // being empty.
        Assert.assertEquals(1, actionableCount.size());
        Assert.assertEquals(0, actionableCount.get(MessageLevel.WARN).intValue());
        Assert.assertEquals(0, actionables.size());

        // Some parameter changes
        om.beginConfigWork(cmfEM, "Change SCM config requiring restart");
        DbConfigContainer container = cmfEM.getScmConfigProvider().getConfigContainer();
        // Setting the remember-me session option makes a restart necessary, which raises the WARN
        // count to 1.
        om.setConfig(cmfEM, ScmParams.SESSION_REMEMBER_ME, false, null, null, null, container, null);
        actionableCount =
                sra.getAggregateActionableCounts(cmfEM, shr);
        actionables = sra.getActionables(cmfEM, shr);
        Assert.assertEquals(1, actionableCount.size());
        Assert.assertEquals(1, actionableCount.get(MessageLevel.WARN).intValue());
        // getOnlyElement fails the test unless exactly one actionable is returned.
        Actionable a = Iterables.getOnlyElement(actionables);
        Assert.assertEquals(MessageLevel.WARN, a.getLevel());
        Assert.assertFalse(a.isSuppressed());
        Assert.assertTrue(a.isSuppressible());
        Assert.assertEquals(I18n.t("message.server.staleConfigsRestartRequired"), a.getMessage());
        // The restart actionable carries a message but no link.
        Assert.assertNull(a.getLink());

        // Suppress
        NotificationSuppressionParamSpec suppressionParamSpec =
                NotificationParams.createSuppressionParamSpecBuilder(
                        NotificationUtils.NotificationEntityType.SCM,
                        ActionableMetadata.SCM_SERVER_RESTART
                ).build();
        // Turning the suppression param on for the same SCM container marks the restart actionable
        // as suppressed.
        om.setConfig(cmfEM, suppressionParamSpec, true, null, null, null, container, null);
        actionableCount =
                sra.getAggregateActionableCounts(cmfEM, shr);
        actionables = sra.getActionables(cmfEM, shr);
        Assert.assertEquals(1, actionableCount.size());
        // Suppression does not lower the aggregate count: WARN stays at 1 while the actionable
        // reports isSuppressed.
        Assert.assertEquals(1, actionableCount.get(MessageLevel.WARN).intValue());
        a = Iterables.getOnlyElement(actionables);
        Assert.assertEquals(MessageLevel.WARN, a.getLevel());
        Assert.assertTrue(a.isSuppressed());
        Assert.assertTrue(a.isSuppressible());
      }
    });
  }
}
