package com.wellerix.server.web.cmf;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A user loaded by name from an external source (LDAP, PAM), together with the groups that source
 * reports for the user. The groups are null when the source could not load them.
 */
public class UserDetailsAndGroups {
  private final UserDetails userDetails;
  private final Collection<GrantedAuthority> groups;

  public UserDetailsAndGroups(UserDetails userDetails,
      Collection<? extends GrantedAuthority> groups) {
    this.userDetails = userDetails;
    this.groups = groups == null ? null : ImmutableList.<GrantedAuthority>copyOf(groups);
  }

  public UserDetails getUserDetails() {
    return userDetails;
  }

  public Collection<GrantedAuthority> getGroups() {
    return groups;
  }
}
