/*
 * Checks that the host log-tailing parameter spec accepts its own default value and rejects JSON
 * that lacks a file-path key or a rules entry.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import org.junit.Test;

public class LogTailingParamSpecTest {
  // Just need some service handler registry instance
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  @Test
  public void testDefault() {
    ParamSpecTestUtils.assertValid(SHR,
        (ParamSpecImpl) MonitoringParams.HOST_LOG_TAILING_CONFIG,
        MonitoringParams.HOST_LOG_TAILING_CONFIG.getDefaultValueNoVersion());
  }

  @Test
  public void testMissingFilePath() {
    // The rules list sits at the top level, with no file-path key wrapping it.
    ParamSpecTestUtils.assertInvalid(SHR,
        (ParamSpecImpl) MonitoringParams.HOST_LOG_TAILING_CONFIG,
        "{\"rules\" : [{\"content\" : \"test\"}]}]}");
  }

  @Test
  public void testMissingRules() {
    // The file-path key maps to an empty object with no rules entry.
    ParamSpecTestUtils.assertInvalid(SHR,
        (ParamSpecImpl) MonitoringParams.HOST_LOG_TAILING_CONFIG,
        "{\"tmp.txt\" : { }}");
  }
}
