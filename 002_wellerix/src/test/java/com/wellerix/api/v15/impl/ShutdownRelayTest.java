/*
 * Checks the shutdown readiness reported by the shutdown relay, depending on whether a management
 * service and a telemetry publisher role exist. The relay is a Mockito spy whose client creation
 * returns a mock client and whose client closing does nothing, so no real client is used. The mock
 * client always answers not ready. With no management service, or with one that lacks the role,
 * the result is READY. Once a TELEMETRYPUBLISHER role is present, the mock's false answer surfaces
 * as NOT_READY.
 */
package com.wellerix.api.v15.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiShutdownReadiness;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ShutdownRelayTest extends ApiBaseTest {

  private ShutdownRelay shutdownRelay;

  @Mock
  private TelemetryPublisherClient mockClient;

  @SuppressWarnings("null")
  @Before public void setUp() {
    shutdownRelay = Mockito.spy(new ShutdownRelay(ScmDAOFactory.getSingleton()));
  // The raw Class cast lets any() match the class parameter of createClient whatever its generic
  // type.
  Mockito.doReturn(mockClient).when(shutdownRelay).createClient(
        (Class) Matchers.any(), Mockito.anyString());
    Mockito.doNothing().when(shutdownRelay).closeClient(Mockito.any(TelemetryPublisherClient.class));
    // Stubbing false makes NOT_READY the only answer the client path can give, which the last test
    // relies on.
    Mockito.when(mockClient.isShutdownReady(Mockito.anyLong())).thenReturn(false);
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testGetTelemetryPublisherUrlNoMgmtService() {
    // No mgmt service should yield successful readiness
    Assert.assertEquals(ApiShutdownReadiness.ShutdownReadinessState.READY,
        shutdownRelay.getShutdownReadiness(Instant.parse("2017-02-06T23:31:00Z").getMillis()));
  }

  @Test
  public void testGetTelemetryPublisherUrlNoTPRole() {
    // Mgmt service without TP role should yield successful readiness
    ApiTestUtils.createMgmtService(getRootProxy().getRootV15());
    Assert.assertEquals(ApiShutdownReadiness.ShutdownReadinessState.READY,
        shutdownRelay.getShutdownReadiness(Instant.parse("2017-02-06T23:31:00Z").getMillis()));
  }

  @Test
  public void testGetTelemetryPublisherUrl() {
    ApiTestUtils.createMgmtService(getRootProxy().getRootV15());
    ApiHost host = ApiTestUtils.createHost(getRootProxy().getRootV15(),
        "host-1", "1.1.1.1");
    ApiTestUtils.createMgmtRole(getRootProxy().getRootV15(), host, "TP",
        MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());
    // NOT_READY follows from the stubbed client answering false for any timestamp, including this
    // fixed one.
    Assert.assertEquals(ApiShutdownReadiness.ShutdownReadinessState.NOT_READY,
        shutdownRelay.getShutdownReadiness(Instant.parse("2017-02-06T23:31:00Z").getMillis()));
  }
}
