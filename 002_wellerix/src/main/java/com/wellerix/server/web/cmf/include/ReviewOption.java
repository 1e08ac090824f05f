package com.wellerix.server.web.cmf.include;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A review entry: a named option with its value, description and warning.
 */
public class ReviewOption {
  /**
   * Jackson serializes each public field under its own name.
   */
  @JsonProperty
  public final String name;
  @JsonProperty
  public final boolean value;
  @JsonProperty
  public final String description;
  @JsonProperty
  public final String warning;

  /**
   * The parameter order (name, description, value, warning) is not the field order, so take care
   * at call sites.
   */
  public ReviewOption(String name, String description, boolean value, String warning) {
    this.name = name;
    this.description = description;
    this.value = value;
    this.warning = warning;
  }
}
