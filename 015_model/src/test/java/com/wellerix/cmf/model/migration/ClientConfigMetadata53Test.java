/*
 * Checks that converting stored client-config metadata JSON yields an expected flat string map.
 * Each test builds its expected map and passes it, with a fixture resource name and a service
 * name, to runTest. runTest loads the fixture from the classpath, runs it through
 * ClientConfigMetadata53.convertMetadata, parses the output back with JsonUtil2.jsonStringToMap
 * and compares whole maps. The cluster-level case passes a null service name.
 */
package com.wellerix.cmf.model.migration;

import com.wellerix.cmf.model.DbBaseTest;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * ClientConfigMetadata test
 */
@RunWith(MockitoJUnitRunner.class)
public class ClientConfigMetadata53Test {

  /**
   * The fixture name is resolved under one fixed resource directory, and an IOException is
   * rethrown unchecked so the test methods need no throws clause.
   */
  private void runTest(String fixtureName, String svcName,
      Map<String,String> expectedResults) {
    String fixture;
    try {
      fixture =
          DbBaseTest.getStringFromResource("/com/wellerix/cmf/model/migration/" + fixtureName);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    // Whole-map equality ignores key order, but any extra, missing or differing key fails; values
    // are compared as strings, so priority must be "51", not a number.
    Assert.assertEquals(expectedResults,
        JsonUtil2.jsonStringToMap(ClientConfigMetadata53.convertMetadata(fixture, svcName)));
  }

  @Test
  public void testSparkClientConfig() {
    Map<String,String> expected = ImmutableMap.<String,String>builder()
        .put("alt_link", "/etc/spark/conf")
        .put("alt_name", "spark-conf")
        .put("dest_path",
            "/etc/spark/conf.cloudera.SPARK_ON_YARN-1")
        .put("directory_name", "spark-conf")
        .put("priority", "51")
        .put("runner_args", "client master.properties")
        .put("runner_program",
            "scripts/control.sh")
        .put("SPARK_JAR_HDFS_PATH",
            "/user/spark/share/lib/spark-assembly.jar")
        .build();
    // The service name passed here is also the suffix of the expected dest_path after its last
    // dot.
    runTest("client_config_metadata_spark_cm52.json", "SPARK_ON_YARN-1", expected);
  }

  @Test
  public void testYarnClientConfig() {
    Map<String,String> expected = ImmutableMap.<String,String>builder()
        .put("alt_link", "/etc/hadoop/conf")
        .put("alt_name", "hadoop-conf")
        .put("dest_path", "/etc/hadoop/conf.cloudera.YARN-1")
        .put("directory_name", "yarn-conf")
        .put("priority", "92")
        .build();
    runTest("client_config_metadata_yarn_cm52.json", "YARN-1", expected);
  }

  @Test
  public void testClusterClientConfig() {
    Map<String,String> expected = ImmutableMap.<String,String>builder()
        .put("directory_name", "krb-conf")
        .put("dest_path",
            "/etc")
        .build();
    // With no service name, the expected map holds only the directory name and destination path,
    // with no alt or priority keys.
    runTest("client_config_metadata_cluster_cm52.json", null, expected);
  }

  @Test
  public void testYarnClientConfig51() {
    Map<String,String> expected = ImmutableMap.<String,String>builder()
        .put("alt_name", "hadoop-conf")
        .put("dest_path", "/etc/hadoop/conf.cloudera.YARN-1")
        .put("directory_name", "yarn-conf")
        .put("priority", "92")
        .build();
    // The expected map equals the one in testYarnClientConfig minus alt_link, so for this fixture
    // the conversion is expected to produce no alt_link key.
    runTest("client_config_metadata_yarn_cm51.json", "YARN-1", expected);
  }
}
