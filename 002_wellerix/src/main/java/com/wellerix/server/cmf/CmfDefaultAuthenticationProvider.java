package com.wellerix.server.cmf;

import com.wellerix.server.web.cmf.CMFUserDetailsService;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Wraps the database (password) authentication provider. Beyond the password check of the wrapped
 * provider, a user is let in only when one of the user's roles allows activity at all: every role
 * grants read access, so a user without any role is refused.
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
    if (!CMFUserDetailsService.isAuthorized(result.getAuthorities())) {
      LOG.warn("User {} has no role and may not log in", result.getName());
      throw new InsufficientAuthenticationException(
          "User " + result.getName() + " has no role that allows logging in");
    }
    return result;
  }

  @Override
  public boolean supports(Class<?> authentication) {
    return delegate.supports(authentication);
  }
}
