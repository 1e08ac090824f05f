/*
 * A Spring username/password token that also carries the user's authorities grouped by scope. The
 * constructor hands only the global-scope set to the superclass and keeps an immutable per-scope
 * copy for getScopedAuths, while getAuthorities answers from the wrapped user rather than from the
 * superclass.
 */
package com.wellerix.server.web.cmf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class CmfUsernamePasswordAuthenticationToken extends
    UsernamePasswordAuthenticationToken {

  private static final long serialVersionUID = 1L;

  private final Map<AuthScope, ImmutableSet<GrantedAuthority>> scopedAuthorities;
  private final CMFUserDetailsService.CMFUser cmfUser;

  public CmfUsernamePasswordAuthenticationToken(CMFUserDetailsService.CMFUser principal) {
    // The user's own password and scoped authorities become the credentials and authority map, so
    // callers need only the mapped user.
    this(principal, principal.getPassword()/*principal is currentuser, which is userDetails*/, principal.getScopedAuthorities());
  }

  @VisibleForTesting
  CmfUsernamePasswordAuthenticationToken(CMFUserDetailsService.CMFUser principal, Object credentials, Map<AuthScope, ? extends Set<GrantedAuthority>> authorities) {
    // The three-argument superclass constructor marks the token authenticated; get returns null
    // when the map has no global-scope entry.
    super(principal, credentials, authorities.get(AuthScope.global()));

    // Each scope's set is copied to an ImmutableSet and the map to an ImmutableMap, so later
    // changes to the caller's sets do not reach the token.
    Map<AuthScope, ImmutableSet<GrantedAuthority>> copy = Maps.newConcurrentMap();
    for (Map.Entry<AuthScope, ? extends Set<GrantedAuthority>> e : authorities.entrySet()) {
      copy.put(e.getKey(), ImmutableSet.copyOf(e.getValue()));
    }

    this.scopedAuthorities = ImmutableMap.copyOf(copy);
    this.cmfUser = principal;
  }

  public  Map<AuthScope, ImmutableSet<GrantedAuthority>> getScopedAuths() {
    return scopedAuthorities;
  }

  @Override
  public Collection<GrantedAuthority> getAuthorities() {
    // Answers from the wrapped user, not from the global set passed to the superclass.
    return cmfUser.getAuthorities();
  }
}
