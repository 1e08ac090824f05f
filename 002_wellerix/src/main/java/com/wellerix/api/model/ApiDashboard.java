/*
 * Pairs a dashboard name with a json string as a JAXB bean with root element dashboard; equals,
 * hashCode and toString use both fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dashboard")
public class ApiDashboard {
  private String name;
  /**
   * Kept as plain text that nothing here parses, so equality is exact string equality, and
   * equivalent JSON with different spacing does not match.
   */
  private String json;

  public ApiDashboard() {
  }

  public ApiDashboard(String name, String json) {
    this.name = name;
    this.json = json;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getJson() {
    return json;
  }

  public void setJson(String json) {
    this.json = json;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiDashboard that = (ApiDashboard) o;
    return Objects.equal(name, that.name) &&
        Objects.equal(json, that.json);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, json);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("json", json)
        .toString();
  }
}
