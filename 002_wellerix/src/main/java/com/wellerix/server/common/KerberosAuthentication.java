package com.wellerix.server.common;

import com.wellerix.server.cmf.Authentication;

public  class KerberosAuthentication extends Authentication {

  /** Property prefix used to serialize KerberosPrincipalType values. */
  public static final String KERBEROS_PRINCIPAL_PREFIX = "kerberos_principal_";

  /**
   * Values are serialized by name with the prefix below, so renaming a constant changes the stored
   * property key.
   */
  public enum KerberosPrincipalType {
    /** Represents the different principals that we currently support. */
    host,
    role,
    http
  }

  /**
   * E.g. role gives "kerberos_principal_role".
   */
  private static String buildPrincipal(KerberosPrincipalType principalType) {
    return KERBEROS_PRINCIPAL_PREFIX + principalType.name();
  }

  /**
   * Property name that stores the role principal.
   */
  static public final String KERBEROS_ROLE_PRINCIPAL =
      buildPrincipal(KerberosPrincipalType.role);

  /**
   * Property name that stores the host principal.
   */
  static public final String KERBEROS_HOST_PRINCIPAL =
      buildPrincipal(KerberosPrincipalType.host);

  /**
   * Property name that stores the HTTP principal.
   */
  static public final String KERBEROS_HTTP_PRINCIPAL =
      buildPrincipal(KerberosPrincipalType.http);

}
