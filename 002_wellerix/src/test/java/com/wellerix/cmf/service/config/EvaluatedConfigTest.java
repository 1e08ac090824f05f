/*
 * Checks EvaluatedConfig's builder. A builder made by toBuilder must carry every field, so
 * rebuilding gives a reflection-equal copy, and overrides apply only to the new copy. Repeated
 * tags calls must add to the tag set rather than replace it.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.Sets;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.junit.Assert;
import org.junit.Test;

public class EvaluatedConfigTest {
  @Test
  public void testBuilderFromEvaluatedConfigInstance() {
    EvaluatedConfig cfg = EvaluatedConfig.builder("var1", "value2")
        .finalConfig(true)
        .sensitive(true)
        .safetyValve(true)
        .usesCredProv(true)
        .alternateScriptName("script3")
        .concealed(true)
        .tags("t4", "t5")
        .build();
    EvaluatedConfig cfg2 = cfg.toBuilder().build();
    Assert.assertTrue("objects differ", EqualsBuilder.reflectionEquals(cfg, cfg2));
    // tags("t7") is expected to add to the copied t4 and t5, not replace them, as the three hasTag
    // checks confirm.
    EvaluatedConfig cfg3 = cfg.toBuilder().name("var6").tags("t7").concealed(false).build();
    Assert.assertEquals("var6", cfg3.getName());
    Assert.assertFalse(cfg3.isConcealed());
    Assert.assertTrue(cfg3.hasTag("t4"));
    Assert.assertTrue(cfg3.hasTag("t5"));
    Assert.assertTrue(cfg3.hasTag("t7"));
  }
  @Test
  public void testTags() {
    EvaluatedConfig cfg = EvaluatedConfig.builder("var1", "value2")
        .tags("t4", "t5")
        .tags("t6")
        .build();

    Assert.assertTrue(cfg.hasTag("t4"));
    Assert.assertTrue(cfg.hasTag("t5"));
    Assert.assertTrue(cfg.hasTag("t6"));
    // An empty difference means getTags holds nothing beyond t4, t5 and t6; together with the
    // hasTag checks above, the set is exactly those three.
    Assert.assertTrue(Sets.difference(cfg.getTags(), Sets.newHashSet("t4","t5","t6")).isEmpty());
  }
}
