/*
 * Verifies that CombinedUserDetailsChecker passes a user to every checker it is given: two mocked
 * DatabaseUserDetailsChecker instances and a mocked AccountStatusUserDetailsChecker are combined,
 * and one check call with a mocked CMFUser must reach each of them exactly once with that same
 * user.
 */
package com.wellerix.server.web.cmf;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import org.junit.Test;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.core.userdetails.UserDetailsChecker;

public class CombinedUserDetailsCheckerTest {
  CMFUserDetailsService.CMFUser mockUserDetails =
          mock(CMFUserDetailsService.CMFUser.class);

  @Test
  public void testCombinedChecker() {
    DatabaseUserDetailsChecker adminChecker = mock(DatabaseUserDetailsChecker.class);
    DatabaseUserDetailsChecker externalChecker = mock(DatabaseUserDetailsChecker.class);
    AccountStatusUserDetailsChecker acctChecker =
            mock(AccountStatusUserDetailsChecker.class);

    CombinedUserDetailsChecker checker =
        new CombinedUserDetailsChecker(new UserDetailsChecker[]{adminChecker,
            externalChecker, acctChecker});

    checker.check(mockUserDetails);

    verify(adminChecker).check(mockUserDetails);
    verify(externalChecker).check(mockUserDetails);
    verify(acctChecker).check(mockUserDetails);
    // Fails if any delegate was called more than once or through any other method.
    verifyNoMoreInteractions(adminChecker, externalChecker, acctChecker);
  }
}
