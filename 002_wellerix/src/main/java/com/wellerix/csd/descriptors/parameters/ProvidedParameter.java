package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A parameter that the service only names: its definition and value come from another part of
 * the server, so no configuration is built for it from the descriptor.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface ProvidedParameter extends BasicParameter<String> {
}
