/*
 * Loads the same 32-host fixture through both the file-prefix path and the zip path, and checks
 * host count, cores, memory, service count, Navigator absence and the release each source yields.
 * The zip test also passes a suffix to mask and checks that the DbHost names and the deployment
 * hostnames end with HOST_MASK. The two sources are expected to give different releases.
 */
package com.wellerix.server.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.model.ApiHost;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class SupportBundleAnalyzerTest {

  /**
   * Fixture paths start with '/' so openInput finds them as classpath resources.
   */
  private static final String FIXTURE_DIR = "/com/wellerix/cmf/rules/rulesClusterMemoryFixtures/";

  @Test
  public void test32Hosts126GB32coresPrefix() throws Exception {
    SupportBundleAnalyzer analyzer =
        SupportBundleAnalyzer.createAnalyzerUsingDeploymentAndHostFilesPrefix(
            FIXTURE_DIR + "support-bundle-32hosts-126GB-32cores",
            "cluster"
        );

    assertEquals(analyzer.getHosts().size(), 32);
    // Hosts come from a hash map's values, so which host is first isn't fixed; the check relies on
    // the host picked having these values.
    DbHost firstHost = analyzer.getHosts().iterator().next();
    assertEquals(firstHost.getNumCores().longValue(), 32);
    // 135315628032 bytes is 126 GiB after truncation, as in the fixture name.
    assertEquals(firstHost.getTotalPhysMemBytes().longValue(), 135315628032L);
    assertEquals(analyzer.getServiceTypes().size(), 12);
    assertEquals(Boolean.valueOf(analyzer.isNavigatorPresent()), Boolean.valueOf(false));

    assertEquals(CdhReleases.CDH5_7_0, analyzer.getCdhVersion());
  }

  @Test
  public void test32Hosts126GB32coresZip() throws Exception {
    SupportBundleAnalyzer analyzer =
        SupportBundleAnalyzer.createAnalyzerUsingSupportBundleZipFile(
            FIXTURE_DIR + "support-bundle-32hosts-126GB-32cores.zip",
            "cluster",
            "replacement.com",
            ImmutableList.<String>of()
        );

    assertEquals(analyzer.getHosts().size(), 32);
    DbHost firstHost = analyzer.getHosts().iterator().next();
    assertEquals(firstHost.getNumCores().longValue(), 32);
    assertEquals(firstHost.getTotalPhysMemBytes().longValue(), 135315628032L);
    // "replacement.com" is regex-replaced with HOST_MASK in host names and in the deployment text
    // before it is parsed.
    assertTrue(firstHost.getName().endsWith(SupportBundleAnalyzer.HOST_MASK));
    ApiHost firstApiHost = analyzer.deployment.getHosts().iterator().next();
    assertTrue(firstApiHost.getHostname().endsWith(SupportBundleAnalyzer.HOST_MASK));
    assertEquals(analyzer.getServiceTypes().size(), 12);
    assertEquals(Boolean.valueOf(analyzer.isNavigatorPresent()), Boolean.valueOf(false));

    assertEquals(CdhReleases.CDH5_0_1, analyzer.getCdhVersion());
  }

}
