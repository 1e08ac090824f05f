/*
 * Describes one entity type as a timeSeriesEntityType element. It has six strings (name, category,
 * display name, description, an entity display-name format, a name for cross-entity aggregate
 * metrics) and four string lists (entity name format, immutable and mutable attribute names,
 * parent metric entity type names). The only constructor takes no arguments, so every field starts
 * null and is filled through its setter. Equality, hashing and toString use all ten fields, so two
 * types match only when every string and every list agrees.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeSeriesEntityType")
public class ApiTimeSeriesEntityType {
  private String name;
  private String category;
  private String displayName;
  private String description;
  private String entityDisplayNameFormat;
  private String nameForCrossEntityAggregateMetrics;
  /**
   * The lists are stored by reference. A caller that keeps the list it passed in and changes it
   * later also changes this object.
   */
  private List<String> entityNameFormat;
  /**
   * Attribute names are plain strings. Nothing in this class links them to
   * ApiTimeSeriesEntityAttribute objects or checks that the immutable and mutable lists are
   * disjoint.
   */
  private List<String> immutableAttributeNames;
  private List<String> mutableAttributeNames;
  /**
   * Holds type names as strings, not ApiTimeSeriesEntityType objects.
   */
  private List<String> parentMetricEntityTypeNames;

  public ApiTimeSeriesEntityType() {
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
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

  public String getEntityDisplayNameFormat() {
    return entityDisplayNameFormat;
  }

  public void setEntityDisplayNameFormat(String entityDisplayNameFormat) {
    this.entityDisplayNameFormat = entityDisplayNameFormat;
  }

  public String getNameForCrossEntityAggregateMetrics() {
    return nameForCrossEntityAggregateMetrics;
  }

  public void setNameForCrossEntityAggregateMetrics(String nameForCrossEntityAggregateMetrics) {
    this.nameForCrossEntityAggregateMetrics = nameForCrossEntityAggregateMetrics;
  }

  public List<String> getEntityNameFormat() {
    return entityNameFormat;
  }

  public void setEntityNameFormat(List<String> entityNameFormat) {
    this.entityNameFormat = entityNameFormat;
  }

  public List<String> getImmutableAttributeNames() {
    return immutableAttributeNames;
  }

  public void setImmutableAttributeNames(List<String> immutableAttributeNames) {
    this.immutableAttributeNames = immutableAttributeNames;
  }

  public List<String> getMutableAttributeNames() {
    return mutableAttributeNames;
  }

  public void setMutableAttributeNames(List<String> mutableAttributeNames) {
    this.mutableAttributeNames = mutableAttributeNames;
  }

  public List<String> getParentMetricEntityTypeNames() {
    return parentMetricEntityTypeNames;
  }

  public void setParentMetricEntityTypeNames(List<String> parentMetricEntityTypeNames) {
    this.parentMetricEntityTypeNames = parentMetricEntityTypeNames;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiTimeSeriesEntityType that = (ApiTimeSeriesEntityType) o;
    // List fields are compared with List.equals, so [a, b] and [b, a] differ, and an empty list is
    // not equal to null.
    return Objects.equal(name, that.name) &&
        Objects.equal(category, that.category) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(description, that.description) &&
        Objects.equal(entityDisplayNameFormat, that.entityDisplayNameFormat) &&
        Objects.equal(nameForCrossEntityAggregateMetrics, that.nameForCrossEntityAggregateMetrics) &&
        Objects.equal(entityNameFormat, that.entityNameFormat) &&
        Objects.equal(immutableAttributeNames, that.immutableAttributeNames) &&
        Objects.equal(mutableAttributeNames, that.mutableAttributeNames) &&
        Objects.equal(parentMetricEntityTypeNames, that.parentMetricEntityTypeNames);
  }

  @Override
  public int hashCode() {
    // Hashes all ten fields in equals order. The lists are hashed by content, so mutating one
    // after the object is used as a hash key changes its hash.
    return Objects.hashCode(name, category, displayName, description, entityDisplayNameFormat, nameForCrossEntityAggregateMetrics, entityNameFormat, immutableAttributeNames, mutableAttributeNames, parentMetricEntityTypeNames);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("category", category)
        .add("displayName", displayName)
        .add("description", description)
        .add("entityDisplayNameFormat", entityDisplayNameFormat)
        .add("nameForCrossEntityAggregateMetrics", nameForCrossEntityAggregateMetrics)
        .add("entityNameFormat", entityNameFormat)
        .add("immutableAttributeNames", immutableAttributeNames)
        .add("mutableAttributeNames", mutableAttributeNames)
        .add("parentMetricEntityTypeNames", parentMetricEntityTypeNames)
        .toString();
  }
}
