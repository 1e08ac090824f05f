/*
 * Represents one named NodeManager resource allocation as a Jackson-mapped bean, along with a list
 * wrapper for rules. Fields are written in alphabetical order and unknown fields are skipped on
 * read. Equality and hashing cover name and value, and validateForConfigGeneration rejects a blank
 * name or a null value.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.service.config.ConfigGenException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A named NodeManager resource allocation value.
 */
@JsonPropertyOrder(alphabetic=true)
@JsonIgnoreProperties(ignoreUnknown=true)
public class NMResourceAllocation {

  @JsonProperty
  public String name;

  /**
   * This is boxed so that a value absent from the JSON stays null and validation can catch it.
   */
  @JsonProperty
  public Long value;

  /**
   * The no-arg constructor lets Jackson create an instance before it sets the fields.
   */
  public NMResourceAllocation() {
  }

  @VisibleForTesting
  public NMResourceAllocation(String name, long value) {
    this.name = name;
    this.value = value;
  }

  public void validateForConfigGeneration() throws ConfigGenException {
    // Blank covers a null, empty or whitespace-only name.
    if (StringUtils.isBlank(name)) {
      throw new ConfigGenException("Missing required field: name");
    }
    if (value == null) {
      throw new ConfigGenException("Missing required field: value");
    }
  }

  @Override
  public int hashCode() {
    // The hash is built from the same two fields that equals compares, keeping the two consistent.
    return Objects.hashCode(name, value);
  }

  @Override
  public boolean equals(Object otherObj) {
    if (!(otherObj instanceof NMResourceAllocation)) {
      return false;
    }
    NMResourceAllocation other = (NMResourceAllocation)otherObj;
    // The comparison is null-safe, so two instances whose fields are both null are equal.
    return Objects.equal(name, other.name) &&
        Objects.equal(value, other.value);
  }

  /**
   * The list of rules.
   */
  @JsonPropertyOrder(alphabetic=true)
  @JsonIgnoreProperties(ignoreUnknown=true)
  public static class RuleList {
    @JsonProperty
    public List<NMResourceAllocation> rules;

    @Override
    public int hashCode() {
      return Objects.hashCode(rules);
    }

    @Override
    public boolean equals(Object otherObj) {
      if (!(otherObj instanceof RuleList)) {
        return false;
      }
      RuleList other = (RuleList)otherObj;
      // Lists compare element by element in order, using NMResourceAllocation.equals, and two null
      // lists are equal.
      return Objects.equal(rules, other.rules);
    }
  }
}
