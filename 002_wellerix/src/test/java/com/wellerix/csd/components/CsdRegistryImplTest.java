/*
 * Tests for CsdRegistryImpl that cover installing, initializing and uninstalling service bundles,
 * managing parcel repositories, turning compatibility version ranges into release ranges,
 * notifying listeners, and checking platform compatibility. Before each test a spied registry is
 * built over a spied handler registry and a factory that makes a fresh entity manager per call,
 * and a host and cluster are created so services can be added later. After each test the database
 * is cleaned, and every handler and translation still recorded in the registry's registryInfo is
 * undone so the shared handler registry doesn't carry state into the next test. Helpers build mock
 * or spied bundles with just the traits a test needs.
 */
package com.wellerix.csd.components;

import static com.wellerix.cmf.version.CdhReleases.LATEST_CDH_RELEASE;
import static com.wellerix.cmf.version.CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.HostCommandHandler;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDbConnectionTestCommand;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandlerFactory;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdException;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.CompatibilityDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.components.CmGlobalEnv;
import com.wellerix.server.web.cmf.dbsetup.ConfigRegistry;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class CsdRegistryImplTest extends BaseTest{
  /**
   * Stubbed in setupMocks to build real entity managers; testCheckPlatformCompatibility restubs it
   * to hand out a mock instead.
   */
  @Mock
  private PrototypeFactory<CmfEntityManager> cmfFactory;

  private CsdRegistryImpl registry;
  private DynamicServiceHandlerFactory factory;
  /**
   * Loaded per test instance; its name is the key that isInstalled, getInstalledCsd and uninstall
   * look up.
   */
  private CsdBundle echoBundle = CsdTestUtils.getEchoServiceBundle();
  private ServiceHandlerRegistry shr;
  /**
   * Number of handlers a single install of the echo bundle is expected to produce.
   */
  private long defaultNumHandlers = 1L;
  /**
   * Used as both the cluster name suffix and the cluster version (cluster "cdh5" at version 5),
   * and to pick the handler for that version.
   */
  private long defaultVersion = 5L;

  @Mock
  private CsdRegistry.EventListener listener;
  /**
   * Stubbed to report no available bundles.
   */
  @Mock
  private CsdLocalRepository repo;
  /**
   * Passed to the registry; only the platform test stubs getCdpEnv, switching between data center
   * and public cloud.
   */
  @Mock
  private CmGlobalEnv cmGlobalEnv;

  @Before
  public void setupMocks() {
    // An Answer rather than thenReturn, so each create call yields a new entity manager instead of
    // one shared instance.
    when(cmfFactory.create(CmfEntityManager.class)).thenAnswer(new Answer() {
      @Override
      public Object answer(InvocationOnMock invocationOnMock) throws Throwable {
        return new CmfEntityManager(emf);
      }
    });
    factory = CsdTestUtils.createServiceHandlerFactory(sdp);
    // Spying the shared registry keeps real add and remove behaviour while letting
    // testDoubleInstall capture the add calls.
    shr = spy(BaseTest.shr);
    when(repo.getAvailableBundles()).thenReturn(ImmutableList.<CsdBundle>of());
    // Spied so tests can stub install, verify which bundles initialize passes to install, and
    // verify manageParcelRepos calls.
    registry = spy(new CsdRegistryImpl(shr, factory, cmfFactory, CsdTestUtils.TRANSLATION_MANAGER, pm, cmGlobalEnv));
    // The cluster must exist before addEchoServiceToCluster can create services in "cdh5".
    createCluster();
  }

  @After
  public void clear() {
    cleanDatabase();
    // Only bundles still recorded in registryInfo are undone here; bundles dropped by
    // removeAllHandlersInternally are skipped.
    for (CsdRegistryImpl.RegistryInfo info : registry.registryInfo.values()) {
      cleanHandlers(info.handlers);
      registry.uninstallTranslations(info.bundle.getServiceType(), info.translations);
    }
  }

  private <T extends ServiceHandler> void cleanHandlers(Collection<T> handlers) {
    for (ServiceHandler handler : handlers) {
      // The handler may already be gone, for example after uninstall or
      // removeAllHandlersInternally, so it is only removed when still registered.
      if (shr.get(handler.getServiceType(), handler.getVersion()) != null) {
        shr.remove(handler);
      }
    }
  }

  private void createCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cdh" + defaultVersion + " " + defaultVersion));
  }

  private void addEchoServiceToCluster() throws CsdException {
    // Adds service echoservice1 of type ECHO to cluster cdh5 with one ECHO_WEBSERVER role on host
    // foo, giving an installed echo bundle a live service in the database.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice echoservice1 ECHO cdh" + defaultVersion,
        "createrole webserver1 echoservice1 foo ECHO_WEBSERVER"));
  }

  /**
   * Requires the install to produce exactly one handler and rethrows a CsdException unchecked, so
   * callers need no exception handling.
   */
  private ServiceHandler installAndGetVersion(CsdBundle bundle, Long version) {
    try {
      Set<ServiceHandler> shs = registry.install(bundle);
      Preconditions.checkState(shs.size() == 1);
      return Iterables.getOnlyElement(shs);
    } catch (CsdException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Simulates a restart: the handlers and the registry's record of the bundle are dropped, but the
   * services in the database remain, so the next install finds existing services.
   */
  private void removeAllHandlersInternally(CsdBundle bundle) {
    Collection<ServiceHandler> allHandlers = shr.getAll();
    for (ServiceHandler sh : allHandlers) {
      if (sh.getServiceType().equals(bundle.getServiceType())) {
        shr.remove(sh);
      }
    }
    // deleted information about installed bundle
    registry.registryInfo.remove(bundle.getName());
  }

  @Test
  public void testInitialize() throws CsdException {
    CsdBundle bundle1 = createCsdBundle("b1");
    CsdBundle bundle2 = createCsdBundle("b2");
    CsdBundle bundle3 = createMdlBundle("b3");
    Collection<CsdBundle> bundles = ImmutableList.<CsdBundle>of(bundle1, bundle2, bundle3);
    // Stubbing install with doReturn keeps the real install from running against the mock bundles
    // while initialize still routes through it.
    doReturn(null).when(registry).install(any(CsdBundle.class));
    registry.initialize(bundles);
    verify(registry).install(bundle1);
    verify(registry).install(bundle2);
    // b3 only has monitoring definitions and no service definition, so initialize must not install
    // it.
    verify(registry, never()).install(bundle3);
  }

  @Test
  public void testInitializeError() throws CsdException {
    CsdBundle bundle1 = createCsdBundle("b1");
    Collection<CsdBundle> bundles = ImmutableList.<CsdBundle>of(bundle1, echoBundle);
    // A failure on the first bundle must not stop initialize from going on to install echoBundle.
    doThrow(new RuntimeException()).when(registry).install(bundle1);
    registry.initialize(bundles);
    verify(registry).install(bundle1);
    verify(registry).install(echoBundle);
  }

  /**
   * getInstalledCsd throws IllegalStateException for a name that was never installed.
   */
  @Test(expected = IllegalStateException.class)
  public void testGetNotInstalled() throws Exception {
    assertFalse(registry.isInstalled(echoBundle.getName()));
    registry.getInstalledCsd(echoBundle.getName());
  }

  @Test
  public void testInstallClean() throws Exception {
    Set<ServiceHandler> handlers = registry.install(echoBundle);
    assertEquals(defaultNumHandlers, handlers.size());
    ServiceHandler handler = CsdTestUtils.getServiceHandlerForVersion(handlers, defaultVersion);
    // A successful install calls manageParcelRepos with true to add the handlers' parcel
    // repositories.
    verify(registry).manageParcelRepos(Mockito.anySet(), eq(true));
    assertTrue(registry.isInstalled(echoBundle.getName()));
    assertEquals(echoBundle, registry.getInstalledCsd(echoBundle.getName()));
    // The installed handler must be found for both the lowest supported and the latest release, so
    // its range covers both ends.
    assertNotNull(shr.get(handler.getServiceType(), LOWEST_SUPPORTED_CDH_RELEASE));
    assertNotNull(shr.get(handler.getServiceType(), LATEST_CDH_RELEASE));
    // Install also registers a display name for the service type.
    assertEquals("ECHO Server", Humanize.humanizeServiceType(echoBundle.getServiceType()));
  }

  @Test
  public void testInstallAndUninstallParcelRepos() {
    // Mocks
    final String parcelUrl1 = "http://myparcel.com";
    final String parcelUrl2 = "http://anotherparcelsource.com";
    DynamicServiceHandler sh1 = mock(DynamicServiceHandler.class, "sh1");
    DynamicServiceHandler sh2 = mock(DynamicServiceHandler.class, "sh2");
    // sh2 is left unstubbed, so Mockito gives it an empty set of URLs; only sh1's two URLs take
    // part.
    Set<DynamicServiceHandler> handlers = ImmutableSet.of(sh1, sh2);

    when(sh1.getParcelRepoUrls()).thenReturn(ImmutableSet.of(parcelUrl1, parcelUrl2));

    // Verify 2 parcel urls were added.
    registry.manageParcelRepos(handlers, true);

    // Remote repos are read through an entity manager, so the check runs inside a transaction.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        assertTrue(pm.getRemoteRepos(cmfEM).contains(parcelUrl1));
        assertTrue(pm.getRemoteRepos(cmfEM).contains(parcelUrl2));
      }
    });


    // Verify the 2 parcel urls were removed.
    registry.manageParcelRepos(handlers, false);

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        assertFalse(pm.getRemoteRepos(cmfEM).contains(parcelUrl1));
        assertFalse(pm.getRemoteRepos(cmfEM).contains(parcelUrl2));

      }
    });
  }

  @Test(expected = CsdException.class)
  public void testInstallBadGenerationAfterRestart() throws Exception {
    ServiceHandler echoHandler = installAndGetVersion(echoBundle, defaultVersion);
    // A first install starts the handler at generation 1.
    assertEquals(1, echoHandler.getGeneration());
    addEchoServiceToCluster();
    removeAllHandlersInternally(echoBundle);
    // The database service now says generation 2 while the bundle still gives 1, and the reinstall
    // after the simulated restart must reject that mismatch with a CsdException.
    setGenerationOnService("echoservice1", 2L);
    registry.install(echoBundle);
  }

  private void setGenerationOnService(final String serviceName, final long generation) {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService service = cmfEM.findServiceByName(serviceName);
          service.setGeneration(generation);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Builds a spied echo bundle with the given name, generation 1 and a mocked CDH version range;
   * the descriptor is also spied, so only getCompatibility differs from the real echo descriptor.
   */
  private CsdBundle makeBundleWithVersionRange(
      String name, String min, String max) {
    CsdBundle bundle = spy(CsdTestUtils.getEchoServiceBundle());
    when(bundle.getName()).thenReturn(name);
    when(bundle.getGeneration()).thenReturn(1L);
    ServiceDescriptor desc = spy(bundle.getServiceDescriptor());
    when(bundle.getServiceDescriptor()).thenReturn(desc);

    CompatibilityDescriptor compat = mock(CompatibilityDescriptor.class);
    CompatibilityDescriptor.VersionRange verRange =
        mock(CompatibilityDescriptor.VersionRange.class);
    when(verRange.getMin()).thenReturn(min);
    when(verRange.getMax()).thenReturn(max);
    when(compat.getCdhVersion()).thenReturn(verRange);

    when(desc.getCompatibility()).thenReturn(compat);
    return bundle;
  }

  /**
   * A second bundle with the same name is rejected even though its version range differs.
   */
  @Test(expected = CsdException.class)
  public void testDoubleInstallSameName() throws CsdException {
    registry.install(makeBundleWithVersionRange("foo", "5", "5"));
    registry.install(makeBundleWithVersionRange("foo", "5.3.0", "6.0.0"));
  }

  /**
   * Bundles with different names install side by side. A min and max of "5" and "5" becomes
   * [5.0.0, 6.0.0), so a bare major version covers the whole major line, while "5.3.0" to "6.0.0"
   * becomes [5.3.0, 6.0.0).
   */
  @Test
  public void testDoubleInstall() throws CsdException {
    registry.install(makeBundleWithVersionRange("foo5-5", "5", "5"));
    registry.install(makeBundleWithVersionRange("foo53-6", "5.3.0", "6.0.0"));

    ArgumentCaptor<ServiceHandler> sh1 = ArgumentCaptor.forClass(ServiceHandler.class);
    // Captures the two handlers added to the handler registry, in install order.
    verify(shr, Mockito.times(2)).add(sh1.capture());
    assertEquals(Range.closedOpen(CdhReleases.of(5, 0, 0), CdhReleases.of(6, 0, 0)), sh1.getAllValues().get(0).getSupportedReleaseRange());
    assertEquals(Range.closedOpen(CdhReleases.of(5, 3, 0), CdhReleases.of(6, 0, 0)), sh1.getAllValues().get(1).getSupportedReleaseRange());
  }

  @Test(expected = CsdException.class)
  public void testUninstallNotInstalled() throws Exception {
    // Uninstalling a bundle that was never installed throws CsdException.
    registry.uninstall(echoBundle, false);
  }

  @Test
  public void testUninstallPlaceholderNeeded() throws Exception {
    registry.install(echoBundle);
    addEchoServiceToCluster();
    // Forced uninstall succeeds even with a live service and returns the removed handlers.
    Set<ServiceHandler> oldHandlers = registry.uninstall(echoBundle, true);
    assertTrue(oldHandlers.size() > 0);
    // After uninstall the display name falls back to the raw service type.
    assertEquals(echoBundle.getServiceType(),
        Humanize.humanizeServiceType(echoBundle.getServiceType()));
  }

  @Test(expected = CsdException.class)
  public void testUninstallNotForced() throws Exception {
    // Setup failures are rethrown unchecked so that only the uninstall below can satisfy the
    // expected CsdException.
    try {
      registry.install(echoBundle);
      addEchoServiceToCluster();
    } catch (CsdException e) {
      throw new RuntimeException(e);
    }
    // Unforced uninstall must fail because echoservice1 still uses the bundle.
    registry.uninstall(echoBundle, false);
  }

  /**
   * Mock bundle holding only a service definition; the name is also used as the service type, and
   * the version is "1".
   */
  private CsdBundle createCsdBundle(String name) {
    CsdBundle bundle = mock(CsdBundle.class, name);
    when(bundle.getName()).thenReturn(name);
    when(bundle.getServiceType()).thenReturn(name);
    when(bundle.getVersionString()).thenReturn(VersionString.of("1"));
    when(bundle.containsServiceDefinition()).thenReturn(true);
    when(bundle.containsServiceMonitoringDefinitions()).thenReturn(false);
    return bundle;
  }
  /**
   * Mock bundle holding only monitoring definitions, which initialize must skip.
   */
  private CsdBundle createMdlBundle(String name) {
    CsdBundle bundle = mock(CsdBundle.class, name);
    when(bundle.getName()).thenReturn(name);
    when(bundle.getServiceType()).thenReturn(name);
    when(bundle.getVersionString()).thenReturn(VersionString.of("1"));
    when(bundle.containsServiceDefinition()).thenReturn(false);
    when(bundle.containsServiceMonitoringDefinitions()).thenReturn(true);
    return bundle;
  }

  @Test
  public void testListener() throws Exception {
    registry.addListener(listener);
    Set<ServiceHandler> handlers = registry.install(echoBundle);
    for (ServiceHandler handler : handlers) {
      // Each handler made by the install is announced through installed(bundle, handler), and none
      // is reported as uninstalled yet.
      verify(listener).installed(echoBundle, handler);
      verify(listener, never()).uninstalled(handler);
    }
    handlers = registry.uninstall(echoBundle, false);
    for (ServiceHandler handler : handlers) {
      // Each handler returned by the uninstall is then announced through uninstalled.
      verify(listener).uninstalled(handler);
    }
  }

  @Test
  public void testGetAllInstalled() throws CsdException {
    registry.install(echoBundle);
    // With one bundle installed the registry lists exactly that bundle.
    Collection<CsdBundle> all = registry.getInstalledCsds();
    assertEquals(1, all.size());
    assertEquals(echoBundle, all.iterator().next());
  }

  @Test
  public void testFilterByLatestVersion() throws CsdException {
    // Only the latest version of the ECHO2 bundle gets installed; older versions are skipped.
    CsdBundle echo2_10 = CsdTestUtils.createBundle(CsdTestUtils.ECHO2_DIR);
    CsdBundle echo2_15 = CsdTestUtils.createBundle(CsdTestUtils.ECHO2_15_DIR);
    registry.initialize(Arrays.asList(echo2_10, echo2_15));
    // The two bundles have different names, so the older one can be checked as not installed by
    // name.
    assertFalse(registry.isInstalled(echo2_10.getName()));
    assertTrue(registry.isInstalled(echo2_15.getName()));
  }

  @Test
  public void testInitWithDatabase() throws CsdException {
    // We recreate the ConfigRegistry, to add the db config
    ConfigRegistry.destroy();
    // Create and then install a db service.
    CsdBundle bundle = CsdTestUtils.createBundle(CsdTestUtils.DB1_DIR);
    Set<ServiceHandler> handlers = registry.install(bundle);
    assertTrue(handlers.size() == 1);
    ConfigRegistry.getInstance().init();
    ConfigLocator locator = ConfigLocator.getConfigLocator("DB1", null);
    Collection<ParamSpec<?>> params =
        ConfigRegistry.getInstance().getConfigLocatorToDbParams().get(locator);
    // Sorted so the comparison doesn't depend on the order in which parameters were registered.
    List<String> templateNames = params
        .stream()
        .map(ParamSpec::getTemplateName)
        .sorted()
        .collect(Collectors.toList());
    assertEquals(ImmutableList.of(
        "echo_database_host",
        "echo_database_jdbcurl",
        "echo_database_name",
        "echo_database_password",
        "echo_database_port",
        "echo_database_type",
        "echo_database_username"
    ), templateNames);

    // Install also registers a host command named Db1DbConnectionTestCommand, a database
    // connection test command bound to the same locator.
    HostCommandHandler<? extends CmdArgs> cmd = hostHandler
        .getCommandContainer().getCommand("Db1DbConnectionTestCommand");
    assertEquals(CommandEventCode.EV_TEST_DB_CONNECTION, cmd.getCommandEventCode());
    assertTrue(cmd instanceof AbstractDbConnectionTestCommand);
    assertEquals(locator, ((AbstractDbConnectionTestCommand)cmd).getConfigLocator());
  }

  @Test
  public void testCheckPlatformCompatibility() throws CsdException {
    CmfEntityManager em = mock(CmfEntityManager.class);
    // Restubbed for this test so the registry gets a mock entity manager instead of a real one.
    when(cmfFactory.create(CmfEntityManager.class)).thenReturn(em);

    CsdBundle bundle = createCsdBundle("foo");

    when(bundle.getPlatform()).thenReturn(null);
    // No platform or DC platform on DC CDP is OK
    when(cmGlobalEnv.getCdpEnv()).thenReturn(ScmParams.CdpEnv.DATA_CENTER);
    registry.checkPlatformCompatibility(bundle);

    when(bundle.getPlatform()).thenReturn(CompatibilityDescriptor.PlatformType.DATA_CENTER);
    registry.checkPlatformCompatibility(bundle);

    // Public cloud CSD not installable on DC CDP
    when(bundle.getPlatform()).thenReturn(CompatibilityDescriptor.PlatformType.PUBLIC_CLOUD);
    // try, fail and catch let the test continue with more cases after an expected exception.
    try {
      registry.checkPlatformCompatibility(bundle);
      fail("CsdException expected");
    } catch (CsdException ignored) {}

    // Public cloud CSD OK on PC CDP
    when(cmGlobalEnv.getCdpEnv()).thenReturn(ScmParams.CdpEnv.PUBLIC_CLOUD);
    when(bundle.getPlatform()).thenReturn(CompatibilityDescriptor.PlatformType.PUBLIC_CLOUD);
    registry.checkPlatformCompatibility(bundle);

    // DC CSD not installable on PC CDP
    when(bundle.getPlatform()).thenReturn(CompatibilityDescriptor.PlatformType.DATA_CENTER);
    // A data center bundle must be rejected once the environment is public cloud.
    try {
      registry.checkPlatformCompatibility(bundle);
      fail("CsdException expected");
    } catch (CsdException ignored) {}
  }
}
