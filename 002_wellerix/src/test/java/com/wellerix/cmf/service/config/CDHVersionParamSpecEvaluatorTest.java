/*
 * Verifies that CDHVersionParamSpecEvaluator wraps another evaluator and replaces a ${cdhVersion}
 * token in each value it returns with the version of the context's release. Values that do not
 * contain the token come back unchanged. The inner evaluator is a stub that returns one fixed
 * name/value pair. The context is a Mockito mock whose only stubbed call is getRelease.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class CDHVersionParamSpecEvaluatorTest extends MockBaseTest {

  /**
   * Release that the mocked context reports; its getVersion() string is what replaces the token in
   * the expected value.
   */
  private static final Release SERVICE_VERSION = CdhReleases.CDH7_0_0;

  private ConfigEvaluationContext ctx;

  private static ParamSpec<String> makeParamSpec(String propertyName,
                                                 String value) {
    return StringParamSpec.builder()
        .i18nKeyPrefix("i18nprefix." + propertyName)
        .templateName("template_" + propertyName)
        .supportedVersions(propertyName)
        .defaultValue(value)
        .build();
  }

  /**
   * Stub inner evaluator that ignores both the context and the property name and returns a single
   * EvaluatedConfig built from its constructor arguments.
   */
  private class MockEvaluator extends AbstractGenericConfigEvaluator {
    private final String prop;
    private final String value;

    protected MockEvaluator(String prop, String value) {
      super(null, null);
      this.prop = prop;
      this.value = value;
    }

    @Override
    protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
                                                   String propertyName) {
      return Arrays.asList(new EvaluatedConfig(prop, value));
    }
  }

  @Before
  public void setupMocks() {
    // A fresh mock is made before each test. Only getRelease is stubbed, so any other call on the
    // context returns Mockito's default.
    ctx = Mockito.mock(ConfigEvaluationContext.class);
    Mockito.when(ctx.getRelease()).thenReturn(SERVICE_VERSION);
  }

  @Test
  public void testNoVersionInValue() throws Exception {
    String propertyName = "some_prop_with_version";
    final String unmodifiedValue = "/no/version/here";

    CDHVersionParamSpecEvaluator eval =
        new CDHVersionParamSpecEvaluator(
            new MockEvaluator("some_prop_with_version", "/no/version/here"));
    // The value has no ${cdhVersion} token, so the wrapper has nothing to replace and must pass it
    // through as it is.
    List<EvaluatedConfig> result = eval.evaluateConfig(ctx, "some_prop_with_version");
    Assert.assertEquals("/no/version/here", result.get(0).getValue());
  }

  @Test
  public void testVersionInValue() throws Exception {
    String propertyName = "some_prop_with_version";
    final String unmodifiedValue = "/there/is/a/${cdhVersion}/here";
    // The expected value is the input with the token swapped for SERVICE_VERSION.getVersion(),
    // giving "/there/is/a/" + that version + "/here".
    final String expectedValue = "/there/is/a/" +
        SERVICE_VERSION.getVersion() + "/here";

    CDHVersionParamSpecEvaluator eval =
            new CDHVersionParamSpecEvaluator(
                    new MockEvaluator("some_prop_with_version",
                            "/there/is/a/${cdhVersion}/here"));
    List<EvaluatedConfig> result = eval.evaluateConfig(ctx, "some_prop_with_version");
    Assert.assertEquals(expectedValue, result.get(0).getValue());
  }

}
