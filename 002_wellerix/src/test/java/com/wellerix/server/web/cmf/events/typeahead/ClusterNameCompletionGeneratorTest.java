/*
 * Runs the base class's prefix, suffix and middle queries on the cluster name: first half, second
 * half, and all but the end characters. Each must return just that one cluster name.
 */
package com.wellerix.server.web.cmf.events.typeahead;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Basic tests for {@link ClusterNameCompletionGenerator}.
 */
public class ClusterNameCompletionGeneratorTest extends CompletionGeneratorTestBase {
  private CompletionGenerator generator = new ClusterNameCompletionGenerator();

  @Test
  public void testCompletions() {
    runTestWithString(CLUSTER_NAME);
  }

  @Override
  void checkResults(List<String> completions) {
    assertEquals(1, completions.size());
    assertEquals(CLUSTER_NAME, completions.get(0));
  }

  @Override
  CompletionGenerator getGenerator() {
    return generator;
  }
}
