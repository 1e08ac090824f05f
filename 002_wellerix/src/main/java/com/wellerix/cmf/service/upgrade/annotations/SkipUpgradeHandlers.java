package com.wellerix.cmf.service.upgrade.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists ranges of upgrade handlers that should be skipped.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface SkipUpgradeHandlers {
  // Each entry names one service type and the version range to skip for it; several entries may
  // name the same type.
  OfServiceType[] value();

  /** Skip versions between from and to */
  @Retention(RetentionPolicy.RUNTIME)
  @interface OfServiceType {
    /** Service type of the service this applies on  */
    String serviceType();

    /** The lower bound of the skipped range */
    String from();

    /** The upper bound of the skipped range */
    String to();
  }
}
