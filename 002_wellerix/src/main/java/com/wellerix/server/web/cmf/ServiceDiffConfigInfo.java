/*
 * Works out once, in the constructor, which service-level parameters differ between two config
 * revisions. For every parameter validation, buildMaps looks up the config with that parameter's
 * template name in both revisions. Only when DiffInfoUtils reports the values as different does it
 * record the validation under its config context, together with its new and old values. The
 * getters return these same map objects rather than copies, so callers see and share the
 * constructed state.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigRevision;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Map;

/**
 * Holds the new and old values of the service level parameters that differ
 * between two config revisions, keyed by validation, and groups those
 * validations by config context.
 */
public class ServiceDiffConfigInfo implements DiffConfigInfo {

  private final Map<Validation, String> validationsToNewConfigValues;
  private final Map<Validation, String> validationsToOldConfigValues;
  private final Multimap<ConfigContext, Validation>
          configContextsToValidations;

  public ServiceDiffConfigInfo(DbConfigRevision newRev, DbConfigRevision oldRev, ValidationCollection allValidations) {
    validationsToNewConfigValues = Maps.newHashMap();
    validationsToOldConfigValues = Maps.newHashMap();
    // Because this is a HashMultimap, adding the same context and validation pair twice keeps only
    // one entry.
    configContextsToValidations = HashMultimap.create();
    buildMaps(newRev, oldRev, allValidations);
  }

  private void buildMaps(DbConfigRevision newRev, DbConfigRevision oldRev,
          ValidationCollection allValidations) {
    for (Validation val : allValidations.getParamValidations()) {
      ValidationContext vc = val.getContext();
      DbConfig selectedConfig = getRevisionConfigForValidation(val, newRev);
      DbConfig previousConfig = getRevisionConfigForValidation(val, oldRev);
      if (DiffInfoUtils.valuesAreDifferent(selectedConfig, previousConfig)) {
        configContextsToValidations.put(new ConfigContext(vc), val);
        // When a revision has no config for the parameter, null is stored as that side's value
        // instead of skipping the validation.
        validationsToNewConfigValues.put(val, selectedConfig != null ?
            selectedConfig.getValueCoercingNull() : null);
        validationsToOldConfigValues.put(val, previousConfig != null ?
            previousConfig.getValueCoercingNull() : null);
      }
    }
  }

  /**
   * Builds a config context from the validation's context and uses the parameter's template name
   * as the key for the lookup in the given revision.
   */
  private DbConfig getRevisionConfigForValidation(Validation val, DbConfigRevision rev) {
    ValidationContext vc = val.getContext();
    ParamSpec<?> paramSpec = vc.getParamSpec();
    String templateName = paramSpec.getTemplateName();
    ConfigContext cc = new ConfigContext(val.getContext());
    return DiffInfoUtils.getRevisionConfig(rev, cc, templateName);
  }

  @Override
  public Map<Validation, String> getValidationsToNewConfigValues() {
    return validationsToNewConfigValues;
  }

  @Override
  public Map<Validation, String> getValidationsToOldConfigValues() {
    return validationsToOldConfigValues;
  }

  @Override
  public Multimap<ConfigContext, Validation> getConfigContextsToValidations() {
    return configContextsToValidations;
  }

}
