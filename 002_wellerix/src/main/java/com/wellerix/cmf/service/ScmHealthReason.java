package com.wellerix.cmf.service;

/**
 * Why a role has the {@link Enums.ScmHealth} that the server computed for it: its host's health,
 * the lack of processes, or the state of one of its processes as seen from the role's configured
 * state.
 */
public enum ScmHealthReason {
  GOOD,
  UNKNOWN,
  HOST_HEALTH,
  NO_PROCESSES,
  PENDING_CHANGE,
  PROCESS_STATE_STOPPED,
  PROCESS_STATE_STARTING,
  PROCESS_STATE_RUNNING,
  PROCESS_STATE_BACKOFF,
  PROCESS_STATE_STOPPING,
  PROCESS_STATE_EXITED,
  PROCESS_STATE_EXITED_DECOMMISSIONING,
  PROCESS_STATE_FATAL;
}
