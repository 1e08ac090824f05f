/*
 * Jackson bean for how far a run has got: a Status plus an ordered list of Stage objects, with
 * unknown JSON properties ignored.
 */
package com.wellerix.enterprise.shared.hive3.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * How far a replication run is: its state and its stages.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Progress {
  private Status status;
  /**
   * Starts as an empty mutable list, so getStages returns null only after setStages(null).
   */
  private List<Stage> stages = Lists.newArrayList();

  public Progress() {
  }

  public Progress(Status status) {
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public List<Stage> getStages() {
    return stages;
  }

  public void setStages(List<Stage> stages) {
    this.stages = stages;
  }
}
