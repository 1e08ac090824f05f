/*
 * Sets the default filesystem setting to one fixed value wherever it appears. The file filter, the
 * config filter and the new value are supplied as the hooks that ModifyConfigsTransform calls.
 */
package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Changes the default filesystem property in core-site.xml and hue.ini.
 */
public class ChangeDefaultFsTransform
    extends ModifyConfigsTransform {

  private final String defaultFs;

  // Names of the default filesystem property in the supported files
  private final Set<String> configNames =
      ImmutableSet.of("fs.defaultFS", "fs_defaultfs");

  private final Set<String> configFiles =
      ImmutableSet.of("core-site.xml", "hue.ini");

  public ChangeDefaultFsTransform(String defaultFs) {
    super("core-site.xml", null);
    this.defaultFs = defaultFs;
  }

  @Override
  protected boolean matchesConfig(EvaluatedConfig ec) {
    // Names are compared exactly, so either spelling is matched in either file.
    return configNames.contains(ec.getName());
  }

  @Override
  protected boolean matchesFile(ConfigFile file) {
    // Matching is by exact filename against both names.
    return configFiles.contains(file.getFilename());
  }

  @Override
  protected EvaluatedConfig modifyConfig(EvaluatedConfig ec) {
    // Every matching config gets the same constructor value, used as is.
    return ec.newValue(defaultFs);
  }
}
