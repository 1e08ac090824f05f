/*
 * The "kms" connector: the legacy key management properties, read as a plain object.
 */
package com.wellerix.csd.descriptors;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface ProvidesKms extends LegacyProvidesKms, ProvidesConnector {
}
