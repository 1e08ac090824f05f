package com.wellerix.csd.descriptors;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A connector that a service offers to the services that depend on it. The "type" property of the
 * JSON object names the connector.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ProvidesDfs.class, name = "dfs"),
    @JsonSubTypes.Type(value = ProvidesKms.class, name = "kms"),
    @JsonSubTypes.Type(value = ProvidesRanger.class, name = "ranger"),
    @JsonSubTypes.Type(value = ProvidesAtlas.class, name = "atlas")
})
public interface ProvidesConnector {
}
