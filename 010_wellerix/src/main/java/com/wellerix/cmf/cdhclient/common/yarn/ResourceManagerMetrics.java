/*
 * Jackson 1 target for a ResourceManager nodes response, shaped as nodes.node holding a list of
 * per-node records. It uses the org.codehaus annotations, so it must be read with the org.codehaus
 * ObjectMapper, as ResourceManagerMetricsWrapper does; a fasterxml mapper would not see these
 * annotations. Properties serialize in alphabetical order, and unknown ones are ignored.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder(alphabetic=true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceManagerMetrics {

  @JsonPropertyOrder(alphabetic=true)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Nodes {
    @JsonProperty public List<Node> node;
  }

  @JsonPropertyOrder(alphabetic=true)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Node {
    @JsonProperty public Long availMemoryMB;
    @JsonProperty public String healthReport;
    @JsonProperty public String healthStatus;
    @JsonProperty public String id;
    @JsonProperty public Long lastHealthUpdate;
    @JsonProperty public String nodeHTTPAddress;
    @JsonProperty public String nodeHostName;
    @JsonProperty public Long numContainers;
    @JsonProperty public String rack;
    @JsonProperty public String state;
    @JsonProperty public Long usedMemoryMB;
  }

  /**
   * Shadowing the data nested structure.
   */
  @JsonProperty public Nodes nodes;
}
