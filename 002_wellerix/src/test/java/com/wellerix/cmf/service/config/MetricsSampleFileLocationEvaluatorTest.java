/*
 * Checks where the metrics sample file location resolves for the Hive metastore and HiveServer2
 * roles in three cases: by default, after the role's log directory changes, and when the location
 * is set explicitly. The class setup runs once and registers one cluster, one Hive service, one
 * host and one role of each type through CLI strings. Each test changes role config through the
 * same CLI path and then calls testForRole, which evaluates the location and compares it with the
 * expected path. Tests then write the original values back so that later tests see the default
 * setup.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.MetricsSampleFileLocationEvaluator;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Lists;

import org.junit.BeforeClass;
import org.junit.Test;

public class MetricsSampleFileLocationEvaluatorTest extends AbstractServiceTest {

  /**
   * The release sets the version the cluster is created with and also the property name that
   * testForRole asserts on, because the param spec resolves its name per release.
   */
  private static final Release CDH_RELEASE = CdhReleases.CDH5_5_0;

  @BeforeClass
  public static void setupHiveMetricsSampleFileDirEvaluatorTest() {
    // This runs once for the whole class and the sdp state it builds is shared, so any test that
    // changes config must restore it before returning.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createClusterStringFullyVersioned("cluster1",
            CDH_RELEASE.getVersion().toString()),
        TestUtils.createServiceString("hive1", "HIVE", "cluster1"),
        TestUtils.createHostString("host1", "host1", "127.0.0.1"),
        TestUtils.createRoleString("hs2-1", "hive1", "host1",
            HiveServiceHandler.RoleNames.HIVESERVER2.name()),
        TestUtils.createRoleString("metastore-1", "hive1", "host1",
            HiveServiceHandler.RoleNames.HIVEMETASTORE.name())
        ));
  }

  @Test
  public void testDefaultMetricsDirForRoleParamEvaluation()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // With no overrides, each path is the role's default log directory followed by a per-role
    // subdirectory and the metrics.log file name.
    testForRole(HiveParams.METASTORE_METRICS_SAMPLE_FILE_LOCATION, "metastore-1",
        "/var/log/hive/metrics-hivemetastore/metrics.log");
    testForRole(HiveParams.HS2_METRICS_SAMPLE_FILE_LOCATION, "hs2-1",
        "/var/log/hive/metrics-hiveserver2/metrics.log");
  }

  @Test
  public void testLogDirMovedMetricsDirForRoleParamEvaluation()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

    // metric sample file dir equals to the original metric sample file dir,
    // with a modified log dir prefix
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createConfigString(HiveParams.HIVE_METASTORE_LOG_DIR.getTemplateName(),
            "/var/log/foobar", "hive1", "metastore-1")));
    // Only the metastore's log directory was changed, so only the metastore path moves with it.
    testForRole(HiveParams.METASTORE_METRICS_SAMPLE_FILE_LOCATION, "metastore-1",
        "/var/log/foobar/metrics-hivemetastore/metrics.log");
    // HiveServer2 keeps its default path, which shows that the log directory override applies to
    // one role only.
    testForRole(HiveParams.HS2_METRICS_SAMPLE_FILE_LOCATION, "hs2-1",
        "/var/log/hive/metrics-hiveserver2/metrics.log");

    // reset to the original dir
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createConfigString(HiveParams.HIVE_METASTORE_LOG_DIR.getTemplateName(),
            "/var/log/hive", "hive1", "metastore-1")));
  }

  @Test
  public void testMetricsDirSpecifiedForRoleParamEvaluation()
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

    // metric sample file dir doesn't need to equal to the original metric sample file dir when
    // manually entered
    TestUtils.interpretCli(sdp, Lists.newArrayList(TestUtils.createConfigString(
        HiveParams.METASTORE_METRICS_SAMPLE_FILE_LOCATION.getTemplateName(),
        "/foo/bar/metrics_for_metastore/foobar.json", "hive1", "metastore-1")));

    // testing metrics_dir changed while log_dir didn't
    testForRole(HiveParams.METASTORE_METRICS_SAMPLE_FILE_LOCATION, "metastore-1",
        "/foo/bar/metrics_for_metastore/foobar.json");
    // HiveServer2 has no explicit value, so its path still comes from its own default log
    // directory.
    testForRole(HiveParams.HS2_METRICS_SAMPLE_FILE_LOCATION, "hs2-1",
        "/var/log/hive/metrics-hiveserver2/metrics.log");

    // testing metrics_dir didn't change while log_dir changed
    TestUtils.interpretCli(sdp, Lists.newArrayList(TestUtils.createConfigString(
        HiveParams.HIVE_METASTORE_LOG_DIR.getTemplateName(),
        "/var/log/foobar", "hive1", "metastore-1")));
    // An explicitly entered location stays exactly as entered after the log directory moves; it is
    // not re-prefixed with the new directory.
    testForRole(HiveParams.METASTORE_METRICS_SAMPLE_FILE_LOCATION, "metastore-1",
        "/foo/bar/metrics_for_metastore/foobar.json");

    // cleans the log dir modification
    TestUtils.interpretCli(sdp, Lists.newArrayList(TestUtils.createConfigString(
        HiveParams.HIVE_METASTORE_LOG_DIR.getTemplateName(),
        "/var/log/hive", "hive1", "metastore-1")));

    // cleans the metrics dir modification
    TestUtils.interpretCli(sdp, Lists.newArrayList(TestUtils.deleteConfigString(
        HiveParams.METASTORE_METRICS_SAMPLE_FILE_LOCATION.getTemplateName(),
        "hive1", "metastore-1")));
  }

  /**
   * Builds a new evaluator for the given path spec and asserts the value it produces for the named
   * role, under the property name the spec gives for CDH_RELEASE; a ConfigGenException from
   * evaluation fails the test.
   */
  private void testForRole(PathParamSpec pathParamSpec, String roleName, String expectedPath)
      throws ConfigGenException {
    MetricsSampleFileLocationEvaluator evaluator =
        new MetricsSampleFileLocationEvaluator(pathParamSpec);
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(
        emf, sdp, roleName,
        evaluator,
        pathParamSpec.getPropertyName(CDH_RELEASE),
        expectedPath);
  }
}
