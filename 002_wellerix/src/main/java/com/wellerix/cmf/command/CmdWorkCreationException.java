/*
 * Carries one or more messages explaining why a command's work could not be built, keeping them in
 * an immutable list that toString prints after the class's canonical name.
 */
package com.wellerix.cmf.command;

import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Throw this exception when creating the work for a command fails.
 *
 */
public class CmdWorkCreationException extends RuntimeException {
  private final List<MessageWithArgs> msgs;

  public CmdWorkCreationException(MessageWithArgs msg) {
    msgs = ImmutableList.of(msg);
  }

  public CmdWorkCreationException(List<MessageWithArgs> msgs) {
    // Copies the given list, so later changes to the caller's list are not seen here.
    this.msgs = ImmutableList.copyOf(msgs);
  }

  public List<MessageWithArgs> getMsgs() {
    return msgs;
  }

  @Override
  public String toString() {
    return getClass().getCanonicalName() + ": " + msgs.toString();
  }
}
