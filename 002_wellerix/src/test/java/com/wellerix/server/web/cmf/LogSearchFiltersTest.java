/*
 * Tests LogSearchFilters' builder. validateAndBuild rejects a builder missing any required field
 * (start time, end time, log level, result count, timeout) and rejects bad timeouts. It lets the
 * optional filters be null and parses comma-separated filter strings into sets.
 * createBuilderWithRequiredFields returns a builder that passes, for reuse by other tests.
 */
package com.wellerix.server.web.cmf;

import com.google.common.collect.ImmutableSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LogSearchFiltersTest {

  /**
   * A fresh builder is created before each test so fields set in one test never carry over.
   */
  private LogSearchFilters.LogSearchFiltersBuilder builder;

  @Before
  public void setup() {
    builder = LogSearchFilters.builder();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testValidateStartTime() {
    // Each of the following validation tests sets one more required field than the last, so each
    // exception comes from the first field still missing: here the start time.
    builder.validateAndBuild();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testValidateEndTime() {
    builder.withStartTimeInMills("123").validateAndBuild();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testValidateLogLevel() {
    builder.withStartTimeInMills("123").withEndTimeInMills("123").validateAndBuild();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testValidateNumResults() {
    builder.withStartTimeInMills("123").withEndTimeInMills("123").withLogLevel("WARN")
        .validateAndBuild();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testValidateTimeout() {
    builder.withStartTimeInMills("123").withEndTimeInMills("123")
        .withLogLevel("WARN").withNumResults(10).validateAndBuild();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testValidateLargeTimeout() {
    // A timeout of 901 fails even with every required field set, while 10 passes, so the upper
    // limit lies between the two.
    createBuilderWithRequiredFields().withTimeout("901").validateAndBuild();
  }

  @Test(expected = IllegalArgumentException.class)
  public void testValidateLargeTimeoutBadNumber() {
    // A non-numeric timeout throws inside withTimeout itself, before validateAndBuild is ever
    // reached.
    createBuilderWithRequiredFields().withTimeout("ddd");
  }

  @Test
  public void testOptionalIsOptional() {
    // Null for every optional filter must not make the build fail.
    createBuilderWithRequiredFields()
        .withQuery(null)
        .withRoleTypes(null)
        .withRoleIds(null)
        .withServiceIds(null)
        .withHostnames(null)
        .validateAndBuild();
  }

  @Test
  public void testFilters() {
    // The role types include a leading space and a colon-prefixed entry, and the role ids include
    // negatives, to check how parsing treats each.
    String roleTypesParam = "namenode, hbase:master";
    String serviceIDsParam = "1,2";
    String hostNamesParam = "host1,host2";
    String roleIDsParam = "7,8,9,-1,-2";
    LogSearchFilters filters = createBuilderWithRequiredFields()
        .withRoleTypes(roleTypesParam)
        .withRoleIds(roleIDsParam)
        .withServiceIds(serviceIDsParam)
        .withHostnames(hostNamesParam)
        .validateAndBuild();

    // " hbase:master" is expected as just "master", trimmed and cut after the colon; role ids -1
    // and -2 are dropped, leaving {7, 8, 9}, and both include-logs flags come out true for this
    // input.
    Assert.assertEquals(filters.getRoleTypes(), ImmutableSet.of("namenode", "master"));
    Assert.assertEquals(filters.getServiceIds(), ImmutableSet.of(1L, 2L));
    Assert.assertEquals(filters.getHostnames(), ImmutableSet.of("host1", "host2"));
    Assert.assertEquals(filters.getRoleIds(), ImmutableSet.of(7L, 8L, 9L));
    Assert.assertTrue(filters.isIncludeAgentLogs());
    Assert.assertTrue(filters.isIncludeServerLogs());

  }

  /**
   * Start and end are both 123, so equal times are accepted, and a timeout of 10 is within the
   * limit; callers add optional filters on top.
   */
  public static LogSearchFilters.LogSearchFiltersBuilder createBuilderWithRequiredFields() {
    return LogSearchFilters.builder().withStartTimeInMills("123").withEndTimeInMills("123")
        .withLogLevel("WARN").withNumResults(10).withTimeout("10");
  }
}
