/*
 * A string parameter named "uri" that also declares its allowed schemes and two boolean flags.
 */
package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Set;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface URIParameter extends StringParameter {

  Set<String> getAllowedSchemes();

  boolean isOpaque();

  boolean isTranslateToBaseHdfs();
}
