/*
 * Removes config statements whose names are in a fixed set from every config file in a
 * file-to-generator map, both at the top level and inside each simple section. transform first
 * checks the context predicate and returns with the map untouched when it fails. Otherwise it
 * snapshots the map, clears it, and refills it with a SimpleConfigFile built from each old key,
 * paired with the same generator. removeConfigs does the filtering on a fresh list, so the list it
 * reads from is never edited in place.
 */
package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.config.SimpleConfigSection;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Remove the config statements with the given names from a file.
 */
public class RemoveConfigTransform implements ConfigFilesTransform {

  private final ImmutableSet<String> configsToRemove;
  private final Predicate<ConfigEvaluationContext> contextPredicate;

  RemoveConfigTransform(ImmutableSet<String> configsToRemove) {
    // With no predicate given, the transform applies in every evaluation context.
    this(configsToRemove, Predicates.alwaysTrue());
  }

  RemoveConfigTransform(ImmutableSet<String> configsToRemove,
      Predicate<ConfigEvaluationContext> contextPredicate) {
    this.configsToRemove = configsToRemove;
    this.contextPredicate = contextPredicate;
  }

  private List<EvaluatedConfig> removeConfigs(List<EvaluatedConfig> configs) {
    // Filtering a copy through the iterator leaves the caller's list as it was. It also avoids a
    // ConcurrentModificationException. For example, configs a, b, b, c with the set {b} give [a,
    // c], so every entry with a removed name is dropped.
    List<EvaluatedConfig> copy = Lists.newArrayList(configs);
    Iterator<EvaluatedConfig> iterator = copy.iterator();
    while (iterator.hasNext()) {
      if (configsToRemove.contains(iterator.next().getName())) {
        iterator.remove();
      }
    }
    return copy;
  }

  @Override
  public void transform(ConfigEvaluationContext ctx,
      Map<ConfigFile, ConfigFileGenerator> file2gen) throws ConfigGenException {
    if (!contextPredicate.apply(ctx)) {
      return;
    }
    // The snapshot is needed because the loop replaces every key with a new SimpleConfigFile while
    // writing into the same map the caller holds, so the caller sees the new keys.
    Map<ConfigFile, ConfigFileGenerator> copy = Maps.newHashMap(file2gen);
    file2gen.clear();
    for (Map.Entry<ConfigFile, ConfigFileGenerator> entry : copy.entrySet()) {
      /* Remove from top-level configs. */
      SimpleConfigFile configFile = new SimpleConfigFile(entry.getKey());
      configFile.setConfigs(removeConfigs(configFile.getConfigs()));
      // The stored configFile is the same object whose sections are filtered below, so those edits
      // reach the entry already put in the map.
      file2gen.put(configFile, entry.getValue());

      /* Remove from nested config sections. */
      for (SimpleConfigSection configSection : configFile.getSimpleSections()) {
        // Each section returned by getSimpleSections gets the same name filtering as the top
        // level.
        configSection.setConfigs(removeConfigs(configSection.getConfigs()));
      }
    }
  }
}
