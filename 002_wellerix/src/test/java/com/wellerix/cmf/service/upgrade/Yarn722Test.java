/*
 * Tests how the Yarn722 upgrade handler moves a limit-users property found in the service-wide
 * NM_CONFIG_SAFETY_VALVE XML into the typed LIMIT_USERS parameter. Each test gets a fresh CDH7_2_2
 * cluster with an added NM_RT group. Verify then checks the handler's setConfig calls on the
 * mocked operationsManager; without the snippet, nothing may be written.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

public class Yarn722Test extends MockBaseTest {

    /**
     * The Boolean parameter the handler is expected to set from the snippet.
     */
    private static final ParamSpec<Boolean> LIMIT_USERS = YarnParams.YARN_NM_LCE_NONSECURE_LIMIT_USERS;

    private MockTestCluster cluster;
    private DbService yarn;
    private DbRoleConfigGroup nmGroup;

    @BeforeClass
    public static void setup() throws Exception {
        AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getQueueManagerBundle()));
    }

    /**
     * Runs before every test, so each test starts with a fresh cluster and a new nmGroup.
     */
    @Before
    public void createCluster() {
        cluster = MockTestCluster.builder(this)
                .cdhVersion(CdhReleases.CDH7_2_2)
                .hostCount(1)
                .services("HDFS", "YARN", "ZOOKEEPER")
                .roles("hdfs1", "host1", MockTestCluster.NN_RT)
                .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
                .build();
        yarn = cluster.getService("yarn1");
        // An extra NM_RT group, separate from the base group; the positive cases expect the write
        // to land on it.
        nmGroup = cluster.addGroup(MockTestCluster.NM_RT, yarn);
    }

    @Test
    public void testConvertPostVersionChangeNegativeCase() {
        Yarn722 upgradeHandler = new Yarn722(sdp);
        upgradeHandler.convertPostVersionChange(em, yarn);
        // anyBoolean covers both values, so any LIMIT_USERS write fails this test.
        verify(operationsManager, never()).setConfig(same(em), same(LIMIT_USERS), anyBoolean(),
                same(yarn), nullRole(), anyGroup(), nullContainer(), nullHost());
    }

    @Test
    public void testConvertPostVersionChangePositiveCaseTruthfulValue() {
        convertPostVersionChangeHelper(true);
    }

    @Test
    public void testConvertPostVersionChangePositiveCaseFalseValue() {
        convertPostVersionChangeHelper(false);
    }

    public void convertPostVersionChangeHelper(boolean limitusersValue) {
        String safetyValve =
                "<property>" +
                        "<name>yarn.nodemanager.linux-container-executor.nonsecure-mode.limit-users</name>" +
                        "<value>" + limitusersValue + "</value>" +
                "</property>";

        Yarn722 upgradeHandler = new Yarn722(sdp);
        createConfig(yarn, YarnParams.NM_CONFIG_SAFETY_VALVE, safetyValve);
        upgradeHandler.convertPostVersionChange(em, yarn);
        // Autoboxing yields Boolean.TRUE or Boolean.FALSE, so same() passes only when the handler
        // supplies one of these canonical instances. The write must also go to nmGroup with a null
        // role, container and host.
        verify(operationsManager, times(1)).setConfig(same(em), same(LIMIT_USERS), same(limitusersValue),
                same(yarn), nullRole(), same(nmGroup), nullContainer(), nullHost());
    }

    /**
     * Mockito matcher wrappers; call them only inline inside verify, in argument order.
     */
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
