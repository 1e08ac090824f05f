/*
 * Names the validation error messages for cluster template import as I18nKeys: each constant pairs
 * a key suffix with the number of arguments its message takes, and getKey joins the suffix to one
 * shared prefix. For example INVALID_ROLE_MAPPING yields the prefix followed by
 * "invalidRefRoleMapping" and expects three arguments.
 */
package com.wellerix.cmf.command;

import com.wellerix.enterprise.I18nKey;

/**
 * The {@code I18nKey}s for cluster template validation errors.
 */
public enum ClusterTemplateValidationsErrorI18nKeys implements I18nKey {

  /**
   * Zero arguments: this message is given no values to insert.
   */
  CLUSTER_DISPLAY_NAME_NOT_PROVIDED("clusterDisplayNameNotProvided", 0),
  INVALID_CONFIG("invalidConfig", 1),
  ROLE_CONFIG_GROUPS_NOT_FOUND("roleConfigGroupsNotFound", 1),
  VARIABLES_NOT_DEFINED("variablesNotDefined", 1),
  HOST_TEMPLATE_NOT_DEFINED("hostTemplatesNotDefined", 1),
  UNRESOLVED_HOST_REFERENCES("unresolvedHostReferences", 1),
  UNRESOLVED_REFERENCES("unresolvedReferences", 1),
  INVALID_RCG_REF("invalidRcgRefInHostTemplate", 1),
  INVALID_HOST_NAME("invalidHostName", 1),
  INVALID_ROLE_MAPPING("invalidRefRoleMapping", 3)
  ;

  private static final String PREFIX = "message.command.cluster.importClusterTemplate.errors.validation.";

  private final String suffix;
  private final int numArgs;

  ClusterTemplateValidationsErrorI18nKeys(String suffix, int numArgs) {
    this.suffix = suffix;
    this.numArgs = numArgs;
  }

  @Override
  public String getKey() {
    return PREFIX + suffix;
  }

  @Override
  public int getNumArgs() {
    return numArgs;
  }
}
