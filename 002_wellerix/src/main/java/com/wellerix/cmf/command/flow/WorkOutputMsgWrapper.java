package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

/**
 * {@link WorkOutput} wrapper that replaces the result message with one of the
 * values provided by the caller unless the given values are null in which case
 * the wrapped WorkOutput's message is used.
 */
class WorkOutputMsgWrapper extends AbstractWorkOutputMsgWrapper {

  /**
   * Either message may be null, in which case the wrapped output's own message is used for that
   * outcome.
   */
  private final MessageWithArgs failure;
  private final MessageWithArgs success;

  WorkOutputMsgWrapper(@JsonProperty("output") WorkOutput output,
      @JsonProperty("success") MessageWithArgs success,
      @JsonProperty("failure") MessageWithArgs failure) {
    super(output);
    this.success = success;
    this.failure = failure;
  }

  @VisibleForTesting
  MessageWithArgs getSuccessMsg() {
    return success;
  }

  @VisibleForTesting
  MessageWithArgs getFailureMsg() {
    return failure;
  }

  @Override
  public MessageWithArgs getResultMessage() {
    WorkOutput workOutput = getWrappedWorkOutput();
    // Only SUCCESS and FAILURE can be replaced; any other type, such as ABORTED, always keeps the
    // wrapped message.
    switch (getType()) {
    case SUCCESS:
      return success != null ? success : workOutput.getMessage();
    case FAILURE:
      return failure != null ? failure : workOutput.getMessage();
    default:
      return workOutput.getMessage();
    }
  }

}
