/*
 * Jackson binding for state store metrics whose keys use dots: "statestore.live.backends" and
 * "statestore.live.backends.list". Unknown JSON keys are ignored, and a missing key leaves its
 * field null. The getters and setters only read and write the two fields, with no checks and no
 * fallback.
 */
package com.wellerix.cmf.cdhclient.common.impala;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This class represents state store metrics in the old format, with '.' in the metric names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StateStoreMetricsOldFormat {
  @JsonProperty("statestore.live.backends")
  private Long liveBackends;

  @JsonProperty("statestore.live.backends.list")
  private List<String> liveBackendsList;

  public StateStoreMetricsOldFormat() {
  }

  public Long getLiveBackends() {
    return liveBackends;
  }

  public void setLiveBackends(Long liveBackends) {
    this.liveBackends = liveBackends;
  }

  public List<String> getLiveBackendsList() {
    return liveBackendsList;
  }

  public void setLiveBackendsList(List<String> liveBackendsList) {
    this.liveBackendsList = liveBackendsList;
  }

}
