/*
 * Runs each generator against the evaluation context and records the file it yields in the shared
 * file-to-generator map, keyed by that file and valued by the generator that made it.
 */
package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Adds a ConfigFileGenerator if the generateConfigFile call doesn't
 * throw a SkippedConfigGenerationException. Any other exception
 * will fail the entire calculation.
 */
public class AddGeneratorTransform implements ConfigFilesTransform {
  private final Iterable<ConfigFileGenerator> generators;

  public AddGeneratorTransform(Iterable<ConfigFileGenerator> generators) {
    // A null collection fails with NullPointerException when the transform is built, not later
    // when it runs.
    this.generators = Preconditions.checkNotNull(generators);
  }

  @Override
  public void transform(ConfigEvaluationContext ctx,
                        Map<ConfigFile, ConfigFileGenerator> file2gen)
      throws ConfigGenException {
    for (ConfigFileGenerator generator : generators) {
      ConfigFile file;
      try {
        file = generator.generateConfigFile(ctx);
      } catch (SkippedConfigGenerationException e) {
        // Only this generator is skipped and the loop moves on to the next one, so a skipped
        // generator leaves no entry in the map.
        continue;
      }
      // Map.put replaces the value for an equal key, so if two generators yield equal files, the
      // later one wins.
      file2gen.put(file, generator);
    }
  }
}
