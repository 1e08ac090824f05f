/*
 * A JAXB bean, the impalaQueryResponse element, that holds a list of ApiImpalaQuery objects
 * together with a list of warning strings. Both lists are stored as given and compared in order by
 * equals.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "impalaQueryResponse")
public class ApiImpalaQueryResponse {
  private List<ApiImpalaQuery> queries;
  private List<String> warnings;

  public ApiImpalaQueryResponse() {
  }

  /**
   * Either list may be null; no empty default is put in its place.
   */
  public ApiImpalaQueryResponse(List<ApiImpalaQuery> queries, List<String> warnings) {
    this.queries = queries;
    this.warnings = warnings;
  }

  public List<ApiImpalaQuery> getQueries() {
    return queries;
  }

  public void setQueries(List<ApiImpalaQuery> queries) {
    this.queries = queries;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiImpalaQueryResponse that = (ApiImpalaQueryResponse) o;
    // Lists with the same queries in a different order are unequal, and a null list never equals
    // an empty one.
    return Objects.equal(queries, that.queries) &&
        Objects.equal(warnings, that.warnings);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(queries, warnings);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("queries", queries)
        .add("warnings", warnings)
        .toString();
  }
}
