/*
 * Tests which role handlers TelemetryPublisherPropagateUpdateListener asks to prepare
 * configuration after a role type or config change. Setup mocks three roles whose daemon handlers
 * declare refreshable config files: two with non-empty file lists, the "affected" set, and one
 * with an empty list. em.findAllRoles returns all three. Creating a role type and changing the
 * server port should reach every affected handler; updating an existing role type or changing the
 * poll period should reach none. The handler with no refreshable files is never asked in any case.
 */
package com.wellerix.cmf.service.mgmt;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TelemetryPublisherPropagateUpdateListenerTest extends MockBaseTest {

  private TelemetryPublisherPropagateUpdateListener listener;
  private Set<DaemonRoleHandler> affected;
  private DaemonRoleHandler unaffected;

  @Before
  public void setupTest() {
    listener = new TelemetryPublisherPropagateUpdateListener(sdp);

    DbRole r1 = mock(DbRole.class);
    DaemonRoleHandler rh1 = mock(DaemonRoleHandler.class);
    when(rh1.isDaemon()).thenReturn(true);
    when(rh1.getRefreshableConfigFiles()).thenReturn(
        ImmutableList.of("navigator.client.properties", "navigator.lineage.client.properties"));
    // The doReturn form ties each handler to one exact role mock, so getRoleHandler maps r1, r2
    // and r3 to distinct handlers.
    doReturn(rh1).when(shr).getRoleHandler(r1);

    DbRole r2 = mock(DbRole.class);
    DaemonRoleHandler rh2 = mock(DaemonRoleHandler.class);
    when(rh2.isDaemon()).thenReturn(true);
    when(rh2.getRefreshableConfigFiles()).thenReturn(
        ImmutableList.of("telepub.client.properties"));
    doReturn(rh2).when(shr).getRoleHandler(r2);

    DbRole r3 = mock(DbRole.class);
    unaffected = mock(DaemonRoleHandler.class);
    when(unaffected.isDaemon()).thenReturn(true);
    // An empty file list marks this handler as the control that no test expects to be called.
    when(unaffected.getRefreshableConfigFiles()).thenReturn(ImmutableList.<String>of());
    doReturn(unaffected).when(shr).getRoleHandler(r3);

    List<DbRole> roles = Lists.newArrayList(r1, r2, r3);

    when(em.findAllRoles()).thenReturn(roles);
    affected = ImmutableSet.of(rh1, rh2);
  }

  @Test
  public void testRoleTypeUpdate() {
    // Old and new are the same existing role, which the test treats as an update that should
    // trigger nothing.
    listener.onRoleTypeUpdate(em, new RoleChange(em.findAllRoles().get(0), em.findAllRoles().get(0)));
    for (DaemonRoleHandler rh : affected) {
      verify(rh, never()).prepareConfiguration(any(DbRole.class));
    }
    verify(unaffected, never()).prepareConfiguration(any(DbRole.class));
  }


  @Test
  public void testRoleTypeCreate() {
    // A null old role makes the change a creation, which should prepare every affected handler.
    listener.onRoleTypeUpdate(em, new RoleChange(null, em.findAllRoles().get(0)));
    for (DaemonRoleHandler rh : affected) {
      verify(rh).prepareConfiguration(any(DbRole.class));
    }
    verify(unaffected, never()).prepareConfiguration(any(DbRole.class));
  }

  @Test
  public void testConfigUpdate() {
    Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();
    // The port value 4500 only has to be a valid port; the test checks which handlers are called,
    // not the value.
    PortNumberParamSpec telemetryPubServerPort = MgmtParams.TELEMETRYPUBLISHER_SERVER_PORT;
    DbConfig portConfig = createDbConfig(telemetryPubServerPort, 4500L);

    configChanges.put(telemetryPubServerPort, new ConfigChange(telemetryPubServerPort, null, portConfig));
    listener.onConfigUpdate(em, configChanges);
    for (DaemonRoleHandler rh : affected) {
      verify(rh).prepareConfiguration(any(DbRole.class));
    }
    verify(unaffected, never()).prepareConfiguration(any(DbRole.class));
  }

  @Test
  public void testConfigUpdateNoServerPort() {
    Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();
    // The poll period is a different parameter than the server port, and changing it should reach
    // no handler.
    NumericParamSpec telemetryPubPollPeriod = MgmtParams.TELEMETRYPUBLISHER_POLL_PERIOD;
    DbConfig portConfig = createDbConfig(telemetryPubPollPeriod, 4500L);

    configChanges.put(telemetryPubPollPeriod, new ConfigChange(telemetryPubPollPeriod, null, portConfig));
    listener.onConfigUpdate(em, configChanges);
    for (DaemonRoleHandler rh : affected) {
      verify(rh, never()).prepareConfiguration(any(DbRole.class));
    }
    verify(unaffected, never()).prepareConfiguration(any(DbRole.class));
  }

  /**
   * Each mock config is given its own service and role config group mocks, the parameter's
   * template name as its attribute, and the config-file text of the value.
   */
  private <T> DbConfig createDbConfig(ParamSpec<T> ps, T value) {
    DbConfig cfg = mock(DbConfig.class);
    DbService svc = mock(DbService.class);
    when(cfg.getService()).thenReturn(svc);
    DbRoleConfigGroup grp = mock(DbRoleConfigGroup.class);
    when(cfg.getRoleConfigGroup()).thenReturn(grp);
    when(cfg.getAttr()).thenReturn(ps.getTemplateName());
    when(cfg.getValue()).thenReturn(ps.toConfigFileString(value));
    return cfg;
  }

}
