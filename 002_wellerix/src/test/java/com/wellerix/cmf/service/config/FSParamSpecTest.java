/*
 * Checks the fair-scheduler safety-valve parameter against ParamSpecTestUtils: a minimal
 * allocations XML document must validate and plain prose must not.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.yarn.YarnParams;

import org.junit.Test;

public class FSParamSpecTest {
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  /**
   * Smallest document expected to pass: an XML declaration and an empty allocations root element.
   */
  private static final String VALID_FAIR_SCHEDULER_CONFIG =
      "<?xml version=\"1.0\"?>\n" +
      "<allocations>\n" +
      "</allocations>\n";

  @Test
  public void testValidFairSchedulerXMLAccepted() {
    ParamSpecTestUtils.assertValid(
        SHR,
        YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE,
        VALID_FAIR_SCHEDULER_CONFIG);
  }

  @Test
  public void testGibberishRejected() {
    ParamSpecTestUtils.assertInvalid(
        SHR,
        YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE,
        "I am a butterfly");
  }
}
