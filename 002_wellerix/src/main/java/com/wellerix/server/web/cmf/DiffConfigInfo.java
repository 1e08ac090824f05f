package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.persist.DbRevisionDao.Change;
import com.wellerix.cmf.persist.DbRevisionDao.RevisionDetail;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * The config values that one revision changed: for each changed parameter its value after and
 * before the revision, keyed by a validation that carries the parameter and where it is set, and
 * the authorities needed to change all of them back.
 */
public class DiffConfigInfo {

  private final Map<Validation, String> validationsToNewConfigValues = Maps.newLinkedHashMap();
  private final Map<Validation, String> validationsToOldConfigValues = Maps.newLinkedHashMap();
  private final Multimap<ConfigContext, Validation> configContextsToValidations =
      LinkedHashMultimap.create();
  private final Set<String> requiredAuthorities = Sets.newHashSet();

  /**
   * A value is null on the side where the revision added or deleted the config. Changes of
   * parameters that the registry does not know, and changes that leave the value as it was, are
   * left out.
   */
  public DiffConfigInfo(ServiceHandlerRegistry shr,
      Multimap<RevisionDetail, Change<DbConfig>> configChanges) {
    for (Change<DbConfig> change : configChanges.values()) {
      DbConfig newConfig = change.getEntity();
      DbConfig oldConfig = change.getPrev();
      DbConfig config = newConfig != null ? newConfig : oldConfig;
      if (config == null || !DiffInfoUtils.valuesAreDifferent(newConfig, oldConfig)) {
        continue;
      }
      ParamSpec<?> paramSpec = shr.getParamSpec(config);
      if (paramSpec == null) {
        continue;
      }
      ValidationContext vc = ValidationContext.of(config, paramSpec);
      Validation val = Validation.check(vc);
      configContextsToValidations.put(new ConfigContext(vc), val);
      validationsToNewConfigValues.put(val,
          newConfig != null ? newConfig.getValueCoercingNull() : null);
      validationsToOldConfigValues.put(val,
          oldConfig != null ? oldConfig.getValueCoercingNull() : null);
      if (paramSpec.getAuthority() != null) {
        requiredAuthorities.add(paramSpec.getAuthority());
      }
    }
  }

  public Map<Validation, String> getValidationsToNewConfigValues() {
    return validationsToNewConfigValues;
  }

  public Map<Validation, String> getValidationsToOldConfigValues() {
    return validationsToOldConfigValues;
  }

  public Multimap<ConfigContext, Validation> getConfigContextsToValidations() {
    return configContextsToValidations;
  }

  /** The authorities a user needs to revert every change listed here. */
  public Set<String> getRequiredAuthorities() {
    return requiredAuthorities;
  }
}
