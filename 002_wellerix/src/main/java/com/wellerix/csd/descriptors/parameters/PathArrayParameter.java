/*
 * A string-array parameter named "path_array" that also declares a path type and a mode.
 */
package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface PathArrayParameter extends StringArrayParameter {

  CsdPathType getPathType();

  String getMode();
}
