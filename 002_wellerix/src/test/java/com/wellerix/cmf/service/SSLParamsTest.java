/*
 * Passes every SSLParams.I18nKeys constant to I18nKeyTestHelper.t, so the test fails if the helper
 * throws for any key.
 */
package com.wellerix.cmf.service;

import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;

import junit.framework.TestCase;

import org.junit.Test;

public class SSLParamsTest extends TestCase {
  @Test
  public void testI18nKeys() {
    for (I18nKey k : SSLParams.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }
}
