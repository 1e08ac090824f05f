/*
 * Holds the id, service id, name and configured status of one role. A row mapper fills it through
 * the setters, or a caller passes all four values to the constructor.
 */
package com.wellerix.cmf.model.migration.models;

/**
 * The columns of a ROLES row that the schema upgrades need.
 */
public class RoleSummary extends AbstractModelWithId {
  public Long service_id;
  public String name;
  public String configured_status;

  public RoleSummary() {
  }

  public RoleSummary(Long id, Long service_id, String name,
      String configured_status) {
    super();
    // The id argument is a Long but the inherited field is a long, so passing a null id throws
    // NullPointerException.
    this.id = id;
    this.service_id = service_id;
    this.name = name;
    this.configured_status = configured_status;
  }

  public void setRole_id(long role_id) {
    this.id = role_id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setService_id(Long service_id) {
    this.service_id = service_id;
  }

  public void setConfigured_status(String configured_status) {
    this.configured_status = configured_status;
  }

  /**
   * Only the name is shown, so AbstractModelWithId's "id must be set" messages show the role name,
   * or "null" when no name is set.
   */
  @Override
  public String toString() {
    return name;
  }
}
