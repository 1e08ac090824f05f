package com.wellerix.cmf.service.upgrade.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be used to annotate {@link com.wellerix.cmf.service.upgrade.AbstractUpgradeHandler AbstractUpgradeHandler} subclasses
 * with the version to be registered in the upgrade handler registry.
 *
 * The upgrade handler for an annotated version X should upgrade from any version to V where
 * V.compareTo(X) >= 0 and V.compareTo(Y) < 0, where Y is the next annotated version. If Y is
 * null then the upgrade should apply to V where V.compareTo(X) >= 0, assuming that there are no
 * other constraints.
 *
 * Example: The upgrade handler for version X=5.2.0 should apply to any version V where
 * 5.2.0 &lt;= V &lt; 5.3.0.
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RegisteredVersion {
  /** Get the registered version to be used in the annotated upgrade handler. */
  String value();
}
