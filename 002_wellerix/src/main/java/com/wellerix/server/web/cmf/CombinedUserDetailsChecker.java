package com.wellerix.server.web.cmf;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;

/**
 * A single {@code UserDetailsChecker} that checks all of its internal detail checkers.
 */
public class CombinedUserDetailsChecker implements UserDetailsChecker {

  private final UserDetailsChecker [] checkers;

  /**
   * Checkers run in the given order; the first one that throws stops the rest.
   */
  public CombinedUserDetailsChecker (UserDetailsChecker... checkers) {
    this.checkers = checkers;
  }

  @Override
  public void check(UserDetails toCheck) {
    for (UserDetailsChecker checker : checkers) {
      checker.check(toCheck);
    }
  }
}
