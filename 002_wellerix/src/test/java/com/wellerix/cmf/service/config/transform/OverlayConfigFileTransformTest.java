/*
 * Checks that overlaying a generated file onto an existing entry, chosen by file name, leaves the
 * map holding the original file with the overlay's configs added. Generators are mocks stubbed to
 * return fixed files for the shared context. The file to overlay, file3, never enters the map and
 * is passed to the transform only as gen3.
 */
package com.wellerix.cmf.service.config.transform;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class OverlayConfigFileTransformTest {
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

  @Before
  public void before() throws ConfigGenException, SkippedConfigGenerationException {
    // The runner creates the mocks before this runs, so the stubs are in place; note that file1
    // and file3 both define hmm, with different values.
    when(gen1.generateConfigFile(ctx)).thenReturn(file1);
    when(gen2.generateConfigFile(ctx)).thenReturn(file2);
    when(gen3.generateConfigFile(ctx)).thenReturn(file3);
    file1.addConfig(new EvaluatedConfig("hmm", "file1"));
    file3.addConfig(new EvaluatedConfig("hmm", "file3"));
  }

  @Test
  public void test() throws ConfigGenException {
    OverlayConfigFileTransform t = new OverlayConfigFileTransform(file1.getFilename(),
        gen3);
    Map<ConfigFile, ConfigFileGenerator> file2gen = Maps.newHashMap();
    file2gen.put(file1, gen1);
    file2gen.put(file2, gen2);
    t.transform(ctx, file2gen);
    // The expected result is built as a new object, so containsKey succeeds only if
    // SimpleConfigFile equality and hashing compare contents rather than identity.
    SimpleConfigFile overlaid = new SimpleConfigFile(file1);
    overlaid.addAll(file3);
    assertTrue(file2gen.containsKey(overlaid));
  }

}
