/*
 * Checks which config changes make the listener write the resource-management dirty flag for a
 * service through the operations manager, and with what value. Each test stubs the scope and
 * service of mocked config changes. It then passes a multimap of param spec to change into
 * onConfigUpdate, with a null first argument, and verifies setConfig on the mocked manager. A
 * resource-management or MapReduce param changed at role-config-group scope expects the flag set
 * to true. A service-scoped allocation-percentage change expects false. Bare mocked params with no
 * service expect no write.
 */
package com.wellerix.cmf.rman.components;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DirtyParametersListenerTest {

  @Mock
  private OperationsManager om;

  @Mock
  private ServiceHandlerRegistry shr;

  @Mock
  private ConfigChange cc;

  @Mock
  private DbService s;

  /**
   * Mockito creates the real listener, injects the om and shr mocks into it, and wraps it in a
   * spy.
   */
  @InjectMocks
  @Spy
  private DirtyParametersListener listener;

  /**
   * Verifications match this instance with eq, so the listener has to reach the flag through the
   * stubbed config spec, which returns this same object.
   */
  private BooleanParamSpec dirtyPS = ResourceManagementParams.dirty().build();

  @Before
  public void setup() {
    // Stubs the lookup chain registry, then service handler, then config spec, then DIRTY param,
    // so the listener can resolve dirtyPS for service s; for any other service the registry mock
    // returns null.
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    Mockito.when(shr.get(Mockito.eq(s))).thenReturn(sh);
    ConfigSpec cs = Mockito.mock(ConfigSpec.class);
    Mockito.when(sh.getConfigSpec()).thenReturn(cs);
    Mockito.when(cs.getParam(Mockito.eq(ResourceManagementParams.DIRTY)))
        .thenReturn(dirtyPS);
  }

  /**
   * Sends a single change for ps and expects no setConfig call that writes dirtyPS for service s,
   * whatever the boolean value.
   */
  private void assertNone(ParamSpec<?> ps) {
    Multimap<ParamSpec<?>, ConfigChange> ccs = ImmutableMultimap.<ParamSpec<?>, ConfigChange>of(
        ps, cc);
    listener.onConfigUpdate(null, ccs);
    Mockito.verify(om, Mockito.never())
        .setConfig(Mockito.any(CmfEntityManager.class),
            Mockito.eq(dirtyPS),
            Mockito.anyBoolean(), Mockito.eq(s),
            Mockito.any(DbRole.class),
            Mockito.any(DbRoleConfigGroup.class),
            Mockito.any(DbConfigContainer.class),
            Mockito.any(DbHost.class));
  }

  /**
   * Sends a single change for ps and expects exactly one setConfig call that writes dirtyPS with
   * the given value for service s; the role, group, container and host arguments are not pinned.
   */
  private void assertOnce(ParamSpec<?> ps, boolean dirty) {
    Multimap<ParamSpec<?>, ConfigChange> ccs = ImmutableMultimap.<ParamSpec<?>, ConfigChange>of(
        ps, cc);
    listener.onConfigUpdate(null, ccs);
    Mockito.verify(om)
        .setConfig(Mockito.any(CmfEntityManager.class),
            Mockito.eq(dirtyPS),
            Mockito.eq(dirty), Mockito.eq(s),
            Mockito.any(DbRole.class),
            Mockito.any(DbRoleConfigGroup.class),
            Mockito.any(DbConfigContainer.class),
            Mockito.any(DbHost.class));
  }

  @Test
  public void testNoChanges() {
    // Here just to check the setup
    listener.onConfigUpdate(null, ImmutableMultimap.<ParamSpec<?>, ConfigChange>of());
    Mockito.verify(om, Mockito.never())
        .setConfig(Mockito.any(CmfEntityManager.class),
            Mockito.eq(dirtyPS),
            Mockito.anyBoolean(), Mockito.eq(s),
            Mockito.any(DbRole.class),
            Mockito.any(DbRoleConfigGroup.class),
            Mockito.any(DbConfigContainer.class),
            Mockito.any(DbHost.class));
  }

  @Test
  public void testWrongParameters() {
    // Wrong scopes or parameters don't do anything
    Mockito.when(cc.getConfigScope())
        .thenReturn(Enums.ConfigScope.ROLE_CONFIG_GROUP);
    // cc.getService() is not stubbed here, so it returns null, and the param is a bare mock; the
    // update is expected to write nothing.
    assertNone(Mockito.mock(ParamSpec.class));
    Mockito.when(cc.getConfigScope())
        .thenReturn(Enums.ConfigScope.SERVICE);
    assertNone(Mockito.mock(ParamSpec.class));
  }

  @Test
  public void testDirtyServiceAgnostic() {
    Mockito.when(cc.getConfigScope())
        .thenReturn(Enums.ConfigScope.ROLE_CONFIG_GROUP);
    Mockito.when(cc.getService()).thenReturn(s);
    // A resource-management param changed at role-config-group scope is expected to mark the
    // service dirty.
    assertOnce(ResourceManagementParams.cpuShares().build(), true);
  }

  @Test
  public void testDirtyServiceSpecific() {
    Mockito.when(cc.getConfigScope())
        .thenReturn(Enums.ConfigScope.ROLE_CONFIG_GROUP);
    Mockito.when(cc.getService()).thenReturn(s);
    assertOnce(MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM, true);
  }

  @Test
  public void testClean() {
    Mockito.when(cc.getConfigScope())
        .thenReturn(Enums.ConfigScope.SERVICE);
    Mockito.when(cc.getService()).thenReturn(s);
    // A service-scoped change to the last allocation percentage is expected to clear the flag.
    assertOnce(ResourceManagementParams.lastAllocationPercentage().build(), false);
  }

  @Test
  public void testCleanWithRMParams() {
    ConfigChange cc1 = Mockito.mock(ConfigChange.class);
    Mockito.when(cc1.getConfigScope())
        .thenReturn(Enums.ConfigScope.SERVICE);
    Mockito.when(cc1.getService()).thenReturn(s);

    ConfigChange cc2 = Mockito.mock(ConfigChange.class);
    Mockito.when(cc2.getConfigScope())
        .thenReturn(Enums.ConfigScope.ROLE_CONFIG_GROUP);
    Mockito.when(cc2.getService()).thenReturn(s);

    // One clean and one dirty change in the same update. The verification below expects one write
    // of false, with every other argument null, including the entity manager that was passed in as
    // null.
    Multimap<ParamSpec<?>, ConfigChange> ccs =
        ImmutableMultimap.<ParamSpec<?>, ConfigChange>of(
          ResourceManagementParams.lastAllocationPercentage().build(), cc1,
          ResourceManagementParams.cpuShares().build(), cc2);

    listener.onConfigUpdate(null, ccs);
    Mockito.verify(om)
        .setConfig(null, dirtyPS, false, s, null, null, null, null);
  }
}
