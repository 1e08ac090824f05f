package com.wellerix.csd.descriptors.generators;

/**
 * A file copied from the CSD's aux directory into the process directory.
 */
public interface AuxConfigGenerator {

  String getFilename();

  String getSourceFilename();
}
