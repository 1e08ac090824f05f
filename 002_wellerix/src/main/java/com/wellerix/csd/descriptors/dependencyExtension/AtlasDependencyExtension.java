/*
 * The "atlasDependency" extension, which carries how the supplying service is looked up.
 */
package com.wellerix.csd.descriptors.dependencyExtension;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface AtlasDependencyExtension extends DependencyExtension {

  LookupStrategy getLookupStrategy();
}
