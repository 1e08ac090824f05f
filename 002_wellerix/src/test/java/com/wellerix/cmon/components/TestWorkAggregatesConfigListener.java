/*
 * Checks that a WorkAggregatesConfigListener bumps the shared metricSchemaGeneration counter as
 * CLI commands change work aggregate configuration; the database is cleared after each test.
 */
package com.wellerix.cmon.components;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Test;

public class TestWorkAggregatesConfigListener extends BaseTest {

  @After
  public void cleanup() throws Exception {
    cleanDatabase();
  }

  @Test
  public void testUpdateWorkAggregatesCounter() {
    long initialCounter = this.metricSchemaGeneration.get();
    // No reference is kept; the test relies on construction alone for the listener to see the
    // commands below.
    new WorkAggregatesConfigListener(this.sdp.getOperationsManager(),
        this.metricSchemaGeneration);
    // create some new work entities and assert that the counter is bumped up
    TestUtils.interpretCli(this.sdp, Lists.newArrayList(new String[] {
        "createcluster aggregates2 5",
        "createservice impala2 IMPALA aggregates2",
        "createservice yarn2 YARN aggregates2",
        "setconfig impala_query_aggregates [] impala2"
        }));

    // These four commands must raise the counter by exactly 3.
    assertEquals(initialCounter + 3, this.metricSchemaGeneration.get());
    TestUtils.interpretCli(this.sdp, Lists.newArrayList(new String[] {
        "setconfig yarn_application_aggregates [] yarn2"
        }));

    // One more aggregates setconfig, on the YARN service, adds exactly one.
    assertEquals(initialCounter + 4, this.metricSchemaGeneration.get());
  }
}
