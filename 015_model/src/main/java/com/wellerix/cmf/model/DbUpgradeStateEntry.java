/*
 * Holds one key/value pair kept for an upgrade session. The static factory builds new entries with
 * no id. Equality and the hash code use only sessionId and key, so entries for the same session
 * and key are equal even when their values or ids differ. toString shows every field except the
 * lock version.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One key and value of the state an upgrade session keeps between its steps.
 */
public class DbUpgradeStateEntry implements DbBase {
  private Long id;
  /**
   * Jackson leaves this field out of JSON because of the annotation.
   */
  @JsonIgnore
  private Long optimisticLockVersion;
  private Long sessionId;
  private String key;
  private String value;

  protected DbUpgradeStateEntry() {
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public Long getSessionId() {
    return sessionId;
  }

  public void setSessionId(Long sessionId) {
    this.sessionId = sessionId;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public static DbUpgradeStateEntry createDbUpgradeStateEntryFrom(Long sessionId,
      String key, String value) {
    // The id and the lock version stay null, as for a row that has not been saved yet.
    DbUpgradeStateEntry e = new DbUpgradeStateEntry();
    e.setSessionId(sessionId);
    e.setKey(key);
    e.setValue(value);
    return e;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("sessionId", sessionId)
        .add("key", key)
        .add("value", value)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    // Because equality rests on sessionId and key, a hash set of these holds at most one value per
    // key per session. A null sessionId or key is equal only to another null.
    if (!(obj instanceof DbUpgradeStateEntry)) {
      return false;
    }
    DbUpgradeStateEntry other = (DbUpgradeStateEntry) obj;
    return Objects.equal(sessionId, other.sessionId)
        && Objects.equal(key, other.key);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(sessionId, key);
  }
}
