/*
 * The fixture also stores a second user whose name ends in "username", so the pieces "user",
 * "name" and "sernam" occur in both names. Even so, only "username" itself may be returned.
 */
package com.wellerix.server.web.cmf.events.typeahead;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Basic tests for {@link UserNameCompletionGenerator}.
 */
public class UserNameCompletionGeneratorTest extends CompletionGeneratorTestBase {
  private CompletionGenerator generator = new UserNameCompletionGenerator();

  @Test
  public void test() {
    runTestWithString(USER_NAME);
  }

  @Override
  void checkResults(List<String> completions) {
    assertEquals(1, completions.size());
    assertEquals(USER_NAME, completions.get(0));
  }

  @Override
  CompletionGenerator getGenerator() {
    return generator;
  }

}
