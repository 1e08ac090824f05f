/*
 * Jackson target for a ResourceManager applications response, shaped as apps.app holding a list of
 * application records. Unknown properties are ignored at every level, and absent ones stay null
 * because every number is boxed.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceManagerPolledAppInfo {

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Applications {
    @JsonProperty public List<Application> app;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Application {
    @JsonProperty public String id;
    @JsonProperty public String name;
    @JsonProperty public String user;
    @JsonProperty public String queue;
    @JsonProperty public String state;
    @JsonProperty public String finalStatus;
    @JsonProperty public Double progress;
    @JsonProperty public String trackingUI;
    @JsonProperty public String trackingUrl;
    /**
     * clusterId is read as a number and applicationTags as a single string, not a list, so a
     * response that sends tags as a JSON array fails the whole parse.
     */
    @JsonProperty public Long clusterId;
    @JsonProperty public String applicationType;
    @JsonProperty public Long startedTime;
    @JsonProperty public Long finishedTime;
    @JsonProperty public Long elapsedTime;
    @JsonProperty public String amContainerLogs;
    @JsonProperty public String amHostHttpAddress;
    @JsonProperty public String diagnostics;
    @JsonProperty public String applicationTags;
    @JsonProperty public Long memorySeconds;
    @JsonProperty public Long vcoreSeconds;
    @JsonProperty public Integer allocatedMB;
    @JsonProperty public Integer allocatedVCores;
    @JsonProperty public Integer runningContainers;
  }

  @JsonProperty public Applications apps;
}
