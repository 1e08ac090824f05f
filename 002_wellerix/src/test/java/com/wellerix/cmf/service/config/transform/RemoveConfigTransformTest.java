/*
 * Checks that removing configs by name strips them from every file in the map, both at top level
 * and inside sections, and that a supplied predicate can stop a removal. The fixtures cover a file
 * with one kept and one removed config, a file whose only config is removed, a file with nothing
 * to remove, and a sectioned file. Results are looked up by path and section name, so the checks
 * hold whether the map keeps the original objects or new ones with the same paths.
 */
package com.wellerix.cmf.service.config.transform;

import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigSection;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.config.SimpleConfigSection;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.wellerix.test.matchers.ContainsConfigs;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class RemoveConfigTransformTest {
  @Mock
  private ConfigFileGenerator gen1;
  private SimpleConfigFile file1 = new SimpleConfigFile("/foo/bar");

  @Mock
  private ConfigFileGenerator gen2;
  private SimpleConfigFile file2 = new SimpleConfigFile("/foo/baz");

  @Mock
  private ConfigFileGenerator gen3;
  private SimpleConfigFile file3 = new SimpleConfigFile("/foo/glarch");

  @Mock
  private ConfigFileGenerator gen4;
  private SimpleConfigFile file4 = new SimpleConfigFile("/foo/sections");
  private SimpleConfigSection sec1 = new SimpleConfigSection("first");
  private SimpleConfigSection sec2 = new SimpleConfigSection("second");
  private SimpleConfigSection sec3 = new SimpleConfigSection("third");

  @Mock
  private ConfigEvaluationContext ctx;

  /**
   * Every name here appears somewhere in the fixtures: happy in file1, fun in file2 and in file4's
   * third section, and ball in file4's first section.
   */
  private ImmutableSet<String> removals = ImmutableSet.of("happy", "fun", "ball");

  @Before
  public void before() throws ConfigGenException, SkippedConfigGenerationException {
    when(gen1.generateConfigFile(ctx)).thenReturn(file1);
    when(gen2.generateConfigFile(ctx)).thenReturn(file2);
    when(gen3.generateConfigFile(ctx)).thenReturn(file3);
    file1.addConfig(new EvaluatedConfig("hmm", "file1"));
    file1.addConfig(new EvaluatedConfig("happy", "one"));
    file2.addConfig(new EvaluatedConfig("fun", "two"));
    file3.addConfig(new EvaluatedConfig("other", "three"));
    file4.addConfig(new EvaluatedConfig("outer", "no section"));
    // Configs go into sec1 after it is attached, so the later assertions on it assume file4 holds
    // this same section object.
    file4.addSection(sec1);
    sec1.addConfig(new EvaluatedConfig("hello", "world"));
    sec1.addConfig(new EvaluatedConfig("ball", "bye"));
    file4.addSection(sec2);
    file4.addSection(sec3);
    sec3.addConfig(new EvaluatedConfig("fun", "done"));
  }

  @Test
  public void test() throws ConfigGenException {
    RemoveConfigTransform rct = new RemoveConfigTransform(removals);
    Map<ConfigFile, ConfigFileGenerator> file2gen = Maps.newHashMap();
    file2gen.put(file1, gen1);
    file2gen.put(file2, gen2);
    file2gen.put(file3, gen3);
    file2gen.put(file4, gen4);
    rct.transform(ctx, file2gen);
    // getOnlyElement throws when the list is empty or has more than one element, so each of these
    // checks also asserts that exactly one config is left.
    assertTrue(getOnlyElement(getConfigFile(file2gen, file1).getConfigs()).getName().equals("hmm"));
    // A file whose every config was removed is expected to stay in the map, just empty.
    assertTrue(getConfigFile(file2gen, file2).getConfigs().isEmpty());
    assertTrue(getOnlyElement(getConfigFile(file2gen, file3).getConfigs()).getName().equals("other"));
    assertTrue(getOnlyElement(getConfigFile(file2gen, file4).getConfigs()).getName().equals("outer"));
    ConfigSection file4sec1 = getSectionByName(getConfigFile(file2gen, file4), sec1.getName());
    assertTrue(getOnlyElement(file4sec1.getConfigs()).getName().equals("hello"));
    ConfigSection file4sec2 = getSectionByName(getConfigFile(file2gen, file4), sec2.getName());
    // sec2 started empty and sec3 lost its only config; both sections are still expected to be
    // present, since a missing one would make getSectionByName return null and fail here.
    assertTrue(file4sec2.getConfigs().isEmpty());
    ConfigSection file4sec3 = getSectionByName(getConfigFile(file2gen, file4), sec3.getName());
    assertTrue(file4sec3.getConfigs().isEmpty());
  }

  @Test
  public void testConditionalRemove() throws ConfigGenException {
    // With an always-false predicate, happy is expected to survive even though it is listed for
    // removal.
    RemoveConfigTransform rct = new RemoveConfigTransform(removals, Predicates.alwaysFalse());
    Map<ConfigFile, ConfigFileGenerator> file2gen = Maps.newHashMap();
    file2gen.put(file1, gen1);
    // Guards the premise: the survival asserted below means something only because happy is in the
    // removal set.
    assertTrue(removals.contains("happy"));
    rct.transform(ctx, file2gen);
    assertThat(getConfigFile(file2gen, file1).getConfigs(), ContainsConfigs.of("happy", "one"));
  }

  private ConfigFile getConfigFile(Map<ConfigFile, ConfigFileGenerator> file2gen,
                                   ConfigFile file) {
    for (ConfigFile configFile : file2gen.keySet()) {
      // Matches by path; returns null when no entry has that path, which makes the caller fail
      // with a NullPointerException.
      if (configFile.getPath().equals(file.getPath())) {
        return configFile;
      }
    }
    return null;
  }

  private ConfigSection getSectionByName(ConfigFile file, String name) {
    for (ConfigSection section: file.getSections()) {
      if (section.getName().equals(name)) {
        return section;
      }
    }
    return null;
  }
}
