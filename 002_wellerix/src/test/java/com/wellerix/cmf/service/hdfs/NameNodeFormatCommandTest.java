/*
 * Runs every I18nKeys constant of NameNodeFormatCommand through I18nKeyTestHelper.t, one call per
 * key.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.enterprise.I18nKeyTestHelper;

import org.junit.Test;

public class NameNodeFormatCommandTest {

  @Test
  public void testI18nKeys() {
    for (NameNodeFormatCommand.I18nKeys key : NameNodeFormatCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

}
