/*
 * A string parameter named "string_enum" that declares the set of its valid values.
 */
package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Set;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface StringEnumParameter extends Parameter<String> {

  Set<String> getValidValues();
}
