/*
 * Checks that an ScmParamTracker on ALLOW_USAGE_DATA picks up committed changes to the SCM config
 * and hands the old and new values to its callback. The tracker's callback copies those values
 * into oldHolder and newHolder. The test flips the value in one committed transaction and flips it
 * back in a second one. After each commit it compares the tracker's current value and the recorded
 * pair with what was written. The second flip returns the parameter to the value it had at the
 * start.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Assert;
import org.junit.Test;

public class ScmParamTrackerTest extends BaseTest {

  private static final ParamSpec<Boolean> PS = ScmParams.ALLOW_USAGE_DATA;

  private Boolean oldHolder;
  private Boolean newHolder;

  /**
   * The callback only records its arguments, so the assertions in the test read the latest old/new
   * pair from these two fields.
   */
  private ScmParamTracker<Boolean> tracker = ScmParamTracker.of(
      emf, om, PS,
      new ScmParamTracker.TrackerRunnable<Boolean>() {
        @Override
        public void run(ParamSpec<Boolean> param, Boolean oldValue, Boolean newValue) {
          oldHolder = oldValue;
          newHolder = newValue;
        }
      }, true);

  private void toggleValue(CmfEntityManager cmfEM, boolean oldValue, boolean newValue) {
    DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
    DbConfigContainer container = provider.getConfigContainer();
    om.beginConfigWork(cmfEM, UUID.randomUUID().toString());
    // If the old value is the default, the new value is written explicitly. Otherwise the stored
    // value is deleted so the default applies again. Because the value is a boolean and newValue
    // is always !oldValue, deleting yields exactly newValue; for example, with a default of false,
    // false→true writes true and true→false deletes it.
    if (oldValue == PS.getDefaultValueNoVersion()) {
      om.setConfig(cmfEM, PS, newValue, null, null, null,
          container, null);
    } else {
      om.deleteConfig(cmfEM, PS, null, null, null,
          container, null);
    }
    // Reads the value back through the provider inside the same work unit, which confirms the
    // write or delete before the transaction commits.
    Assert.assertEquals(newValue, (boolean) ScmHandler.getScmConfigValue(PS, provider));
  }

  @Test
  public void testAllowUsageDataTracker() {
    final AtomicBoolean original = new AtomicBoolean();
    final AtomicBoolean newValue = new AtomicBoolean();

    // Flip the value.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
        original.set(ScmHandler.<Boolean>getScmConfigValue(PS, provider));
        newValue.set(!original.get());
        toggleValue(cmfEM, original.get(), newValue.get());
      }
    });
    // These assertions run after runInTransaction returns, so they cover what the tracker saw once
    // the change was committed.
    Assert.assertEquals(newValue.get(), tracker.getValue());
    Assert.assertEquals(original.get(), (boolean) oldHolder);
    Assert.assertEquals(newValue.get(), (boolean) newHolder);

    // Set it back.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        toggleValue(cmfEM, newValue.get(), original.get());
      }
    });
    Assert.assertEquals(original.get(), tracker.getValue());
    Assert.assertEquals(newValue.get(), (boolean) oldHolder);
    Assert.assertEquals(original.get(), (boolean) newHolder);
  }
}
