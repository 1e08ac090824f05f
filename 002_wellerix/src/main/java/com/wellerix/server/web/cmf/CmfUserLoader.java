package com.wellerix.server.web.cmf;

/**
 * A user loader interface for authentication providers that can load
 * CMFUser's by username.
 */
public interface CmfUserLoader {

  /**
   * Get a UserDetails object for the given username.
   *
   * @param username the username
   * @return the UserDetailsAndGroups object
   */
  UserDetailsAndGroups loadUserByUsername(String username);
}
