/*
 * A bounded Long parameter named "long"; memory and port parameters extend it.
 */
package com.wellerix.csd.descriptors.parameters;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public interface LongParameter extends BoundedParameter<Long> {
}
