/*
 * Queries pieces of the host ID. For "foo1.bar.vendor.example" the prefix "foo1.bar.ve" and suffix
 * "ndor.example" occur nowhere in the second host's ID, so exactly one completion, the first ID,
 * is expected.
 */
package com.wellerix.server.web.cmf.events.typeahead;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Basic tests for {@link HostIDCompletionGenerator}.
 */
public class HostIDCompletionGeneratorTest extends CompletionGeneratorTestBase {
  private CompletionGenerator generator = new HostIDCompletionGenerator();

  @Test
  public void testCompletions() {
    runTestWithString(HOST_ID);
  }

  @Override
  void checkResults(List<String> completions) {
    assertEquals(1, completions.size());
    assertEquals(HOST_ID, completions.get(0));
  }

  @Override
  CompletionGenerator getGenerator() {
    return generator;
  }
}
