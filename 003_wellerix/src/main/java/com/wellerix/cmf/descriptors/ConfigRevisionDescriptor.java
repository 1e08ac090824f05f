/*
 * Record of one configuration revision: who made it, its creation time in milliseconds, its
 * message, the set of changed settings, a visibility flag and a container type. The constructor
 * sets every field and nothing changes them afterwards. Equality and hashing cover all six fields,
 * so two revisions match only when all of them agree.
 */
package com.wellerix.cmf.descriptors;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

public class ConfigRevisionDescriptor {

  private String userName;
  private long createdAtMillis;
  private String message;
  private ImmutableSet<ConfigRevisionConfigDescriptor> configs;
  private boolean visible;
  private String configContainerType;

  public ConfigRevisionDescriptor(String userName, long createdAtMillis,
      String message, ImmutableSet<ConfigRevisionConfigDescriptor> configs,
      boolean visible, String configContainerType) {
    // message must be non-null, while userName, configs and configContainerType may be null.
    Preconditions.checkNotNull(message);
    Preconditions.checkNotNull(visible);

    this.userName = userName;
    this.createdAtMillis = createdAtMillis;
    this.message = message;
    this.configs = configs;
    this.visible = visible;
    this.configContainerType = configContainerType;
  }

  public String getUserName() {
    return userName;
  }

  public long getCreatedAtMillis() {
    return createdAtMillis;
  }

  public String getMessage() {
    return message;
  }

  public ImmutableSet<ConfigRevisionConfigDescriptor> getConfigs() {
    return configs;
  }

  public boolean isVisible() {
    return visible;
  }

  /**
   * Returns the configContainerType field, although the getter has a shorter name.
   */
  public String getConfigContainer() {
    return configContainerType;
  }

  @Override
  public boolean equals(Object obj) {
    // The primitive createdAtMillis and visible are boxed for Objects.equal, which then compares
    // them by value. configs is compared as a set, so the order of elements never matters, and two
    // null sets are equal.
    if (obj instanceof ConfigRevisionDescriptor
        && Objects.equal(((ConfigRevisionDescriptor) obj).getUserName(),
            this.getUserName())
        && Objects.equal(((ConfigRevisionDescriptor) obj).getCreatedAtMillis(),
            this.getCreatedAtMillis())
        && Objects.equal(((ConfigRevisionDescriptor) obj).getMessage(),
            this.getMessage())
        && Objects.equal(((ConfigRevisionDescriptor) obj).getConfigs(),
            this.getConfigs())
        && Objects.equal(((ConfigRevisionDescriptor) obj).isVisible(),
            this.isVisible())
        && Objects.equal(((ConfigRevisionDescriptor) obj).getConfigContainer(),
            this.getConfigContainer())) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Combines the same fields that equals uses, with the primitives boxed, so equal revisions
    // hash alike.
    return Objects.hashCode(getUserName(), getCreatedAtMillis(), getMessage(),
        getConfigs(), isVisible(), getConfigContainer());
  }

}
