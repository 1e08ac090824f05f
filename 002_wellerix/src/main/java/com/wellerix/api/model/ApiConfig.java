/*
 * Represents one named configuration entry as a JAXB bean with root element config. It holds a
 * value, a required flag, a default, display text, a related name, a validation state and message,
 * a flag for suppressed validation warnings and a sensitive flag. Three constructors fill
 * different subsets, from a bare name and value up to nine fields, and every field they leave out
 * stays null. Equality, hashing and printing use all eleven fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "config")
public class ApiConfig {
  /**
   * Ordinal and compareTo follow this declaration order, so ERROR sorts before OK, which sorts
   * before WARNING.
   */
  public enum ValidationState {
    ERROR,
    OK,
    WARNING;
  }

  private String name;
  private String value;
  private Boolean required;
  private String defaultValue;
  private String displayName;
  private String description;
  private String relatedName;
  private ApiConfig.ValidationState validationState;
  private String validationMessage;
  private Boolean validationWarningsSuppressed;
  /**
   * Stays null unless set; the two-argument and nine-argument constructors never touch it.
   */
  private Boolean sensitive;

  public ApiConfig() {
  }

  /**
   * Fills only name and value, leaving the other nine fields null.
   */
  public ApiConfig(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * Same as the two-argument form, plus the sensitive flag.
   */
  public ApiConfig(String name, String value, Boolean sensitive) {
    this.name = name;
    this.value = value;
    this.sensitive = sensitive;
  }

  /**
   * Sets nine fields but leaves validationWarningsSuppressed and sensitive null, so a caller
   * needing them must call their setters afterwards.
   */
  public ApiConfig(String name, String value, Boolean required, String defaultValue, String displayName, String description, String relatedName, ApiConfig.ValidationState validationState, String validationMessage) {
    this.name = name;
    this.value = value;
    this.required = required;
    this.defaultValue = defaultValue;
    this.displayName = displayName;
    this.description = description;
    this.relatedName = relatedName;
    this.validationState = validationState;
    this.validationMessage = validationMessage;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public Boolean getRequired() {
    return required;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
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

  public String getRelatedName() {
    return relatedName;
  }

  public void setRelatedName(String relatedName) {
    this.relatedName = relatedName;
  }

  public ApiConfig.ValidationState getValidationState() {
    return validationState;
  }

  public void setValidationState(ApiConfig.ValidationState validationState) {
    this.validationState = validationState;
  }

  public String getValidationMessage() {
    return validationMessage;
  }

  public void setValidationMessage(String validationMessage) {
    this.validationMessage = validationMessage;
  }

  public Boolean getValidationWarningsSuppressed() {
    return validationWarningsSuppressed;
  }

  public void setValidationWarningsSuppressed(Boolean validationWarningsSuppressed) {
    this.validationWarningsSuppressed = validationWarningsSuppressed;
  }

  public Boolean getSensitive() {
    return sensitive;
  }

  public void setSensitive(Boolean sensitive) {
    this.sensitive = sensitive;
  }

  /**
   * Needs the exact runtime class, then matches all eleven fields null-safely; for example new
   * ApiConfig("a", "1") and new ApiConfig("a", "1", false) differ, because sensitive is null in
   * one and false in the other.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiConfig that = (ApiConfig) o;
    return Objects.equal(name, that.name) &&
        Objects.equal(value, that.value) &&
        Objects.equal(required, that.required) &&
        Objects.equal(defaultValue, that.defaultValue) &&
        Objects.equal(displayName, that.displayName) &&
        Objects.equal(description, that.description) &&
        Objects.equal(relatedName, that.relatedName) &&
        Objects.equal(validationState, that.validationState) &&
        Objects.equal(validationMessage, that.validationMessage) &&
        Objects.equal(validationWarningsSuppressed, that.validationWarningsSuppressed) &&
        Objects.equal(sensitive, that.sensitive);
  }

  /**
   * Hashes the same eleven fields that equals compares, keeping equal configs on equal hashes.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(name, value, required, defaultValue, displayName, description, relatedName, validationState, validationMessage, validationWarningsSuppressed, sensitive);
  }

  /**
   * Prints all eleven fields by name in declaration order, nulls included, in the form
   * ApiConfig{name=..., value=..., ...}.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("value", value)
        .add("required", required)
        .add("defaultValue", defaultValue)
        .add("displayName", displayName)
        .add("description", description)
        .add("relatedName", relatedName)
        .add("validationState", validationState)
        .add("validationMessage", validationMessage)
        .add("validationWarningsSuppressed", validationWarningsSuppressed)
        .add("sensitive", sensitive)
        .toString();
  }
}
