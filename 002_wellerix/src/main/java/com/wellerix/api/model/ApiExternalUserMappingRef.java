/*
 * Identifies an external user mapping by uuid, name and type only, without its roles, bound to the
 * XML element externalUserMappingRef. Equality, hashing and toString cover those three fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "externalUserMappingRef")
public class ApiExternalUserMappingRef {
  private String uuid;
  private String name;
  private ApiExternalUserMappingType type;

  public ApiExternalUserMappingRef() {
  }

  /**
   * Fills all three fields at once, and none of them is checked for null.
   */
  public ApiExternalUserMappingRef(String uuid, String name, ApiExternalUserMappingType type) {
    this.uuid = uuid;
    this.name = name;
    this.type = type;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ApiExternalUserMappingType getType() {
    return type;
  }

  public void setType(ApiExternalUserMappingType type) {
    this.type = type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiExternalUserMappingRef that = (ApiExternalUserMappingRef) o;
    // The type enum compares by identity through Objects.equal. A ref never equals a full
    // ApiExternalUserMapping, because the getClass check rejects the other class.
    return Objects.equal(uuid, that.uuid) &&
        Objects.equal(name, that.name) &&
        Objects.equal(type, that.type);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal refs hash alike.
    return Objects.hashCode(uuid, name, type);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("uuid", uuid)
        .add("name", name)
        .add("type", type)
        .toString();
  }
}
