/*
 * These tests check that a CommandSummary built from nested ProgressSummary trees serializes to
 * JSON through CommandObjectMapper. The JSON must carry process program, arguments and
 * stdout/stderr tails from both process and client-config status. The fields form a small
 * in-memory model of cluster, service, role, host, process and client config, with spies and mocks
 * supplying status values. before() wires the model together and links the commands as parent, cmd
 * and two children. Each command from makeCommand gets its own mocked CommandHandler in the
 * registry mock, which returns a display name and a context of the service and host. The last test
 * serializes a summary whose command has no handler.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.ProgressSummary.State;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbClientConfigHeartbeat;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ClientConfigStatus;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CommandSummaryTest {
  /**
   * Seed for the command IDs handed out by makeCommand.
   */
  private static long cmdIdSeed = 111;
  private AppContextTestUtil util = new AppContextTestUtil();

  private DbCluster cluster = new DbCluster("c", CdhReleases.of(1L, 0L, 0L));
  private DbService svc = new DbService(cluster, "s", "SVC_TYPE");
  private DbClientConfig cc = new DbClientConfig("application/zip",
      "cluster-clientconfig.zip", "configArchive".getBytes());
  /**
   * Role and process are spies so single getters can be stubbed while the rest of their methods
   * run real code.
   */
  private DbRole role = spy(new DbRole("r", "ROLE_TYPE"));
  private DbHost host = new DbHost("hostId", "name", "1.2.3.4", "/rack");
  private DbProcess proc = spy(new DbProcess("delete all"));
  private ProcessStatus ps = mock(ProcessStatus.class);
  private ClientConfigStatus cs = mock(ClientConfigStatus.class);
  private ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
  private CmfEntityManager em = mock(CmfEntityManager.class);
  private OperationsManager opsMgr = mock(OperationsManager.class);
  private CurrentUserManager userMgr = mock(CurrentUserManager.class);

  /**
   * Field initializers run in declaration order, so these calls see role, em and shr already set.
   * Moving them above those fields would hand makeCommand nulls.
   */
  private DbCommand cmd = makeCommand("CMD_NAME");
  private DbCommand parentCmd = makeCommand("CMD_NAME_PARENT");
  private DbCommand childCmd1 = makeCommand("CMD_NAME_CHILD1");
  private DbCommand childCmd2 = makeCommand("CMD_NAME_CHILD2");
  private DbCommand ccCmd = makeCommand("CMD_NAME_CC");
  private CommandObjectMapper om = new CommandObjectMapper();

  private DbCommand makeCommand(String name) {
    DbCommand cmd = CommandUtils.createCommand(role, name);
    cmd.setId(cmdIdSeed++);
    cmd.setActive(true);
    CommandHandler cmdHandler = mock(CommandHandler.class);
    when(cmdHandler.getName()).thenReturn(name + " dislay name");
    List<? extends TypedDbBase> context = Lists.newArrayList(svc, host);
    // getContext is stubbed only for this em and this cmd. Calls with any other arguments get
    // Mockito defaults.
    doReturn(context).when(cmdHandler).getContext(em, cmd);
    // The registry is stubbed per command, so each command resolves to its own handler and display
    // name.
    when(shr.getCommandHandler(cmd)).thenReturn(cmdHandler);
    return cmd;
  }

  @Before
  public void before() {
    util.before();
    util.addFeatureManager();
    cluster.setId(1L);
    cluster.addHost(host);
    svc.setId(2L);
    svc.addRole(role);

    // The tails are the strings that the JSON assertions search for later.
    doReturn("stderr").when(ps).getStderrTail();
    doReturn("stdout").when(ps).getStdoutTail();
    doReturn("stderr").when(cs).getStderrTail();
    doReturn("stdout").when(cs).getStdoutTail();
    // doReturn stubs spies without calling the real getter during stubbing, which when(...) would
    // do.
    doReturn(ps).when(proc).getProcessStatus();
    doReturn(222L).when(proc).getId();
    doReturn("rm").when(proc).getProgram();
    doReturn("-rf").when(proc).getArguments();

    role.setId(3L);
    host.addRole(role);
    doReturn("role display name").when(role).getDisplayName();
    role.addProcess(proc);

    host.setId(4L);

    // The client config is deployed on the host, and the host's heartbeat for it reports cs, so a
    // summary with the client config as context carries cs's tails.
    cc.setId(5L);
    cc.addHost(host);
    DbClientConfigHeartbeat ccHeartbeat = mock(DbClientConfigHeartbeat.class);
    doReturn(cs).when(ccHeartbeat).getStatus();
    cc.setClientConfigHeartbeat(host, ccHeartbeat);

    // This builds the tree parentCmd, then cmd, then childCmd1 and childCmd2. ccCmd stays
    // unattached.
    parentCmd.addChild(cmd);
    cmd.addChild(childCmd1);
    cmd.addChild(childCmd2);
  }

  @Test
  public void testNested() throws JsonProcessingException {
    // The tree is ps (parallel, parentCmd, host context) with children child1 and child2, plus a
    // second top-level summary ps2. Child1 ignores errors, holds childCmd1 with role and proc
    // context, and has one NOT_RUN grandchild. Child2 holds cmd with service context.
    ProgressSummary ps = new ProgressSummary();
    ps.setState(State.RUNNING);
    ps.setDescription("hello world");
    ps.setOutcome("oops");
    ps.addCommand(parentCmd, shr, opsMgr, userMgr, em);
    ps.addContext(host);

    ProgressSummary child1 = new ProgressSummary();
    child1.setState(State.RUNNING);
    child1.setDescription("foo1");
    child1.setIgnoreError(true);
    child1.addCommand(childCmd1, shr, opsMgr, userMgr, em);
    child1.addContext(role);
    child1.addContext(proc);

    ProgressSummary child2 = new ProgressSummary();
    child2.setState(State.RUNNING);
    child2.setDescription("foo2");
    child2.addCommand(cmd, shr, opsMgr, userMgr, em);
    child2.addContext(svc);

    ProgressSummary grandchild = new ProgressSummary();
    grandchild.setState(State.NOT_RUN);
    grandchild.setDescription("bar");

    child1.getChildren().add(grandchild);
    ps.setParallel(true);
    ps.getChildren().add(child1);
    ps.getChildren().add(child2);

    assertEquals(1, child1.getChildren().size());
    assertEquals(2, ps.getChildren().size());

    ProgressSummary ps2 = new ProgressSummary();
    ps2.setState(State.NOT_RUN);
    ps2.setDescription("not yet");
    CommandSummary summary =
        new CommandSummary(shr, opsMgr, userMgr, em, cmd,
            Lists.newArrayList(ps, ps2), false);
    String json = om.getMapper().writeValueAsString(summary);

    // These strings exist only on the stubbed proc and its status, so finding them shows that
    // process details reached the serialized output.
    assertTrue(json.contains(proc.getProgram()));
    assertTrue(json.contains(proc.getArguments()));
    // this.ps is needed because the local ProgressSummary named ps shadows the ProcessStatus
    // field.
    assertTrue(json.contains(this.ps.getStderrTail()));
    assertTrue(json.contains(this.ps.getStdoutTail()));

    ProgressSummary ccps = new ProgressSummary();
    ccps.setState(State.RUNNING);
    ccps.setDescription("hello world");
    ccps.setOutcome("hi");
    ccps.addCommand(ccCmd, shr, opsMgr, userMgr, em);
    ccps.addContext(cc);
    // ccjson below is serialized from this client-config summary, not from the earlier one.
    summary = new CommandSummary(shr, opsMgr, userMgr, em, ccCmd,
        Lists.newArrayList(ccps), false);
    String ccjson = om.getMapper().writeValueAsString(summary);

    // Only the client config carries the cs heartbeat status, so these tails must come through the
    // cc context.
    assertTrue(ccjson.contains(cs.getStderrTail()));
    assertTrue(ccjson.contains(cs.getStdoutTail()));
  }

  @Test
  public void testCommandNoHandler() throws JsonProcessingException {
    // This overrides the handler stubbed in makeCommand. The test passes as long as serialization
    // does not throw, and it makes no assertions.
    when(shr.getCommandHandler(cmd)).thenReturn(null);
    CommandSummary summary =
        new CommandSummary(shr, opsMgr, userMgr, em, cmd,
            Lists.newArrayList(), false);
    om.getMapper().writeValueAsString(summary);
  }
}
