package com.wellerix.cmf.event;

/**
 * The state of a command as recorded in the COMMAND_STATUS attribute of audit events.
 */
public enum CommandStatus {
  STARTED,
  SUCCEEDED,
  FAILED,
  ABORTED;
}
