/*
 * Base for transforms that rewrite configs with a given name, with the replacement supplied by a
 * subclass through modifyConfig. transform rebuilds the file-to-generator map: a file passing
 * matchesFile is replaced by an editable copy whose top-level and section configs go through
 * getModifiedConfigs, while other files go back under their original key. Both match tests are
 * protected, so subclasses can change them.
 */
package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.config.SimpleConfigSection;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Replaces a config with a new config based on its filename and config name.
 *
 * If filename is null or empty string, it is not considered in the match.
 *
 */
public abstract class ModifyConfigsTransform implements ConfigFilesTransform {

  private final String filename;
  private final String configName;

  /**
   * Neither argument is checked; a null or empty filename matches every file.
   */
  protected ModifyConfigsTransform(String filename, String configName) {
    this.filename = filename;
    this.configName = configName;
  }

  @Override
  public void transform(ConfigEvaluationContext ctx,
      Map<ConfigFile, ConfigFileGenerator> file2gen) {

    // Snapshot, then clear and refill, so the map can be rewritten while the copy is iterated.
    Map<ConfigFile, ConfigFileGenerator> filesCopy = Maps.newHashMap(file2gen);
    file2gen.clear();

    for (Map.Entry<ConfigFile, ConfigFileGenerator> entry : filesCopy.entrySet()) {

      if (matchesFile(entry.getKey())) {
        SimpleConfigFile transformedFile = new SimpleConfigFile(entry.getKey());
        transformedFile.setConfigs(getModifiedConfigs(transformedFile.getConfigs()));

        for (SimpleConfigSection configSection : transformedFile.getSimpleSections()) {
          configSection.setConfigs(getModifiedConfigs(configSection.getConfigs()));
        }
        file2gen.put(transformedFile, entry.getValue());
      } else {
        file2gen.put(entry.getKey(), entry.getValue());
      }
    }
  }

  protected boolean matchesFile(ConfigFile file) {
    // E.g. filename "core-site.xml" matches only files with exactly that name, while "" or null
    // matches all.
    return StringUtils.isEmpty(filename) || file.getFilename().equals(filename);
  }

  protected boolean matchesConfig(EvaluatedConfig ec) {
    // Exact, case-sensitive comparison; with a null configName nothing matches, since
    // String.equals returns false for null.
    return ec.getName().equals(configName);
  }

  /**
  * @param ec config evaluated from either the <em>filename</em>-<em>configName</em>
  *        combination passed in the constructor
  * @return modified EvaluatedConfig. If null, the config is left unchanged
  */
  protected abstract EvaluatedConfig modifyConfig(EvaluatedConfig ec);


  private List<EvaluatedConfig> getModifiedConfigs(List<EvaluatedConfig> configs) {
    // Copies the list so the caller's list is untouched; a null result from modifyConfig keeps the
    // original config, and length and order never change.
    List<EvaluatedConfig> modified = Lists.newArrayList(configs);
    for (ListIterator<EvaluatedConfig> iterator = modified.listIterator();
        iterator.hasNext();) {
      EvaluatedConfig ec = iterator.next();
      if (matchesConfig(ec)) {
        ec = modifyConfig(ec);

        if (ec != null) {
          iterator.set(ec);
        }
      }
    }
    return modified;
  }
}
