/*
 * Checks that findRoleNamesHavingConfiguredValues returns only the roles that have the named
 * config set directly on the role. Roles that get the value only through their role config group
 * are not returned. The data is created with CLI commands via TestUtils.interpretCli, queried
 * inside runInTransaction, and removed from the database after each test.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class UpgradeCmfEntityManagerTest extends BaseTest {

  @After
  public void cleanup() {
    // Wipes the rows created through the CLI so they cannot leak into other tests.
    cleanDatabase();
  }

  @Test
  public void testfindRoleNamesHavingConfiguredValues() {
    // Creates dn1 and dn2 outside any group and dn3 and dn4 in group1. oom_heap_dump_enabled is
    // set on dn1, on group1 and on dn3, and oom_heap_dump_dir on dn1 and dn3.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster testCluster 5",
        "createservice hdfs1 HDFS testCluster",
        "createhost host_id1 host1 1.1.1.1 /default",
        "createhost host_id2 host2 2.2.2.2 /default",
        "createhost host_id3 host3 3.3.3.3 /default",
        "createhost host_id4 host4 4.4.4.4 /default",
        "createrole dn1 hdfs1 host_id1 DATANODE",
        "createrole dn2 hdfs1 host_id2 DATANODE",
        "createroleconfiggroup group1 DATANODE hdfs1",
        "createrole dn3 hdfs1 host_id3 DATANODE group1",
        "createrole dn4 hdfs1 host_id4 DATANODE group1",
        "createconfig oom_heap_dump_enabled false hdfs1 dn1",
        "createconfig oom_heap_dump_dir /tmp/dump hdfs1 dn1",
        "createconfig oom_heap_dump_enabled false hdfs1 group1",
        "createconfig oom_heap_dump_enabled true hdfs1 dn3",
        "createconfig oom_heap_dump_dir /tmp/dump hdfs1 dn3"));

    runInTransaction(true, new AbstractBaseTest.RunnableWithUpgradeCmfEM() {
      @Override
      public void run(UpgradeCmfEntityManager cmfEM) {
        List<String> roles =
            cmfEM.findRoleNamesHavingConfiguredValues("oom_heap_dump_enabled");
        // dn4 inherits the value from group1 but is not counted, and dn2 has no value, so 2.
        assertEquals(2, roles.size());
        assertTrue(roles.contains("dn1"));
        assertTrue(roles.contains("dn3"));

        // The directory config was never set on group1, so the same two roles are expected.
        roles = cmfEM.findRoleNamesHavingConfiguredValues("oom_heap_dump_dir");
        assertEquals(2, roles.size());
        assertTrue(roles.contains("dn1"));
        assertTrue(roles.contains("dn3"));
      }
    });
  }
}
