package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;

import java.util.Map;

/**
 * Changes a set of config files before they are generated: adds, drops, renames or rewrites
 * entries of the map from each config file to the generator that writes it. Role handlers use
 * one per dependency service to shape the client configs they ship with their own.
 */
public interface ConfigFilesTransform {

  /** Leaves the files as they are. */
  ConfigFilesTransform NULL = new ConfigFilesTransform() {
    @Override
    public void transform(ConfigEvaluationContext ctx,
        Map<ConfigFile, ConfigFileGenerator> file2gen) {
    }

    @Override
    public String toString() {
      return "ConfigFilesTransform.NULL";
    }
  };

  /** Drops the topology files (the topology script and its map) from the files. */
  ConfigFilesTransform EXCLUDE_TOPOLOGY_FILES = ConfigFilesTransformBuilder.builder()
      .excludeFilename(CoreConfigFileDefinitions.TOPOLOGY_FILES);

  /**
   * Applies the change to {@code file2gen} in place.
   *
   * @throws ConfigGenException if a file needed for the change can't be generated
   */
  void transform(ConfigEvaluationContext ctx, Map<ConfigFile, ConfigFileGenerator> file2gen)
      throws ConfigGenException;
}
