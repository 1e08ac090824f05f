package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.CMFUserDetailsService.CMFUser;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * Where a user's privileges apply: everywhere (global) or in one cluster. Users hold roles per
 * scope; a check at a cluster's scope counts the global roles too. {@link #EMPTY} is the scope of
 * nothing in particular (e.g. hosts of different clusters): only global roles count there.
 */
public final class AuthScope implements Serializable {
  private static final long serialVersionUID = 1L;

  private enum Kind { GLOBAL, CLUSTER, EMPTY }

  private static final AuthScope GLOBAL = new AuthScope(Kind.GLOBAL, null);
  public static final AuthScope EMPTY = new AuthScope(Kind.EMPTY, null);

  private final Kind kind;
  /** The cluster's name; null for the global and the empty scope. */
  public final String name;

  private AuthScope(Kind kind, String name) {
    this.kind = kind;
    this.name = name;
  }

  /** A scope read back from a stored session: the global and the empty scope stay one each. */
  private Object readResolve() {
    return kind == Kind.GLOBAL ? GLOBAL : kind == Kind.EMPTY ? EMPTY : this;
  }

  public static AuthScope global() {
    return GLOBAL;
  }

  public static AuthScope cluster(String clusterName) {
    return new AuthScope(Kind.CLUSTER, Preconditions.checkNotNull(clusterName));
  }

  /**
   * The scope within all the given ones: global ones don't narrow it, one cluster stays that
   * cluster, different clusters have nothing in common.
   */
  public static AuthScope intersection(Collection<AuthScope> scopes) {
    AuthScope result = GLOBAL;
    for (AuthScope s : scopes) {
      if (s.kind == Kind.GLOBAL) {
        continue;
      }
      if (result.kind == Kind.GLOBAL) {
        result = s;
      } else if (!result.equals(s)) {
        return EMPTY;
      }
    }
    return result;
  }

  /** The authorities the user holds in exactly this scope; null when none. */
  public ImmutableSet<GrantedAuthority> getGrantedAuthorities(CMFUser user) {
    return user.getScopedAuthorities().get(this);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AuthScope)) {
      return false;
    }
    AuthScope other = (AuthScope) o;
    return kind == other.kind && Objects.equal(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(kind, name);
  }

  @Override
  public String toString() {
    return kind == Kind.CLUSTER ? "cluster:" + name
        : kind == Kind.GLOBAL ? "GlobalScope" : "EmptyScope";
  }
}
