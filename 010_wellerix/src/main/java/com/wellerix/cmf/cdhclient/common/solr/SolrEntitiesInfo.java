package com.wellerix.cmf.cdhclient.common.solr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The answer of a Solr 4 (CDH5) server's ZooKeeper view for the cluster state node. The node's
 * data is the JSON of the collections map (collection name to {@link SolrCollection}), as a
 * string; parse it a second time.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrEntitiesInfo {

  public ZNode znode;

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ZNode {
    public String path;
    public String data;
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
