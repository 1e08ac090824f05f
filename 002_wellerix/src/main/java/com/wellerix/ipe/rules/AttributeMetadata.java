/*
 * Holds one attribute's description as an immutable value that can only be made through the nested
 * Builder: a caller takes newBuilder(), sets the fields in any order, then calls build(), which
 * passes the builder to the private constructor. The constructor throws NullPointerException if
 * the name, display-name key, description key or filter type was never set. Valid values may be
 * left unset and then become an empty list. Histogram support defaults to false. isNumeric asks
 * the data type, so the type alone decides whether values are numbers.
 */
package com.wellerix.ipe.rules;

import com.wellerix.ipe.AttributeDataType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Describes one attribute of a work item (an Impala query or a YARN application): its name, the
 * message keys of its display name and description, the type of its values, and, for attributes
 * with a fixed set of values, those values.
 */
public class AttributeMetadata {
  private final String name;
  private final String displayNameKey;
  private final String descriptionKey;
  private final AttributeDataType filterType;
  private final ImmutableList<String> validValues;
  private final boolean supportsHistograms;

  private AttributeMetadata(Builder builder) {
    this.name = Preconditions.checkNotNull(builder.name);
    this.displayNameKey = Preconditions.checkNotNull(builder.displayNameKey);
    this.descriptionKey = Preconditions.checkNotNull(builder.descriptionKey);
    this.filterType = Preconditions.checkNotNull(builder.filterType);
    // An unset list becomes an empty one, so getValidValues never returns null. A set list is
    // copied, so later changes to the caller's list do not reach this object, and
    // ImmutableList.copyOf rejects null elements.
    this.validValues = builder.validValues == null ?
        ImmutableList.<String>of() : ImmutableList.copyOf(builder.validValues);
    this.supportsHistograms = builder.supportsHistograms;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  public String getDisplayNameKey() {
    return displayNameKey;
  }

  public String getDescriptionKey() {
    return descriptionKey;
  }

  public AttributeDataType getFilterType() {
    return filterType;
  }

  public ImmutableList<String> getValidValues() {
    return validValues;
  }

  public boolean getSupportsHistograms() {
    return supportsHistograms;
  }

  /** Whether the values of the attribute are numbers. */
  public boolean isNumeric() {
    return filterType.isNumeric();
  }

  /**
   * Only the name and type are shown; two metadata with different keys or values can print the
   * same.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("filterType", filterType)
        .toString();
  }

  /**
   * Mutable and not reset by build(), so one builder can make several instances, each checked
   * again by the constructor.
   */
  public static class Builder {
    private String name;
    private String displayNameKey;
    private String descriptionKey;
    private AttributeDataType filterType;
    private List<String> validValues;
    private boolean supportsHistograms;

    /**
     * Private, so newBuilder() is the only way in.
     */
    private Builder() {
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setDisplayNameKey(String displayNameKey) {
      this.displayNameKey = displayNameKey;
      return this;
    }

    public Builder setDescriptionKey(String descriptionKey) {
      this.descriptionKey = descriptionKey;
      return this;
    }

    public Builder setFilterType(AttributeDataType filterType) {
      this.filterType = filterType;
      return this;
    }

    /**
     * Kept by reference until build() copies it, so changes made to the list before build() are
     * seen.
     */
    public Builder setValidValues(List<String> validValues) {
      this.validValues = validValues;
      return this;
    }

    public Builder setSupportsHistograms(boolean supportsHistograms) {
      this.supportsHistograms = supportsHistograms;
      return this;
    }

    public AttributeMetadata build() {
      return new AttributeMetadata(this);
    }
  }
}
