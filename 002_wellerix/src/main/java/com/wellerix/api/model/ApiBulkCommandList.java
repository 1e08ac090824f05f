/*
 * Extends ApiCommandList with a list of error strings for the XML element bulkCommandList. equals
 * needs both super.equals and equal error lists, and hashCode combines super.hashCode() with the
 * errors. toString prints only the errors.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "bulkCommandList")
public class ApiBulkCommandList extends ApiCommandList {
  /**
   * Starts as an empty list, so getErrors returns null only if setErrors was given null.
   */
  private List<String> errors = Lists.newArrayList();

  public ApiBulkCommandList() {
  }

  public List<String> getErrors() {
    return errors;
  }

  public void setErrors(List<String> errors) {
    this.errors = errors;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiBulkCommandList that = (ApiBulkCommandList) o;
    return super.equals(o) &&
        Objects.equal(errors, that.errors);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), errors);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("errors", errors)
        .toString();
  }
}
