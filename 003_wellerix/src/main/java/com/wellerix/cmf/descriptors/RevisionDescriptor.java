/*
 * Groups the attribute changes of one revision with the user name, creation time in milliseconds
 * and message recorded for it. The constructor stores its arguments as given, with no null checks,
 * and equality covers all four fields.
 */
package com.wellerix.cmf.descriptors;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

public class RevisionDescriptor {
  public String getUserName() {
    return userName;
  }

  public long getCreatedAtMillis() {
    return createdAtMillis;
  }

  public String getMessage() {
    return message;
  }

  public ImmutableList<RevisionConfigDescriptor> getConfigs() {
    return configs;
  }

  private String userName;
  private long createdAtMillis;
  private String message;
  private ImmutableList<RevisionConfigDescriptor> configs;

  public RevisionDescriptor(String userName, long createdAtMillis, String message, ImmutableList<RevisionConfigDescriptor> configs) {
    this.userName = userName;
    this.createdAtMillis = createdAtMillis;
    this.message = message;
    this.configs = configs;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof RevisionDescriptor)) {
      return false;
    }
    RevisionDescriptor other = (RevisionDescriptor) obj;
    // createdAtMillis is boxed to Long for Objects.equal. configs is compared as a list, so the
    // same changes in a different order make two revisions unequal.
    return Objects.equal(other.getUserName(), getUserName()) &&
        Objects.equal(other.getCreatedAtMillis(), getCreatedAtMillis()) &&
        Objects.equal(other.getMessage(), getMessage()) &&
        Objects.equal(other.getConfigs(), getConfigs());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getUserName(), getCreatedAtMillis(), getMessage(), getConfigs());
  }
}
