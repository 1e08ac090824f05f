/*
 * Runs I18nKeyTestHelper.t over every value of the I18nKeys enums of the HDFS snapshot commands
 * and their abstract base, one test per class, so a key the helper rejects fails only the test for
 * the class that owns it.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;

import org.junit.Test;

public class HdfsSnapshotCommandTest {

  @Test
  public void testEnableI18nKeys() {
    for (I18nKey key : HdfsEnableSnapshotCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testDisableI18nKeys() {
    for (I18nKey key : HdfsDisableSnapshotCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testCreateI18nKeys() {
    for (I18nKey key : HdfsCreateSnapshotCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testDeleteI18nKeys() {
    for (I18nKey key : HdfsDeleteSnapshotCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testRestoreI18nKeys() {
    for (I18nKey key : HdfsRestoreSnapshotCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testAbstractSnapshotCmdI18nKeys() {
    for (I18nKey key : AbstractHdfsSnapshotCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

}
