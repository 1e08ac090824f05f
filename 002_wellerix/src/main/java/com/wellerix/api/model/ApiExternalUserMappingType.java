/*
 * Enumerates the four values an external user mapping's type field can take.
 */
package com.wellerix.api.model;

public enum ApiExternalUserMappingType {
  LDAP,
  SAML_SCRIPT,
  EXTERNAL_PROGRAM,
  SAML_ATTRIBUTE;
}
