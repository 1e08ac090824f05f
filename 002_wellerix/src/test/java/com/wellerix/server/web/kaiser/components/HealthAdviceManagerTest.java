/*
 * Tests HealthAdviceManager.getAdvice for a service, a role and a host against mocked handlers.
 * before() stubs the shr registry so that service type FOO at VERSION yields the mocked service
 * handler and the role resolves to the mocked role handler. Both handlers return the same mocked
 * ConfigSpec, whose getParam returns paramSpec for the descriptor's enable parameter name. The
 * service and role tests pass only if getAdvice reaches paramSpec through that chain and lists it
 * as a configuration option. The host test instead checks that the first action item links to the
 * CM upgrade page.
 */
package com.wellerix.server.web.kaiser.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableList;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests {@link HealthAdviceManager}
 */
public class HealthAdviceManagerTest extends MockBaseTest {
  private static final String SERVICE_TYPE = "FOO";
  /**
   * The same release is used for the registry stub and for createCluster, so a lookup keyed on the
   * cluster's version matches the stub.
   */
  private static final Release VERSION = CdhReleases.CDH5_0_0;

  private HealthAdviceManager healthAdviceManager;

  private DbCluster cluster;
  private DbHost host;
  private DbService service;
  private DbRole role;

  private ServiceHandler sh = Mockito.mock(ServiceHandler.class);
  private RoleHandler rh = Mockito.mock(RoleHandler.class);
  private ConfigSpec configSpec = Mockito.mock(ConfigSpec.class);
  private ParamSpec<?> paramSpec = Mockito.mock(ParamSpec.class);

  /**
   * Only this descriptor's enable parameter name matters to the stubs; the service and role tests
   * reach paramSpec solely through getParam called with that name.
   */
  private HealthTestDescriptor serviceTestDescriptor = new HealthTestDescriptor
      .Builder()
      .setSubjectScope(MonitoringTypes.HDFS_SUBJECT_TYPE)
      .setUniqueName("SOME_UNIQUE_NAME")
      .setNextGen(true)
      .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
      .setDescriptionKey("some.description")
      .setShortDescriptionKey("some.description.short")
      .build();

  @Before
  public void before() {
    // doReturn(...).when(...) style stubs mocks without invoking the real method during setup.
    Mockito.doReturn(ImmutableList.of(rh)).when(sh).getRoleHandlers();
    // The stub matches only the exact pair ("FOO", VERSION); any other type or release returns
    // Mockito's default, null.
    Mockito.doReturn(sh).when(shr).get(SERVICE_TYPE, VERSION);
    Mockito.doReturn(configSpec).when(sh).getConfigSpec();
    // Service and role handlers share one ConfigSpec, so both tests can assert on the same
    // paramSpec.
    Mockito.doReturn(configSpec).when(rh).getConfigSpec();
    Mockito.doReturn(paramSpec).when(configSpec).getParam(
            serviceTestDescriptor.getEnableParamName());
    cluster = createCluster(1L, "c1", VERSION);
    host = createHost(1L, "hostId", "hostName", cluster);
    // The type string "FOO" must equal SERVICE_TYPE, or the registry stub above would not match
    // this service.
    service = createService(1L, "foo1", "FOO", cluster);
    role = createRole(1L, "bar1", host, service);
    // The role handler is stubbed for this exact role object, which is why it is created before
    // this line.
    Mockito.doReturn(rh).when(shr).getRoleHandler(role);
    // The manager is built only after every stub is in place.
    healthAdviceManager = new HealthAdviceManager(shr);
  }

  @Test
  public void testServiceHealthTest() {
    HealthAdvice advice = healthAdviceManager.getAdvice(service,
        serviceTestDescriptor);
    // contains relies on equals, which for a Mockito mock is identity, so the exact stubbed
    // paramSpec must be present.
    Assert.assertTrue(advice.getConfigurationOptions().contains(paramSpec));
  }

  @Test
  public void testRoleHealthTest() {
    HealthAdvice advice = healthAdviceManager.getAdvice(role,
        serviceTestDescriptor);
    Assert.assertTrue(advice.getConfigurationOptions().contains(paramSpec));
  }

  @Test
  public void testHostHealthTest() {
    HealthAdvice advice = healthAdviceManager.getAdvice(host,
        HostTestDescriptors.HOST_SCM_HEALTH);
    // get(0) throws if the advice has no action items, so an empty list fails the test with an
    // exception rather than an assertion message.
    Assert.assertEquals(CmfPath.getUpgradeCMLink(),
        advice.getActionItems().get(0).getUrl());
  }
}
