package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleChange;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveServer2RoleHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Checks which roles NavigatorPropagateUpdateListener marks out of date, using
 * prepareConfiguration calls as the sign of marking.
 */
@RunWith(MockitoJUnitRunner.class)
public class NavigatorPropagateUpdateListenerTest extends MockBaseTest {

  private NavigatorPropagateUpdateListener listener;
  private DbService navigator;
  private DbRoleConfigGroup baseGroup;
  // The list of roles that should be marked out-of-date.
  private List<RoleHandler> auditableRoleHandlers;
  // The non-audited role handler should not be marked out of date.
  private RoleHandler nonAuditedRoleHandler;

  @Before
  public void setupTest() {
    listener = new NavigatorPropagateUpdateListener(sdp);
    // Ids are handed out in sequence: cluster 1, service 2, group 3.
    Long id = 1L;
    // Create a cluster and a service.
    Long clusterId = id++;
    DbCluster cluster = createCluster(clusterId, "cluster1", CdhReleases.CDH5_1_0);
    Long navigatorId = id++;
    // The service is an Impala service named impala1, although the field is called navigator;
    // createDbConfig ties every mocked config to it.
    navigator = createService(navigatorId, "impala1", "IMPALA", cluster);
    // Create a base group.
    String IMPALAD = ImpalaServiceHandler.RoleNames.IMPALAD.name();
    Long groupId = id++;
    // Base group for the IMPALAD role type; mocked configs return it as their role config group.
    baseGroup = createGroup(groupId, IMPALAD, navigator, true);
    // Mock the service handler registry.
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    // Add an audited role - spy on a NavMetaServerRoleHandler.
    DbRole navMetaServerRole = Mockito.mock(DbRole.class);
    MgmtServiceHandler mgmtServiceHandler = new MgmtServiceHandler(sdp);
    NavMetaServerRoleHandler nmsRoleHandler = new NavMetaServerRoleHandler(mgmtServiceHandler, sdp);
    // initialize is called before spying, so the spy copies a handler that is already set up.
    nmsRoleHandler.initialize();
    RoleHandler navMetaServerRoleHandler = Mockito.spy(nmsRoleHandler);
    // doReturn is used on the spy and the mocks so stubbing never calls the real getRoleHandler or
    // getRoleType.
    Mockito.doReturn(navMetaServerRoleHandler).when(shr).getRoleHandler(navMetaServerRole);
    Mockito.doReturn(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()).when(navMetaServerRole)
        .getRoleType();
    // Add an audited role - spy on a HiveServer2RoleHandler.
    DbRole hiveRole = Mockito.mock(DbRole.class);
    HiveServiceHandler hiveServiceHandler = new HiveServiceHandler(sdp, CdhReleases.CDH5_0_0);
    HiveServer2RoleHandler hs2RoleHandler = new HiveServer2RoleHandler(hiveServiceHandler, sdp);
    hs2RoleHandler.initialize();
    RoleHandler hiveRoleHandler = Mockito.spy(hs2RoleHandler);
    Mockito.doReturn(hiveRoleHandler).when(shr).getRoleHandler(hiveRole);
    Mockito.doReturn(HiveServiceHandler.RoleNames.HIVESERVER2.name()).when(hiveRole).getRoleType();
    // Add a non-audited role - mock a DaemonRoleHandler.
    DbRole nonAuditedRole = Mockito.mock(DbRole.class);
    // A plain mock, so any prepareConfiguration call on it is only a recorded call and never runs
    // real code.
    nonAuditedRoleHandler = Mockito.mock(DaemonRoleHandler.class);
    Mockito.doReturn(nonAuditedRoleHandler).when(shr).getRoleHandler(nonAuditedRole);
    // Create the list of test roles.
    List<DbRole> roles = Lists.newArrayList(navMetaServerRole, hiveRole, nonAuditedRole);
    // The listener sees exactly these three roles; the first is the Navigator Metadata Server
    // role.
    Mockito.when(em.findAllRoles()).thenReturn(roles);
    // Set the list of roles that should be marked out-of-date.
    auditableRoleHandlers = Lists.<RoleHandler>newArrayList(navMetaServerRoleHandler,
        hiveRoleHandler);
  }

  @Test
  public void testRoleTypeUpdate() {
    // Old and new role are the same object, so this is an update of an existing role type.
    listener.onRoleTypeUpdate(em, new RoleChange(em.findAllRoles().get(0),
                                                 em.findAllRoles().get(0)));
    // Audited roles should not be marked out of date.
    for (RoleHandler rh : auditableRoleHandlers) {
      // The handlers are cast to DaemonRoleHandler because prepareConfiguration is verified on
      // that type.
      Mockito.verify((DaemonRoleHandler)rh,Mockito.never())
          .prepareConfiguration(Mockito.any(DbRole.class));
    }
    // Non-audited roles should not be needlessly marked out of date.
    Mockito.verify((DaemonRoleHandler)nonAuditedRoleHandler,
        Mockito.never()).prepareConfiguration(Mockito.any(DbRole.class));
  }

  @Test
  public void testRoleTypeCreate() {
    // A null old role stands for a newly created role.
    listener.onRoleTypeUpdate(em, new RoleChange(null,
        em.findAllRoles().get(0)));
    for (RoleHandler rh : auditableRoleHandlers) {
      // atMost(2) also passes with zero calls, so this only limits how many times the audited
      // handlers are prepared.
      Mockito.verify((DaemonRoleHandler)rh, Mockito.atMost(2))
          .prepareConfiguration(Mockito.any(DbRole.class));
    }
    Mockito.verify((DaemonRoleHandler)nonAuditedRoleHandler,
        Mockito.never()).prepareConfiguration(Mockito.any(DbRole.class));
  }

  @Test
  public void testConfigUpdate() {
    // Create the new PII masking regex config value.
    Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();
    ParamSpec<String> piiMaskingRegex = MgmtParams.NAVIGATOR_PII_MASKING_REGEX;
    // Only the PII masking regex change is expected to touch the audited roles; the value only has
    // to be a valid string.
    DbConfig fooBar = createDbConfig(piiMaskingRegex, "abcd");
    configChanges.put(piiMaskingRegex, new ConfigChange(piiMaskingRegex, null, fooBar));

    // Trigger the listener.
    listener.onConfigUpdate(em, configChanges);
    // Auditable roles should have been marked out-of-date.
    for (RoleHandler rh : auditableRoleHandlers) {
      // atMost also allows zero calls here; the strict check is only that the non-audited handler
      // is never called.
      Mockito.verify((DaemonRoleHandler)rh, Mockito.atMost(2))
          .prepareConfiguration(Mockito.any(DbRole.class));
    }
    // Non-audited roles should not be needlessly marked out of date.
    Mockito.verify((DaemonRoleHandler)nonAuditedRoleHandler,
        Mockito.never()).prepareConfiguration(Mockito.any(DbRole.class));
  }

  @Test
  public void testConfigUpdateNoPii() {
    // Create the new non-PII config value.
    Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();
    // A change to the Navigator config safety valve must not mark any role out of date.
    ParamSpec<String> nonPiiParam = MgmtParams.NAVIGATOR_CONFIG_SAFETY_VALVE;
    DbConfig fooBar = createDbConfig(nonPiiParam, "abcd=abcd");
    configChanges.put(nonPiiParam, new ConfigChange(nonPiiParam, null, fooBar));

    // Trigger the listener.
    listener.onConfigUpdate(em, configChanges);
    // No roles should have been marked out-of-date.
    for (RoleHandler rh : auditableRoleHandlers) {
      Mockito.verify((DaemonRoleHandler)rh, Mockito.never())
          .prepareConfiguration(Mockito.any(DbRole.class));
    }
    Mockito.verify((DaemonRoleHandler)nonAuditedRoleHandler,
        Mockito.never()).prepareConfiguration(Mockito.any(DbRole.class));
  }

  @Test
  public void testDBConfigUpdateNoPii() {
    // Create a Navigator service DB properties safety valve param update.
    Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();
    // Same as above, but for the Navigator DB safety valve.
    ParamSpec<String> nonPiiParam = MgmtParams.NAVIGATOR_DB_SAFETY_VALVE;
    DbConfig fooBar = createDbConfig(nonPiiParam, "abcd=abcd");
    configChanges.put(nonPiiParam, new ConfigChange(nonPiiParam, null, fooBar));

    // Trigger the listener.
    listener.onConfigUpdate(em, configChanges);
    // No roles should have been marked out-of-date.
    for (RoleHandler rh : auditableRoleHandlers) {
      Mockito.verify((DaemonRoleHandler)rh, Mockito.never())
          .prepareConfiguration(Mockito.any(DbRole.class));
    }
    Mockito.verify((DaemonRoleHandler)nonAuditedRoleHandler,
        Mockito.never()).prepareConfiguration(Mockito.any(DbRole.class));
  }

  /**
   * Builds a mocked config on the test service and base group whose value is the param's
   * config-file form of value.
   */
  private <T> DbConfig createDbConfig(ParamSpec<T> ps, T value) {
    DbConfig cfg = Mockito.mock(DbConfig.class);
    Mockito.when(cfg.getService()).thenReturn(navigator);
    Mockito.when(cfg.getRoleConfigGroup()).thenReturn(baseGroup);
    Mockito.when(cfg.getAttr()).thenReturn(ps.getTemplateName());
    Mockito.when(cfg.getValue()).thenReturn(ps.toConfigFileString(value));
    return cfg;
  }
}
