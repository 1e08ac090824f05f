/*
 * Interns immutable locators that name a service type, or a role type within a service, under a
 * dotted qualified key such as "svc.role". Both public factory methods go through one shared
 * concurrent cache keyed by that qualified string, so repeated lookups for the same key return the
 * same instance. Equality and hashing depend only on the qualified string, and the humanized name
 * switches between service and role wording depending on whether a role type is present.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.concurrent.ConcurrentMap;

/**
 * Identifies a service type, optionally qualified by role type.
 *
 */
public final class ConfigLocator {

  /**
   * Keyed by qualified type; entries are never removed, so each distinct key keeps the first
   * locator stored for it.
   */
  private static final ConcurrentMap<String, ConfigLocator> CACHE = Maps.newConcurrentMap();

  public static interface HasConfigLocator {
    public ConfigLocator getConfigLocator();
  };

  private final String serviceType;
  private final String roleType; // nullable
  private final String qualifiedType; // cached value, built by make* method.

  public static ConfigLocator getConfigLocator(String serviceType, String roleType) {
    String qualifiedType = makeQualifiedType(serviceType, roleType);
    return getConfigLocatorInternal(qualifiedType, serviceType, roleType);
  }

  public static ConfigLocator getConfigLocator(String qualifiedServiceOrRoleType) {
    // Splits on literal dots: "svc" gives one part and no role, "svc.role" gives two, and three or
    // more parts fail the check below.
    String[] parts = qualifiedServiceOrRoleType.split("\\.");
    Preconditions.checkArgument(parts.length <= 2,
        "Not a legal ConfigLocator qualified type: " + qualifiedServiceOrRoleType);
    String serviceType = parts[0];
    String roleType = parts.length > 1 ? parts[1] : null;
    // The caller's string is the cache key as given, which for two well-formed parts equals what
    // makeQualifiedType would build.
    return getConfigLocatorInternal(qualifiedServiceOrRoleType, serviceType, roleType);
  }

  private static ConfigLocator getConfigLocatorInternal(String qualifiedType, String serviceType,
      String roleType) {
    // Lock-free fast path; on a miss two threads may each build a locator, and putIfAbsent makes
    // every caller return whichever was stored first.
    ConfigLocator cached = CACHE.get(qualifiedType);
    if (null != cached) {
      return cached;
    }
    ConfigLocator newLocator = new ConfigLocator(serviceType, roleType);
    cached = CACHE.putIfAbsent(qualifiedType, newLocator);
    return null != cached ? cached : newLocator;
  }

  private ConfigLocator(String serviceType, String roleType) {
    Preconditions.checkNotNull(serviceType);
    this.serviceType = serviceType;
    this.roleType = roleType;
    // Computed once because equals and hashCode both rely on it.
    this.qualifiedType = makeQualifiedType(serviceType, roleType);
  }

  /**
   * @return identity
   */
  public String getQualifiedType() {
    return qualifiedType;
  }

  /**
   * A locator with no role type stands for service-wide configuration.
   */
  public boolean isServiceLevelConfig() {
    return null == getRoleType();
  }

  public String getServiceType() {
    return serviceType;
  }

  public String getRoleType() {
    return roleType;
  }

  public String getHumanizedTypeName() {
    if (isServiceLevelConfig()) {
      return Humanize.humanizeServiceType(serviceType);
    } else {
      return Humanize.humanizeRoleType(roleType);
    }
  }

  @Override
  public int hashCode() {
    return getQualifiedType().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ConfigLocator other = (ConfigLocator) obj;
    // Compares only the qualified type, keeping equals consistent with hashCode.
    return qualifiedType.equals(other.qualifiedType);
  }

  @Override
  public String toString() {
    return "ConfigLocator [serviceType=" + serviceType + ", roleType=" + roleType + "]";
  }

  /**
   * For example ("svc", null) gives "svc" and ("svc", "role") gives "svc.role".
   */
  private static String makeQualifiedType(String serviceType, String roleType) {
    if (roleType == null) {
      return serviceType;
    } else {
      return serviceType + '.' + roleType;
    }
  }
}
