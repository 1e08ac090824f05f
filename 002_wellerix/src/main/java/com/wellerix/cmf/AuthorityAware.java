package com.wellerix.cmf;

/**
 * Something that needs an authority (e.g. "AUTH_SERVICE_CONFIG") to be used.
 */
public interface AuthorityAware {
  /** The authority needed. */
  String getAuthority();
}
