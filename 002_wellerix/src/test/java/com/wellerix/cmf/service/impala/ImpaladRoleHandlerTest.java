/*
 * Tests several parts of the Impala daemon role handler against mocked model objects. The memory
 * tests stub a service, role and host, then check the consumption computed by the memory-limit
 * parameter. Other tests cover the check that spots specialization flags in free-form text, and
 * the telemetry publisher directory that is added only when the management service has such a
 * role. A mocked entity manager is installed as the current one before each test, so any service
 * lookups made by the code under test reach the stubs set up here.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.DirectoryResource;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

/**
 * Tests for the {@link ImpaladRoleHandler}.
 *
 */
public class ImpaladRoleHandlerTest extends MockBaseTest {

  /**
   * The memory-limit parameter whose getConsumption is what the memory tests check.
   */
  private static final MemoryParamSpec PS = ImpalaParams.IMPALAD_MEMORY_LIMIT;

  /**
   * Shared by every test; the stubs on it decide what service lookups return.
   */
  private final CmfEntityManager em = Mockito.mock(CmfEntityManager.class);

  @Override @Before
  public void setupEM() {
    // Installs the mock as the current entity manager, so lookups such as findServiceByName and
    // findServicesByType return the stubs below.
    CmfEntityManager.setCurrentCmfEntityManager(em);
  }

  @Override @After
  public void clearEM() {
    // Resets the current entity manager so that the mock does not leak into later tests.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  /**
   * Helper method to run a memory consumption test.
   *
   * @param expected The expected memory consumption
   * @param memoryLimit The impala memory limit config or null for unset
   * @param totalPhysMemBytes The total physical memory reported by the
   *     mocked host, or null if unknown
   * @param hasYarnDependency If true, configure a YARN service for resource
   *     management
   */
  private void runMemoryConsumptionTest(Long expected,
                                        Long memoryLimit,
                                        Long totalPhysMemBytes,
                                        boolean hasYarnDependency) {
    DbService s = Mockito.mock(DbService.class);
    DbRole r = Mockito.mock(DbRole.class);
    DbHost h = Mockito.mock(DbHost.class);

    // A null release is returned for the service version.
    Mockito.when(s.getServiceVersion()).thenReturn(Release.NULL);
    // A null here stands for a host whose physical memory is not known.
    Mockito.when(h.getTotalPhysMemBytes()).thenReturn(totalPhysMemBytes);
    Mockito.when(r.getService()).thenReturn(s);
    Mockito.when(r.getHost()).thenReturn(h);


    ImmutableMap.Builder<String, String> b = ImmutableMap.builder();

    if (memoryLimit != null) {
      // The limit is stored in its config file string form, the same as any other role setting.
      b.put(PS.getTemplateName(), PS.toConfigFileString(memoryLimit));
    }

    if (hasYarnDependency) {
      DbService yarn = Mockito.mock(DbService.class);
      Mockito.when(yarn.getName()).thenReturn("yarn");
      // The lookup is stubbed so that the YARN name placed in the role's config resolves to this
      // mock service.
      Mockito.when(em.findServiceByName(yarn.getName())).thenReturn(yarn);
      b.put(ImpalaParams.YARN_FOR_RM.getTemplateName(), yarn.getName());
    }

    Mockito.when(r.getConfigsMap()).thenReturn(b.build());

    try {
      // getConsumption declares ParamParseException, and Guava's Throwables.propagate rethrows it
      // unchecked so that the test still fails.
      Assert.assertEquals(expected, PS.getConsumption(r));
    } catch (ParamParseException e) {
      Throwables.propagate(e);
    }
  }

  @Test
  public void testGetMemoryConsumptionUnconfiguredNoHost() {
    // With no limit and no host memory figure, the expected value is 209715200 bytes, which is 200
    // × 1024 × 1024.
    runMemoryConsumptionTest(209715200L, null, null, false);
  }

  @Test
  public void testGetMemoryConsumptionConfiguredNoLimitNoHost() {
    // A limit of -1 with unknown host memory gives the same 200 MiB figure as leaving the limit
    // unset.
    runMemoryConsumptionTest(209715200L, -1L, null, false);
  }

  @Test
  public void testGetMemoryConsumptionConfiguredNoHost() {
    // A set limit is used as given when host memory is unknown.
    runMemoryConsumptionTest(12345L, 12345L, null, false);
  }

  @Test
  public void testGetMemoryConsumptionUnconfigured() {
    // Worked example: with no limit and 12345 bytes of host memory, the expected value is 9876,
    // which is 0.8 × 12345.
    runMemoryConsumptionTest(9876L, null, 12345L, false);
  }

  @Test
  public void testGetMemoryConsumptionConfiguredNoLimit() {
    // A limit of -1 gives the full physical memory, 12345 bytes.
    runMemoryConsumptionTest(12345L, -1L, 12345L, false);
  }

  @Test
  public void testGetMemoryConsumptionConfigured() {
    // A set limit of 23456 wins even though it is larger than the host's 12345 bytes.
    runMemoryConsumptionTest(23456L, 23456L, 12345L, false);
  }

  @Test
  public void testGetMemoryConsumptionYarnDependency() {
    // With a YARN dependency the consumption is expected to be null.
    runMemoryConsumptionTest(null, null, null, true);
  }

  @Test
  public void testSafetyValveValidatorFunc() {
    // Verify that our "blocked config" detection routine works as we expect. The
    // detection is a heuristic for "looks like specialization directives".

    ImpaladRoleHandler.SpecializationSafetyValveDetectionFunc f =
      new ImpaladRoleHandler.SpecializationSafetyValveDetectionFunc();

    // Empty text and plain text are not flagged.
    Assert.assertFalse(f.detect(null, ""));
    Assert.assertFalse(f.detect(null, "nothing to see here"));
    Assert.assertTrue(f.detect(null, "-is_executor=false"));
    Assert.assertTrue(f.detect(null, "-is_coordinator=false"));
    // A flag is still detected when it sits between other options in the text.
    Assert.assertTrue(f.detect(null, "-stuff -is_coordinator=false -bar"));
  }

  /*
   * Exercise updateResourcesForTelemetryPublisher with and without a telemetry
   * publisher role in the management service.
   */
  private void runUpdateResources(boolean tpPresent) {
    DbService mgmt = Mockito.mock(DbService.class);
    // Without this stub the mock service returns null for the telemetry publisher lookup, which is
    // the case where no publisher role exists.
    if (tpPresent) {
      DbRole tp = Mockito.mock(DbRole.class);
      Mockito.when(mgmt.getSingleRoleWithType(MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name()))
        .thenReturn(tp);
    }

    Mockito.when(em.findServicesByType("MGMT"))
      .thenReturn(ImmutableList.of(mgmt));

    // Uses the registered IMPALA handler for this release, rather than building one by hand.
    ImpaladRoleHandler rh = (ImpaladRoleHandler) shr.get("IMPALA", CdhReleases.CDH7_0_0)
      .getRoleHandler(ImpalaServiceHandler.RoleNames.IMPALAD.name());

    Map<String, Object> configData = ImmutableMap.<String, Object>of(
        ImpalaParams.IMPALAD_LOG_DIR.getTemplateName(), "/impalad/log/dir",
        ImpalaParams.IMPALA_PROCESS_USER_NAME.getTemplateName(), "foo",
        ImpalaParams.IMPALA_PROCESS_GROUP_NAME.getTemplateName(), "bar"
    );

    // A mocked list records every call, so the test can check exactly what the handler added.
    List<ResourceUnion> l = Mockito.mock(List.class);

    rh.updateResourcesForTelemetryPublisher(l, configData);

    if (tpPresent) {
      ArgumentCaptor<ResourceUnion> captor = ArgumentCaptor.forClass(ResourceUnion.class);

      // verify expects exactly one add, and its argument is captured.
      Mockito.verify(l).add(captor.capture());

      DirectoryResource dir = captor.getValue().getDirectory();

      // The profiles directory is placed under the daemon's log directory.
      Assert.assertEquals("/impalad/log/dir/profiles", dir.getPath());
      Assert.assertEquals("foo", dir.getUser());
      Assert.assertEquals("bar", dir.getGroup());
      // 0755 is an octal literal, meaning rwxr-xr-x.
      Assert.assertEquals(0755, dir.getMode().intValue());
    }

    // With no publisher role, this asserts that the list was never touched. With one, it asserts
    // that the single add was the only call.
    Mockito.verifyNoMoreInteractions(l);

  }


  @Test
  public void testUpdateResourcesWithNoTP() {
    runUpdateResources(false);
  }

  @Test
  public void testUpdateResourcesWithTP() {
    runUpdateResources(true);
  }
}
