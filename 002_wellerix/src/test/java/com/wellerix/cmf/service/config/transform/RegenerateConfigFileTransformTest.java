/*
 * Checks that regenerating a file replaces its map entry only when the given name equals the
 * file's full path. Files and generators are all mocks, and each generator is stubbed to return
 * its own file for the shared context. This lets the map be compared against exact instances
 * afterwards.
 */
package com.wellerix.cmf.service.config.transform;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class RegenerateConfigFileTransformTest {
  private ConfigFileGenerator gen1;
  private ConfigFileGenerator gen2;
  private ConfigFileGenerator replacementGen;
  private ConfigFile file1;
  private ConfigFile file2;
  private ConfigFile replacementFile;
  private ConfigEvaluationContext ctx;
  private Map<ConfigFile, ConfigFileGenerator> file2gen;

  @Before
  public void before() throws ConfigGenException, SkippedConfigGenerationException {
    file1 = mock(ConfigFile.class);
    when(file1.getFilename()).thenReturn("file1");
    when(file1.getPath()).thenReturn("parent1/file1");
    file2 = mock(ConfigFile.class);
    when(file2.getFilename()).thenReturn("file2");
    when(file2.getPath()).thenReturn("parent2/file2");
    replacementFile = mock(ConfigFile.class);
    when(replacementFile.getFilename()).thenReturn("replacementFile");
    when(replacementFile.getPath()).thenReturn("replacementParent/replacementFile");

    ctx = mock(ConfigEvaluationContext.class);

    gen1 = mock(ConfigFileGenerator.class);
    // Stubbed with the same ctx instance the tests pass to transform, since Mockito matches this
    // argument by equals.
    when(gen1.generateConfigFile(ctx)).thenReturn(file1);
    gen2 = mock(ConfigFileGenerator.class);
    when(gen2.generateConfigFile(ctx)).thenReturn(file2);
    replacementGen = mock(ConfigFileGenerator.class);
    when(replacementGen.generateConfigFile(ctx)).thenReturn(replacementFile);

    file2gen = Maps.newHashMap();
    file2gen.put(file1, gen1);
    file2gen.put(file2, gen2);
  }

  @Test
  public void testNoReplacement() throws ConfigGenException {
    // "file1" equals file1's bare filename but not its path parent1/file1, so nothing is expected
    // to be replaced.
    RegenerateConfigFileTransform cft = new RegenerateConfigFileTransform("file1", replacementGen);
    cft.transform(ctx, file2gen);
    // Map equality compares entries whatever the map implementation, and mocks compare by
    // identity, so this passes only if the very same file and generator instances remain.
    assertEquals(ImmutableMap.of(file1, gen1, file2, gen2), file2gen);
  }

  @Test
  public void testReplacement() throws ConfigGenException {
    // The full path matches, so file1 and gen1 are expected to give way to replacementFile and
    // replacementGen while file2 keeps gen2.
    RegenerateConfigFileTransform cft = new RegenerateConfigFileTransform("parent1/file1", replacementGen);
    cft.transform(ctx, file2gen);
    assertEquals(ImmutableMap.of(replacementFile, replacementGen, file2, gen2), file2gen);
  }
}
