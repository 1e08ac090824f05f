package com.wellerix.csd.descriptors;

/**
 * A command that creates a directory in HDFS.
 */
public interface CreateHdfsDirDescriptor {

  String getName();

  String getLabel();

  String getDescription();

  String getDirectoryDescription();

  String getPath();

  String getPermissions();

  /** True when the directory is made in the HDFS that depends on this service. */
  boolean isInvertedDFSDependency();
}
