/*
 * Plain Jackson targets for the job history server's JSON: a job list nested as jobs.job, a single
 * job nested under job, a configuration under conf and counters under jobCounters. Each Outer or
 * Container type only peels one level of nesting, and JobHistoryServerSerialization returns the
 * inner object. Every annotated class ignores unknown properties, so extra fields in a response do
 * not fail parsing. Fields absent from a response stay null, since all numbers are boxed types.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobHistoryServerPolledJobInfo {

  @JsonProperty public Jobs jobs;

  /**
   * Holds details, configuration and counters for one job side by side; it has no Jackson
   * annotations, and the serialization methods return these three parts separately rather than
   * this holder.
   */
  public static class JobInfo {
    public JobDetails details;
    public JobConfiguration configuration;
    public JobCounters counters;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Jobs {
    @JsonProperty public List<Job> job;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Job {
    @JsonProperty public Long startTime;
    @JsonProperty public Long finishTime;
    @JsonProperty public String id;
    @JsonProperty public String name;
    @JsonProperty public String queue;
    @JsonProperty public String user;
    @JsonProperty public String state;
    @JsonProperty public Integer mapsTotal;
    @JsonProperty public Integer mapsCompleted;
    @JsonProperty public Integer reducesTotal;
    @JsonProperty public Integer reducesCompleted;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobDetails extends Job {
    @JsonProperty public Long avgMapTime;
    @JsonProperty public Long avgReduceTime;
    @JsonProperty public Long avgShuffleTime;
    @JsonProperty public Long avgMergeTime;
    @JsonProperty public Integer failedReduceAttempts;
    @JsonProperty public Integer killedReduceAttempts;
    @JsonProperty public Integer successfulReduceAttempts;
    @JsonProperty public Integer failedMapAttempts;
    @JsonProperty public Integer killedMapAttempts;
    @JsonProperty public Integer successfulMapAttempts;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobDetailsOuter {
    @JsonProperty public JobDetails job;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobConfigurationOuter {
    @JsonProperty public JobConfiguration conf;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobConfiguration {
    @JsonProperty public String path;
    /**
     * Each entry is one name/value pair; source is a JSON array of strings, and any of the three
     * fields may be absent.
     */
    @JsonProperty public List<JobConfigurationProperty> property;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobConfigurationProperty {
    @JsonProperty public String name;
    @JsonProperty public String value;
    @JsonProperty public List<String> source;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobCountersContainer {
    @JsonProperty public JobCounters jobCounters;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobCounters {
    @JsonProperty public String id;
    @JsonProperty public List<JobCounterGroup> counterGroup;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobCounterGroup {
    @JsonProperty public String counterGroupName;
    @JsonProperty public List<JobCounter> counter;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class JobCounter {
    @JsonProperty public String name;
    /**
     * The total, map and reduce values arrive as three separate numbers per counter; nothing here
     * checks that the total equals map plus reduce.
     */
    @JsonProperty public Long totalCounterValue;
    @JsonProperty public Long mapCounterValue;
    @JsonProperty public Long reduceCounterValue;
  }
}
