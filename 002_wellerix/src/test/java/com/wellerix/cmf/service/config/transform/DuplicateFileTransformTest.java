/*
 * Checks that duplicating a file by name adds a copy with a given parent directory and pairs it
 * with the original's generator, while the originals stay in the map. The expected map is built by
 * hand: both originals plus a SimpleConfigFile copy of file1 with its parent dir cleared. The
 * assertion therefore depends on the transform's copy being equal to that hand-built copy.
 */
package com.wellerix.cmf.service.config.transform;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for {@code DuplicateFileTransform}.
 */
@RunWith(MockitoJUnitRunner.class)
public class DuplicateFileTransformTest {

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
    when(file1.getFilename()).thenReturn("core-site.xml");
    when(file1.getPath()).thenReturn("hadoop-conf/core-site.xml");
    when(file1.getConfigs()).thenReturn(ImmutableList.<EvaluatedConfig>of());
    // Name, path, configs and sections are all stubbed on both mocks, so copying either file finds
    // a value for each of them.
    doReturn(ImmutableList.of()).when(file1).getSections();

    when(file2.getFilename()).thenReturn("hdfs-site.xml");
    when(file2.getPath()).thenReturn("hadoop-conf/hdfs-site.xml");
    when(file2.getConfigs()).thenReturn(ImmutableList.<EvaluatedConfig>of());
    doReturn(ImmutableList.of()).when(file2).getSections();
  }

  @Test
  public void test() throws ConfigGenException {
    // Only core-site.xml matches; the null parent dir is the value the expected copy below is
    // given.
    DuplicateFileTransform t = new DuplicateFileTransform("core-site.xml",
        null);
    Map<ConfigFile, ConfigFileGenerator> file2gen = Maps.newHashMap();
    file2gen.put(file1, gen1);
    file2gen.put(file2, gen2);
    t.transform(ctx, file2gen);
    Map<ConfigFile, ConfigFileGenerator> expected =
        Maps.newHashMap();
    expected.put(file1, gen1);
    expected.put(file2, gen2);
    // The expected extra entry is built the same way from file1, then its parent dir is set to
    // null. hdfs-site.xml gets no copy, so the map should end with three entries.
    SimpleConfigFile copy = new SimpleConfigFile(file1);
    copy.setParentDir(null);
    expected.put(copy, gen1);
    assertEquals(expected, file2gen);
  }
}
