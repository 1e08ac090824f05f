package com.wellerix.navigator.audit;

/**
 * What an audited service does with an audit event when the plugin's queue cannot take it.
 */
public enum EventFailPolicy {
  /** The event is dropped and the service goes on. */
  DROP,
  /** The service shuts down rather than run without auditing. */
  SHUTDOWN
}
