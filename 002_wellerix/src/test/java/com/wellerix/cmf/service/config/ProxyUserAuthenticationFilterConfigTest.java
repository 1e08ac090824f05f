/*
 * Checks which HTTP filter initializers SecureWebUIEvaluator emits for an HDFS NameNode with the
 * secure web UI enabled, across release and Kerberos combinations. A shared helper builds a
 * one-role mock cluster, turns on SecurityParams.SECURE_WEB_UI for the service, and returns the
 * evaluator's configs for that role. Each test then asserts that the list contains one exact
 * hadoop.http.filter.initializers entry.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

public class ProxyUserAuthenticationFilterConfigTest extends MockBaseTest {

  /**
   * Builds an HDFS service with a single NameNode on host1 at the given release, with Kerberos on
   * or off, and evaluates it using the role handler's prepared configuration.
   */
  private List<EvaluatedConfig> getEvaluatedConfigList(Release cdhRelease, boolean kerberosEnabled)
      throws ConfigGenException {

    ConfigEvaluator evaluator = new SecureWebUIEvaluator();

    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(cdhRelease)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .enableKerberos(kerberosEnabled)
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, SecurityParams.SECURE_WEB_UI, true);

    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    RoleHandler rh = shr.getRoleHandler(nn);
    List<EvaluatedConfig> ecs = evaluator.evaluateConfig(sdp, hdfs, nn, rh,
        rh.prepareConfiguration(nn));

    return ecs;
  }

  @Test
  public void testEnableProxyUserAuthFilter() throws ConfigGenException {

    List<EvaluatedConfig> ecs = getEvaluatedConfigList(CdhReleases.LATEST_CDH7_RELEASE, true);

    EvaluatedConfig expectedConfig = new EvaluatedConfig("hadoop.http.filter.initializers",
        "org.apache.hadoop.security.HttpCrossOriginFilterInitializer,"
            + "org.apache.hadoop.security.authentication.server.ProxyUserAuthenticationFilterInitializer");
    // hasItem only needs the expected entry somewhere in the list; with LATEST_CDH7_RELEASE and
    // Kerberos, the proxy-user initializer follows the cross-origin one.
    Assert.assertThat(ecs, CoreMatchers.hasItem(expectedConfig));

  }

  @Test
  public void testEnableAuthFilterForUnsecureCluster() throws ConfigGenException {

    List<EvaluatedConfig> ecs = getEvaluatedConfigList(CdhReleases.LATEST_CDH7_RELEASE, false);

    EvaluatedConfig expectedConfig = new EvaluatedConfig("hadoop.http.filter.initializers",
        "org.apache.hadoop.security.HttpCrossOriginFilterInitializer,"
            + "org.apache.hadoop.security.AuthenticationFilterInitializer");
    // Without Kerberos, the same release pairs the cross-origin initializer with
    // AuthenticationFilterInitializer instead of the proxy-user one.
    Assert.assertThat(ecs, CoreMatchers.hasItem(expectedConfig));
  }


  @Test
  public void testDisableProxyUserAuthFilter() throws ConfigGenException {

    List<EvaluatedConfig> ecs = getEvaluatedConfigList(CdhReleases.LATEST_CDH6_RELEASE, true);

    EvaluatedConfig expectedConfig = new EvaluatedConfig("hadoop.http.filter.initializers",
        "org.apache.hadoop.security.AuthenticationFilterInitializer");
    // With LATEST_CDH6_RELEASE and Kerberos, the value holds AuthenticationFilterInitializer
    // alone, with no cross-origin or proxy-user entry.
    Assert.assertThat(ecs, CoreMatchers.hasItem(expectedConfig));
  }
}
