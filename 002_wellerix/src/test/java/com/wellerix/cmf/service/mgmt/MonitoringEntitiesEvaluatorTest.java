/*
 * Tests MonitoringEntitiesEvaluator, which turns the service handlers returned by the registry's
 * getLatestMajor into evaluated configs. Each config is named type:version and holds a
 * comma-separated list of role types. The first test passes real Impala and HDFS handlers, Impala
 * first, and expects HDFS first in the output, with role types in alphabetical order. The second
 * test passes one mock handler and expects an empty list.
 */
package com.wellerix.cmf.service.mgmt;

import static com.wellerix.cmf.version.CdhReleases.CDH5_0_0;
import static com.wellerix.cmf.version.CmReleases.MGMT;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class MonitoringEntitiesEvaluatorTest {
    /**
     * getServiceHandlerRegistry on this sdp must return a mock, or the chained stubbing of
     * getLatestMajor below would fail.
     */
    private ServiceDataProvider sdp = MockUtil.mockSdp();
    /**
     * An empty config map, so the output depends only on the handlers.
     */
    private Map<String, Object> configs = ImmutableMap.of();
    @Mock private DbService service;
    @Mock private DbRole role;
    @Mock private RoleHandler rrh;
    private MonitoringEntitiesEvaluator evaluator =
        new MonitoringEntitiesEvaluator();

    @Test
    public void testEvaluateConfig() throws Exception {
        when(service.getServiceVersion()).thenReturn(MGMT);
        ServiceHandler hdfsServiceHandler =
            new HdfsServiceHandler(sdp, CDH5_0_0);
        ServiceHandler impalaServiceHandler =
            new ImpalaServiceHandler(sdp, CDH5_0_0);
        // Impala is listed before HDFS, yet the expected output puts HDFS first.
        ImmutableList handlers =
            ImmutableList.of(impalaServiceHandler, hdfsServiceHandler);
        when(sdp.getServiceHandlerRegistry().getLatestMajor())
            .thenReturn(handlers);

        List<EvaluatedConfig> eConfigs =
            evaluator.evaluateConfig(sdp, service, role, rrh, configs);
        // The name joins the service type with the CDH5_0_0 version the handler was built for.
        assertEquals("HDFS:5.0.0", eConfigs.get(0).getName());
        // Each role type of the HDFS handler appears once, in alphabetical order.
        assertEquals("BALANCER,DATANODE,FAILOVERCONTROLLER,GATEWAY,HTTPFS," +
            "JOURNALNODE,NAMENODE,NFSGATEWAY,SECONDARYNAMENODE", eConfigs.get(0).getValue());
        assertEquals("IMPALA:5.0.0", eConfigs.get(1).getName());
        assertEquals("CATALOGSERVER,IMPALAD,LLAMA,STATESTORE", eConfigs.get(1).getValue());
    }

    @Test
    public void testNoRoles() throws Exception {
        when(service.getServiceVersion()).thenReturn(MGMT);
        // A plain mock handler; Mockito returns empty collections for its collection-returning
        // methods.
        ServiceHandler serviceHandler = mock(ServiceHandler.class);
        when(service.getServiceType()).thenReturn("FOO_TYPE");
        // This restubbing replaces the MGMT version set two lines above, since the last stub wins.
        when(service.getServiceVersion()).thenReturn(CDH5_0_0);

        ImmutableList handlers =
            ImmutableList.of(serviceHandler);

        when(sdp.getServiceHandlerRegistry().getLatestMajor())
            .thenReturn(handlers);

        List<EvaluatedConfig> eConfigs =
            evaluator.evaluateConfig(sdp, service, role, rrh, configs);
        // The mock handler contributes no entry at all, not even one with an empty value.
        assertEquals(ImmutableList.of(), eConfigs);
    }
}
