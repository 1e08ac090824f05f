/*
 * Checks that a config value set once for all hosts is read back from the all-hosts endpoint and
 * is also seen in the config of a host created afterwards. cleanup() wipes the database after each
 * test, so the next run again starts with nothing set.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v3.AllHostsResource;
import com.wellerix.cmf.service.mgmt.HostParams;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class AllHostsResourceTest extends ApiBaseTest {

  private AllHostsResource getProxy() {
    return getRootProxy().getRootV3().getClouderaManagerResource().getAllHostsResource();
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testAllHostsConfig() {
    // With a clean database the summary view holds no all-hosts values, so the list is empty.
    ApiConfigList config = getProxy().readConfig(DataView.SUMMARY);
    Assert.assertEquals(0, config.size());

    config = new ApiConfigList();
    config.add(new ApiConfig(HostParams.PARCELS_DIRECTORY.getTemplateName(), "foo"));
    getProxy().updateConfig(null, config);

    config = getProxy().readConfig(DataView.SUMMARY);
    Assert.assertEquals(1, config.size());
    Assert.assertEquals(HostParams.PARCELS_DIRECTORY.getTemplateName(),
        config.get(0).getName());
    Assert.assertEquals("foo", config.get(0).getValue());

    // The host is created only after the all-hosts value was set. Its summary config through the
    // v1 API still shows that single entry with value "foo".
    ApiTestUtils.createHost(getRootProxy().getRootV1(), "foo", "203.0.113.4");

    config = getRootProxy().getRootV1().getHostsResource().readHostConfig("foo", DataView.SUMMARY);
    Assert.assertEquals(1, config.size());
    Assert.assertEquals(HostParams.PARCELS_DIRECTORY.getTemplateName(),
        config.get(0).getName());
    Assert.assertEquals("foo", config.get(0).getValue());
  }
}
