/*
 * Rebuilds the file-to-generator map so that each file is replaced by a SimpleConfigFile copy
 * carrying the new parent directory, each still mapped to its original generator.
 */
package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Change the parent directory for each ConfigFile in the Map.
 */
class ChangeParentDirTransform implements ConfigFilesTransform {
  private final String newParentDir;

  ChangeParentDirTransform(String newParentDir) {
    this.newParentDir = newParentDir;
  }

  @Override
  public void transform(ConfigEvaluationContext ctx,
                        Map<ConfigFile, ConfigFileGenerator> file2gen)
      throws ConfigGenException {
    // The entries are copied first because the map is cleared and refilled; adding keys while
    // iterating the live map would throw ConcurrentModificationException.
    Map<ConfigFile, ConfigFileGenerator> original = Maps.newHashMap(file2gen);
    file2gen.clear();
    for (Map.Entry<ConfigFile, ConfigFileGenerator> entry : original.entrySet()) {
      // Keys are copied rather than changed in place; if two copies come out equal, only the later
      // put survives.
      SimpleConfigFile configFile = new SimpleConfigFile(entry.getKey());
      configFile.setParentDir(newParentDir);
      file2gen.put(configFile, entry.getValue());
    }
  }
}
