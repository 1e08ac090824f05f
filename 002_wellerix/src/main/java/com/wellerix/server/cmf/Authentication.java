package com.wellerix.server.cmf;

/**
 * Class to maintain the authentication type - Simple and Kerberos.
 */
public class Authentication {
  /**
   * The constant names are lower case, so their names match lower case text.
   */
  public enum AUTHENTICATION_TYPES {simple,kerberos};
  
}
