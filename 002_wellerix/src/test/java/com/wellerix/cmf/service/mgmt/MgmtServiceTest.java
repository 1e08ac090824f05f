/*
 * Exercises the management service handler against a real database. Each test builds a service,
 * host and roles by feeding CLI strings to TestUtils.interpretCli, then reads results back through
 * the handler registered under "MGMT". It covers the firehose nozzle URL and listen info, default
 * heap recommendations per role type, and the presence of the service monitor's monitoring
 * entities config file. The database is cleaned after each test, so every test builds its cluster
 * from nothing.
 */
package com.wellerix.cmf.service.mgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.google.common.collect.Lists;

import java.net.URL;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class MgmtServiceTest extends AbstractServiceTest {
    private static final String MGMT_SERVICE_NAME = "mgmt1";

    @After
    public void tearDown() {
        // Without this, services and roles created by one test would still be in the database for
        // the next.
        cleanDatabase();
    }

    /**
     * Make sure interpreting the CLI spec and generating the firehose service
     * url works as expected.
     *
     * @throws Exception
     */
    @Test
    public void testFirehoseParams() throws Exception {
        // No MGMT service exists yet, so the nozzle lookup yields null and computeUrl passes that
        // on.
        assertNull("Without a service, should return null", computeUrl());

        // Create the service
        TestUtils.interpretCli(sdp, Lists.newArrayList(
            TestUtils.createServiceString("myservice",
                "MGMT"),
            TestUtils.createHostString("host1", "host1", "127.0.0.1"),
            TestUtils.createRoleString("fh1", "myservice", "host1",
                MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name())));
        // With no overrides the URL uses the role's host and port 9998.
        assertEquals("Simple config", "http://host1:9998/",
            computeUrl().toString());
        MgmtServiceHandler.FirehoseListenInfo listenInfo = computeListenInfo().get(0);
        assertEquals("Simple config", "host1", listenInfo.host);
        // The listen port starts at the listen-port parameter's default.
        assertEquals("Simple config",
            MgmtParams.FIREHOSE_ACTIVITY_MONITOR_LISTEN_PORT
                .getDefaultValueNoVersion().longValue(),
            listenInfo.port);

        // Tweak value
        TestUtils.interpretCli(sdp, Lists.newArrayList(
            TestUtils.createConfigString(
                MgmtParams.FIREHOSE_ACTIVITY_MONITOR_NOZZLE_PORT
                    .getTemplateName(),
                "1234", "myservice",
                MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name())));
        // The listen port is set in a separate call from the nozzle port above, so each can be
        // checked on its own.
        TestUtils.interpretCli(sdp, Lists.newArrayList(
            TestUtils.createConfigString(
                MgmtParams.FIREHOSE_ACTIVITY_MONITOR_LISTEN_PORT
                    .getTemplateName(),
                "5678", "myservice",
                MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name())));
        // The URL takes the nozzle port, 1234, while the listen info below takes the listen port,
        // 5678.
        assertEquals("Custom Config", "http://host1:1234/",
            computeUrl().toString());
        listenInfo = computeListenInfo().get(0);
        assertEquals("Custom Config", 5678L, listenInfo.port);

        // Add another firehose. Should have two listen info's now.
        TestUtils.interpretCli(sdp, Lists.newArrayList(
            TestUtils.createRoleString("fh2", "myservice", "host1", MgmtServiceHandler.RoleNames.SERVICEMONITOR.name())));
        // A service monitor role on the same service adds a second listen info entry.
        assertEquals(2, (long) computeListenInfo().size());
    }

    @Test
    public void testAlertPublisherHeapRecommendation() {
        TestUtils.interpretCli(sdp, Lists.newArrayList(
            TestUtils.createServiceString(MGMT_SERVICE_NAME,
                "MGMT"),
            TestUtils.createHostString("host1", "host1", "127.0.0.1"),
            TestUtils.createRoleString("fh1", MGMT_SERVICE_NAME, "host1",
                MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name())));

        BaseMgmtRoleHandler alertPublisherRh = getRoleHandler(MGMT_SERVICE_NAME,
            MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name());

        // The alert publisher's recommendation stays at the default heap size for both 1 and 1000,
        // so it does not scale.
        assertEquals(
            alertPublisherRh.getHeapSize().getDefaultValueNoVersion().longValue(),
            alertPublisherRh.getDefaultHeapSizeRecommendation(1));

        assertEquals(
            alertPublisherRh.getHeapSize().getDefaultValueNoVersion().longValue(),
            alertPublisherRh.getDefaultHeapSizeRecommendation(1000));
    }

    @Test
    public void testSmonMonitoringEntitiesConfigFile() {
        TestUtils.interpretCli(sdp, Lists.newArrayList(
            TestUtils.createServiceString(MGMT_SERVICE_NAME,
                "MGMT"),
            TestUtils.createHostString("host1", "host1", "127.0.0.1"),
            TestUtils.createRoleString("sm1", MGMT_SERVICE_NAME, "host1",
                MgmtServiceHandler.RoleNames.SERVICEMONITOR.name())));

        // The cast is needed because getRoleHandler returns the base type and getConfigSpec is
        // read from the service monitor handler.
        FirehoseServiceMonitoringRoleHandler smon = (FirehoseServiceMonitoringRoleHandler) getRoleHandler(MGMT_SERVICE_NAME,
            MgmtServiceHandler.RoleNames.SERVICEMONITOR.name());

        Set<ConfigFileGenerator> gen = smon.getConfigSpec().getAllGenerators();
        // The test returns at the first generator whose output file matches; fail below is reached
        // only if none matches.
        for (ConfigFileGenerator c : gen) {
            if (c.getOutputFileName().equals("monitoringEntities.properties")) {
                // found it
                return;
            }
        }
        fail("Could not find the monitoring entities config file.");
    }

    @Test
    public void testEventPublisherHeapRecommendation() {
        validateDefaultHeapSizeRecommendation(MgmtServiceHandler.RoleNames.EVENTSERVER.name());
    }

    @Test
    public void testNavigatorHeapRecommendation() {
        validateDefaultHeapSizeRecommendation(MgmtServiceHandler.RoleNames.NAVIGATOR.name());
    }

    @Test
    public void testHeadlampHeapRecommendation() {
        validateDefaultHeapSizeRecommendation(MgmtServiceHandler.RoleNames.REPORTSMANAGER.name());
    }

    @Test
    public void testAmonHeapRecommendation() {
        validateDefaultHeapSizeRecommendation(MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name());
    }

    private void validateDefaultHeapSizeRecommendation(String roleType) {
        TestUtils.interpretCli(sdp, Lists.newArrayList(
            TestUtils.createServiceString(MGMT_SERVICE_NAME,
                "MGMT"),
            TestUtils.createHostString("host1", "host1", "127.0.0.1"),
            TestUtils.createRoleString("fh1", MGMT_SERVICE_NAME, "host1",
                roleType)));

        BaseMgmtRoleHandler rh = getRoleHandler(MGMT_SERVICE_NAME,
            roleType);

        /*
         * Check bands where the heap recommendation changes, as well as
         * ones where it's flat
         */
        for (int ii = 0; ii <= 1000; ++ii) {
            // ii / 250 is integer division, so the floor changes nothing, and the expected value
            // is default times (1 + ii / 250). With a default of D, ii 249 gives D, 250 gives 2D,
            // and 1000 gives 5D.
            long expectedValue = rh.getHeapSize().getDefaultValueNoVersion()
                + (long)(rh.getHeapSize().getDefaultValueNoVersion()
                * Math.floor(ii / 250));

            // Every count from 0 through 1000 is checked, covering both the flat stretches and
            // each step.
            assertEquals(expectedValue, rh.getDefaultHeapSizeRecommendation(ii));
        }
    }

    private BaseMgmtRoleHandler getRoleHandler(String mgmtServiceName,
        String roleType) {
        // The handler is fetched from the registry by type "MGMT" with -1L, as in the other
        // lookups here.
        MgmtServiceHandler sh = (MgmtServiceHandler) shr.get("MGMT", -1L);
        return (BaseMgmtRoleHandler) sh.getRoleHandler(roleType);
    }

    /**
     * A simple wrapper method not in a CMF command.
     *
     * @return The url.
     */
    private URL computeUrl() {
        // Each call opens its own entity manager and a read-only transaction for rollback; the
        // finally closes it even if the lookup throws.
        CmfEntityManager cmfEM = new CmfEntityManager(emf);
        try {
            cmfEM.beginForRollbackAndReadonly();
            MgmtServiceHandler sh = (MgmtServiceHandler) shr.get("MGMT", -1L);
            MgmtServiceHandler.NozzleInfo nozzle = sh.lookupFirehoseNozzleInfo(cmfEM,
                NozzleType.ACTIVITY_MONITORING);
            // A missing nozzle becomes a null URL, which is what the first assertion in
            // testFirehoseParams relies on.
            if (nozzle == null) {
                return null;
            }
            return nozzle.getURL();
        } finally {
            cmfEM.close();
        }
    }

    /**
     * A simple wrapper method not in a CMF command.
     *
     * @return The listen info.
     */
    private List<MgmtServiceHandler.FirehoseListenInfo> computeListenInfo() {
        // Same pattern as computeUrl: a read-only transaction, closed in finally, returning one
        // listen info per firehose role found.
        CmfEntityManager cmfEM = new CmfEntityManager(emf);
        try {
            cmfEM.beginForRollbackAndReadonly();
            MgmtServiceHandler sh = (MgmtServiceHandler) shr.get("MGMT", -1L);
            return sh.lookupFirehoseListenInfo(cmfEM);
        } finally {
            cmfEM.close();
        }
    }

}
