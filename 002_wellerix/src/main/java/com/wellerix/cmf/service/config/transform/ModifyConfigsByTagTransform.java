/*
 * Base for transforms that rewrite configs carrying every one of a fixed set of tags, with the
 * replacement supplied by a subclass through modifyConfig. transform rebuilds the whole
 * file-to-generator map, replacing each file by an editable copy whose top-level configs and each
 * section's configs pass through getModifiedConfigs. Matching configs are replaced in place, so
 * the number and order of configs never change.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Replaces a config with a new config based on their tags
 *
 * All configs must match ALL of the tags.
 *
 */
public abstract class ModifyConfigsByTagTransform implements ConfigFilesTransform {

  private final String[] tags;

  /**
   * At least one tag is required: a null array fails with a NullPointerException and an empty one
   * with an IllegalArgumentException.
   */
  protected ModifyConfigsByTagTransform(String... tags) {
    this.tags = Preconditions.checkNotNull(tags);
    Preconditions.checkArgument(tags.length > 0);
  }

  @Override
  public void transform(ConfigEvaluationContext ctx,
      Map<ConfigFile, ConfigFileGenerator> file2gen) throws ConfigGenException {

    // The map is snapshotted and cleared before refilling, so every file, even one with no
    // matching configs, ends up under its copy.
    Map<ConfigFile, ConfigFileGenerator> filesCopy = Maps.newHashMap(file2gen);
    file2gen.clear();

    for (Map.Entry<ConfigFile, ConfigFileGenerator> entry : filesCopy.entrySet()) {
      SimpleConfigFile transformedFile = new SimpleConfigFile(entry.getKey());
      transformedFile.setConfigs(getModifiedConfigs(transformedFile.getConfigs()));

      for (SimpleConfigSection configSection : transformedFile.getSimpleSections()) {
        configSection.setConfigs(getModifiedConfigs(configSection.getConfigs()));
      }
      file2gen.put(transformedFile, entry.getValue());
    }
  }

  /**
   * Returns true if given EvaluatedConfig matches all the tags
   */
  private boolean matchesTags(EvaluatedConfig ec) {
    // E.g. with tags {"a", "b"}, a config tagged only "a" fails on "b" and is not modified.
    for (String t : tags) {
      if (!ec.hasTag(t)) {
        return false;
      }
    }
    return true;
  }

  /**
   * @param ec config matching all the tags passed in the constructor
   * @return modified EvaluatedConfig. If null, the config is left unchanged
   */
  protected abstract EvaluatedConfig modifyConfig(EvaluatedConfig ec);

  private List<EvaluatedConfig> getModifiedConfigs(List<EvaluatedConfig> configs) {
    // Works on a new list so the list passed in is not changed; set replaces the element at the
    // iterator's position, keeping order.
    List<EvaluatedConfig> modified = Lists.newArrayList(configs);
    for (ListIterator<EvaluatedConfig> iterator = modified.listIterator();
        iterator.hasNext();) {
      EvaluatedConfig ec = iterator.next();
      if (matchesTags(ec)) {
        ec = modifyConfig(ec);

        if (ec != null) {
          iterator.set(ec);
        }
      }
    }
    return modified;
  }
}
