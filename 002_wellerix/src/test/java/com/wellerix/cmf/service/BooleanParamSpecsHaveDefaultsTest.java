/*
 * Walks every registered service handler and each of its role handlers, and fails if a boolean
 * parameter spec that supports the service's version has a null default for that version. Role
 * specs are checked against their service's version. The counts are logged only for information.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests that boolean parameters have a default value.
 */
public class BooleanParamSpecsHaveDefaultsTest extends MockBaseTest {

  private static Logger LOG =
      LoggerFactory.getLogger(BooleanParamSpecsHaveDefaultsTest.class);

  @Test
  public void testDefaults() {
    int services = 0;
    int roles = 0;
    int booleanParamSpecs = 0;
    for (ServiceHandler sh : shr.getAll()) {
      services++;
      for (ParamSpec<?> s : sh.getConfigSpec().getParams()) {
        booleanParamSpecs += testParamSpec(s, sh.getVersion());
      }
      for (RoleHandler rh : sh.getRoleHandlers()) {
        roles++;
        for (ParamSpec<?> s : rh.getConfigSpec().getParams()) {
          booleanParamSpecs += testParamSpec(s, sh.getVersion());
        }
      }
    }
    LOG.info("Tested {} boolean param specs, {} services, {} roles.",
        booleanParamSpecs, services, roles);
  }

  /**
   * Returns 1 for every BooleanParamSpec, including those skipped because the version is
   * unsupported, and 0 for any other spec, so the logged total counts boolean specs seen rather
   * than specs checked.
   */
  private int testParamSpec(ParamSpec<?> s, Release serviceVersion) {
    if (!(s instanceof BooleanParamSpec)) {
      return 0;
    }
    if (s.supportsVersion(serviceVersion)) {
      if (s.getDefaultValue(serviceVersion) == null) {
        Assert.fail(s + " has null default for " + serviceVersion);
      }
    }
    return 1;
  }
}
