/*
 * Checks host-list validation. A spec for a comma-separated list with no length cap accepts one or
 * two plain host names and an empty list. It rejects an entry containing symbols and reports the
 * hosts-list error message.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class HostListParamSpecTest {

  /**
   * One registry per test instance is passed to every assertion as the validation context.
   */
  private ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  @Test
  public void checkValidation() {
    HostListParamSpec  spec = HostListParamSpec.builder()
      .templateName("knox_proxyhosts")
        .i18nKeyPrefix("config.hue.hue_server.knox_proxyhosts")
        .maxLen(Integer.MAX_VALUE)
        .separator(",")
      .autoConfigWizard(AutoConfigWizard.ADD_SERVICE_AND_EXPRESS)
        .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH7_1_0)
      .build();

    ParamSpecTestUtils.assertValid(SHR, spec,
        ImmutableList.of("host1"));
    ParamSpecTestUtils.assertValid(SHR, spec,
        ImmutableList.of("host1", "host2"));
    ParamSpecTestUtils.assertInvalid(SHR, spec,
        ImmutableList.of("host#@#%"),
        MessageWithArgs.of("message.hostslist_error"));
    // An empty list is expected to pass, so no minimum count is enforced.
    ParamSpecTestUtils.assertValid(SHR, spec,
        ImmutableList.<String>of());
  }
}
