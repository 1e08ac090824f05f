package com.wellerix.csd.descriptors.dependencyExtension;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface RangerPluginExtension extends DependencyExtension {

  /** How the plugin's repositories in Ranger are shared. */
  enum RepositoryStrategy {
    SHARED,
    UNIQUE_PER_TYPE,
    UNIQUE_PER_SERVICE
  }

  String getPluginType();

  /** The parameter that says whether ZooKeeper is secured. */
  String getSecureZkParameter();

  LookupStrategy getLookupStrategy();

  RepositoryStrategy getRepositoryStrategy();
}
