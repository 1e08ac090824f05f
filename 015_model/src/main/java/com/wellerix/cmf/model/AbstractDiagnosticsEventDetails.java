package com.wellerix.cmf.model;

import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The details of a diagnostics event: the phase of the operation and the messages it left. They
 * are kept as JSON that names the class, so they read back as the same kind of details.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class AbstractDiagnosticsEventDetails {
  private Enums.DiagnosticsEventPhase phase;
  private List<MessageWithArgs> messages = ImmutableList.of();

  protected AbstractDiagnosticsEventDetails() {
  }

  protected AbstractDiagnosticsEventDetails(Enums.DiagnosticsEventPhase phase,
      List<MessageWithArgs> messages) {
    this.phase = phase;
    this.messages = messages == null ? ImmutableList.<MessageWithArgs>of()
        : ImmutableList.copyOf(messages);
  }

  public Enums.DiagnosticsEventPhase getPhase() {
    return phase;
  }

  public void setPhase(Enums.DiagnosticsEventPhase phase) {
    this.phase = phase;
  }

  public List<MessageWithArgs> getMessages() {
    return messages;
  }

  public void setMessages(List<MessageWithArgs> messages) {
    this.messages = messages;
  }

  /**
   * The same details with other messages.
   */
  public abstract AbstractDiagnosticsEventDetails withMessages(List<MessageWithArgs> messages);

  @Override
  public boolean equals(Object obj) {
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    AbstractDiagnosticsEventDetails other = (AbstractDiagnosticsEventDetails) obj;
    return phase == other.phase && Objects.equal(messages, other.messages);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(phase, messages);
  }
}
