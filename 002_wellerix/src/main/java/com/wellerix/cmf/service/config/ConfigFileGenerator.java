package com.wellerix.cmf.service.config;

import java.io.OutputStream;

/**
 * A high-level generator for a single configuration file. This would be used by a RoleHandler to
 * generate a config file for a particular role.
 *
 */
public interface ConfigFileGenerator {

  /**
   * The name of the file produced by this class after generation.
   */
  String getOutputFileName();

  /**
   * Generate the config to the given output stream.
   *
   * @param ctx The input needed to generate the config file.
   * @param writer The writer object to write the generated config file to.
   * @param useCmfMarker Should CMF marker "# CM Generated..." added to file.
   * @throws ConfigGenException
   * @throws SkippedConfigGenerationException
   */
  void generate(ConfigEvaluationContext ctx, OutputStream writer, boolean useCmfMarker)
      throws ConfigGenException, SkippedConfigGenerationException;

  /**
   * Generate the config file to the given output stream.
   * @param configFile
   * @param writer
   * @param useCmfMarker Should CMF marker "# CM Generated..." added to file.
   * @throws ConfigGenException
   */
  void generate(ConfigFile configFile, OutputStream writer, boolean useCmfMarker) throws ConfigGenException;

  /**
   * Generate the config file structure.
   * @param ctx
   * @throws ConfigGenException
   * @throws SkippedConfigGenerationException
   */
  ConfigFile generateConfigFile(ConfigEvaluationContext ctx)
      throws ConfigGenException, SkippedConfigGenerationException;

  /**
   * Should ConfigFileRegistry attempt to resolve file conflicts
   * by collating sections?
   */
  boolean allowConfigFileConflictResolution();
}
