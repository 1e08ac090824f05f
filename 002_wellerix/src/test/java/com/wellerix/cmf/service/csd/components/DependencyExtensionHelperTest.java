/*
 * Checks how DependencyExtensionHelper.evaluateInline turns the list returned by a mocked
 * ConfigEvaluator into one string. An empty list gives "", a single config gives its value, and
 * with several configs only the first value is returned.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DependencyExtensionHelperTest {

  @Mock
  private ConfigEvaluator eval;

  @Mock
  private ConfigEvaluationContext ctx;

  @Test
  public void testInlineEvaluationWithNoConfig() throws ConfigGenException {
    // An empty result gives an empty string rather than null.
    when(eval.evaluateConfig(ctx)).thenReturn(ImmutableList.<EvaluatedConfig>of());
    assertEquals("", DependencyExtensionHelper.evaluateInline(eval, ctx));
  }

  @Test
  public void testInlineEvaluationReturnsConfig() throws ConfigGenException {
    when(eval.evaluateConfig(ctx)).thenReturn(
        ImmutableList.<EvaluatedConfig>of(new EvaluatedConfig("foo", "fooval1")));
    assertEquals("fooval1", DependencyExtensionHelper.evaluateInline(eval, ctx));
  }

  @Test
  public void testInlineEvaluationMultipleConfigs() throws ConfigGenException {
    when(eval.evaluateConfig(ctx)).thenReturn(
        ImmutableList.<EvaluatedConfig>of(
            new EvaluatedConfig("foo", "fooval1"),
            new EvaluatedConfig("bar", "barval2")));
    // Only the first config's value ("fooval1") is returned, and "barval2" is dropped.
    assertEquals("fooval1", DependencyExtensionHelper.evaluateInline(eval, ctx));
  }

}
