package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This builder provides a reusable declaration
 * around transformations by combining other reusable transformations.
 */
public class ConfigFilesTransformBuilder implements ConfigFilesTransform {
  /**
   * Transforms are applied in the order the builder methods were called.
   */
  private List<ConfigFilesTransform> ts = Lists.newArrayList();

  private ConfigFilesTransformBuilder() {
  }

  public static ConfigFilesTransformBuilder builder() {
    return new ConfigFilesTransformBuilder();
  }

  /**
   * Add a collection of ConfigFileGenerator-s. A generator that throws a
   * SkippedConfigGenerationException contributes no file.
   */
  public ConfigFilesTransformBuilder addGenerators(
      Collection<ConfigFileGenerator> generators) {
    Preconditions.checkNotNull(generators);
    // An empty collection adds no step rather than an empty generator transform.
    if (generators.isEmpty()) {
      return this;
    }
    ts.add(new AddGeneratorTransform(generators));
    return this;
  }

  /**
   * Excludes generated ConfigFile-s by filename.
   */
  public ConfigFilesTransformBuilder excludeFilename(Collection<String> filenames) {
    Preconditions.checkNotNull(filenames);
    // An empty list adds no step, so nothing is excluded.
    if (filenames.isEmpty()) {
      return this;
    }
    ts.add(new ExcludeByFilenameTransform(filenames));
    return this;
  }

  /**
   * Includes only these filenames.
   */
  public ConfigFilesTransformBuilder includeOnly(String ... filenames) {
    // Unlike excludeFilename, an empty list still adds a step.
    Preconditions.checkNotNull(filenames);
    ts.add(new IncludeByFilenameTransform(Arrays.asList(filenames)));
    return this;
  }

  /**
   * Change the parent directory for generated files.
   */
  public ConfigFilesTransformBuilder changeParentDir(String newParentDir) {
    ts.add(new ChangeParentDirTransform(newParentDir));
    return this;
  }

  /**
   * Overlay the generated config file with the results of another
   * ConfigFileGenerator with associated filename.
   */
  public ConfigFilesTransformBuilder overlayConfigFile(String filename,
                                                       ConfigFileGenerator generator) {
    Preconditions.checkNotNull(filename);
    Preconditions.checkNotNull(generator);
    ts.add(new OverlayConfigFileTransform(filename, generator));
    return this;
  }

  /**
   * Duplicate a configuration file into another directory.
   */
  public ConfigFilesTransformBuilder duplicateFile(String filename, String destDir) {
    ts.add(new DuplicateFileTransform(Preconditions.checkNotNull(filename), destDir));
    return this;
  }

  /**
   * Remove a specific set of configurations from all config files.
   */
  public ConfigFilesTransformBuilder removeConfigs(ImmutableSet<String> configsToRemove) {
    ts.add(new RemoveConfigTransform(Preconditions.checkNotNull(configsToRemove)));
    return this;
  }

  /**
   * Remove a specific set of configurations from all config files if
   * predicate is true. See {@link #removeConfigs(ImmutableSet)} for more info.
   */
  public ConfigFilesTransformBuilder removeConfigsIf(
      Predicate<ConfigEvaluationContext> contextPredicate,
      ImmutableSet<String> configsToRemove) {
    // Only the set is null-checked; the predicate is handed on unchecked.
    ts.add(new RemoveConfigTransform(Preconditions.checkNotNull(configsToRemove),
        contextPredicate));
    return this;
  }

  /**
   * Apply a custom ConfigFilesTransform.
   */
  public ConfigFilesTransformBuilder custom(ConfigFilesTransform transform) {
    Preconditions.checkNotNull(transform);
    ts.add(transform);
    return this;
  }

  /**
   * Apply the added transforms in order.
   * @param ctx the context
   * @param file2gen the file2gen mapping
   * @throws ConfigGenException
   */
  @Override
  public void transform(
      ConfigEvaluationContext ctx, Map<ConfigFile, ConfigFileGenerator> file2gen)
        throws ConfigGenException {
    // Each transform sees the map as left by the previous one, so filters must come after the
    // generators they act on.
    for (ConfigFilesTransform t : ts) {
      t.transform(ctx, file2gen);
    }
  }
}
