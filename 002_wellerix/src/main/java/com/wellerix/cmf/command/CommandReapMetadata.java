package com.wellerix.cmf.command;

/**
 * Metadata to hold other metadata information during cmd reap.
 */
public class CommandReapMetadata {
  /**
   * Public mutable flag set while a command is reaped.
   */
  public boolean localStorageEnabled;
}
