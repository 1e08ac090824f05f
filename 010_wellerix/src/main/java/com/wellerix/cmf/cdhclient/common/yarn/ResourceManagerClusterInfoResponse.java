/*
 * Jackson target for a ResourceManager cluster-info response; it reads only the haState string
 * nested under clusterInfo and ignores every other property.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceManagerClusterInfoResponse {

  /**
   * Shadowing the data nested structure.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public class ClusterInfo {
    @JsonProperty public String haState;
  }

  @JsonProperty public ClusterInfo clusterInfo;
}
