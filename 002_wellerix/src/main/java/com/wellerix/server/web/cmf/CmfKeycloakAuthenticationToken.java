/*
 * Keycloak token that is created already authenticated, with the mapped CMFUser as its principal
 * and that user's authorities as its own.
 */
package com.wellerix.server.web.cmf;

import org.keycloak.adapters.spi.KeycloakAccount;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;

public class CmfKeycloakAuthenticationToken extends KeycloakAuthenticationToken {
  private final CMFUserDetailsService.CMFUser principal;

  public CmfKeycloakAuthenticationToken(KeycloakAccount account, CMFUserDetailsService.CMFUser principal) {
    super(account, true, principal.getAuthorities());
    this.principal = principal;
  }

  @Override
  public Object getPrincipal() {
    return principal;
  }
}
