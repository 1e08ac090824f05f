/*
 * Tests the Yarn70 upgrade handler on a one-host HDFS, YARN and ZOOKEEPER cluster at QM_SINCE,
 * with a mocked operationsManager. convertPostVersionChange is expected to write both log
 * aggregation directory suffixes service-wide and no classpath value. getPostUpgradeCommandNames
 * is expected to return the ZooKeeper ACL reset command only when ZooKeeper security is enabled.
 * Each test builds its own cluster through one of the two factory methods, which fill the shared
 * fields before anything reads them.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

public class Yarn70Test extends MockBaseTest {

    private MockTestCluster cluster;
    private DbService yarn;

    private static final StringListParamSpec PS = MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH;
    private static final StringParamSpec TFILE_SUFFIX = YarnParams.YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR_SUFFIX;
    private static final String TFILE_SUFFIX_VALUE = "logs";
    private static final StringParamSpec IFILE_SUFFIX = YarnParams.YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR_SUFFIX;
    private static final String IFILE_SUFFIX_VALUE = "logs-ifile";

    /**
     * Runs once for the class and initializes the shared mock environment with the bundle from
     * CsdTestUtils.getQueueManagerBundle.
     */
    @BeforeClass
    public static void setup() throws Exception {
        AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getQueueManagerBundle()));
    }

    /**
     * Builds the same cluster as createClusterWithUnsecureZk except that ZooKeeper security is on;
     * the flag is set after build because zookeeper1 exists only then.
     */
    public void createCluster() {
        cluster = MockTestCluster.builder(this)
                .cdhVersion(YarnParams.QM_SINCE)
                .hostCount(1)
                .services("HDFS", "YARN", "ZOOKEEPER")
                .roles("hdfs1", "host1", MockTestCluster.NN_RT)
                .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
                .build();
        enableZkSecurity(true);
        yarn = cluster.getService("yarn1");
    }

    private void createClusterWithUnsecureZk() {
        cluster = MockTestCluster.builder(this)
                .cdhVersion(YarnParams.QM_SINCE)
                .hostCount(1)
                .services("HDFS", "YARN", "ZOOKEEPER")
                .roles("hdfs1", "host1", MockTestCluster.NN_RT)
                .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
                .build();
        enableZkSecurity(false);
        yarn = cluster.getService("yarn1");
    }

    /**
     * Stores the security flag as a service-wide config on zookeeper1; the post-upgrade command
     * tests depend on this value.
     */
    private void enableZkSecurity(boolean enabled) {
        DbService zookeeper = cluster.getService("zookeeper1");
        createConfig(zookeeper, ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, enabled);
    }

    @Test
    public void testConvertPostVersionChange() {
        createCluster();
        DbService yarn = cluster.getService("yarn1");
        Yarn70 upgradeHandler = new Yarn70(sdp);
        upgradeHandler.convertPostVersionChange(em, yarn);
        // nullList matches only a null classpath list, and the handler must not write one.
        verify(operationsManager, never()).setConfig(same(em), same(PS), nullList(),
            same(yarn), nullRole(), anyGroup(), nullContainer(), nullHost());
        // same() compares references, so these checks pass only when the handler passes the very
        // String instance; string literals with equal text are one interned instance.
        verify(operationsManager, times(1)).setConfig(same(em), same(TFILE_SUFFIX),
            same(TFILE_SUFFIX_VALUE), same(yarn), nullRole(), anyGroup(), nullContainer(), nullHost());
        verify(operationsManager, times(1)).setConfig(same(em), same(IFILE_SUFFIX),
            same(IFILE_SUFFIX_VALUE), same(yarn), nullRole(), anyGroup(), nullContainer(), nullHost());
    }

  @Test
  public void testConvertPostVersionChangePositive() {
    createCluster();

    DbService yarn = cluster.getService("yarn1");

    Yarn70 upgradeHandler = new Yarn70(sdp);
    upgradeHandler.convertPostVersionChange(em, yarn);
    // A stricter check than in the first test: no classpath write with any list at all.
    verify(operationsManager, never()).setConfig(same(em), same(PS), anyList(),
        same(yarn), nullRole(), anyGroup(), nullContainer(), nullHost());
  }

    @Test
    public void testPostUpgradeCommandNamesWhenZkIsSecure() {
        createCluster();

        DbService yarn = cluster.getService("yarn1");
        Yarn70 upgradeHandler = new Yarn70(sdp);
        // Expected ["YarnZkAclResetCommand"]; converting to an array lets assertArrayEquals check
        // both order and length.
        List<String> commands = upgradeHandler.getPostUpgradeCommandNames(em, yarn, false);

        assertArrayEquals("Should have returned a list containing command: YarnZkAclResetCommand",
                new Object[] { "YarnZkAclResetCommand" }, commands.toArray());
    }

    @Test
    public void testPostUpgradeCommandNamesWhenZkIsUnsecure() {
        createClusterWithUnsecureZk();

        DbService yarn = cluster.getService("yarn1");
        Yarn70 upgradeHandler = new Yarn70(sdp);
        List<String> commands = upgradeHandler.getPostUpgradeCommandNames(em, yarn, false);

        // With security off, the handler must return no commands.
        assertTrue("Commands should be an empty list!", commands.isEmpty());
    }

    /**
     * Matcher wrappers like those in the other upgrade tests; each registers a Mockito matcher, so
     * use them only inline inside verify.
     */
    private List<String> anyList() {
        return any();
    }

    private List<String> nullList() {
        return eq(null);
    }

    private DbRole nullRole() {
        return eq(null);
    }

    private DbRoleConfigGroup anyGroup() {
        return any();
    }

    private DbConfigContainer nullContainer() {
        return eq(null);
    }

    private DbHost nullHost() {
        return eq(null);
    }
}
