/*
 * Computes which parameter values differ between two configuration revisions. The constructor
 * walks every parameter validation once. For each, it looks up the config each revision holds for
 * that validation's context and template name, and keeps only the pairs that differ. Those
 * validations are recorded in three structures filled together, so each kept validation has an
 * entry in the new-value map, the old-value map and the context grouping. The getters return these
 * fields themselves, so callers share the same mutable collections.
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
 * This DiffConfigInfo implementation represents the set of all config values that differ between two given
 * revisions of a set of hosts' configurations.
 */
public class AllHostsDiffConfigInfo implements DiffConfigInfo {

  /**
   * The value is null when the new revision has no config for the validation; the same holds for
   * the old-value map below.
   */
  private final Map<Validation, String> validationsToNewConfigValues = Maps.newHashMap();

  private final Map<Validation, String> validationsToOldConfigValues = Maps.newHashMap();

  /**
   * Groups the changed validations by config context; being a HashMultimap, it stores an identical
   * context–validation pair only once.
   */
  private final Multimap<ConfigContext, Validation> configContextsToValidations = HashMultimap.create();

  public AllHostsDiffConfigInfo(DbConfigRevision newRev, DbConfigRevision oldRev,
      ValidationCollection allValidations) {
    buildMaps(newRev, oldRev, allValidations);
  }

  private void buildMaps(DbConfigRevision newRev, DbConfigRevision oldRev,
      ValidationCollection allValidations) {
    for (Validation val : allValidations.getParamValidations()) {
      ValidationContext vc = val.getContext();
 
      DbConfig selectedConfig = getRevisionConfigForValidation(val, newRev);
      DbConfig previousConfig = getRevisionConfigForValidation(val, oldRev);

      // The configs may be null when a revision lacks a value; DiffInfoUtils decides what counts
      // as different, so unchanged values never enter any of the three structures.
      if (DiffInfoUtils.valuesAreDifferent(selectedConfig, previousConfig)) {
        this.configContextsToValidations.put(new ConfigContext(vc), val);
        // getValueCoercingNull is called only on a config that exists; a missing config is
        // recorded directly as null.
        this.validationsToNewConfigValues.put(val, selectedConfig != null ? selectedConfig.getValueCoercingNull() : null);
        this.validationsToOldConfigValues.put(val, previousConfig != null ? previousConfig.getValueCoercingNull() : null);
      }
    }
  }

  /**
   * The lookup key is the validation's config context together with the template name from its
   * ParamSpec, applied to the given revision.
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
    return this.validationsToNewConfigValues;
  }

  @Override
  public Map<Validation, String> getValidationsToOldConfigValues() {
    return this.validationsToOldConfigValues;
  }

  @Override
  public Multimap<ConfigContext, Validation> getConfigContextsToValidations() {
    return this.configContextsToValidations;
  }

}
