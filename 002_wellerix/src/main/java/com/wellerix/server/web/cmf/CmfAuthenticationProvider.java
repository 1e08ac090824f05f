/*
 * Spring Security authentication provider contract with an initialize step taking an entity
 * manager factory, a user mapper and a parameter tracker store.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.scm.ScmParamTrackerStore;

import javax.persistence.EntityManagerFactory;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public interface CmfAuthenticationProvider
    extends AuthenticationProvider {

  public void initialize(EntityManagerFactory entityManagerFactory,
      UserMapper userMapper, ScmParamTrackerStore paramTrackerStore);

  /**
   * Narrows the inherited return type, so callers get a CmfUsernamePasswordAuthenticationToken
   * without casting.
   */
  public CmfUsernamePasswordAuthenticationToken authenticate(Authentication authentication)
    throws AuthenticationException;
}
