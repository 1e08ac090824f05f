/*
 * Holds one YARN auxiliary service extension: its class name, auxiliary service id, owning
 * service, optional classpath and config map. Every constructor chains down to the six-argument
 * one, which may check the id against a pattern and then freezes the configs into an immutable
 * copy. Equality and hashing use the id, class name, classpath and configs, while toString also
 * reads the owning service's type.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Represents a YARN auxilliary service extension. This encapsulates every
 * vital information that we might require to correctly figure out which
 * class driver of which packaged service should be used for an auxilliary
 * service.
 */
public class YarnAuxServiceExtension {
  private final String className;
  private final String auxServiceId;
  /**
   * Immutable copy, so later changes to the caller's map never reach this object.
   */
  private final Map<String, String> configs;
  private final DbService service;
  /**
   * Stays null when the object is built through a constructor that takes no classpath.
   */
  private final String classpath;

  /**
   * The regular expression that represents a valid YARN auxilliary service ID.
   */
  private static final String VALID_AUX_ID_RE = "^[A-Za-z_]+[A-Za-z0-9_]*$";
  /**
   * Compiled once and shared by all instances. The anchors force the whole id to match, so
   * "my_aux1" passes while "1aux" or "a.b" fail.
   */
  private static final Pattern VALID_AUX_ID = Pattern.compile(VALID_AUX_ID_RE);

  public YarnAuxServiceExtension(String className,
                                 String auxServiceId,
                                 DbService service) {
    // Starts with an empty config map, which still goes through the id check.
    this(className, auxServiceId, service, ImmutableMap.<String, String>of());
  }

  public YarnAuxServiceExtension(String className,
                                 String auxServiceId,
                                 DbService service,
                                 Map<String, String> configs) {
    this(className, auxServiceId, service, null, configs);
  }

  public YarnAuxServiceExtension(String className,
                                 String auxServiceId,
                                 DbService service,
                                 String classpath,
                                 Map<String, String> configs) {
    // Id validation is on by default for every constructor that takes no flag.
    this(className, auxServiceId, service, classpath, configs, true);
  }

  public YarnAuxServiceExtension(String className,
                                 String auxServiceId,
                                 DbService service,
                                 Map<String, String> configs,
                                 boolean validate) {
    // With no classpath given, this and the six-argument constructor are the only ways to turn the
    // id check off.
    this(className, auxServiceId, service, null, configs, validate);
  }

  public YarnAuxServiceExtension(String className,
                                 String auxServiceId,
                                 DbService service,
                                 String classpath,
                                 Map<String, String> configs,
                                 boolean validate) {
    // Validate that the auxService is RegEx-compatible, since it needs to be
    // used in Hadoop configuration keys.
    if (validate) {
      // With validate false any id is kept, even null. With it true, a null id fails inside
      // Pattern.matcher with a NullPointerException.
      validateAuxServiceId(auxServiceId);
    }

    this.className = className;
    this.auxServiceId = auxServiceId;
    this.service = service;
    // Guava's copyOf throws NullPointerException for a null map or for any null key or value.
    this.configs = ImmutableMap.copyOf(configs);
    this.classpath = classpath;
  }

  private static void validateAuxServiceId(final String auxServiceId) {
    // The id must start with a letter or underscore and contain only
    // letters, digits and underscores (no dots).

    if (!VALID_AUX_ID.matcher(auxServiceId).matches()) {
      // The message includes the pattern source, so callers see the rule that was broken.
      throw new IllegalArgumentException(String.format(
          "Invalid YARN Aux Service Id %s (must match \"%s\")",
          auxServiceId, VALID_AUX_ID_RE));
    }
  }

  public String getClassName() {
    return className;
  }

  public Map<String, String> getConfigs() {
    return configs;
  }

  public String getAuxServiceId() {
    return auxServiceId;
  }

  public DbService getService() {
    return service;
  }

  public String getClasspath() {
    return classpath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    YarnAuxServiceExtension that = (YarnAuxServiceExtension) o;

    // The owning service is left out, so equal fields under two different services make equal
    // extensions.
    if (!Objects.equal(auxServiceId, that.auxServiceId)) {
      return false;
    }

    if (!Objects.equal(className, that.className)) {
      return false;
    }

    if (!Objects.equal(classpath, that.classpath)) {
      return false;
    }

    return Objects.equal(configs, that.configs);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal objects hash alike.
    return Objects.hashCode(auxServiceId, className, classpath, configs);
  }

  @Override
  public String toString() {
    // Needs a non-null service, since its service type is read here.
    return "YarnAuxServiceExtension{" +
        "className='" + className + '\'' +
        ", auxServiceId='" + auxServiceId + '\'' +
        ", classpath='" + classpath + '\'' +
        ", configs=" + configs +
        ", service=" + Humanize.humanizeServiceType(service.getServiceType()) +
        '}';
  }
}
