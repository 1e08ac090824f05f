package com.wellerix.csd.descriptors.dependencyExtension;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface LineageExtension extends DependencyExtension {

  /** The directory the lineage logs go to. */
  String getDefaultDir();

  /** Octal permissions of the directory. */
  String getPermissions();
}
