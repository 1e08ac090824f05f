package com.wellerix.cmf.service.config.scm;

/**
 * Members of this class are the constant values of init parameters required by SCM.
 *
 */
@SuppressWarnings("unused")
public class ScmParamConstants {

  /**
   * Template name of the license key init parameter; it has no default, so the value is null
   * unless one is supplied.
   */
  public static final String LICENSE_KEY_TEMPLATE = "license_key";
  public static final String LICENSE_KEY_DEFAULT = null;
}
