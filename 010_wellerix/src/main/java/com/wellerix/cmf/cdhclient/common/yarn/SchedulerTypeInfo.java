package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wrapper class used to deserialize the JSON response describing the YARN
 * scheduler.
 *
 * The nested classes are static so that Jackson can instantiate them
 * while deserializing SchedulerTypeInfo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulerTypeInfo {
  /**
   * Unknown JSON fields are ignored so extra scheduler details do not fail parsing.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SchedulerInfo {
    /**
     * Raw scheduler type string, matched case-insensitively by SchedulerTypeInfoWrapper.
     */
    @JsonProperty
    String type;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Scheduler {
    @JsonProperty
    SchedulerInfo schedulerInfo;
  }

  /**
   * Jackson needs this no-argument constructor to instantiate the class.
   */
  public SchedulerTypeInfo() { }

  @JsonProperty
  public Scheduler scheduler;

}
