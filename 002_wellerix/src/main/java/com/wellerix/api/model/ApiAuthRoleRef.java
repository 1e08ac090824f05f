/*
 * Holds a reference to an auth role under the XML element authRoleRef, made of a uuid, a display
 * name and an optional name. equals and hashCode read only the uuid, while toString prints all
 * three fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "authRoleRef")
public class ApiAuthRoleRef {
  private String uuid;
  private String displayName;
  private String name;

  public ApiAuthRoleRef() {
  }

  /**
   * Leaves name null, so a ref built this way prints name=null but still equals a three-argument
   * ref with the same uuid.
   */
  public ApiAuthRoleRef(String uuid, String displayName) {
    this.uuid = uuid;
    this.displayName = displayName;
  }

  public ApiAuthRoleRef(String uuid, String displayName, String name) {
    this.uuid = uuid;
    this.displayName = displayName;
    this.name = name;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiAuthRoleRef that = (ApiAuthRoleRef) o;
    // A reference is identified by the role's uuid; its display name depends on the reader.
    return Objects.equal(uuid, that.uuid);
  }

  @Override
  public int hashCode() {
    // Hashes only what equals compares. Two refs with a null uuid are therefore equal, because
    // Guava Objects.equal treats null as equal to null, and they share one hash.
    return Objects.hashCode(uuid);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("uuid", uuid)
        .add("displayName", displayName)
        .add("name", name)
        .toString();
  }
}
