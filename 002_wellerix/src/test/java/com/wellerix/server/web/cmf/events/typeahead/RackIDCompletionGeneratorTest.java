/*
 * Both fixture hosts sit on rack "/default", yet each query ("/def", "ault", "defaul") must return
 * it only once. Repeated rack values are therefore expected to collapse into a single completion.
 */
package com.wellerix.server.web.cmf.events.typeahead;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Basic tests for {@link RackIDCompletionGenerator}.
 */
public class RackIDCompletionGeneratorTest extends CompletionGeneratorTestBase {
  private CompletionGenerator generator = new RackIDCompletionGenerator();

  @Test
  public void test() {
    runTestWithString(HOST_RACK);
  }

  @Override
  void checkResults(List<String> completions) {
    assertEquals(1, completions.size());
    assertEquals(HOST_RACK, completions.get(0));
  }

  @Override
  CompletionGenerator getGenerator() {
    return generator;
  }
}
