package com.wellerix.cmf.model;

/**
 * The provider an external account belongs to.
 */
public enum DbExternalAccountCategory {
  AWS,
  AZURE,
  ALTUS
}
