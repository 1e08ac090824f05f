/*
 * Checks that lists of HdfsMaintenanceStateHost keep host names and expiry times, both when built
 * directly and after a round trip through JsonUtil2. A helper counts entries with a given host
 * name and asserts exactly zero or exactly one match, comparing the expiry when one is given.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;

import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Test;

public class HdfsMaintenanceStateHostsTest {
  private void check(final List<HdfsMaintenanceStateHost> hosts, final String hostName,
      final boolean shouldExist, final Long timeout) {
    // Counts every entry with the name rather than stopping at the first, so a duplicate makes the
    // one-match assertion fail.
    int found = 0;
    for (HdfsMaintenanceStateHost host : hosts) {
      if (host.getHost().equals(hostName)) {
        found++;
        // A null timeout skips the expiry comparison; the Long is compared with getExpireTime by
        // value through assertEquals.
        if (shouldExist && timeout != null) {
          assertEquals(timeout, host.getExpireTime());
        }
      }
    }
    if (!shouldExist) {
      // found is an int, widened here to match the long overload of assertEquals.
      assertEquals("No entries should be found", 0L, found);
    } else {
      assertEquals("Only 1 entry should be found", 1L, found);
    }
  }

  @Test
  public void testConstruction() {
    // An empty list must report no match for any name.
    List<HdfsMaintenanceStateHost> list = ImmutableList.of();
    check(list, "host1", false, null);
    list = ImmutableList.of(
      new HdfsMaintenanceStateHost("host0", 999L),
      new HdfsMaintenanceStateHost("host1", 1000L),
      new HdfsMaintenanceStateHost("host2", 1001L));
    check(list, "host1", true, 1000L);
  }

  @Test
  public void testDeserializeSerialize() {
    List<HdfsMaintenanceStateHost> missing = ImmutableList.of(
      new HdfsMaintenanceStateHost("host0", 999L),
      new HdfsMaintenanceStateHost("host1", 12345L));
    check(missing, "host111", false, null);
    check(missing, "host1", true, 12345L);

    String objStr = JsonUtil2.valueAsString(missing, false);
    // The anonymous TypeReference carries the generic element type, so Jackson builds
    // HdfsMaintenanceStateHost objects rather than maps, and host1 must still have expiry 12345.
    List<HdfsMaintenanceStateHost> newList = JsonUtil2.valueFromString(
        new TypeReference<List<HdfsMaintenanceStateHost>>() {},
        objStr);
    check(newList, "host1", true, 12345L);
  }
}
