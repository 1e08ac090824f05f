/*
 * Checks that a newly constructed GenerateChartParameters returns a non-null context-metrics value
 * before anything has been set.
 */
package com.wellerix.cmon.display;

import com.wellerix.cmon.GenerateChartParameters;

import org.junit.Assert;
import org.junit.Test;

public class ParameterTest {

  @Test
  public void testGenerateChartParameters() {
    GenerateChartParameters p = new GenerateChartParameters();
    Assert.assertNotNull(p.getContextMetrics());
  }
}
