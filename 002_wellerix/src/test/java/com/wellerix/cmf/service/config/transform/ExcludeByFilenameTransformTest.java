/*
 * Checks that the exclusion transform removes map entries whose file name, not full path, is in
 * the given set. Both mock files are named "bar" but have different paths, so one test matches
 * nothing and the other removes both.
 */
package com.wellerix.cmf.service.config.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for {@code ExcludeByFilenameTransform}.
 */
@RunWith(MockitoJUnitRunner.class)
public class ExcludeByFilenameTransformTest {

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
  public void before() throws ConfigGenException {
    when(file1.getFilename()).thenReturn("bar");
    when(file1.getPath()).thenReturn("/foo/bar");

    when(file2.getFilename()).thenReturn("bar");
    when(file2.getPath()).thenReturn("/baz/bar");
  }

  @Test
  public void noMatch() throws ConfigGenException {
    // "/foo/bar" equals file1's full path but neither file's name, so both entries stay; matching
    // is by file name only.
    ExcludeByFilenameTransform t = new ExcludeByFilenameTransform(
        ImmutableSet.of("/foo/bar"));
    Map<ConfigFile, ConfigFileGenerator> file2gen = Maps.newHashMap();
    file2gen.put(file1, gen1);
    file2gen.put(file2, gen2);
    t.transform(ctx, file2gen);
    assertEquals(2, file2gen.size());
  }

  @Test
  public void both() throws ConfigGenException {
    // Both files named "bar" are removed, so every matching entry is dropped, not just the first
    // one found.
    ExcludeByFilenameTransform t = new ExcludeByFilenameTransform(
        ImmutableSet.of("bar"));
    Map<ConfigFile, ConfigFileGenerator> file2gen = Maps.newHashMap();
    file2gen.put(file1, gen1);
    file2gen.put(file2, gen2);
    t.transform(ctx, file2gen);
    assertTrue(file2gen.isEmpty());
  }
}
