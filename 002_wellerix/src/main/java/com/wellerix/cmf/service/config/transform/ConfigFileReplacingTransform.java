package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

/**
 * Apply a transform to the entire ConfigFile.
 */
public abstract class ConfigFileReplacingTransform implements ConfigFilesTransform {

  @Override
  public void transform(ConfigEvaluationContext ctx,
                        Map<ConfigFile, ConfigFileGenerator> file2gen)
      throws ConfigGenException {
    Iterator<Map.Entry<ConfigFile, ConfigFileGenerator>> entryIter =
        file2gen.entrySet().iterator();
    // Replacements are collected apart and added after the loop, since putting into the map
    // mid-iteration would break the iterator.
    Map<ConfigFile, ConfigFileGenerator> toAdd = Maps.newHashMap();
    while (entryIter.hasNext()) {
      Map.Entry<ConfigFile, ConfigFileGenerator> entry = entryIter.next();
      ConfigFile original = entry.getKey();
      ConfigFile modified = transformConfigFile(ctx, original);
      // Reference comparison: a subclass must return the very same instance to mean no change; an
      // equal copy is still replaced.
      if (modified != original) {
        toAdd.put(modified, entry.getValue());
        entryIter.remove();
      }
    }
    file2gen.putAll(toAdd);
  }

  /**
   * Subclasses should override this method. Replace the ConfigFile with a
   * different ConfigFile, or return the originalFile itself if nothing changes.
   * @param ctx context
   * @param originalFile the original file
   * @return the transformed file (or the original file if no change)
   * @throws ConfigGenException
   */
  protected abstract ConfigFile transformConfigFile(
      ConfigEvaluationContext ctx, ConfigFile originalFile)
      throws ConfigGenException;
}
