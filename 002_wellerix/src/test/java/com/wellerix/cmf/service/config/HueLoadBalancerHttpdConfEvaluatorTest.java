/*
 * Checks the httpd.conf generated for a Hue load balancer role on a mocked CDH 5.13.0 cluster.
 * setUpCluster must be called first: it builds one host carrying both a Hue server and a load
 * balancer, with all roles started. The test then reads the file's evaluated entries and checks
 * their count and which directives appear at fixed positions.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class HueLoadBalancerHttpdConfEvaluatorTest extends MockBaseTest {
  private MockTestCluster cluster;

  public void setUpCluster(Release cdhRelease) {
    MockTestCluster.Builder bld =
        MockTestCluster.builder(this)
            .hostCount(1)
            .cdhVersion(cdhRelease)
            .services("HUE")
            .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
            .roles("hue1", "host1", MockTestCluster.HUELB_RT)
            .startAllRoles(true);

    cluster = bld.build();
  }

  private List<EvaluatedConfig> getConfigText(ConfigFile file) {
    // Returns the entries as the file holds them, so index-based checks depend on the file's entry
    // order.
    List<EvaluatedConfig> ecl = file.getConfigs();
    return ecl;
  }

  @Test
  public void testHttpdConfOutput() throws ConfigGenException {
    this.setUpCluster(CdhReleases.CDH5_13_0);
    DbService hue = cluster.getService("hue1");
    HueServiceHandler hueSh = (HueServiceHandler) shr.get(hue);
    DbRole hueLbRole = cluster.getRole("hue1", "host1", MockTestCluster.HUELB_RT);

    Map<String, ConfigFile> configFiles = getConfigFiles(hueLbRole);
    // A missing httpd.conf would make getConfigText fail with a NullPointerException.
    List<EvaluatedConfig> configText = getConfigText(configFiles.get("httpd.conf"));

    // Six entries are expected. Index 0 references hue.conf, indices 2 to 4 hold the SSL
    // directives, and the other indices are not checked.
    Assert.assertEquals(configText.size(), 6);
    Assert.assertTrue(configText.get(0).getValue().contains("hue.conf"));

    // Check SSL protocol config appears.
    Assert.assertTrue(configText.get(2).getValue().contains("SSLProtocol"));
    Assert.assertTrue(configText.get(3).getValue().contains("SSLProxyProtocol"));
    Assert.assertTrue(configText.get(4).getValue().contains("SSLCipherSuite"));
  }
}
