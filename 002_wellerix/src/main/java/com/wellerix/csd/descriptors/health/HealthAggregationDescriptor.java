package com.wellerix.csd.descriptors.health;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * How the health of the roles of one type makes up the health of their service. The "type"
 * property of the JSON object is "singleton" or "nonsingleton".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = HealthAggregationDescriptor.SingletonAggregationDescriptor.class,
        name = "singleton"),
    @JsonSubTypes.Type(value = HealthAggregationDescriptor.NonSingletonAggregationDescriptor.class,
        name = "nonsingleton")
})
public interface HealthAggregationDescriptor {

  /** The service has one role of the type, and the service's health follows it. */
  interface SingletonAggregationDescriptor extends HealthAggregationDescriptor {
  }

  /** The service's health follows the share of healthy roles of the type. */
  interface NonSingletonAggregationDescriptor extends HealthAggregationDescriptor {

    /** Percent of good roles at or above which the service is good. */
    double getPercentGreenForGreen();

    /** Percent of good or concerning roles at or above which the service is concerning. */
    double getPercentYellowGreenForYellow();
  }
}
