/*
 * Supplies the version and identifier each auto upgrade handler reports. The version comes from
 * the RegisteredVersion annotation on the concrete subclass, and the subclass's canonical class
 * name serves as both its handler id and its string form.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.VersionString;
import com.google.common.base.Preconditions;

/**
 * Base class for auto upgrade handlers.
 *
 */
public abstract class AbstractAutoUpgradeHandler implements AutoUpgradeHandler {

  @Override
  public VersionString getRegisteredVersion() {
    Class<?> clazz = this.getClass();
    // getClass resolves the concrete subclass, so if that class yields no RegisteredVersion the
    // check below throws a NullPointerException that names it.
    RegisteredVersion range = clazz.getAnnotation(RegisteredVersion.class);
    Preconditions.checkNotNull(range,
        "Class has no RegisteredVersion: " + clazz.getCanonicalName());
    return VersionString.of(range.value());
  }

  @Override
  public String getHandlerId() {
    return this.getClass().getCanonicalName();
  }

  @Override
  public String toString() {
    return getHandlerId();
  }
}
