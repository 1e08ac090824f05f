/*
 * A config file is a section that also holds an ordered list of sections, plus its filename,
 * parent directory and path.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Represents a config file structure.
 */
public interface ConfigFile extends ConfigSection {

  @Nonnull
  ImmutableList<? extends ConfigSection> getSections();

  String getFilename();

  String getParentDir();

  String getPath();
}
