package com.wellerix.server.web.cmf.events.typeahead;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Basic tests for {@link HostNameCompletionGenerator}.
 */
public class HostNameCompletionGeneratorTest extends CompletionGeneratorTestBase {
  /**
   * Completions come back as host names, whether the query hit the name or the address.
   */
  private CompletionGenerator generator = new HostNameCompletionGenerator();

  @Test
  public void testCompletions() {
    runTestWithString(HOST_NAME);
    // A query on the IP address must also resolve to the host name.
    runTestWithString(HOST_ADDR);
  }

  @Override
  void checkResults(List<String> completions) {
    assertEquals(1, completions.size());
    assertEquals(HOST_NAME, completions.get(0));
  }

  @Override
  CompletionGenerator getGenerator() {
    return generator;
  }
}
