/*
 * Holds the test result for one locator, which Jackson serializes through the @JsonProperty
 * getters. A success of null means the outcome is still open, so the controller keeps polling that
 * command.
 */
package com.wellerix.server.web.cmf;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents the result of DB connection testing for a specific role
 */
public class DbTestConnResult {
  private String  qualifiedType;
  private Long    commandId;
  private String  message;
  private Boolean success;

  /**
   * The getters are package-private, so the annotation is what makes Jackson include them.
   */
  @JsonProperty String getQualifiedType() {
    return qualifiedType;
  }

  void setQualifiedType(String roleType) {
    this.qualifiedType = roleType;
  }

  @JsonProperty Long getCommandId() {
    return commandId;
  }

  void setCommandId(Long commandId) {
    this.commandId = commandId;
  }

  @JsonProperty String getMessage() {
    return message;
  }

  void setMessage(String message) {
    this.message = message;
  }

  @JsonProperty Boolean getSuccess() {
    return success;
  }

  void setSuccess(Boolean success) {
    this.success = success;
  }
}
