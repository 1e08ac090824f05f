/*
 * Holds the data context refs of a template's cluster spec under the XML element
 * clusterTemplateClusterSpec. Its single list decides equality and hashing, so two specs are equal
 * when both lists hold equal refs in the same order, or when both are null.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterTemplateClusterSpec")
public class ApiClusterTemplateClusterSpec {
  /**
   * Null until set, and a null list does not equal an empty one.
   */
  private List<ApiDataContextRef> dataContextRefs;

  public ApiClusterTemplateClusterSpec() {
  }

  public List<ApiDataContextRef> getDataContextRefs() {
    return dataContextRefs;
  }

  public void setDataContextRefs(List<ApiDataContextRef> dataContextRefs) {
    this.dataContextRefs = dataContextRefs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiClusterTemplateClusterSpec that = (ApiClusterTemplateClusterSpec) o;
    return Objects.equal(dataContextRefs, that.dataContextRefs);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(dataContextRefs);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("dataContextRefs", dataContextRefs)
        .toString();
  }
}
