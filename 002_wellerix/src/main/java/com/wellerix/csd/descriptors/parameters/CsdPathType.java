/*
 * The kinds of path that path and path-array parameters declare.
 */
package com.wellerix.csd.descriptors.parameters;

public enum CsdPathType {
  LOCAL_DATA_DIR,
  LOCAL_DATA_FILE,
  SERVICE_SPECIFIC
}
