/*
 * Searching by service name, type or display name must each return the display name "Krazy kool
 * storage". For "HDFS" the queries are "HD", "FS" and "DF", and for "HDFS-1" they are "HDF", "S-1"
 * and "DFS-".
 */
package com.wellerix.server.web.cmf.events.typeahead;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Basic tests for {@link ServiceNameCompletionGenerator}.
 */
public class ServiceNameCompletionGeneratorTest extends CompletionGeneratorTestBase {
  private ServiceNameCompletionGenerator generator = new ServiceNameCompletionGenerator();

  @Test
  public void testCompletions() {
    runTestWithString(SERVICE_NAME);
    runTestWithString(SERVICE_TYPE);
    runTestWithString(SERVICE_DISPLAY_NAME);
  }

  @Override
  void checkResults(List<String> completions) {
    assertEquals(1, completions.size());
    assertEquals(SERVICE_DISPLAY_NAME, completions.get(0));
  }

  @Override
  CompletionGenerator getGenerator() {
    return generator;
  }
}
