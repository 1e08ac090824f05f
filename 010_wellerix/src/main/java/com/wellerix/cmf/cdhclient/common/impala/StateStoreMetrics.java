package com.wellerix.cmf.cdhclient.common.impala;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Unknown JSON keys are ignored, so a payload with extra metrics still parses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StateStoreMetrics {

  // see comments on getLiveBackends and getLiveBackendsList re old and new format
  @JsonProperty("statestore.live-backends")
  private Long liveBackends;

  /**
   * New-format list of live backends, with '-' in the key.
   */
  @JsonProperty("statestore.live-backends.list")
  private List<String> liveBackendsList;


  /**
   * Old-format key, with '.' in place of '-'. It is only read as a fallback.
   */
  @JsonProperty("statestore.live.backends")
  private Long liveBackendsOldFormat;

  @JsonProperty("statestore.live.backends.list")
  private List<String> liveBackendsListOldFormat;

  public StateStoreMetrics() {
  }

  /**
   * Return the number of live backends. In the new format this metric has a '-' in the name
   * and so that metric is preferred here but in the old format, it has a '.' in the name so we look
   * there as well.
   */
  public Long getLiveBackends() {
    // The new-format count wins whenever it is present. The result is null if neither key was in
    // the payload.
    if (liveBackends == null) {
      return liveBackendsOldFormat;
    } else {
      return liveBackends;
    }
  }

  /**
   * Only the new-format field is set, so this value takes precedence over any old-format value.
   */
  public void setLiveBackends(Long liveBackends) {
    this.liveBackends = liveBackends;
  }

  /**
   * Return the list of live backends. In the new format this metric has a '-' in the name
   * and so that metric is preferred here but in the old format, it has a '.' in the name so we look
   * there as well.
   */
  public List<String> getLiveBackendsList() {
    // Same fallback as getLiveBackends. Null means no list was present, which is different from an
    // empty list.
    if (liveBackendsList == null) {
      return liveBackendsListOldFormat;
    } else {
      return liveBackendsList;
    }
  }

  public void setLiveBackendsList(List<String> liveBackendsList) {
    this.liveBackendsList = liveBackendsList;
  }
}
