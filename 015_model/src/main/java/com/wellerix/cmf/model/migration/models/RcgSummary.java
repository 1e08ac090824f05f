package com.wellerix.cmf.model.migration.models;

/**
 * The id of a role config group linked to a config revision.
 */
public class RcgSummary extends AbstractModelWithId {
  // for resolving this to an ID
  public void setRole_config_group_id(long id) {
    this.id = id;
  }
}
