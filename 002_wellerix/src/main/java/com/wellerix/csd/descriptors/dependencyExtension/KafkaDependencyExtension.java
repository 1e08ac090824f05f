/*
 * Adds a lookup strategy to a dependency extension; Jackson expects no type property.
 */
package com.wellerix.csd.descriptors.dependencyExtension;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface KafkaDependencyExtension extends DependencyExtension {

  LookupStrategy getLookupStrategy();
}
