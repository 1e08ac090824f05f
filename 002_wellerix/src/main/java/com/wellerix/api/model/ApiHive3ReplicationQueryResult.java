/*
 * Wraps a list of query result rows as the JAXB root element hive3ReplicationQueryResult. equals,
 * hashCode and toString all delegate to that single list.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hive3ReplicationQueryResult")
public class ApiHive3ReplicationQueryResult {
  private List<ApiHive3ReplicationQueryResultRow> results;

  public ApiHive3ReplicationQueryResult() {
  }

  /**
   * The list reference is stored directly, with no copy.
   */
  public ApiHive3ReplicationQueryResult(List<ApiHive3ReplicationQueryResultRow> results) {
    this.results = results;
  }

  public List<ApiHive3ReplicationQueryResultRow> getResults() {
    return results;
  }

  public void setResults(List<ApiHive3ReplicationQueryResultRow> results) {
    this.results = results;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHive3ReplicationQueryResult that = (ApiHive3ReplicationQueryResult) o;
    // Two results are equal only when their lists have equal rows in the same order; two null
    // lists are also equal.
    return Objects.equal(results, that.results);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(results);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("results", results)
        .toString();
  }
}
