/*
 * Checks that every rule ImpalaRelatedWorkLinkGenerator returns has a translation for its i18n
 * key.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.RelatedWorkLink;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ImpalaRelatedWorkLinkGeneratorTest {
  private static final ImpalaRelatedWorkLinkGenerator LINK_GENERATOR =
      new ImpalaRelatedWorkLinkGenerator();

  @Test
  public void testAllI18nKeysPresent() {
    Set<String> missingKeys = Sets.newHashSet();
    for (RelatedWorkLink.RelatedWorkLinkRule<?> rule : LINK_GENERATOR.getAllRules()) {
        String i18nKey = rule.getI18nKey();
        // The test counts a key as missing when I18n.t hands back the key unchanged; all such keys
        // are gathered so one failure lists every missing one.
        if (I18n.t(i18nKey).equals(i18nKey)) {
          missingKeys.add(i18nKey);
        }
    }
    Assert.assertTrue("Missing keys: " + missingKeys, missingKeys.isEmpty());
  }
}
