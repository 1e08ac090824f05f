package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Set;

/**
 * The type of the database of a service. The default is the JSON name of a {@link DbType}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface DbTypeParameter extends Parameter<String> {

  Set<DbType> getValidValues();
}
