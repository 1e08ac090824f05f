/*
 * Checks the Oozie load balancer upgrader at version 5.15.0. It splits a "host:port" value in
 * oozie_load_balancer into a bare host plus separate port keys and writes them with
 * updateServiceConfigRaw, using the service name and a null message. With no load balancer set
 * nothing is written. With SSL on, the same port is also written as the HTTPS port.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;

import org.junit.Before;
import org.junit.Test;

public class OozieLB515AutoUpgrageHandlerTest extends
    BaseAutoUpgradeHandlerTest {

  private ApiService oozie;

  @Before
  public void setupServices() {
    oozie = mockService("OOZIE", "oozie1");
  }

  @Test
  public void testUpgradeWhenAllDefaults() {
    when(cluster.getFullVersion()).thenReturn("5.15.0");

    OozieLB515AutoUpgrageHandler upgrader = new OozieLB515AutoUpgrageHandler();

    upgrader.upgrade(api);

    // No changes should be made if not configured
    verify(servicesResource, never()).updateServiceConfigRaw(anyString(), anyString(),
        any(ApiServiceConfig.class));
  }

  @Test
  public void testUpgradeWhenLBDefined() {
    when(cluster.getFullVersion()).thenReturn("5.15.0");

    // "lbhost.test:3456" is expected to become host "lbhost.test" and HTTP port "3456".
    mockConfig(oozie, "oozie_load_balancer", "lbhost.test:3456");

    OozieLB515AutoUpgrageHandler upgrader = new OozieLB515AutoUpgrageHandler();
    upgrader.upgrade(api);

    ApiServiceConfig update = new ApiServiceConfig();
    update.add(new ApiConfig("oozie_load_balancer", "lbhost.test"));
    update.add(new ApiConfig("oozie_load_balancer_http_port", "3456"));

    // The second argument is null, so this write carries no message, unlike the Oozie role
    // updates.
    verify(servicesResource).updateServiceConfigRaw("oozie1", null, update);
  }

  @Test
  public void testUpgradeWhenLBAndSSLDefined() {
    when(cluster.getFullVersion()).thenReturn("5.15.0");

    mockConfig(oozie, "oozie_load_balancer", "lbhost.test:6543");
    // With oozie_use_ssl "true", port 6543 goes to both the HTTP and the HTTPS port keys.
    mockConfig(oozie, "oozie_use_ssl", "true");

    OozieLB515AutoUpgrageHandler upgrader = new OozieLB515AutoUpgrageHandler();
    upgrader.upgrade(api);

    ApiServiceConfig update = new ApiServiceConfig();
    update.add(new ApiConfig("oozie_load_balancer", "lbhost.test"));
    update.add(new ApiConfig("oozie_load_balancer_http_port", "6543"));
    update.add(new ApiConfig("oozie_load_balancer_https_port", "6543"));

    verify(servicesResource).updateServiceConfigRaw("oozie1", null, update);
  }
}
