/*
 * Runs every I18n key of SolrCommandHelpers through I18nKeyTestHelper.t.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.service.solr.components.SolrCommandHelpers;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;

import org.junit.Test;

/**
 * Test the Solr command helpers.
 */
public class SolrCommandHelpersTest {

  @Test
  public void testI18nKeys() {
    for (I18nKey key : SolrCommandHelpers.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
