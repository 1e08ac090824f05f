/*
 * Holds an ordered list of evaluated configs under one name and resolves repeated names as they
 * arrive. addConfig appends each config and, through a map from trimmed name to list position,
 * merges a repeated name into its earlier entry. addAll and setConfigs rebuild the whole list
 * through addConfig so that safety-valve configs land after the ordinary ones.
 */
package com.wellerix.cmf.service.config;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * A simple implementation of a ConfigSection. In the case of duplicate names
 * the earlier entry is overridden by the one added later via addConfig.
 */
public class SimpleConfigSection implements ConfigSection {

  private final String name;
  private final List<EvaluatedConfig> configs = Lists.newArrayList();
  /**
   * Maps each trimmed name, null included, to the position of its latest entry.
   */
  private final Map<String, Integer> cfgName2idx = Maps.newHashMap();

  public SimpleConfigSection(String name) {
    this.name = name;
  }

  public SimpleConfigSection(ConfigSection section) {
    this.name = section.getName();
    for (EvaluatedConfig cfg : section.getConfigs()) {
      addConfig(cfg);
    }
  }

  @Override
  public ImmutableList<EvaluatedConfig> getConfigs() {
    return ImmutableList.copyOf(configs);
  }

  /**
   * Edits made through this live list do not update cfgName2idx.
   */
  public List<EvaluatedConfig> getMutableConfigs() {
    return configs;
  }

  public void setConfigs(List<EvaluatedConfig> updatedConfigs) {
    configs.clear();
    addAll(updatedConfigs);
  }

  @Override
  public boolean contains(EvaluatedConfig cfg) {
    return configs.contains(cfg);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, configs);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (!(obj instanceof SimpleConfigSection)) return false;
    SimpleConfigSection other = (SimpleConfigSection) obj;
    return Objects.equal(name, other.getName())
        && Objects.equal(configs, other.configs);
  }

  public void addConfig(EvaluatedConfig newConfig) {
    Preconditions.checkNotNull(newConfig);
    configs.add(newConfig);
    // Trimming makes "a" and " a " the same name. For example, adding a=1 then " a "=2 gives [a=1
    // overridden by 2, a=2], and the index for a then points at position 1.
    String dedupName = newConfig.getName() == null ? null : newConfig.getName()
        .trim();

    if (cfgName2idx.containsKey(dedupName)) {
      // Find this config in the array and override it.
      int idx = cfgName2idx.get(dedupName);
      EvaluatedConfig existingCfg = Preconditions.checkNotNull(configs.get(idx));

      configs.set(idx, existingCfg.override(newConfig));
    }
    cfgName2idx.put(dedupName, configs.size() - 1);
  }

  public void addAll(List<EvaluatedConfig> configsToAdd) {
    Preconditions.checkNotNull(configsToAdd);
    List<EvaluatedConfig> original = Lists.newArrayList(configs);
    configs.clear();
    cfgName2idx.clear();
    // The rebuild order is existing ordinary, new ordinary, existing safety-valve, new
    // safety-valve, so a safety-valve entry always comes later and overrides an ordinary one with
    // the same name.
    addConfigIfSafetyValve(original, false);
    addConfigIfSafetyValve(configsToAdd, false);
    addConfigIfSafetyValve(original, true);
    addConfigIfSafetyValve(configsToAdd, true);
  }

  private void addConfigIfSafetyValve(
      List<EvaluatedConfig> configsToAdd, boolean safetyValve) {
    for (EvaluatedConfig ec : configsToAdd) {
      if (ec.isSafetyValve() == safetyValve) {
        addConfig(ec);
      }
    }
  }
}
