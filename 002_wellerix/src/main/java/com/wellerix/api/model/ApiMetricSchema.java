/*
 * Describes a metric schema: name, display name, description, a counter flag, a unit split into
 * numerator and denominator, alias names and a map of sources, bound as the XML root element
 * metricSchema. It is built either by the eight-argument constructor or through setters, and every
 * field may be null. Equality, hashing and the string form use all eight fields in declaration
 * order.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "metricSchema")
public class ApiMetricSchema {
  private String name;
  private String displayName;
  private String description;
  /**
   * Boxed, so null means unset; the accessors getIsCounter and setIsCounter give the bean property
   * the name isCounter rather than counter.
   */
  private Boolean isCounter;
  /**
   * Numerator and denominator are kept as two separate strings; nothing here combines them or
   * checks that either is set.
   */
  private String unitNumerator;
  private String unitDenominator;
  /**
   * Stored and returned by reference; equality compares elements in order, so the same aliases in
   * a different order make two schemas unequal.
   */
  private List<String> aliases;
  /**
   * Compared with Map.equals, so key order does not matter, but each key's list must match element
   * by element and in order.
   */
  private Map<String, List<String>> sources;

  public ApiMetricSchema() {
  }

  /**
   * Six of the eight parameters are strings, in the order name, displayName, description, then
   * isCounter, unitNumerator, unitDenominator, then aliases and sources; swapped strings still
   * compile.
   */
  public ApiMetricSchema(String name, String displayName, String description, Boolean isCounter, String unitNumerator, String unitDenominator, List<String> aliases, Map<String, List<String>> sources) {
    this.name = name;
    this.displayName = displayName;
    this.description = description;
    this.isCounter = isCounter;
    this.unitNumerator = unitNumerator;
    this.unitDenominator = unitDenominator;
    this.aliases = aliases;
    this.sources = sources;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Boolean getIsCounter() {
    return isCounter;
  }

  public void setIsCounter(Boolean isCounter) {
    this.isCounter = isCounter;
  }

  public String getUnitNumerator() {
    return unitNumerator;
  }

  public void setUnitNumerator(String unitNumerator) {
    this.unitNumerator = unitNumerator;
  }

  public String getUnitDenominator() {
    return unitDenominator;
  }

  public void setUnitDenominator(String unitDenominator) {
    this.unitDenominator = unitDenominator;
  }

  public List<String> getAliases() {
    return aliases;
  }

  public void setAliases(List<String> aliases) {
    this.aliases = aliases;
  }

  public Map<String, List<String>> getSources() {
    return sources;
  }

  public void setSources(Map<String, List<String>> sources) {
    this.sources = sources;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiMetricSchema that = (ApiMetricSchema) o;
    return Objects.equal(name, that.name) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(description, that.description) &&
        Objects.equal(isCounter, that.isCounter) &&
        Objects.equal(unitNumerator, that.unitNumerator) &&
        Objects.equal(unitDenominator, that.unitDenominator) &&
        Objects.equal(aliases, that.aliases) &&
        Objects.equal(sources, that.sources);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, displayName, description, isCounter, unitNumerator, unitDenominator, aliases, sources);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("displayName", displayName)
        .add("description", description)
        .add("isCounter", isCounter)
        .add("unitNumerator", unitNumerator)
        .add("unitDenominator", unitDenominator)
        .add("aliases", aliases)
        .add("sources", sources)
        .toString();
  }
}
