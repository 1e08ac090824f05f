package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbUpgradeStateEntry;

import java.util.Objects;

/**
 * This extends the DbUpgradeStateEntry class with an equals method which uses
 * value equality (session id, key and value) to determine equality.
 */
public class DbUpgradeStateEntryWithValueVerification extends DbUpgradeStateEntry {

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Any DbUpgradeStateEntry is accepted, not just this subclass, so a plain entry compares equal
    // when its session id, key and value match.
    if (!(o instanceof DbUpgradeStateEntry)) {
      return false;
    }
    DbUpgradeStateEntry that = (DbUpgradeStateEntry) o;

    // Null fields compare equal to null fields; hashCode is not overridden here, so equal entries
    // need not hash alike.
    return Objects.equals(that.getSessionId(), this.getSessionId()) &&
            Objects.equals(that.getKey(), this.getKey()) &&
             Objects.equals(that.getValue(), this.getValue());
  }

  /**
   * Builds an entry from the three fields that equals compares.
   */
  public static DbUpgradeStateEntryWithValueVerification createDbUpgradeStateEntryFrom(Long sessionId, String key,
      String value) {
    DbUpgradeStateEntryWithValueVerification simpleStore = new DbUpgradeStateEntryWithValueVerification();
    simpleStore.setSessionId(sessionId);
    simpleStore.setKey(key);
    simpleStore.setValue(value);
    return simpleStore;
  }
}
