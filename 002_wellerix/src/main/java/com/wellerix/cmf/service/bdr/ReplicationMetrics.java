/*
 * Abstract JSON base for replication metrics: serialization writes the concrete class name into an
 * "@class" property and reads fields of any visibility instead of getters.
 */
package com.wellerix.cmf.service.bdr;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY,
        property = "@class")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class ReplicationMetrics {

}
