/*
 * A string-array parameter named "uri_array" that declares its allowed schemes and an opaque flag.
 */
package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Set;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface URIArrayParameter extends StringArrayParameter {

  Set<String> getAllowedSchemes();

  boolean isOpaque();
}
