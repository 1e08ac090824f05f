/*
 * Carries one optional string, nameservice, as an XML-bound argument object named rollEditsArgs;
 * equals, hashCode and toString all use that single field.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "rollEditsArgs")
public class ApiRollEditsArgs {
  /**
   * Null until set; two args with a null nameservice compare equal and hash alike, while an empty
   * string differs from null.
   */
  private String nameservice;

  public ApiRollEditsArgs() {
  }

  public String getNameservice() {
    return nameservice;
  }

  public void setNameservice(String nameservice) {
    this.nameservice = nameservice;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiRollEditsArgs that = (ApiRollEditsArgs) o;
    return Objects.equal(nameservice, that.nameservice);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(nameservice);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("nameservice", nameservice)
        .toString();
  }
}
