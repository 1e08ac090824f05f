package com.wellerix.csd.descriptors;

/**
 * A link to a web page of a role.
 */
public interface RoleExternalLink {

  String getName();

  String getLabel();

  String getUrl();

  String getSecureUrl();
}
