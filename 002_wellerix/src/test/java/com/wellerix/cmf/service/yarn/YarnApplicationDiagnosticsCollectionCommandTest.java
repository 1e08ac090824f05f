/*
 * Checks that running the YARN application diagnostics collection command on a service produces
 * one process whose program and argument list match the release. setupMocks builds a mocked
 * cluster of four hosts and six YARN roles. It then stubs the role handler lookup, the work
 * context and the entity manager so the command can run without real persistence or configuration
 * generation. testCommand must call setupMocks first, since the stubs depend on the cluster,
 * service and role it creates. The two test methods differ only in the release passed in, which
 * decides the expected -use_cli value.
 */
package com.wellerix.cmf.service.yarn;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyListOf;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class YarnApplicationDiagnosticsCollectionCommandTest
    extends MockBaseTest {

  private DbCluster cluster;
  private DbService service;

  private DbRole role;

  @Mock
  private CmdWorkCtx ctx;

  /**
   * Builds the state for one test run: hosts 21 to 24 named h1 to h4, service yarn1, and roles
   * with ids 1 to 6. Only the ResourceManager on h1 is started, and it is kept in the role field
   * for the persistence stub below.
   */
  public void setupMocks(Release release) {
    cluster = createCluster(142L, "cluster1", release);

    DbHost host1 = createHost(21L, "h1", "h1", cluster);
    DbHost host2 = createHost(22L, "h2", "h2", cluster);
    DbHost host3 = createHost(23L, "h3", "h3", cluster);
    DbHost host4 = createHost(24L, "h4", "h4", cluster);

    service = createService(5L, "yarn1", "YARN", cluster);
    when(service.getDisplayName()).thenReturn("YARN 1");

    DbProcess daemonProcess = mock(DbProcess.class);
    when(daemonProcess.getUser()).thenReturn("yarn");
    when(daemonProcess.getGroup()).thenReturn("yarn");

    role = createRole(1L, YarnServiceHandler.RoleNames.RESOURCEMANAGER.name(), host1, service);
    startRole(role);
    createRole(2L, YarnServiceHandler.RoleNames.JOBHISTORY.name(), host2, service);
    createRole(3L, YarnServiceHandler.RoleNames.NODEMANAGER.name(), host2, service);
    createRole(4L, YarnServiceHandler.RoleNames.NODEMANAGER.name(), host3, service);
    createRole(5L, YarnServiceHandler.RoleNames.NODEMANAGER.name(), host1, service);
    createRole(6L, YarnServiceHandler.RoleNames.GATEWAY.name(), host4, service);

    // Each role handler lookup returns a spy of the handler the real method yields, with
    // generateConfiguration stubbed to return empty zip bytes for any role, map and transform
    // list, so no actual configuration is rendered.
    doAnswer(new Answer<RoleHandler>() {
      @Override
      public RoleHandler answer(InvocationOnMock invocation)
          throws Throwable {
        RoleHandler rh = spy((RoleHandler) invocation.callRealMethod());

        doReturn(ZipUtil.EMPTY_ZIP_FILE_BYTES).when(rh).generateConfiguration(
            any(DbRole.class),
                any(Map.class), anyListOf(ConfigFilesTransform.class));

        return rh;
      }
    }).when(shr).getRoleHandler(any(DbRole.class));

    when(ctx.getServiceDataProvider()).thenReturn(sdp);
    when(ctx.getCmfEM()).thenReturn(em);

    // Persisting a process stamps it with id 123 and binds it to the started ResourceManager role
    // and its host h1, so the process reads back with an id, role and host once persistEntity
    // returns.
    doAnswer(new Answer<Void>() {

      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        DbProcess proc = (DbProcess) invocation.getArguments()[0];
        proc.setId(123L);
        proc.setRole(role);
        proc.setHost(role.getHost());
        return null;
      }
    }).when(em).persistEntity((DbBase) any(DbProcess.class));

    // Commands likewise receive id 123 when persisted through persistCommand.
    doAnswer(new Answer<Void>() {

      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        DbCommand cmd = (DbCommand) invocation.getArguments()[0];
        cmd.setId(123L);
        return null;
      }
    }).when(em).persistCommand(any(DbCommand.class));

    // The service data provider hands out a real upload helper rather than a mock.
    DiagnosticsDataUploadHelper dduh = new DiagnosticsDataUploadHelper();
    when(sdp.getDiagnosticsDataUploadHelper()).thenReturn(dduh);
  }

  @Test
  public void testCommandCdh5() {
    testCommand(CdhReleases.CDH5_1_0);
  }

  @Test
  public void testCommandCdh7() {
    testCommand(CdhReleases.CDH7_0_2);
  }

  /**
   * The three application ids in the args are expected to come back joined with commas as a single
   * argument; none of the other constructor values appear in the asserted argument list.
   */
  public void testCommand(Release release) {
    setupMocks(release);
    YarnApplicationDiagnosticsCollectionCommand.YarnApplicationDiagnosticsCollectionCommandArgs args =
        new YarnApplicationDiagnosticsCollectionCommand.YarnApplicationDiagnosticsCollectionCommandArgs(
            Lists.newArrayList("randomId-1", "randomId-2", "randomId-3"),
            "test-ticket", "test-comment", true, "test-license-key");

    DbCommand command =
        operationsManager.executeServiceCmd(em, service,
            "YarnApplicationDiagnosticsCollection", args);

    // getOnlyElement fails unless the command created exactly one process. Its five arguments are
    // the subcommand, -use_cli with its flag, and -applicationIds with the joined ids.
    DbProcess p = Iterables.getOnlyElement(command.getProcesses());
    assertEquals(5, p.getArgumentsAsList().size());

    // CDH 7.0.2 and later expect -use_cli true; the CDH 5.1.0 run takes the else branch and
    // expects false.
    if (release.atLeast(CdhReleases.CDH7_0_2)) {
      Assert.assertArrayEquals(new String[]{"application-diagnostic-data",
              "-use_cli", "true",
              "-applicationIds",
      "randomId-1,randomId-2,randomId-3"},
      p.getArgumentsAsList().toArray());
    } else {
      Assert.assertArrayEquals(new String[]{"application-diagnostic-data",
              "-use_cli", "false",
              "-applicationIds",
              "randomId-1,randomId-2,randomId-3"},
          p.getArgumentsAsList().toArray());
    }
    // The program path is the same for both releases.
    assertEquals("yarn/yarn.sh", p.getProgram());
  }
}
