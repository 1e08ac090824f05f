/*
 * Unit tests of DeployServiceClientConfigsCommand with every collaborator mocked: a service, three
 * roles on three hosts with their own gateway role handler mocks, commissioned hosts with empty
 * heartbeats, and entity managers whose SCM provider returns an SCM container. The work built for
 * a role list must be one sequential step wrapping GenerateClientConfigsCmdWork, with the expected
 * service id, role count and timeout. An empty list must raise CmdNoopException. The command must
 * not be exclusive and must still succeed when the service already has an active command. The
 * current entity manager is static state, so each path that sets it resets it to null afterwards.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class DeployServiceClientConfigsCommandTest {

  private static final Long SERVICE_ID = 123L;
  private static final Long ROLE1_ID = 101L;
  private static final Long ROLE2_ID = 102L;
  private static final Long ROLE3_ID = 103L;
  private static final Long HOST1_ID = 11L;

  /**
   * MockitoJUnitRunner creates fresh mocks for these fields before each test.
   */
  @Mock private ServiceDataProvider sdp;
  @Mock private ServiceHandlerRegistry shr;
  @Mock private CmfEntityManager em;
  @Mock private AbstractGatewayRoleHandler gatewayRoleHandler;
  @Mock private HostHandler hostHandler;
  @Mock private DbService service;
  @Mock private DbRole role1, role2, role3;
  @Mock private DbHost host1, host2, host3;

  private DeployServiceClientConfigsCommand cmd;

  @Before
  public void setup() {
    // Stubs the chain from the data provider to the registry and on to the host handler.
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    Mockito.when(shr.getHostHandler()).thenReturn(hostHandler);

    Mockito.when(role1.getHost()).thenReturn(host1);
    Mockito.when(role1.getId()).thenReturn(ROLE1_ID);
    Mockito.when(role2.getHost()).thenReturn(host2);
    Mockito.when(role2.getId()).thenReturn(ROLE2_ID);
    Mockito.when(role3.getHost()).thenReturn(host3);
    Mockito.when(role3.getId()).thenReturn(ROLE3_ID);

    Mockito.when(service.getId()).thenReturn(SERVICE_ID);
    Mockito.when(host1.getId()).thenReturn(HOST1_ID);

    // Each role gets its own fresh gateway handler mock, separate from the gatewayRoleHandler
    // field.
    Mockito.when(shr.getRoleHandler(role1)).thenReturn(
        Mockito.mock(AbstractGatewayRoleHandler.class));
    Mockito.when(shr.getRoleHandler(role2)).thenReturn(
        Mockito.mock(AbstractGatewayRoleHandler.class));
    Mockito.when(shr.getRoleHandler(role3)).thenReturn(
        Mockito.mock(AbstractGatewayRoleHandler.class));

    mockHost(host1);
    mockHost(host2);
    mockHost(host3);

    // This SCM provider stubs no config map; checkCmdWork and testNotExclusive replace the manager
    // with one from mockEntityManager, which does.
    DbConfigContainerConfigProvider scmConfigProvider = Mockito.mock(DbConfigContainerConfigProvider.class);
    DbConfigContainer scmConfigContainer = Mockito.mock(DbConfigContainer.class);
    Mockito.when(scmConfigContainer.getConfigTypeEnum()).thenReturn(ConfigContainerType.SCM);
    Mockito.when(scmConfigProvider.getConfigContainer()).thenReturn(scmConfigContainer);
    Mockito.when(em.getScmConfigProvider()).thenReturn(scmConfigProvider);
    // Set before the command is constructed so it is already in place during construction.
    CmfEntityManager.setCurrentCmfEntityManager(em);
    this.cmd = new DeployServiceClientConfigsCommand(sdp);
  }

  @After
  public void tearDown() {
    // Resetting the static manager keeps the mock from leaking into other test classes.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  /**
   * constructWork is expected to throw for an empty role list; the finally block in checkCmdWork
   * still clears the manager, and the service id and empty id list are never compared.
   */
  @Test(expected = CmdNoopException.class)
  public void testWithNoValidRoles() {
    checkCmdWork(SvcCmdArgs.of(ImmutableList.<DbRole> of()), SERVICE_ID, ImmutableList.<Long> of());
  }

  @Test
  public void testWithAllRoles() {
    checkCmdWork(SvcCmdArgs.of(ImmutableList.of(role1, role2, role3)),
        SERVICE_ID, ImmutableList.of(ROLE1_ID, ROLE2_ID, ROLE3_ID));
  }

  @Test
  public void testNotExclusive() {
    CmfEntityManager em = mockEntityManager();
    CmfEntityManager.setCurrentCmfEntityManager(em);

    try {
      Assert.assertFalse(this.cmd.isExclusive());
      // The first run has no active commands stubbed (Mockito returns an empty set), and it must
      // finish at once and succeed.
      DbCommand ret =
          cmd.execute(service, SvcCmdArgs.of(ImmutableList.of(role1, role2, role3)), null);
      Assert.assertFalse(ret.isActive());
      Assert.assertTrue(ret.isSuccess());

      // A command on role1 is registered as active on the service; a second run must still
      // succeed, which the non-exclusive flag permits.
      DbCommand c = CommandUtils.createCommand(role1, "foo");
      Mockito.when(service.getActiveCommands()).thenReturn(ImmutableSet.of(c));
      ret = cmd.execute(service, SvcCmdArgs.of(ImmutableList.of(role1, role2, role3)), null);
      Assert.assertFalse(ret.isActive());
      Assert.assertTrue(ret.isSuccess());

    } finally {
      CmfEntityManager.setCurrentCmfEntityManager(null);
    }
  }

  /**
   * Only the number of role ids is compared with the work's roleIds, not the ids themselves.
   */
  private void checkCmdWork(SvcCmdArgs args, Long serviceId, List<Long> roleIds) {

    CmfEntityManager em = mockEntityManager();
    CmfEntityManager.setCurrentCmfEntityManager(em);

    try {
      CmdWork deployWork = cmd.constructWork(service, args);
      Assert.assertTrue(deployWork instanceof SeqCmdWork);
      SeqCmdWork seqCmdWork = (SeqCmdWork) deployWork;
      List<CmdStep> steps = seqCmdWork.getSteps();
      Assert.assertEquals(1, steps.size());
      CmdStep step = steps.get(0);
      Assert.assertTrue(step.getWork() instanceof GenerateClientConfigsCmdWork);
      GenerateClientConfigsCmdWork generateWork = (GenerateClientConfigsCmdWork) step.getWork();
      Assert.assertEquals(serviceId, generateWork.serviceId);
      Assert.assertEquals(roleIds.size(), generateWork.roleIds.size());
      // The expected timeout is 300 seconds passed through getHBAdjustedTimeout and then converted
      // to milliseconds; for example, an adjusted value of 300 would have to equal a step timeout
      // of 300000.
      long expectedTimeoutSecs =
          AbstractCommandHandler.getHBAdjustedTimeout(300L);
      Assert.assertEquals(TimeUnit.MILLISECONDS.convert(expectedTimeoutSecs, TimeUnit.SECONDS),
          step.getTimeout());

    } finally {
      CmfEntityManager.setCurrentCmfEntityManager(null);
    }
  }

  /**
   * The returned manager resolves SERVICE_ID to the mocked service; its SCM config map has a
   * single entry, which maps the heartbeat interval template name to the default value as a
   * decimal string.
   */
  private CmfEntityManager mockEntityManager() {
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    Mockito.when(em.findService(SERVICE_ID)).thenReturn(service);

    DbConfigContainerConfigProvider scmProvider =
        Mockito.mock(DbConfigContainerConfigProvider.class);
    DbConfigContainer configContainer = Mockito.mock(DbConfigContainer.class);
    Mockito.when(configContainer.getConfigTypeEnum()).thenReturn(ConfigContainerType.SCM);
    Mockito.when(scmProvider.getConfigContainer()).thenReturn(configContainer);
    Mockito.when(scmProvider.getConfigContainerConfigsMap()).thenReturn(
        Collections.singletonMap(ScmParams.HEARTBEAT_INTERVAL.getTemplateName(),
            Long.toString(ScmParams.HEARTBEAT_INTERVAL.getDefaultValueNoVersion())));
    Mockito.when(em.getScmConfigProvider()).thenReturn(scmProvider);
    return em;
  }

  /**
   * Each host counts as commissioned and returns a new, empty DbHostHeartbeat instead of null.
   */
  private static void mockHost(DbHost host) {
    Mockito.when(host.isCommissioned()).thenReturn(true);
    Mockito.when(host.getHeartbeat()).thenReturn(new DbHostHeartbeat());
  }
}
