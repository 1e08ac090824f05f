/*
 * Runs the Ozone credentials command work against a small persisted cluster inside a rolled-back
 * transaction. Each test builds the cluster, then setupCmdWork swaps the shared provider field for
 * a spy whose handler registry yields mocks reporting Ozone security as enabled. The command
 * context must be built after that swap, since it reads the field. With a Hive metastore role the
 * work must not fail; without Hive it must return FAILURE.
 */
package com.wellerix.cmf.command;

import static com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes.RoleTypes.OZONE_SECURITY_ENABLED;
import static com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes.RoleTypes.OZONE_SERVICE_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.csd.components.DynamicDaemonRoleHandler;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.ozone.GetOzoneCredentialsCmdWork;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Sets;

import org.junit.Test;

/**
 * Unit tests for {@link GetOzoneCredentialsCmdWork}
 */
public class GetOzoneCredentialsCmdWorkTest extends BaseTest {
  @Test
  public void doWorkSuccess() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Passing true adds the Hive service and its metastore role, the only difference from the
        // failure test.
        setupCluster(em, true);

        DbRole om = em.findRoleByName("om1");

        try {
          // Kept so the shared provider field, which setupCmdWork replaces with a spy, can be put
          // back once the assertions pass.
          ServiceDataProvider realSdp = sdp;

          GetOzoneCredentialsCmdWork work = setupCmdWork(om);
          DbCommand cmd = CommandUtils.createCommand("getOzoneCredentials");
          CmdWorkCtx cmdWorkCtx = spy(CmdWorkCtx.of(cmd, sdp, em));

          WorkOutput output = work.doWork(cmdWorkCtx);

          // Success is judged loosely: the command must still be active and the output may be of
          // any type except FAILURE.
          assertTrue(cmd.isActive());
          assertNotEquals(WorkOutputType.FAILURE, output.getType());

          sdp = realSdp;
        } catch (ParamParseException e) {
          fail();
        }
      }
    });
  }

  @Test
  public void doWorkFailureNoHive() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // No Hive service is created here, so the cluster holds only the Ozone service and its
        // manager role.
        setupCluster(em, false);

        DbRole om = em.findRoleByName("om1");

        try {
          ServiceDataProvider realSdp = sdp;

          GetOzoneCredentialsCmdWork work = setupCmdWork(om);
          DbCommand cmd = CommandUtils.createCommand("getOzoneCredentials");
          CmdWorkCtx cmdWorkCtx = spy(CmdWorkCtx.of(cmd, sdp, em));

          WorkOutput output = work.doWork(cmdWorkCtx);

          assertEquals(WorkOutputType.FAILURE, output.getType());

          sdp = realSdp;
        } catch (ParamParseException e) {
          fail();
        }
      }
    });
  }

  /**
   * Spies the provider field and the work, then stubs the registry so any service resolves to a
   * mocked service handler and any role to a mocked role handler; that handler's config spec
   * answers true for OZONE_SECURITY_ENABLED and "ozone1" for OZONE_SERVICE_ID for every role. The
   * work targets the given role's id and the bucket name "bucket".
   */
  private GetOzoneCredentialsCmdWork setupCmdWork(DbRole role) throws ParamParseException {
    // The field must be a spy before doReturn can stub getServiceHandlerRegistry on it.
    sdp = spy(sdp);
    GetOzoneCredentialsCmdWork work = spy(new GetOzoneCredentialsCmdWork(role.getId(), "bucket"));

    ServiceHandlerRegistry shr = spy(sdp.getServiceHandlerRegistry());
    // doReturn is used instead of when so the real method on the spy is not invoked while
    // stubbing.
    doReturn(shr).when(sdp).getServiceHandlerRegistry();

    DynamicServiceHandler sh = mock(DynamicServiceHandler.class);
    doReturn(sh).when(shr).get(any(DbService.class));

    DynamicDaemonRoleHandler rh = mock(DynamicDaemonRoleHandler.class);
    doReturn(rh).when(shr).getRoleHandler(any(DbRole.class));

    ConfigSpec spec = mock(ConfigSpec.class);
    doReturn(spec).when(sh).getConfigSpec();

    ParamSpec<Boolean> securityEnabled = mock(ParamSpec.class);
    doReturn(securityEnabled).when(spec).getParam(OZONE_SECURITY_ENABLED);
    doReturn(true).when(securityEnabled).extract(any(DbRole.class));

    ParamSpec<String> serviceId = mock(ParamSpec.class);
    doReturn(serviceId).when(spec).getParam(OZONE_SERVICE_ID);
    doReturn("ozone1").when(serviceId).extract(any(DbRole.class));

    return work;
  }

  /**
   * Persists a cluster on the latest release with one host, an Ozone service and an OZONE_MANAGER
   * role named om1 that the tests look up by name; with includeHive it adds a Hive service whose
   * role config group holds a HIVEMETASTORE role on the same host.
   */
  private void setupCluster(CmfEntityManager cmfEM, boolean includeHive) {
    // Create cluster
    DbCluster cluster = new DbCluster("cluster 1", CdhReleases.LATEST_CDH_RELEASE);
    cmfEM.getEntityManager().persist(cluster);

    // Create host
    DbHost host = new DbHost("host1", "host1", "0.0.0.0", "/foo");
    DbConfigContainer config =
        cmfEM.findConfigContainerByType(Enums.ConfigContainerType.ALL_HOSTS);
    host.setConfigContainer(config);
    cmfEM.getEntityManager().persist(host);

    // Create Ozone service
    DbService ozone = new DbService(cluster, "ozone1", "OZONE");
    cmfEM.getEntityManager().persist(ozone);

    DbRoleConfigGroup rcg = new DbRoleConfigGroup("OZONE_MANAGER", "omRgc");
    rcg.setService(ozone);
    cmfEM.getEntityManager().persist(rcg);

    DbRole om = new DbRole("om1", "OZONE_MANAGER");
    host.addRole(om);
    rcg.addRole(om);
    cmfEM.getEntityManager().persist(om);

    if (includeHive) {
      DbService hive = new DbService(cluster, "hive1", "HIVE");

      DbRoleConfigGroup rcg2 = new DbRoleConfigGroup(HiveServiceHandler.RoleNames.HIVEMETASTORE.name(), "hmsRgc");
      rcg2.setService(hive);
      // The group is linked to the Hive service from both sides before any of the three entities
      // is persisted.
      hive.setRoleConfigGroups(Sets.newHashSet(rcg2));

      DbRole hms =
          new DbRole("hms1", HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
      host.addRole(hms);
      rcg2.addRole(hms);

      cmfEM.getEntityManager().persist(hive);
      cmfEM.getEntityManager().persist(rcg2);
      cmfEM.getEntityManager().persist(hms);
    }
  }
}
