/*
 * Groups a list of role names, a destination host id and a clear-stale-role-data flag under the
 * XML root element migrateRolesArguments. There is no field constructor, so callers fill it
 * through setters after the no-argument constructor, and any field left unset stays null. Nothing
 * here validates the fields, so an empty or null role list or a missing host id passes through
 * unchanged to whatever reads it.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "migrateRolesArguments")
public class ApiMigrateRolesArguments {
  /**
   * Equality is order-sensitive, so the same names in a different order give unequal arguments;
   * duplicate names are kept as given.
   */
  private List<String> roleNamesToMigrate;
  private String destinationHostId;
  /**
   * Boxed, so null stays distinct from false.
   */
  private Boolean clearStaleRoleData;

  public ApiMigrateRolesArguments() {
  }

  public List<String> getRoleNamesToMigrate() {
    return roleNamesToMigrate;
  }

  public void setRoleNamesToMigrate(List<String> roleNamesToMigrate) {
    this.roleNamesToMigrate = roleNamesToMigrate;
  }

  public String getDestinationHostId() {
    return destinationHostId;
  }

  public void setDestinationHostId(String destinationHostId) {
    this.destinationHostId = destinationHostId;
  }

  public Boolean getClearStaleRoleData() {
    return clearStaleRoleData;
  }

  public void setClearStaleRoleData(Boolean clearStaleRoleData) {
    this.clearStaleRoleData = clearStaleRoleData;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiMigrateRolesArguments that = (ApiMigrateRolesArguments) o;
    return Objects.equal(roleNamesToMigrate, that.roleNamesToMigrate) &&
        Objects.equal(destinationHostId, that.destinationHostId) &&
        Objects.equal(clearStaleRoleData, that.clearStaleRoleData);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(roleNamesToMigrate, destinationHostId, clearStaleRoleData);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("roleNamesToMigrate", roleNamesToMigrate)
        .add("destinationHostId", destinationHostId)
        .add("clearStaleRoleData", clearStaleRoleData)
        .toString();
  }
}
