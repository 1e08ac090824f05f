package com.wellerix.cmf.eventcatcher.server.uuid;

/**
 * An interface for generating UUIDs.
 */
public interface UuidGenerator {
  /**
   * Generate a UUID.
   */
  String generateUuid();
}
