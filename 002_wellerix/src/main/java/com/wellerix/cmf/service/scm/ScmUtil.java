package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for SCM parameters.
 */
public class ScmUtil {
  private static final Logger LOG = LoggerFactory.getLogger(ScmUtil.class);

  /**
   * Prefix of the JVM system properties that supply a value for an SCM parameter that is not set
   * in the database, e.g. {@code -Dcom.wellerix.cmf.service.scm.override.http_port=7180}.
   */
  public static final String OVERRIDE_PROPERTY_PREFIX =
      ScmUtil.class.getPackage().getName() + ".override.";

  private ScmUtil() {
  }

  /**
   * Returns {@code value} when it is set; otherwise the value of the parameter's override system
   * property, parsed by the parameter, or null when there is none (or it does not parse).
   */
  public static <T> T getParamOverrideIfNotSet(ParamSpec<T> ps, T value) {
    if (value != null) {
      return value;
    }
    String override = System.getProperty(OVERRIDE_PROPERTY_PREFIX + ps.getTemplateName());
    if (override == null) {
      return null;
    }
    try {
      return ps.parse(override);
    } catch (ParamParseException e) {
      LOG.warn("Ignoring unparseable override of {}: {}", ps.getTemplateName(), e.getMessage());
      return null;
    }
  }
}
