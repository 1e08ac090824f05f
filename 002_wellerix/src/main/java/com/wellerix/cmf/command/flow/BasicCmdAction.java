/*
 * Message action that holds a text and a message type. Equality and hashing use both fields.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.model.Enums;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class BasicCmdAction implements CmdAction {
  protected String message;
  protected Enums.MessageType messageType;

  public BasicCmdAction() {
  }

  public BasicCmdAction(String message, Enums.MessageType messageType) {
    this.message = message;
    this.messageType = messageType;
  }

  @Override
  public ActionType getType() {
    return ActionType.MESSAGE;
  }

  @Override
  public String getMessage() {
    return message;
  }

  public Enums.MessageType getMessageType() {
    return messageType;
  }

  @Override
  public int hashCode() {
    return com.google.common.base.Objects.hashCode(message, messageType);
  }

  @Override
  public boolean equals(Object obj) {
    // Uses instanceof rather than a class check, so a subclass instance with the same message and
    // type equals a base instance.
    if (!(obj instanceof BasicCmdAction)) {
      return false;
    }
    BasicCmdAction other = (BasicCmdAction) obj;
    return Objects.equal(message, other.message)
        && Objects.equal(messageType, other.messageType);
  }

  /**
   * Subclasses can extend this helper with their own fields and keep the base fields in toString.
   */
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this).add("message", message)
        .add("messageType", messageType);
  }

  @Override
  public String toString() {
    return toStringHelper().toString();
  }
}
