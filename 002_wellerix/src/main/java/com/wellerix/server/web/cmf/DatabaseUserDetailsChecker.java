/*
 * Decides whether a CMF user may sign in: internal users pass at once, and any other user is
 * tested against the reject rules given at construction, with a match ending in an
 * AuthenticationServiceException.
 */
package com.wellerix.server.web.cmf;

import com.google.common.base.Preconditions;

import java.util.EnumSet;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;

/**
 * An account checker for CMF users.
 *
 */
public class DatabaseUserDetailsChecker implements UserDetailsChecker {

  /**
   * Matched with contains against the user's authorities, so only this exact authority string
   * exempts a user from NON_ADMINS.
   */
  private static final GrantedAuthority ALLOWED_AUTHORITY =
      new SimpleGrantedAuthority("AUTH_USERS_CONFIG");

  public enum RejectTypes {
    /** Dis-allow NON_INTERNAL users who don't have the ALLOWED_AUTHORITY */
    NON_ADMINS,
    /** Dis-allow NON_INTERNAL users who are EXTERNAL */
    EXTERNAL,
    /** Dis-allow all NON_INTERNAL users */
    NON_INTERNAL;

    public static EnumSet<RejectTypes> ALL = EnumSet.allOf(RejectTypes.class);
  }

  /**
   * An empty set rejects no one.
   */
  private final EnumSet<RejectTypes> rejects;

  public DatabaseUserDetailsChecker(final EnumSet<RejectTypes> rejects) {
    this.rejects = rejects;
  }

  @Override
  public void check(final UserDetails toCheck) {
    // Any other UserDetails type fails here with IllegalArgumentException before any rule runs.
    Preconditions.checkArgument(toCheck instanceof CMFUserDetailsService.CMFUser);

    final CMFUserDetailsService.CMFUser user = (CMFUserDetailsService.CMFUser)toCheck;

    if (user.isInternal()) {
      return;
    }

    boolean allow = true;
    // The rules run as an else-if chain, so an exempt admin still reaches the EXTERNAL test: with
    // rejects {NON_ADMINS, EXTERNAL}, an external user holding AUTH_USERS_CONFIG skips the second
    // branch and is rejected by the third.
    if (rejects.contains(RejectTypes.NON_INTERNAL)) {
      // All non-internal users rejected.
      allow = false;
    } else if (rejects.contains(RejectTypes.NON_ADMINS)
        && !user.getAuthorities().contains(ALLOWED_AUTHORITY)) {
      // Non-administrator non-internal user rejected.
      allow = false;
    } else if (rejects.contains(RejectTypes.EXTERNAL) && user.isExternal()) {
      // External non-internal user rejected.
      allow = false;
    }

    if (!allow) {
      throw new AuthenticationServiceException("Bad credentials");
    }
  }
}
