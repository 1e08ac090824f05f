/*
 * Holds one named health check as a mutable JAXB bean with the root element healthCheck. It
 * carries an ApiHealthSummary level, an optional explanation and a suppression flag. equals,
 * hashCode and toString cover all four fields through Guava's null-tolerant helpers.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "healthCheck")
public class ApiHealthCheck {
  private String name;
  private ApiHealthSummary summary;
  private String explanation;
  /**
   * Boxed, so it has three states. A null left by either constructor is not equal to Boolean.FALSE
   * in equals.
   */
  private Boolean suppressed;

  public ApiHealthCheck() {
  }

  /**
   * Sets only the name and summary; explanation and suppressed stay null until their setters run.
   */
  public ApiHealthCheck(String name, ApiHealthSummary summary) {
    this.name = name;
    this.summary = summary;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ApiHealthSummary getSummary() {
    return summary;
  }

  public void setSummary(ApiHealthSummary summary) {
    this.summary = summary;
  }

  public String getExplanation() {
    return explanation;
  }

  public void setExplanation(String explanation) {
    this.explanation = explanation;
  }

  public Boolean getSuppressed() {
    return suppressed;
  }

  public void setSuppressed(Boolean suppressed) {
    this.suppressed = suppressed;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHealthCheck that = (ApiHealthCheck) o;
    // The summary is an enum and compares by identity through equals; null summaries match only
    // each other.
    return Objects.equal(name, that.name) &&
        Objects.equal(summary, that.summary) &&
        Objects.equal(explanation, that.explanation) &&
        Objects.equal(suppressed, that.suppressed);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, summary, explanation, suppressed);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("summary", summary)
        .add("explanation", explanation)
        .add("suppressed", suppressed)
        .toString();
  }
}
