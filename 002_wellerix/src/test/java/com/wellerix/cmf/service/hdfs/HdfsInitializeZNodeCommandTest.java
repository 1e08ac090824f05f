/*
 * Hands every key of HdfsStartWithFailoversCommand.I18nKeys to I18nKeyTestHelper.t and fails if
 * the helper throws for any key.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;

import org.junit.Test;

public class HdfsInitializeZNodeCommandTest extends AbstractServiceTest {
  @Test
  public void testHdfsStartI18nKeys() {
    for (I18nKey k : HdfsStartWithFailoversCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }
}
