/*
 * Tests DebugController.getMonitoredMetricsImpl, a static call that takes an entity name (or null)
 * and a second argument, and returns JSON text. The assertions only search that text for exact
 * substrings. They therefore depend on its pretty-printed spacing, such as " : " between key and
 * value and "[ ... ]" around lists.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class DebugControllerTest {
  @Test
  public void testMonitoredMetricsOutput() throws IOException {
    // With both arguments null, the full metric listing is produced, and each metric's parents
    // list must be narrowed to its own entity types.
    String output = DebugController.getMonitoredMetricsImpl(null, null);
    assertNotNull(output);

    // Test aggregate field
    assertFalse(output.contains("\"isAggregate\" : true"));

    // Parents of cluster and rack
    assertTrue(output.contains("\"parents\" : [ \"CLUSTER\", \"RACK\" ]"));

    // Test multiple entity types
    assertTrue(output.contains(
        "\"parents\" : [ \"CLUSTER\", \"YARN\", \"YARN_POOL\" ]"));

    // Test multiple entity types with RACK
    assertTrue(output.contains(
        "\"parents\" : [ \"CLUSTER\", \"FLUME\", \"RACK\" ]"));

    // Should not have a full list of entity types.
    assertFalse(output.contains(
        "\"parents\" : [ \"CLUSTER\", \"FLUME\", \"HBASE\", \"HDFS\", " +
        "\"HUE\", \"IMPALA\", \"MAPREDUCE\", \"MGMT\", \"OOZIE\", \"RACK\", " +
        "\"SOLR\" ]"));
  }

  @Test
  public void testMonitoredMetricsOutputVersions() throws IOException {
    String output = DebugController.getMonitoredMetricsImpl(null, null);
    // Passing an entity name as the first argument narrows the output, yet version keys must still
    // come out in the same range form.
    String outputForEntity = DebugController.getMonitoredMetricsImpl(
        "DataNode", null);

    // Versions must be written as a bracketed range label; the short key checked on the next line
    // must not appear.
    assertTrue(output.contains("\"[CDH 5.0.0..CDH 6.0.0)\""));
    assertFalse(output.contains("\"cdh5\""));
    assertTrue(outputForEntity.contains("\"[CDH 5.0.0..CDH 6.0.0)\""));
    assertFalse(outputForEntity.contains("\"cdh5\""));
  }
}
