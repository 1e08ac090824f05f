/*
 * Keeps only the files in the file-to-generator map whose filename is in a fixed set and removes
 * every other entry.
 */
package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * Keeps all configuration files by their filename. Useful when you want to
 * specify file names that belong to your service.
 */
class IncludeByFilenameTransform implements ConfigFilesTransform {

  private final Set<String> filenames;

  /**
   * The names are copied into an immutable set; with an empty set every file is removed.
   */
  IncludeByFilenameTransform(Iterable<String> filenames) {
    Preconditions.checkNotNull(filenames);
    this.filenames = ImmutableSet.copyOf(filenames);
  }

  @Override
  public void transform(ConfigEvaluationContext ctx,
      Map<ConfigFile, ConfigFileGenerator> file2gen) throws ConfigGenException {

    // Iterates a snapshot of the keys so entries can be removed inside the loop; e.g. with names
    // {"a.xml"}, files "a.xml" and "b.xml" leave only "a.xml".
    for (ConfigFile file : Sets.newHashSet(file2gen.keySet())) {
      if (!filenames.contains(file.getFilename())) {
        file2gen.remove(file);
      }
    }
  }
}
