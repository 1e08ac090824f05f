package com.wellerix.cmf.cdhclient.common.solr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The answer of a Solr 6 (CDH6 and later) server to the collections API's CLUSTERSTATUS action.
 * A cluster without collections reads as an empty collections map.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrClusterStatus {

  public Cluster cluster;

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Cluster {
    public Map<String, SolrCollection> collections = Maps.newHashMap();
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SolrCollection {
    public Map<String, SolrShard> shards = Maps.newHashMap();

    public Map<String, SolrShard> getShards() {
      return shards;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SolrShard {
    public Map<String, SolrReplica> replicas = Maps.newHashMap();

    public Map<String, SolrReplica> getReplicas() {
      return replicas;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SolrReplica {
    public String core;
    public boolean leader;
  }
}
