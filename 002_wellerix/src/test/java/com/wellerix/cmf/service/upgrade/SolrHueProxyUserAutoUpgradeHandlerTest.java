/*
 * Checks that SolrHueProxyUserAutoUpgradeHandler, run against mocked HDFS and SOLR services,
 * writes Solr's own Hue proxy user hosts and groups into solr_env_safety_valve when they differ
 * from the HDFS values. When the values match, it must leave the service alone. Each test mocks
 * the four proxy user configs and calls upgrade once. It then uses verify to check either the
 * single raw config update expected on solr1, with its fixed message, or that no update was made.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;

import org.junit.Before;
import org.junit.Test;

public class SolrHueProxyUserAutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {
  /**
   * JUnit builds a new test instance for each test method, so each test gets a fresh upgrader and
   * fresh mocked services from setupServices.
   */
  private SolrHueProxyUserAutoUpgradeHandler upgrader = new SolrHueProxyUserAutoUpgradeHandler();
  private ApiService hdfs;
  private ApiService solr;

  /** Create the services needed for the tests. */
  @Before
  public void setupServices() {
    hdfs = mockService("HDFS", "hdfs1");
    solr = mockService("SOLR", "solr1");
  }

  @Test
  public void testUpgraderWithNoSafetyValve() {
    mockConfig(hdfs, "hue_proxy_user_hosts_list", "hdfs_hosts");
    mockConfig(hdfs, "hue_proxy_user_groups_list", "hdfs_groups");
    mockConfig(solr, "hue_proxy_user_hosts_list", "solr_hosts");
    mockConfig(solr, "hue_proxy_user_groups_list", "solr_groups");

    upgrader.upgrade(api);

    ApiServiceConfig expected = new ApiServiceConfig();
    // With no existing valve, the value starts directly with the GROUPS line, followed by a
    // newline and the HOSTS line, with no leading or trailing newline.
    expected.add(new ApiConfig("solr_env_safety_valve",
        "SOLR_SECURITY_PROXYUSER_hue_GROUPS=solr_groups" +
        "\nSOLR_SECURITY_PROXYUSER_hue_HOSTS=solr_hosts"));
    verify(servicesResource).updateServiceConfigRaw("solr1",
        "Centralized Solr's Hue proxy user in HDFS.", expected);
  }

  @Test
  public void testUpgraderWithSafetyValve() {
    mockConfig(hdfs, "hue_proxy_user_hosts_list", "hdfs_hosts");
    mockConfig(hdfs, "hue_proxy_user_groups_list", "hdfs_groups");
    mockConfig(solr, "hue_proxy_user_hosts_list", "solr_hosts");
    mockConfig(solr, "hue_proxy_user_groups_list", "solr_groups");
    mockConfig(solr, "solr_env_safety_valve", "foo=bar\nabc=xyz");

    upgrader.upgrade(api);

    ApiServiceConfig expected = new ApiServiceConfig();
    // The existing valve content is kept first and unchanged, and the two new lines follow, each
    // preceded by a newline.
    expected.add(new ApiConfig("solr_env_safety_valve",
        "foo=bar\nabc=xyz" +
        "\nSOLR_SECURITY_PROXYUSER_hue_GROUPS=solr_groups" +
        "\nSOLR_SECURITY_PROXYUSER_hue_HOSTS=solr_hosts"));
    verify(servicesResource).updateServiceConfigRaw("solr1",
        "Centralized Solr's Hue proxy user in HDFS.", expected);
  }

  @Test
  public void testNoOp() {
    // Solr's lists equal the HDFS ones here, so nothing needs moving and no service may be updated
    // at all.
    mockConfig(hdfs, "hue_proxy_user_hosts_list", "hue_hosts");
    mockConfig(hdfs, "hue_proxy_user_groups_list", "hue_groups");
    mockConfig(solr, "hue_proxy_user_hosts_list", "hue_hosts");
    mockConfig(solr, "hue_proxy_user_groups_list", "hue_groups");

    upgrader.upgrade(api);

    verify(servicesResource, never()).updateServiceConfigRaw(anyString(),
        anyString(), any(ApiServiceConfig.class));
  }
}
