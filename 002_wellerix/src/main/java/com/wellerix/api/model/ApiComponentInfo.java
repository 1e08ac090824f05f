/*
 * Describes one component as a mutable JAXB bean with root element componentInfo. It holds a name,
 * two pairs of version and release strings, a source string, an active flag and a string-to-string
 * settings map. Values come from the eight-argument constructor or from setters, and equals,
 * hashCode and toString each cover all eight fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "componentInfo")
public class ApiComponentInfo {
  private String name;
  private String cdhVersion;
  private String cdhRelease;
  private String componentVersion;
  private String componentRelease;
  private String source;
  private Boolean active;
  /**
   * The settings map is stored and returned by reference and compared with Map equality, so entry
   * order does not affect equals.
   */
  private Map<String, String> componentConfig;

  public ApiComponentInfo() {
  }

  /**
   * Copies each argument into its field without validation; a mutable map passed here can still be
   * changed by the caller afterwards, altering this object.
   */
  public ApiComponentInfo(String name, String cdhVersion, String cdhRelease, String componentVersion, String componentRelease, String source, Boolean active, Map<String, String> componentConfig) {
    this.name = name;
    this.cdhVersion = cdhVersion;
    this.cdhRelease = cdhRelease;
    this.componentVersion = componentVersion;
    this.componentRelease = componentRelease;
    this.source = source;
    this.active = active;
    this.componentConfig = componentConfig;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCdhVersion() {
    return cdhVersion;
  }

  public void setCdhVersion(String cdhVersion) {
    this.cdhVersion = cdhVersion;
  }

  public String getCdhRelease() {
    return cdhRelease;
  }

  public void setCdhRelease(String cdhRelease) {
    this.cdhRelease = cdhRelease;
  }

  public String getComponentVersion() {
    return componentVersion;
  }

  public void setComponentVersion(String componentVersion) {
    this.componentVersion = componentVersion;
  }

  public String getComponentRelease() {
    return componentRelease;
  }

  public void setComponentRelease(String componentRelease) {
    this.componentRelease = componentRelease;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  /**
   * Returns the boxed flag, which stays null until set, so callers that unbox it need a null check
   * first.
   */
  public Boolean getActive() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public Map<String, String> getComponentConfig() {
    return componentConfig;
  }

  public void setComponentConfig(Map<String, String> componentConfig) {
    this.componentConfig = componentConfig;
  }

  /**
   * Requires the same runtime class, then compares every field null-safely; two infos with the
   * same name but different componentConfig entries are not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiComponentInfo that = (ApiComponentInfo) o;
    return Objects.equal(name, that.name) &&
        Objects.equal(cdhVersion, that.cdhVersion) &&
        Objects.equal(cdhRelease, that.cdhRelease) &&
        Objects.equal(componentVersion, that.componentVersion) &&
        Objects.equal(componentRelease, that.componentRelease) &&
        Objects.equal(source, that.source) &&
        Objects.equal(active, that.active) &&
        Objects.equal(componentConfig, that.componentConfig);
  }

  /**
   * Mixes the same eight fields as equals so equal objects hash alike; changing the map's entries
   * changes the hash.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(name, cdhVersion, cdhRelease, componentVersion, componentRelease, source, active, componentConfig);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("cdhVersion", cdhVersion)
        .add("cdhRelease", cdhRelease)
        .add("componentVersion", componentVersion)
        .add("componentRelease", componentRelease)
        .add("source", source)
        .add("active", active)
        .add("componentConfig", componentConfig)
        .toString();
  }
}
