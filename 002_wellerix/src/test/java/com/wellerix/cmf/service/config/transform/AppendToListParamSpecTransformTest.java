/*
 * Exercises a transform that appends a fixed list of values to a string-list parameter in the
 * config file it is aimed at by file name. Each test builds a file at /foo/bar.properties, aims
 * the transform at bar.properties, calls transformConfigFile with the mocked context, and checks
 * the first config of the result. The tests cover an empty append list, a missing property, an
 * empty value, existing values and null elements.
 */
package com.wellerix.cmf.service.config.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Unit tests for AppendToListParamSpecTransform.
 */
@RunWith(MockitoJUnitRunner.class)
public class AppendToListParamSpecTransformTest {

  /**
   * Shared by every test; the "|" separator is what joins old and new elements, so appending d, e,
   * f to "a|b|c" gives "a|b|c|d|e|f".
   */
  private final StringListParamSpec stringParamSpec = StringListParamSpec.builder()
      .i18nKeyPrefix("i18n")
      .templateName("cfg")
      .supportedVersions("cfg.property")
      .separator("|")
      .build();

  @Mock
  private ConfigEvaluationContext ctx;

  @Before
  public void setupMock() {
    // Without this stub Mockito would return null for the release; every test sees CDH5_10_0.
    when(ctx.getRelease()).thenReturn(CdhReleases.CDH5_10_0);
  }

  @Test
  public void shouldRejectEmptyAppend() throws Exception {
    try {
      // An empty append list is rejected at construction with IllegalArgumentException, before any
      // file is seen.
      new AppendToListParamSpecTransform<String>("bar.properties", stringParamSpec,
          ImmutableList.<String>of());
      fail("IllegalArgumentException expected");
    } catch (IllegalArgumentException e) {
      // we expect this exception
    }
  }

  @Test
  public void shouldNotAppendToNonExistingProp() throws Exception {
    SimpleConfigFile orig = new SimpleConfigFile("/foo/bar.properties");
    AppendToListParamSpecTransform<String> t =
        new AppendToListParamSpecTransform<String>("bar.properties", stringParamSpec,
                ImmutableList.of("one"));
    // The file has no cfg.property entry, so nothing is created; appending only touches a property
    // that already exists.
    ConfigFile file = t.transformConfigFile(ctx, orig);
    assertTrue(file.getConfigs().isEmpty());
  }

  @Test
  public void shouldAppendToEmptyProp() throws Exception {
    SimpleConfigFile orig = new SimpleConfigFile("/foo/bar.properties");
    // Starting from an empty value, the expected "d|e|f" has no leading separator, so an empty
    // value counts as a list with no elements.
    orig.addConfig(new EvaluatedConfig("cfg.property", ""));

    AppendToListParamSpecTransform<String> t =
        new AppendToListParamSpecTransform<String>("bar.properties", stringParamSpec,
                ImmutableList.of("d", "e", "f"));
    ConfigFile file = t.transformConfigFile(ctx, orig);
    assertFalse(file.getConfigs().isEmpty());
    assertEquals(new EvaluatedConfig("cfg.property", "d|e|f"), file.getConfigs().get(0));
  }

  @Test
  public void shouldAppendToValues() throws Exception {
    SimpleConfigFile orig = new SimpleConfigFile("/foo/bar.properties");
    orig.addConfig(new EvaluatedConfig("cfg.property", "a|b|c"));

    AppendToListParamSpecTransform<String> t =
        new AppendToListParamSpecTransform<String>("bar.properties", stringParamSpec,
                ImmutableList.of("d", "e", "f"));
    ConfigFile file = t.transformConfigFile(ctx, orig);
    assertFalse(file.getConfigs().isEmpty());
    assertEquals(new EvaluatedConfig("cfg.property", "a|b|c|d|e|f"), file.getConfigs().get(0));
  }

  @Test
  public void shouldFilterNullElementsInParameters() throws Exception {
    SimpleConfigFile orig = new SimpleConfigFile("/foo/bar.properties");
    orig.addConfig(new EvaluatedConfig("cfg.property", "a|b|c"));

    AppendToListParamSpecTransform<String> t =
        new AppendToListParamSpecTransform<String>("bar.properties", stringParamSpec,
                Arrays.asList("x", null));
    ConfigFile file = t.transformConfigFile(ctx, orig);
    assertFalse(file.getConfigs().isEmpty());
    assertEquals(new EvaluatedConfig("cfg.property", "a|b|c|x"), file.getConfigs().get(0));
  }
}
