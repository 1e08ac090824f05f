/*
 * Parses an older Solr entities fixture in two stages. The outer JSON becomes SolrEntitiesInfo,
 * and its znode.data string is parsed again into a map of collections. The test checks three known
 * collections, each with shards shard1 and shard2, two replicas per shard and exactly one leader.
 * It then converts the map with SolrEntities.fromC5Collections and repeats the same checks on the
 * structs to show the conversion keeps names, replica counts and leadership.
 */
package com.wellerix.cmf.cdhclient.common.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wellerix.cmf.cdhclient.common.solr.SolrEntities.CollectionStruct;
import com.wellerix.cmf.cdhclient.common.solr.SolrEntities.ReplicaStruct;
import com.wellerix.cmf.cdhclient.common.solr.SolrEntities.ShardStruct;
import com.wellerix.cmf.cdhclient.common.solr.SolrEntitiesInfo.SolrCollection;
import com.wellerix.cmf.cdhclient.common.solr.SolrEntitiesInfo.SolrReplica;
import com.wellerix.cmf.cdhclient.common.solr.SolrEntitiesInfo.SolrShard;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Map.Entry;

import org.junit.Test;

public class TestSolrEntities {

  @Test
  public void testSolrEntities() throws JsonParseException, JsonMappingException,
      IOException {
    ObjectMapper mapper = new ObjectMapper();
    InputStream is = this.getClass().getResourceAsStream(
        "/solr-entities-fixture.json");
    SolrEntitiesInfo entities = mapper.readValue(is, SolrEntitiesInfo.class);
    assertNotNull(entities);
    // The collections arrive as JSON text inside a string field rather than as nested objects, so
    // they need a second parse.
    String data = entities.znode.data;
    assertNotNull(data);

    // The anonymous TypeReference keeps the generic map type at runtime; without it Jackson would
    // build plain maps instead of SolrCollection values.
    Map<String, SolrCollection> collections = mapper.readValue(data,
        new TypeReference<Map<String, SolrCollection>>() {
        });

    // We see the expected collection names.
    assertEquals(ImmutableSet.of("hbase_collection", "simple_collection",
        "mr_collection"), collections.keySet());

    // Every collection is checked, not just one, since all of them share the same shard layout in
    // the fixture.
    for (Entry<String, SolrCollection> entry : collections.entrySet()) {
      SolrCollection collection = entry.getValue();
      // All collections have the same shards
      Map<String, SolrShard> shards = collection.getShards();
      assertEquals(ImmutableSet.of("shard1", "shard2"), shards.keySet());

      for (Entry<String, SolrShard> shardEntry : shards.entrySet()) {
        SolrShard shard = shardEntry.getValue();
        // Each shard has two replicas
        Map<String, SolrReplica> replicas = shard.getReplicas();
        assertEquals(2, replicas.size());

        // One of which is the leader
        int numLeaders = 0;
        for (SolrReplica replica : replicas.values()) {
          if (replica.leader) {
            ++numLeaders;
          }
        }
        assertEquals(1, numLeaders);
      }
    }

    // Convert to Collection structs.
    SolrEntities convertedEntities = SolrEntities.fromC5Collections(collections);
    assertNotNull(convertedEntities);

    assertEquals(ImmutableSet.of("hbase_collection", "simple_collection",
        "mr_collection"), convertedEntities.getCollectionNames());

    for (CollectionStruct collectionStruct : convertedEntities.getCollections()) {
      // All collections have the same shards
      Map<String, ShardStruct> shards = collectionStruct.getShards();
      assertEquals(ImmutableSet.of("shard1", "shard2"), shards.keySet());

      for (Entry<String, ShardStruct> shardEntry : shards.entrySet()) {
        ShardStruct shardStruct = shardEntry.getValue();
        // Each shard has two replicas
        Map<String, ReplicaStruct> replicas = shardStruct.getReplicas();
        assertEquals(2, replicas.size());

        // One of which is the leader
        int numLeaders = 0;
        for (ReplicaStruct replicaStruct : replicas.values()) {
          // The struct reports leadership through isLeader, where the source replica used the
          // public leader field.
          if (replicaStruct.isLeader()) {
            ++numLeaders;
          }
        }
        assertEquals(1, numLeaders);
      }
    }
  }
}
