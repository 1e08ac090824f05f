package com.wellerix.server.web.cmf.dbsetup;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * JSON form of one test's state; a null success means the command's outcome is still unknown.
 */
public class DbTestConnResult {

  private String qualifiedType;
  // If the database test command was executed, then the command id for tracking
  private Long commandId;
  // If the database test command failed, then the message from the failure.
  private String message;
  // In the case of command failure, this is false, else true.
  private Boolean success;

  @JsonProperty
  String getQualifiedType() {
    return qualifiedType;
  }

  void setQualifiedType(String roleType) {
    this.qualifiedType = roleType;
  }

  @JsonProperty
  Long getCommandId() {
    return commandId;
  }

  void setCommandId(Long commandId) {
    this.commandId = commandId;
  }

  @JsonProperty
  String getMessage() {
    return message;
  }

  void setMessage(String message) {
    this.message = message;
  }

  @JsonProperty
  Boolean getSuccess() {
    return success;
  }

  void setSuccess(Boolean success) {
    this.success = success;
  }
}
