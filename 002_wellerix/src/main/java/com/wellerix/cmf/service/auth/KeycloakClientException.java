package com.wellerix.cmf.service.auth;

/**
 * A failed call to the authentication server's admin interface: a transport error, an
 * unexpected status or an answer that cannot be read.
 */
public class KeycloakClientException extends Exception {
  private static final long serialVersionUID = 1L;

  public KeycloakClientException(String message) {
    super(message);
  }

  public KeycloakClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
