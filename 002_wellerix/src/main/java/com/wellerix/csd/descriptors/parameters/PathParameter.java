package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface PathParameter extends StringParameter {

  CsdPathType getPathType();

  /** Octal permissions of the path, for example "0755". */
  String getMode();

  boolean isTranslateToBaseHdfs();
}
