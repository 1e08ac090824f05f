package com.wellerix.cmf.model;

/**
 * The state of a process as the agent reports it. The ordinal is what the process state metric
 * carries, so constants are only ever appended.
 */
public enum ProcessState {
  UNKNOWN,
  STOPPED,
  STARTING,
  RUNNING,
  STOPPING,
  EXITED,
  FATAL,
  /** The supervisor is waiting before it tries again to start a process that exited early. */
  BACKOFF;

  /** The value that the state metrics and status records carry: the ordinal. */
  public final int value = ordinal();

  /**
   * Maps a metric value back to a state; a value out of range gives UNKNOWN.
   */
  public static ProcessState safeFromInt(int value) {
    ProcessState[] states = values();
    return value >= 0 && value < states.length ? states[value] : UNKNOWN;
  }
}
