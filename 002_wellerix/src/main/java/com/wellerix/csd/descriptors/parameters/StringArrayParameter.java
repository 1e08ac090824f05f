/*
 * A parameter whose value is a list of strings, named "string_array"; the path and URI array
 * parameters extend it.
 */
package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface StringArrayParameter extends Parameter<List<String>> {

  String getSeparator();

  Integer getMinLength();

  Integer getMaxLength();
}
