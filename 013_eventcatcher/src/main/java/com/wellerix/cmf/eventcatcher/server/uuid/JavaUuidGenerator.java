/*
 * Supplies UuidGenerator values as random UUIDs from java.util.UUID.
 */
package com.wellerix.cmf.eventcatcher.server.uuid;

import java.util.UUID;

public class JavaUuidGenerator implements UuidGenerator {
  @Override
  public String generateUuid() {
    return UUID.randomUUID().toString();
  }
}
