/*
 * Deserializes a Solr cluster status fixture with Jackson into SolrClusterStatus and walks its
 * collections, shards and replicas, checking names, the core and the leader flag. It then converts
 * the collection map with SolrEntities.fromC6Collections and checks that the same hierarchy
 * appears in CollectionStruct, ShardStruct and ReplicaStruct. A second test checks that a fixture
 * with no collections yields an empty map.
 */
package com.wellerix.cmf.cdhclient.common.solr;

import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.cdhclient.common.solr.SolrClusterStatus.SolrCollection;
import com.wellerix.cmf.cdhclient.common.solr.SolrClusterStatus.SolrReplica;
import com.wellerix.cmf.cdhclient.common.solr.SolrClusterStatus.SolrShard;
import com.wellerix.cmf.cdhclient.common.solr.SolrEntities.CollectionStruct;
import com.wellerix.cmf.cdhclient.common.solr.SolrEntities.ReplicaStruct;
import com.wellerix.cmf.cdhclient.common.solr.SolrEntities.ShardStruct;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.junit.Test;

public class TestSolrClusterStatus {

  @Test
  public void testDeser() throws JsonParseException, JsonMappingException, IOException {
    ObjectMapper mapper = new ObjectMapper();
    InputStream is = getClass().getResourceAsStream("/solr-entities-fixture-c6.json");
    SolrClusterStatus status = mapper.readValue(is, SolrClusterStatus.class);
    assertNotNull(status);
    assertNotNull(status.cluster);

    // The fixture holds exactly one collection, with one shard holding one replica, so these four
    // names pin down the whole tree.
    String collectionName = "collection2";
    String shard1 = "shard1";
    String replicaName = "core_node1";
    String core1 = "collection2_shard1_replica1";

    Map<String, SolrCollection> collections = status.cluster.collections;
    assertEquals(1, collections.size());
    assertTrue(collections.containsKey(collectionName));

    // Each level is a map keyed by name: collection to shards, and shard to replicas.
    SolrCollection col = collections.get(collectionName);
    Map<String, SolrShard> shards = col.getShards();
    assertEquals(1, shards.size());
    assertTrue(shards.containsKey(shard1));

    SolrShard shard = shards.get(shard1);
    Map<String, SolrReplica> replicas = shard.getReplicas();
    assertEquals(1, replicas.size());
    assertTrue(replicas.containsKey(replicaName));

    SolrReplica replica = replicas.get(replicaName);
    // The replica's core name differs from its map key, so both are checked separately.
    assertEquals(core1, replica.core);
    assertTrue(replica.leader);

    // Now, convert to SolrEntities.
    SolrEntities entities = SolrEntities.fromC6Collections(collections);
    assertNotNull(entities);
    // getCollectionNames gives the collection keys as a set, compared here with an exact
    // one-element set.
    assertEquals(ImmutableSet.of(collectionName), entities.getCollectionNames());
    assertEquals(1, entities.getCollections().size());

    // getOnlyElement throws unless the collection list has exactly one element, which backs up the
    // size check above.
    CollectionStruct collectionStruct = getOnlyElement(entities.getCollections());
    assertEquals(collectionName, collectionStruct.getName());
    Map<String, ShardStruct> shardStructs = collectionStruct.getShards();
    assertEquals(1, shardStructs.size());
    // The shard map key and the struct's own name hold the same string.
    ShardStruct shardStruct = shardStructs.get(shard1);
    assertEquals(shard1, shardStruct.getName());
    Map<String, ReplicaStruct> replicaStructs = shardStruct.getReplicas();
    assertEquals(1, replicaStructs.size());
    // Replica structs stay keyed by the replica name and keep the core name from the source
    // replica.
    ReplicaStruct replicaStruct = replicaStructs.get(replicaName);
    assertEquals(core1, replicaStruct.getCore());
  }

  @Test
  public void testNoCollectionJsonDeser() throws JsonParseException, JsonMappingException, IOException {
    ObjectMapper mapper = new ObjectMapper();
    InputStream is = getClass().getResourceAsStream("/solr-entities-fixture-c6-no-collection.json");
    SolrClusterStatus status = mapper.readValue(is, SolrClusterStatus.class);
    assertNotNull(status);
    assertNotNull(status.cluster);

    // The json has no collections
    Map<String, SolrCollection> collections = status.cluster.collections;
    // Calling size() here also requires the map to be non-null; an absent collections section must
    // give an empty map.
    assertEquals(0, collections.size());
  }
}
