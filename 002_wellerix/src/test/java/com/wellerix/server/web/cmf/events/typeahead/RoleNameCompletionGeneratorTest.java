/*
 * Queries by role type, role name and host name must all return the role's display name, "NameNode
 * (foo2)", which is built from the host name up to its first dot. For the type "NAMENODE" the
 * pieces are "NAME", "NODE" and "AMENOD".
 */
package com.wellerix.server.web.cmf.events.typeahead;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Basic tests for {@link RoleNameCompletionGenerator}.
 */
public class RoleNameCompletionGeneratorTest extends CompletionGeneratorTestBase {
  private RoleNameCompletionGenerator generator = new RoleNameCompletionGenerator();

  @Override
  public CompletionGenerator getGenerator() {
    return generator;
  }

  @Override
  void checkResults(List<String> completions) {
    assertEquals(1, completions.size());
    assertEquals(ROLE_DISPLAY_NAME, completions.get(0));
  }

  @Test
  public void testCompletions() {
    runTestWithString(ROLE_TYPE);
    runTestWithString(ROLE_NAME);
    runTestWithString(HOST_NAME);
  }
}
