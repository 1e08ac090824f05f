/*
 * Checks that the request recast table routes the remote HBase snapshot path to the leader. Each
 * map entry pairs a method name with its V42 path. The table is looked up by path, and the result
 * must be present and equal UNICAST_LEADER.
 */
package com.wellerix.api.v42.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.server.cmf.components.RequestRecastService;
import com.wellerix.server.cmf.components.RequestRecastTable;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import org.junit.Assert;
import org.junit.Test;

public class SnapshotsResourceV42Test extends ApiBaseTest {
  @Test
  public void testSnapshotRecast() {
    Map<String, String> recastedMethods = ImmutableMap.of(
        "createHBaseSnapshotFromRemote",
        "/v42/clusters/Cluster 1/services/HBASE-1/snapshots/hbase/remote");

    RequestRecastTable table = RequestRecastTable.of();
    for (Map.Entry<String, String> item : recastedMethods.entrySet()) {
      Optional<RequestRecastService.RECAST_TYPE> recast = table.hasPath(item
          .getValue());
      // Putting the method name in the message shows which path the table did not know.
      Assert.assertTrue(item.getKey() + " not present", recast.isPresent());
      Assert.assertEquals("Recast should be to leader",
          RequestRecastService.RECAST_TYPE.UNICAST_LEADER, recast.get());
    }
  }
}
