/*
 * Wraps a single list of path pattern strings as a JAXB-bound bean, with equality, hashing and
 * string form all taken from that list.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hdfsSnapshotPolicyArguments")
public class ApiHdfsSnapshotPolicyArguments {
  /**
   * Kept by reference, not copied. Equality follows List.equals, so ["/a", "/b"] and ["/b", "/a"]
   * are unequal, and a null list equals only another null, never an empty list.
   */
  private List<String> pathPatterns;

  public ApiHdfsSnapshotPolicyArguments() {
  }

  public ApiHdfsSnapshotPolicyArguments(List<String> pathPatterns) {
    this.pathPatterns = pathPatterns;
  }

  public List<String> getPathPatterns() {
    return pathPatterns;
  }

  public void setPathPatterns(List<String> pathPatterns) {
    this.pathPatterns = pathPatterns;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHdfsSnapshotPolicyArguments that = (ApiHdfsSnapshotPolicyArguments) o;
    return Objects.equal(pathPatterns, that.pathPatterns);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(pathPatterns);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("pathPatterns", pathPatterns)
        .toString();
  }
}
