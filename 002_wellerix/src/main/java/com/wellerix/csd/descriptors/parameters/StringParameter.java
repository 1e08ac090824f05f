package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface StringParameter extends Parameter<String> {

  /** How the server fills in the value when the parameter is first created. */
  enum InitType {
    RANDOM_BASE64
  }

  String getConformRegex();

  InitType getInitType();
}
