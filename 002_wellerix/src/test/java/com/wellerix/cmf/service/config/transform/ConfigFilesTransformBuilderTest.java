/*
 * Checks that the builder chains transforms and applies them in the order they were added when
 * transform runs on a file-to-generator map. The map starts with file1 (/foo/bar) and file2
 * (/foo/boo); file3 (/foo/bong) only enters through gen3. file1 and file3 carry a "hmm" config
 * with different values and file2 has none, so an output file's configs show which source they
 * came from.
 */
package com.wellerix.cmf.service.config.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ConfigFilesTransformBuilderTest {

  @Mock
  private ConfigFileGenerator gen1;

  private SimpleConfigFile file1 = new SimpleConfigFile("/foo/bar");

  @Mock
  private ConfigFileGenerator gen2;

  private SimpleConfigFile file2 = new SimpleConfigFile("/foo/boo");

  @Mock
  private ConfigFileGenerator gen3;

  private SimpleConfigFile file3 = new SimpleConfigFile("/foo/bong");

  @Mock
  private ConfigEvaluationContext ctx;

  /**
   * Filled in setup, then changed in place by each test's transform call.
   */
  private Map<ConfigFile, ConfigFileGenerator> file2gen =
      Maps.newHashMap();

  @Mock
  private ConfigFilesTransform transform;

  @Before
  public void before() throws ConfigGenException,
      SkippedConfigGenerationException {
    when(gen1.generateConfigFile(ctx)).thenReturn(file1);
    when(gen2.generateConfigFile(ctx)).thenReturn(file2);
    when(gen3.generateConfigFile(ctx)).thenReturn(file3);
    // These distinct values let excludeThenOverlay tell file3's configs apart from file1's or
    // file2's.
    file1.addConfig(new EvaluatedConfig("hmm", "file1"));
    file3.addConfig(new EvaluatedConfig("hmm", "file3"));
    file2gen.put(file1, gen1);
    file2gen.put(file2, gen2);
  }

  @Test
  public void addThenChangeParentDir() throws ConfigGenException {
    // changeParentDir(null) runs before addGenerators: the expected paths show the existing files
    // reduced to "bar" and "boo" while the later-added file keeps "/foo/bong", which proves the
    // order of the steps.
    ConfigFilesTransformBuilder b = ConfigFilesTransformBuilder.builder()
        .changeParentDir(null)
        .addGenerators(ImmutableList.of(gen3));
    b.transform(ctx, file2gen);
    assertEquals(3, file2gen.size());
    Set<String> expectedFilenames = Sets.newHashSet("bar", "boo", "/foo/bong");
    for (ConfigFile file : file2gen.keySet()) {
      expectedFilenames.remove(file.getPath());
    }
    // Each path found is removed from the expected set, so an empty set means all three paths were
    // present.
    assertTrue(expectedFilenames + " not found", expectedFilenames.isEmpty());
  }

  @Test
  public void excludeThenOverlay() throws ConfigGenException {
    ConfigFilesTransformBuilder b = ConfigFilesTransformBuilder.builder()
        .excludeFilename(ImmutableSet.of(file1.getFilename()))
        .overlayConfigFile(file2.getFilename(), gen3);
    b.transform(ctx, file2gen);
    assertEquals(1, file2gen.size());
    ConfigFile output = file2gen.keySet().iterator().next();
    assertEquals(file2.getPath(), output.getPath());
    assertEquals(file3.getConfigs(), output.getConfigs());
  }

  @Test
  public void custom() throws ConfigGenException {
    ConfigFilesTransformBuilder b = ConfigFilesTransformBuilder.builder()
        .excludeFilename(ImmutableSet.of(file1.getFilename()))
        .custom(transform);
    b.transform(ctx, file2gen);
    // Mockito keeps the map reference, so this matches the same map instance that was passed to
    // the custom transform after the exclusion step ran on it.
    verify(transform).transform(ctx, file2gen);
  }
}
