/*
 * Holds one configuration entry of a cluster template under the XML element clusterTemplateConfig:
 * a name, a value, a ref, a variable and an autoConfig flag. All five fields take part in equals,
 * hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterTemplateConfig")
public class ApiClusterTemplateConfig {
  /**
   * Boxed, so the flag has three states: true, false and null when unset.
   */
  private Boolean autoConfig;
  private String name;
  private String ref;
  private String value;
  private String variable;

  public ApiClusterTemplateConfig() {
  }

  /**
   * Returns the boxed Boolean, which may be null, so unboxing it straight into a boolean can throw
   * NullPointerException.
   */
  public Boolean isAutoConfig() {
    return autoConfig;
  }

  public void setAutoConfig(Boolean autoConfig) {
    this.autoConfig = autoConfig;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getRef() {
    return ref;
  }

  public void setRef(String ref) {
    this.ref = ref;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getVariable() {
    return variable;
  }

  public void setVariable(String variable) {
    this.variable = variable;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterTemplateConfig that = (ApiClusterTemplateConfig) o;
    // Every field must match. For example, name "x" with value "1" is not equal to name "x" with
    // variable "v", even though the names agree.
    return Objects.equal(autoConfig, that.autoConfig) &&
        Objects.equal(name, that.name) &&
        Objects.equal(ref, that.ref) &&
        Objects.equal(value, that.value) &&
        Objects.equal(variable, that.variable);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(autoConfig, name, ref, value, variable);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("autoConfig", autoConfig)
        .add("name", name)
        .add("ref", ref)
        .add("value", value)
        .add("variable", variable)
        .toString();
  }
}
