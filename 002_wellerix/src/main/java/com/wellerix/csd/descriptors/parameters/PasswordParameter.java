/*
 * A string parameter, named "password" in the JSON parameter list, with two extra settings.
 */
package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface PasswordParameter extends StringParameter {

  boolean isCredentialProviderCompatible();

  String getAlternateScriptParameterName();
}
