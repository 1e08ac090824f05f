/*
 * Static helpers for parameter specs. They trim validation lists for API output, pick the release
 * to validate against, build role-type sets, render default values as config-file strings, and
 * redact values for API or UI display. The redaction methods share the two strategy instances held
 * in static fields. They read the current AuthScope from AuthScopeContext unless a scope is passed
 * in.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Helper methods for working with {@code ParamSpec<?>}.
 */
public class ParamSpecUtils {

  private static final Logger LOG = LoggerFactory.getLogger(ParamSpecUtils.class);
  private static final Logger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(15));
  /**
   * API and UI redaction each use one strategy instance, shared by every caller of the redaction
   * helpers below.
   */
  private static final RedactionStrategy apiRedactionStrategy = new ApiRedactionStrategy();
  private static final RedactionStrategy uiRedactionStrategy = new UIRedactionStrategy();
  public static final String REDACTED = "REDACTED";

  /**
   * The behavior for generating validations is to generate a CHECK for every
   * cfgparam, and then, if there is a ERROR, eliminate the CHECK.
   *
   * This fixup method aims to generate the validations that are returned from
   * the API. It's intended to keep the default behavior unchanged, while
   * providing cleaner output when it's needed.
   */
  public static Collection<Validation> fixupValidations(Collection<Validation> validations) {
    List<Validation> filtered = Lists.newArrayList();

    boolean sawError = false;
    int numChecks = 0;
    // The first pass counts CHECK entries and notes whether any entry has another state; the
    // second pass needs both results before it can decide which CHECK to keep.
    for (Validation v : validations) {
      if (v.getState() == Validation.ValidationState.CHECK) {
        numChecks++;
      } else {
        sawError = true;
      }
    }

    for (Validation v : validations) {
      if (v.getState() == Validation.ValidationState.CHECK) {
        // If any non-CHECK entry is present, every CHECK is dropped; otherwise the countdown keeps
        // only the last CHECK. Example: three CHECKs and nothing else give counts 2 and 1
        // (skipped), then 0, so the third is kept. Non-CHECK entries pass through in their
        // original order, and empty input yields an empty list.
        if (sawError || --numChecks > 0) {
          continue;
        }
      }
      filtered.add(v);
    }

    return filtered;
  }

  public static Release getVersionToCheckFor(ValidationContext context) {
    // Release.NULL is the fallback when the context has no service or the service reports no
    // version.
    Release versionToCheckFor = Release.NULL;
    DbService contextService = context.getService();
    if (contextService != null) {
      Release serviceVersion = contextService.getServiceVersion();
      if (serviceVersion != null) {
        versionToCheckFor = serviceVersion;
      }
    }
    return versionToCheckFor;
  }

  public static Set<Enum<? extends Enum<?>>> collectRoleTypes(Set<? extends Enum<?>> exclude,
      Enum<? extends Enum<?>>[]... roleLists) {

    Set<Enum<? extends Enum<?>>> filteredRoles = Sets.newHashSet();
    for (Enum<? extends Enum<?>>[] roles : roleLists) {
      Collections.addAll(filteredRoles, roles);
    }

    // Duplicates across the arrays collapse in the hash set before exclusions are removed; Guava's
    // Sets.difference returns a view backed by both sets, not a new set.
    return Sets.difference(filteredRoles, exclude);
  }

  public static Set<Enum<? extends Enum<?>>> collectRoleTypes(Set<? extends Enum<?>> exclude,
      Collection<Enum<? extends Enum<?>>>... include) {

    Set<Enum<? extends Enum<?>>> includeSet = Sets.newHashSet();
    for (Collection<Enum<? extends Enum<?>>> input : include) {
      includeSet.addAll(input);
    }

    return Sets.difference(includeSet, exclude);
  }

  /**
   * Returns the "string form" of a configs default value. Returns null if the
   * default value is null.
   */
  public static <T> String getDefaultValue(ParamSpec<T> ps, Release serviceVersion) {
    T defaultValue = ps.getDefaultValue(serviceVersion);
    // Only a non-null default is formatted, so a spec with no default for this release yields null
    // rather than a string.
    return defaultValue == null ? null : ps.toConfigFileString(defaultValue);
  }

  public static <T> String getDefaultValue(ParamSpec<T> ps) {
    // Release.NULL asks the spec for its default without tying it to a service version.
    return getDefaultValue(ps, Release.NULL);
  }

  public static String getScrubbedConfigValueInApi(ServiceHandlerRegistry registry, DbConfig config) {
    ParamSpec<?> paramSpec = registry.getParamSpec(config);
    String value = config.getValueCoercingNull();
    // The value is replaced only when the API strategy says this spec needs redaction for the
    // current auth scope; otherwise the value from getValueCoercingNull is returned unchanged.
    if (apiRedactionStrategy.needsRedaction(paramSpec, AuthScopeContext.get())) {
      return apiRedactionStrategy.getRedactedValue(paramSpec, value, AuthScopeContext.get());
    }
    return value;
  }

  public static boolean paramSpecRedactedInUI(ParamSpec<?> ps) {
    return uiRedactionStrategy.needsRedaction(ps, AuthScopeContext.get());
  }

  public static String redactInApi(ParamSpec<?> ps, String value) {
    AuthScope scope = AuthScopeContext.get();
    if (apiRedactionStrategy.needsRedaction(ps, scope)) {
      return apiRedactionStrategy.getRedactedValue(ps, value, scope);
    } else {
      return value;
    }
  }

  public static String redactInUI(ParamSpec<?> ps, String value) {
    // Uses the auth scope of the current context; the three-argument overload lets a caller supply
    // a scope explicitly.
    return redactInUI(ps, value, AuthScopeContext.get());
  }

  public static String redactInUI(ParamSpec<?> ps, String value, AuthScope scope) {
    if (uiRedactionStrategy.needsRedaction(ps, scope)) {
      return uiRedactionStrategy.getRedactedValue(ps, value, scope);
    } else {
      return value;
    }
  }

  public static StringParamSpec createFakeParam(String templateName) {
    // The returned spec carries only a template name and the "fake" i18n key prefix.
    return StringParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("fake")
        .build();
  }

}
