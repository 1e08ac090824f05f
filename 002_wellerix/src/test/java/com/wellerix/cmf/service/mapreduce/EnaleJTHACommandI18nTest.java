/*
 * Iterates every constant of the I18nKeys enums nested in EnableJTHACommand,
 * FailoverControllerInitializeZNodeCommand and DisableJTHACommand and passes each one to
 * I18nKeyTestHelper.t, with one test method per enum so a failing key is reported against its
 * command.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.enterprise.I18nKeyTestHelper;

import org.junit.Test;

public class EnaleJTHACommandI18nTest {

  @Test
  public void testAllEnableJTHACommandKeys() {
    for (EnableJTHACommand.I18nKeys k : EnableJTHACommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testAllFailoverControllerInitializeZNodeCommandKeys() {
    for (FailoverControllerInitializeZNodeCommand.I18nKeys k : FailoverControllerInitializeZNodeCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testDisableJTHACommandKeys() {
    for (DisableJTHACommand.I18nKeys k : DisableJTHACommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

}
