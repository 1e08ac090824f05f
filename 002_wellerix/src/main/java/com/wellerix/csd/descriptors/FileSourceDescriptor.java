/*
 * A file, given by path, from which the agent reads a role's metrics.
 */
package com.wellerix.csd.descriptors;

public interface FileSourceDescriptor {

  String getFilePath();
}
