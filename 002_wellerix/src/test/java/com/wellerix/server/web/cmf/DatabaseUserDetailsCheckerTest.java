/*
 * Unit tests for DatabaseUserDetailsChecker. Each test builds a checker from an EnumSet of
 * RejectTypes and calls check on a Mockito mock of CMFUser, with isExternal, isInternal and
 * getAuthorities stubbed for that case. A passing case only needs check to return. A failing case
 * relies on @Test(expected) to demand an AuthenticationServiceException. Together they pin down
 * how each reject type, alone or combined with another, treats the external flag, the internal
 * flag and an AUTH_USERS_CONFIG authority.
 */
package com.wellerix.server.web.cmf;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.EnumSet;

import org.junit.Test;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class DatabaseUserDetailsCheckerTest {

  @Test
  public void testExternalCheckerSuccess() {
    DatabaseUserDetailsChecker checker = new DatabaseUserDetailsChecker(
        EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.EXTERNAL));

    CMFUserDetailsService.CMFUser userDetails = mock(CMFUserDetailsService.CMFUser.class);
    // An unstubbed boolean on a Mockito mock already answers false, so this stub only makes the
    // accepted case explicit.
    when(userDetails.isExternal()).thenReturn(false);

    // This shouldn't throw an exception.
    checker.check(userDetails);
  }

  @Test(expected = AuthenticationServiceException.class)
  public void testExternalCheckerFailure() {
    DatabaseUserDetailsChecker checker = new DatabaseUserDetailsChecker(
        EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.EXTERNAL));

    CMFUserDetailsService.CMFUser userDetails = mock(CMFUserDetailsService.CMFUser.class);
    // This is the only stub here, so with EXTERNAL as the sole reject type the external flag alone
    // must cause the rejection.
    when(userDetails.isExternal()).thenReturn(true);

    // This should throw an exception.
    checker.check(userDetails);
  }

  @Test
  public void testAdminStatusCheckerSuccess() {
    DatabaseUserDetailsChecker checker = new DatabaseUserDetailsChecker(
        EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.NON_ADMINS));

    CMFUserDetailsService.CMFUser userDetails = mock(CMFUserDetailsService.CMFUser.class);
    // Holding AUTH_USERS_CONFIG is what lets this user pass NON_ADMINS; ROLE_USER alone is
    // rejected, as testAdminStatusCheckerFailure shows.
    Collection<? extends GrantedAuthority> authorities = Lists.newArrayList(
        new SimpleGrantedAuthority("AUTH_USERS_CONFIG"),
        new SimpleGrantedAuthority("ROLE_USER"));

    // doReturn is used instead of when().thenReturn() because getAuthorities returns a wildcard
    // collection type, which thenReturn cannot accept without a cast.
    doReturn(authorities).when(userDetails).getAuthorities();

    // This shouldn't throw an exception.
    checker.check(userDetails);

    // If the user is an internal user, we should just use the internal flag.
    authorities = Lists.newArrayList(
        new SimpleGrantedAuthority("ROLE_USER"));
    // Restubbing replaces the earlier answer on the same mock, so the second check sees only
    // ROLE_USER.
    doReturn(authorities).when(userDetails).getAuthorities();
    // Without this stub the mock answers false, and a ROLE_USER-only user would be rejected as in
    // the failure test below.
    when(userDetails.isInternal()).thenReturn(true);

    checker.check(userDetails);
  }

  @Test(expected = AuthenticationServiceException.class)
  public void testAdminStatusCheckerFailure() {
    DatabaseUserDetailsChecker checker = new DatabaseUserDetailsChecker(
        EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.NON_ADMINS));

    CMFUserDetailsService.CMFUser userDetails = mock(CMFUserDetailsService.CMFUser.class);
    Collection<? extends GrantedAuthority> authorities = Lists.newArrayList(
        new SimpleGrantedAuthority("ROLE_USER"));
    // isInternal is left at the mock default of false, so neither an admin authority nor the
    // internal flag can save this user.
    doReturn(authorities).when(userDetails).getAuthorities();

    // This should throw an exception.
    checker.check(userDetails);
  }

  @Test
  public void testInternalOnlySuccess() {
    DatabaseUserDetailsChecker checker = new DatabaseUserDetailsChecker(
        EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.NON_INTERNAL));

    CMFUserDetailsService.CMFUser userDetails = mock(CMFUserDetailsService.CMFUser.class);
    Collection<? extends GrantedAuthority> authorities = Lists.newArrayList(
        new SimpleGrantedAuthority("ROLE_USER"));
    doReturn(authorities).when(userDetails).getAuthorities();
    // NON_INTERNAL accepts this user on the internal flag alone, even though no admin authority is
    // present.
    when(userDetails.isInternal()).thenReturn(true);

    // This shouldn't throw an exception.
    checker.check(userDetails);
  }

  @Test(expected = AuthenticationServiceException.class)
  public void testInternalOnlyFailure() {
    DatabaseUserDetailsChecker checker = new DatabaseUserDetailsChecker(
        EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.NON_INTERNAL));

    CMFUserDetailsService.CMFUser userDetails = mock(CMFUserDetailsService.CMFUser.class);
    Collection<? extends GrantedAuthority> authorities = Lists.newArrayList(
        new SimpleGrantedAuthority("AUTH_USERS_CONFIG"));
    // An AUTH_USERS_CONFIG authority does not rescue a non-internal user under NON_INTERNAL, so
    // this rule does not fall back to admin rights.
    doReturn(authorities).when(userDetails).getAuthorities();
    when(userDetails.isInternal()).thenReturn(false);

    // This should throw an exception.
    checker.check(userDetails);
  }

  @Test
  public void testExternalAndNonAdminSuccess() {
    // Both reject types are active, so a user has to pass each of them for check to return.
    DatabaseUserDetailsChecker checker = new DatabaseUserDetailsChecker(
        EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.EXTERNAL,
            DatabaseUserDetailsChecker.RejectTypes.NON_ADMINS));

    CMFUserDetailsService.CMFUser userDetails = mock(CMFUserDetailsService.CMFUser.class);
    Collection<? extends GrantedAuthority> authorities = Lists.newArrayList(
        new SimpleGrantedAuthority("AUTH_USERS_CONFIG"),
        new SimpleGrantedAuthority("ROLE_USER"));

    // isExternal stays at the mock default of false, so the admin authority alone decides this
    // first call.
    doReturn(authorities).when(userDetails).getAuthorities();

    // This shouldn't throw an exception.
    checker.check(userDetails);

    authorities = Lists.newArrayList(
        new SimpleGrantedAuthority("ROLE_USER"));

    // If the user is an internal user, we should just use the internal flag.
    doReturn(authorities).when(userDetails).getAuthorities();
    // Now the internal flag, not an authority, has to carry the user past NON_ADMINS while
    // EXTERNAL is also active.
    when(userDetails.isInternal()).thenReturn(true);

    checker.check(userDetails);
  }

  @Test(expected = AuthenticationServiceException.class)
  public void testExternalAndNonAdminFailedExternal() {
    DatabaseUserDetailsChecker checker = new DatabaseUserDetailsChecker(
        EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.EXTERNAL,
            DatabaseUserDetailsChecker.RejectTypes.NON_ADMINS));

    CMFUserDetailsService.CMFUser userDetails = mock(CMFUserDetailsService.CMFUser.class);
    // getAuthorities is not stubbed, so the mock returns an empty collection and the user fails
    // both rules; the test cannot tell which rule raised the exception.
    when(userDetails.isExternal()).thenReturn(true);

    // This should throw an exception.
    checker.check(userDetails);
  }

  @Test(expected = AuthenticationServiceException.class)
  public void testExternalAndNonAdminFailedNonAdmin() {
    DatabaseUserDetailsChecker checker = new DatabaseUserDetailsChecker(
        EnumSet.of(DatabaseUserDetailsChecker.RejectTypes.EXTERNAL,
            DatabaseUserDetailsChecker.RejectTypes.NON_ADMINS));

    CMFUserDetailsService.CMFUser userDetails = mock(CMFUserDetailsService.CMFUser.class);
    Collection<? extends GrantedAuthority> authorities = Lists.newArrayList(
        new SimpleGrantedAuthority("ROLE_USER"));
    // isExternal stays false, so only the missing admin authority can cause the expected
    // exception.
    doReturn(authorities).when(userDetails).getAuthorities();

    // This should throw an exception.
    checker.check(userDetails);
  }
}
