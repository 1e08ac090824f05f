/*
 * Checks that a transform built from a set of generators runs each one against the evaluation
 * context and records each produced file in the file-to-generator map, with the file as key and
 * its generator as value. Setup fixes each mock generator's output, and the test starts from an
 * empty map, so afterwards the map must hold exactly those two pairs.
 */
package com.wellerix.cmf.service.config.transform;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for {@code AddGeneratorTransform}.
 */
@RunWith(MockitoJUnitRunner.class)
public class AddGeneratorTransformTest {

  @Mock
  private ConfigFileGenerator gen1;

  @Mock
  private ConfigFile file1;

  @Mock
  private ConfigFileGenerator gen2;

  @Mock
  private ConfigFile file2;

  @Mock
  private ConfigEvaluationContext ctx;

  @Before
  public void before() throws ConfigGenException,
      SkippedConfigGenerationException {
    // Stubs match only this ctx instance, so the transform must hand the same context to each
    // generator for file1 and file2 to come back.
    when(gen1.generateConfigFile(ctx)).thenReturn(file1);
    when(gen2.generateConfigFile(ctx)).thenReturn(file2);
  }

  @Test
  public void test() throws ConfigGenException {
    AddGeneratorTransform t = new AddGeneratorTransform(
        ImmutableSet.of(gen1, gen2));
    Map<ConfigFile, ConfigFileGenerator> file2gen = Maps.newHashMap();
    // The map passed in is filled in place; the assertion reads the same object.
    t.transform(ctx, file2gen);
    assertEquals(
        ImmutableMap.<ConfigFile, ConfigFileGenerator>of(
            file1, gen1,
            file2, gen2),
        file2gen);
  }
}
