/*
 * Queries "names", "ervice" and "ameservic", all cut from "nameservice". Each must return just the
 * nameservice value that the base class fixture stores in the NameNode's config.
 */
package com.wellerix.server.web.cmf.events.typeahead;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Basic tests for {@link NameserviceCompletionGenerator}.
 */
public class NameserviceCompletionGeneratorTest extends CompletionGeneratorTestBase {
  private CompletionGenerator generator = new NameserviceCompletionGenerator();

  @Test
  public void test() {
    runTestWithString(NAMESERVICE);
  }

  @Override
  void checkResults(List<String> completions) {
    assertEquals(1, completions.size());
    assertEquals(NAMESERVICE, completions.get(0));
  }

  @Override
  CompletionGenerator getGenerator() {
    return generator;
  }
}
