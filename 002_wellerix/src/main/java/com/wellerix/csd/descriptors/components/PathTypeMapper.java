/*
 * Maps descriptor path types onto the PathParamSpec path types with the same names.
 */
package com.wellerix.csd.descriptors.components;

import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.csd.descriptors.parameters.CsdPathType;

public class PathTypeMapper {
  public static PathParamSpec.PathType map(CsdPathType type) {
    switch (type) {
      case LOCAL_DATA_DIR:
        return PathParamSpec.PathType.LOCAL_DATA_DIR;
      case LOCAL_DATA_FILE:
        return PathParamSpec.PathType.LOCAL_DATA_FILE;
      case SERVICE_SPECIFIC:
        return PathParamSpec.PathType.SERVICE_SPECIFIC;
      // Any other value throws, and a null argument fails at the switch.
      default:
        throw new IllegalArgumentException("Unexpected type " + type);
    }
  }
}
