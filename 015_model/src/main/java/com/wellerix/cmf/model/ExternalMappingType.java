package com.wellerix.cmf.model;

/**
 * Where an external mapping of users to an auth role comes from.
 */
public enum ExternalMappingType {
  LDAP,
  SAML_ATTRIBUTE,
  SAML_SCRIPT,
  EXTERNAL_PROGRAM
}
