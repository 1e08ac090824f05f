package com.wellerix.server.web.cmf.actionables;

/**
 * Classifications of entities that can have actionables associated with them.
 */
public enum EntityType {
  /**
   * The page template has a branch for each of these names, matched on metadata.entityType; a new
   * constant shows nothing until a matching branch is added.
   */
  HOST, ROLE, ROLE_CONFIG_GROUP, SERVICE, CLUSTER, GLOBAL
}
