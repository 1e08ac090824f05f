/*
 * Checks that ProgressSummary trees can be built and serialized to JSON by CommandObjectMapper
 * without throwing. The fields build a fixture graph of cluster, service, spied role, host,
 * process and client config, and before() links those objects together and gives each an id.
 * makeCommand registers a mocked CommandHandler for each command on the mocked
 * ServiceHandlerRegistry, with the service and host as its context. Each test fills in summaries
 * with state, text, contexts, commands and children, then serializes them. The tests assert
 * nothing about the JSON output; they fail only if serialization throws or a child count is wrong.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ProgressSummaryTest {
  /**
   * Static, so it keeps counting across the fresh test instances JUnit creates. Each command gets
   * a distinct id: 123 and 124 for the first instance, then 125 and 126 for the next.
   */
  private static long cmdIdSeed = 123L;

  private AppContextTestUtil util = new AppContextTestUtil();

  private ServiceHandlerRegistry shr = Mockito.mock(ServiceHandlerRegistry.class);
  private CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
  private CurrentUserManager userMgr = Mockito.mock(CurrentUserManager.class);
  private OperationsManager opsMgr = Mockito.mock(OperationsManager.class);

  private DbCluster cluster = new DbCluster("c", CdhReleases.of(1, 0, 0));
  private DbService svc = new DbService(cluster, "s", "SVC_TYPE");
  private DbRole role = Mockito.spy(new DbRole("r", "ROLE_TYPE"));
  private DbHost host = new DbHost("hostId", "name", "1.2.3.4", "/rack");
  private DbProcess proc = new DbProcess("rm -rf");
  private DbClientConfig cc = new DbClientConfig(
      "application/zip", "cluster-clientconfig.zip", "configArchive".getBytes());
  /**
   * Field initializers run in declaration order. Role, svc, host, em and shr must therefore be
   * declared above these lines, because makeCommand reads them.
   */
  private DbCommand cmd = makeCommand("CMD_NAME");
  private DbCommand ccCmd = makeCommand("CMD_NAME_CC");
  private CommandObjectMapper om = new CommandObjectMapper();

  /**
   * Creates an active command for the spied role and wires it into the mocks.
   * shr.getCommandHandler returns a handler whose getName and getContext are stubbed for this
   * exact em and command.
   */
  private DbCommand makeCommand(String name) {
    DbCommand cmd = CommandUtils.createCommand(role, name);
    cmd.setId(cmdIdSeed++);
    cmd.setActive(true);
    CommandHandler cmdHandler = Mockito.mock(CommandHandler.class);
    Mockito.when(cmdHandler.getName()).thenReturn(name + " dislay name");
    // The casts give both elements one static type, so the generic list can be inferred and
    // assigned to the wildcard type.
    List<? extends TypedDbBase> context = Lists.newArrayList((Maintainable)svc, (Maintainable)host);
    // Uses doReturn because thenReturn cannot accept a value typed as a wildcard list.
    Mockito.doReturn(context)
        .when(cmdHandler).getContext(em, cmd);
    Mockito.when(shr.getCommandHandler(cmd)).thenReturn(cmdHandler);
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
    role.setId(3L);
    host.addRole(role);
    // The role is a Mockito spy, so doReturn stubs getDisplayName without first calling the real
    // method.
    Mockito.doReturn("role display name").when(role).getDisplayName();
    role.addProcess(proc);
    host.setId(4L);
    proc.setId(5L);
  }

  @Test
  public void testSimple() throws JsonProcessingException {
    // Success here only means writeValueAsString completed; the returned JSON is discarded.
    ProgressSummary ps = new ProgressSummary();
    ps.setState(ProgressSummary.State.RUNNING);
    ps.setDescription("hello world");
    ps.setOutcome("oops");
    ps.addContext(host);
    ps.addContext(svc);
    ps.addCommand(cmd, shr, opsMgr, userMgr, em);
    om.getMapper().writeValueAsString(ps);

    ProgressSummary ccps = new ProgressSummary();
    ccps.setState(ProgressSummary.State.RUNNING);
    ccps.setDescription("how are you");
    ccps.setOutcome("hi");
    // This summary's only context is the client config entity, so that context type is serialized
    // too.
    ccps.addContext(cc);
    ccps.addCommand(ccCmd, shr, opsMgr, userMgr, em);
    om.getMapper().writeValueAsString(ccps);
  }

  @Test
  public void testNested() throws JsonProcessingException {
    ProgressSummary ps = new ProgressSummary();
    ps.setState(ProgressSummary.State.RUNNING);
    ps.setDescription("hello world");
    ps.setOutcome("oops");
    ps.addContext(host);
    ProgressSummary child1 = new ProgressSummary();
    child1.setState(ProgressSummary.State.RUNNING);
    child1.setDescription("foo1");
    // Only child1 sets ignoreError, so the flag appears in the output next to a sibling that
    // leaves it unset.
    child1.setIgnoreError(true);
    child1.addContext(role);
    child1.addContext(proc);
    ProgressSummary child2 = new ProgressSummary();
    child2.setState(ProgressSummary.State.RUNNING);
    child2.setDescription("foo2");
    child2.addCommand(cmd, shr, opsMgr, userMgr, em);
    child2.addContext(svc);
    ProgressSummary grandchild = new ProgressSummary();
    grandchild.setState(ProgressSummary.State.NOT_RUN);
    grandchild.setDescription("bar");

    // The assertions below show that getChildren returns the summary's own list, so adding to it
    // changes the tree. The result is ps with two children, and child1 with one grandchild.
    child1.getChildren().add(grandchild);

    ps.setParallel(true);
    ps.getChildren().add(child1);
    ps.getChildren().add(child2);
    Assert.assertEquals(1, child1.getChildren().size());
    Assert.assertEquals(2, ps.getChildren().size());

    ProgressSummary ps2 = new ProgressSummary();
    ps2.setState(ProgressSummary.State.NOT_RUN);
    ps2.setDescription("not yet");

    // Serializes two root summaries in one list: the nested tree and a childless NOT_RUN summary.
    om.getMapper().writeValueAsString(Lists.newArrayList(ps, ps2));
  }
}
