package com.wellerix.cmf.service;

/**
 * Thrown when a command can not be executed, updated or aborted. It is
 * unchecked, so it may also carry an underlying (e.g. I/O) failure out of a
 * command.
 */
public class CommandException extends RuntimeException {

  public CommandException(String message) {
    super(message);
  }

  public CommandException(Throwable cause) {
    super(cause);
  }
}
