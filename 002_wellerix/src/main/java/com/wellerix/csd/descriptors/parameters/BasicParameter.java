package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An entry in the list of parameters of a service or role. The "type" property of the JSON object
 * names the kind of parameter.
 *
 * @param <T> the type of the parameter's value
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = BooleanParameter.class, name = "boolean"),
    @JsonSubTypes.Type(value = DoubleParameter.class, name = "double"),
    @JsonSubTypes.Type(value = LongParameter.class, name = "long"),
    @JsonSubTypes.Type(value = MemoryParameter.class, name = "memory"),
    @JsonSubTypes.Type(value = PortNumberParameter.class, name = "port"),
    @JsonSubTypes.Type(value = StringParameter.class, name = "string"),
    @JsonSubTypes.Type(value = PasswordParameter.class, name = "password"),
    @JsonSubTypes.Type(value = PathParameter.class, name = "path"),
    @JsonSubTypes.Type(value = URIParameter.class, name = "uri"),
    @JsonSubTypes.Type(value = StringEnumParameter.class, name = "string_enum"),
    @JsonSubTypes.Type(value = StringArrayParameter.class, name = "string_array"),
    @JsonSubTypes.Type(value = PathArrayParameter.class, name = "path_array"),
    @JsonSubTypes.Type(value = URIArrayParameter.class, name = "uri_array"),
    @JsonSubTypes.Type(value = ProvidedParameter.class, name = "provided")
})
public interface BasicParameter<T> {

  String getName();
}
