/*
 * Checks that a tag-filtered config transform rewrites only the configs carrying every requested
 * tag. Before each test, a single file holding an untagged, a one-tag and a two-tag config is
 * mapped to a mock generator. A test subclass supplies the rewrite by prefixing the value and runs
 * transform on the shared map in place. assertConfigValue then reads each config back by name.
 */
package com.wellerix.cmf.service.config.transform;

import static org.mockito.Mockito.mock;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ModifyConfigsByTagTransformTest {
  /**
   * Rebuilt before every test, so the in-place changes one test makes never leak into another.
   */
  private Map<ConfigFile, ConfigFileGenerator> file2gen;
  @Before
  public void initConf() {
    SimpleConfigFile foo = new SimpleConfigFile("foo.xml");
    foo.addConfig(EvaluatedConfig.builder("n1", "v1").build());
    foo.addConfig(EvaluatedConfig.builder("n2", "v2").tags("t1").build());
    foo.addConfig(EvaluatedConfig.builder("n3", "v3").tags("t1", "t2").build());
    file2gen = Maps.newHashMap();
    file2gen.put(foo, mock(ConfigFileGenerator.class));
  }

  @Test
  public void shouldTransformTaggedWithOneTag() throws ConfigGenException {
    ConfigEvaluationContext ctx = mock(ConfigEvaluationContext.class);
    // With t1 alone, n2 and n3 both match, while n1 has no tags and keeps v1.
    new TestTransform("t1").transform(ctx, file2gen);
    assertConfigValue("n1", "v1");
    assertConfigValue("n2", "modified_v2");
    assertConfigValue("n3", "modified_v3");
  }

  @Test
  public void shouldTransformTaggedWithMultipleTags() throws ConfigGenException {
    ConfigEvaluationContext ctx = mock(ConfigEvaluationContext.class);
    new TestTransform("t1", "t2").transform(ctx, file2gen);
    assertConfigValue("n1", "v1");
    assertConfigValue("n2", "v2"); // Not modified (doesn't have both tags.)
    assertConfigValue("n3", "modified_v3");
  }

  @Test
  public void shouldSkipNonMatchingTags() throws ConfigGenException {
    ConfigEvaluationContext ctx = mock(ConfigEvaluationContext.class);
    new TestTransform("tag_that_is_not_present").transform(ctx, file2gen);
    assertConfigValue("n1", "v1");
    assertConfigValue("n2", "v2");
    assertConfigValue("n3", "v3");
  }

  private void assertConfigValue(String name, String value) {
    // The map holds only foo, so taking the first key always gives that file; the loop stops at
    // the first config whose name matches.
    ConfigFile file = Iterables.getFirst(file2gen.keySet(), null);
    Assert.assertNotNull(file);
    for (EvaluatedConfig ec : file.getConfigs()) {
      if (ec.getName().equals(name)) {
        Assert.assertEquals(value, ec.getValue());
        return;
      }
    }
    Assert.fail("missing config key: " + name);
  }

  /**
   * Modify the config value by prepending "modified_".
   */
  static class TestTransform extends ModifyConfigsByTagTransform {
    public TestTransform(String ... tags) {
      super(tags);
    }

    @Override
    protected EvaluatedConfig modifyConfig(EvaluatedConfig ec) {
      // Configs are found by name afterwards, so the rewrite is expected to keep the name and
      // change only the value, e.g. v3 becomes modified_v3.
      return ec.newValue("modified_" + ec.getValue());
    }
  }
}
