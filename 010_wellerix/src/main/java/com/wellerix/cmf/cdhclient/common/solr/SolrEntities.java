/*
 * Normalises the collection, shard and replica trees of both Solr generations into one immutable
 * model. Each factory walks its input three levels deep, building a replica map per shard, a shard
 * map per collection and then the collection map, reusing each map key as the struct's name. The
 * private constructor means instances come only from the two factories, whose loops are identical
 * apart from their input types.
 */
package com.wellerix.cmf.cdhclient.common.solr;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The collections of a Solr cluster with their shards and replicas, whichever Solr generation
 * reported them.
 */
public class SolrEntities {

  /**
   * ImmutableMap keeps the builders' insertion order, which is the iteration order of the input
   * maps.
   */
  private final ImmutableMap<String, CollectionStruct> collections;

  private SolrEntities(ImmutableMap<String, CollectionStruct> collections) {
    this.collections = collections;
  }

  /**
   * From the collections map of a Solr 4 (CDH5) cluster state.
   */
  public static SolrEntities fromC5Collections(
      Map<String, SolrEntitiesInfo.SolrCollection> c5Collections) {
    // Keys come from map entries, so they are unique at each level and build never sees a
    // duplicate; a null key or a null shards or replicas map in the input makes this throw
    // NullPointerException.
    ImmutableMap.Builder<String, CollectionStruct> collections = ImmutableMap.builder();
    for (Map.Entry<String, SolrEntitiesInfo.SolrCollection> col : c5Collections.entrySet()) {
      ImmutableMap.Builder<String, ShardStruct> shards = ImmutableMap.builder();
      for (Map.Entry<String, SolrEntitiesInfo.SolrShard> shard :
          col.getValue().getShards().entrySet()) {
        ImmutableMap.Builder<String, ReplicaStruct> replicas = ImmutableMap.builder();
        for (Map.Entry<String, SolrEntitiesInfo.SolrReplica> replica :
            shard.getValue().getReplicas().entrySet()) {
          replicas.put(replica.getKey(), new ReplicaStruct(replica.getKey(),
              replica.getValue().core, replica.getValue().leader));
        }
        shards.put(shard.getKey(), new ShardStruct(shard.getKey(), replicas.build()));
      }
      collections.put(col.getKey(), new CollectionStruct(col.getKey(), shards.build()));
    }
    return new SolrEntities(collections.build());
  }

  /**
   * From the collections of a Solr 6 (CDH6 and later) cluster status.
   */
  public static SolrEntities fromC6Collections(
      Map<String, SolrClusterStatus.SolrCollection> c6Collections) {
    // Same walk as fromC5Collections, over the Solr 6 classes; for example a collection with two
    // shards of three replicas each yields one CollectionStruct holding two ShardStructs, each
    // with three ReplicaStructs.
    ImmutableMap.Builder<String, CollectionStruct> collections = ImmutableMap.builder();
    for (Map.Entry<String, SolrClusterStatus.SolrCollection> col : c6Collections.entrySet()) {
      ImmutableMap.Builder<String, ShardStruct> shards = ImmutableMap.builder();
      for (Map.Entry<String, SolrClusterStatus.SolrShard> shard :
          col.getValue().getShards().entrySet()) {
        ImmutableMap.Builder<String, ReplicaStruct> replicas = ImmutableMap.builder();
        for (Map.Entry<String, SolrClusterStatus.SolrReplica> replica :
            shard.getValue().getReplicas().entrySet()) {
          replicas.put(replica.getKey(), new ReplicaStruct(replica.getKey(),
              replica.getValue().core, replica.getValue().leader));
        }
        shards.put(shard.getKey(), new ShardStruct(shard.getKey(), replicas.build()));
      }
      collections.put(col.getKey(), new CollectionStruct(col.getKey(), shards.build()));
    }
    return new SolrEntities(collections.build());
  }

  public Set<String> getCollectionNames() {
    // Returns a fresh immutable copy of the key set, so callers cannot change the model through
    // it.
    return ImmutableSet.copyOf(collections.keySet());
  }

  public Collection<CollectionStruct> getCollections() {
    // The values view of an ImmutableMap, so it is read-only and in insertion order.
    return collections.values();
  }

  /**
   * The factories above pass built ImmutableMaps to these package-private constructors, so the
   * struct getters hand out unmodifiable maps.
   */
  public static class CollectionStruct {
    private final String name;
    private final Map<String, ShardStruct> shards;

    CollectionStruct(String name, Map<String, ShardStruct> shards) {
      this.name = name;
      this.shards = shards;
    }

    public String getName() {
      return name;
    }

    public Map<String, ShardStruct> getShards() {
      return shards;
    }
  }

  public static class ShardStruct {
    private final String name;
    private final Map<String, ReplicaStruct> replicas;

    ShardStruct(String name, Map<String, ReplicaStruct> replicas) {
      this.name = name;
      this.replicas = replicas;
    }

    public String getName() {
      return name;
    }

    public Map<String, ReplicaStruct> getReplicas() {
      return replicas;
    }
  }

  public static class ReplicaStruct {
    private final String name;
    private final String core;
    private final boolean leader;

    ReplicaStruct(String name, String core, boolean leader) {
      this.name = name;
      this.core = core;
      this.leader = leader;
    }

    public String getName() {
      return name;
    }

    public String getCore() {
      return core;
    }

    public boolean isLeader() {
      return leader;
    }
  }
}
