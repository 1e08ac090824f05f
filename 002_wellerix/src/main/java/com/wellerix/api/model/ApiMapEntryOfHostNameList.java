/*
 * Pairs a string key with an ApiHostNameList value under the XML root element
 * mapEntryOfHostNameList. The value is held by reference, so later changes to it show in this
 * entry. Equality and hashing delegate to the value's own equals and hashCode, so whether two
 * entries match depends on how ApiHostNameList compares itself.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mapEntryOfHostNameList")
public class ApiMapEntryOfHostNameList {
  private String key;
  /**
   * May be null; equals, hashCode and toString all accept a null value.
   */
  private ApiHostNameList value;

  public ApiMapEntryOfHostNameList() {
  }

  public ApiMapEntryOfHostNameList(String key, ApiHostNameList value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public ApiHostNameList getValue() {
    return value;
  }

  public void setValue(ApiHostNameList value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiMapEntryOfHostNameList that = (ApiMapEntryOfHostNameList) o;
    return Objects.equal(key, that.key) &&
        Objects.equal(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(key, value);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("key", key)
        .add("value", value)
        .toString();
  }
}
