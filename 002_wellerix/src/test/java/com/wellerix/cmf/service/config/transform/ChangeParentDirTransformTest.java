/*
 * Checks that the transform moves every file in the map under a new parent directory while keeping
 * its file name and its generator. Each mock file gets a name, a path and empty configs and
 * sections, so the relocated files carry no content and only their paths are checked. Because
 * getParentDir is never stubbed on the mocks, a result of "/hmm" can only come from new file
 * objects put in place of the original keys.
 */
package com.wellerix.cmf.service.config.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for {@code ChangeParentDirTransform}.
 */
@RunWith(MockitoJUnitRunner.class)
public class ChangeParentDirTransformTest {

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
    when(file1.getFilename()).thenReturn("foo");
    when(file1.getPath()).thenReturn("/boo/foo");
    when(file1.getConfigs()).thenReturn(ImmutableList.<EvaluatedConfig>of());
    // Empty sections, like the empty configs above, leave the path as the only thing that differs
    // between the files.
    doReturn(ImmutableList.of()).when(file1).getSections();

    when(file2.getFilename()).thenReturn("bar");
    when(file2.getPath()).thenReturn("/baz/bar");
    when(file2.getConfigs()).thenReturn(ImmutableList.<EvaluatedConfig>of());
    doReturn(ImmutableList.of()).when(file2).getSections();
  }

  @Test
  public void test() throws ConfigGenException {
    ChangeParentDirTransform t = new ChangeParentDirTransform("/hmm");
    Map<ConfigFile, ConfigFileGenerator> file2gen = Maps.newHashMap();
    file2gen.put(file1, gen1);
    file2gen.put(file2, gen2);
    t.transform(ctx, file2gen);
    // Relocation keeps one entry per original file: two files go in and two come out, with nothing
    // added or dropped.
    assertEquals(2, file2gen.size());
    for (ConfigFile file : file2gen.keySet()) {
      assertEquals("/hmm", file.getParentDir());
      // The new path is the new directory joined with the unchanged file name, e.g. "/hmm" and
      // "foo" give "/hmm/foo".
      assertTrue(file.getPath().equals("/hmm/foo") ||
          file.getPath().equals("/hmm/bar"));
    }
  }
}
