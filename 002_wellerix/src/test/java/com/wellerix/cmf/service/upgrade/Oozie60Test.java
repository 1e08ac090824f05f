/*
 * Tests the Oozie 6.0 upgrade handler. The two registration tests ask the handler registry `uhr`
 * for the handlers of an OOZIE upgrade between two releases and check whether `Oozie60` is among
 * them. The conversion test builds a mock cluster already at 6.0.0, runs the handler's
 * post-version-change step, and checks that the mocked `operationsManager` deleted the Oozie admin
 * port config.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.ContainsClasses;
import com.wellerix.test.matchers.NotContainsClasses;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class Oozie60Test extends MockBaseTest {

    public static final String HOST = "host1";
    public static final String HOST2 = "host2";

    public static final String HDFS = "hdfs1";
    public static final String YARN = "yarn1";
    public static final String HIVE = "hive1";
    public static final String OOZIE = "oozie1";

    @Test
    public void testRegistrationFrom514To60() {
        Assert.assertThat(uhr.getUpgradeHandlers(TestUtils.<DbService>getUpgradeContextForTest(sdp,
                CdhReleases.CDH5_14_0,
                CdhReleases.CDH6_0_0,
                "OOZIE")), ContainsClasses.<UpgradeHandler>of(Oozie60.class));
    }

    @Test
    public void testRegistrationFrom513To515() {
        Assert.assertThat(uhr.getUpgradeHandlers(TestUtils.<DbService>getUpgradeContextForTest(sdp,
                        CdhReleases.CDH5_13_0,
                        CdhReleases.CDH5_15_0,
                        "OOZIE")), NotContainsClasses.<UpgradeHandler>of(Oozie60.class));
    }

    @Test
    public void testAdminPortConfigIsDeleted() {
        MockTestCluster cluster = createCluster(CdhReleases.CDH6_0_0);
        Oozie60 upgradeHandler = new Oozie60(sdp);
        DbService oozie = cluster.getService(Oozie60Test.OOZIE);

        upgradeHandler.convertPostVersionChange(em, oozie);

        // `times(1)` requires exactly one call with these arguments. A second call, or a deletion
        // aimed at another role type, fails the test.
        Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(em,
                oozie,
                OozieParams.OOZIE_ADMIN_PORT,
                OozieServiceHandler.RoleNames.OOZIE_SERVER);
    }

    /**
     * Declares four hosts but places roles only on `host1` and `host2`. The
     * `createRolesInDefaultRcgs(true)` setting puts each role in its type's default group.
     */
    private MockTestCluster createCluster(Release cdhVersion) {
        return MockTestCluster.builder(this)
                .hostCount(4)
                .cdhVersion(cdhVersion)
                .services("HDFS", "YARN", "HIVE", "OOZIE")
                .roles(HDFS, HOST, MockTestCluster.NN_RT)
                .roles(HDFS, HOST2, MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
                .roles(YARN, HOST, MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
                .roles(HIVE, HOST, MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
                .roles(OOZIE, HOST, MockTestCluster.OOZIESERVER_RT)
                .createRolesInDefaultRcgs(true)
                .build();
    }

}
