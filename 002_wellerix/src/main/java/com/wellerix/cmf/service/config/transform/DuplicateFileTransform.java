/*
 * Adds a copy of the first file whose filename equals the given name to the same map, with its
 * parent directory changed and the same generator; all other entries are left alone.
 */
package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Duplicates a config file into another parent directory.
 */
public class DuplicateFileTransform implements ConfigFilesTransform {

  private final String filename;
  private final String destDir;

  /**
   * The filename must be non-null; destDir is not checked and is passed to the copy as given.
   */
  DuplicateFileTransform(String filename, String destDir) {
    this.filename = Preconditions.checkNotNull(filename);
    this.destDir = destDir;
  }

  @Override
  public void transform(ConfigEvaluationContext ctx,
      Map<ConfigFile, ConfigFileGenerator> file2gen) throws ConfigGenException {

    for (Map.Entry<ConfigFile, ConfigFileGenerator> entry : file2gen.entrySet()) {
      if (entry.getKey().getFilename().equals(filename)) {
        SimpleConfigFile configFile = new SimpleConfigFile(entry.getKey());
        configFile.setParentDir(destDir);
        // Putting into the map being iterated is followed at once by the break below, so the entry
        // iterator is never advanced after the map changes.
        file2gen.put(configFile, entry.getValue());
        // Only copy one file
        break;
      }
    }
  }

}
