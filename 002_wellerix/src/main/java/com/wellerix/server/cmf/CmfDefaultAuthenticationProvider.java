package com.wellerix.server.cmf;

import com.wellerix.server.web.cmf.CMFUserDetailsService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

/**
 * Wraps the database (password) authentication provider. Beyond the password check of the wrapped
 * provider, a user is let in only when one of the user's roles, in any scope, allows activity at
 * all: every role grants read access, so a user without any role is refused.
 */
public class CmfDefaultAuthenticationProvider implements AuthenticationProvider {
  private static final Logger LOG = LoggerFactory.getLogger(CmfDefaultAuthenticationProvider.class);

  private final AuthenticationProvider delegate;

  public CmfDefaultAuthenticationProvider(AuthenticationProvider delegate) {
    this.delegate = Preconditions.checkNotNull(delegate);
  }

  @Override
  public Authentication authenticate(Authentication authentication)
      throws AuthenticationException {
    Authentication result = delegate.authenticate(authentication);
    // Null means the wrapped provider does not handle this request; the next provider is asked.
    if (result == null) {
      return null;
    }
    if (!CMFUserDetailsService.isAuthorized(getAllAuthorities(result))) {
      LOG.warn("User {} has no role and may not log in", result.getName());
      throw new InsufficientAuthenticationException(
          "User " + result.getName() + " has no role that allows logging in");
    }
    return result;
  }

  /**
   * The authorities of the user in every scope: a user whose roles are limited to some clusters
   * has no global authorities, and may still log in.
   */
  private static Collection<? extends GrantedAuthority> getAllAuthorities(Authentication auth) {
    if (!(auth.getPrincipal() instanceof CMFUserDetailsService.CMFUser)) {
      return auth.getAuthorities();
    }
    CMFUserDetailsService.CMFUser user = (CMFUserDetailsService.CMFUser) auth.getPrincipal();
    List<GrantedAuthority> all = Lists.newArrayList();
    for (Collection<GrantedAuthority> scoped : user.getScopedAuthorities().values()) {
      all.addAll(scoped);
    }
    return all;
  }

  @Override
  public boolean supports(Class<?> authentication) {
    return delegate.supports(authentication);
  }
}
