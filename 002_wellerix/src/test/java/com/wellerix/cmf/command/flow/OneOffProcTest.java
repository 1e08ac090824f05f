/*
 * Tests that OneOffProc builds, registers and persists a one-off process on a role or a host, and
 * that it replaces a stopped process with the same name. The fixture puts real DbRole and DbHost
 * spies together, with the role on the host and an existing process on the role. The context's
 * provider and registry are swapped for fresh mocks, and the static AppContext is pointed at a
 * mock ApplicationContext that serves the same registry. Because of this, both lookup paths
 * resolve the role's service to one ServiceHandler mock. The static context is reset after each
 * test.
 */
package com.wellerix.cmf.command.flow;

import static com.wellerix.enterprise.I18nKeyTestHelper.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.collect.ImmutableSet;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.context.ApplicationContext;

/**
 * Tests for one-off proc creation.
 */
public class OneOffProcTest {

  private static final String NAME = "some-proc-name";
  /**
   * JUnit makes a new test instance for each test method, so these fields, and the ids drawn for
   * the mocks, are rebuilt every time.
   */
  private CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();
  private DbService svc = mock(DbService.class);
  /**
   * The role and host are spies so that testCreate can verify clearStoppedProcesses on whichever
   * one the OneOffProc reports as its owner.
   */
  private DbRole role = spy(new DbRole("foo", "fooType"));
  private DbConfigContainer configContainer =
      new DbConfigContainer(Enums.ConfigContainerType.ALL_HOSTS);
  private DbHost host = spy(new DbHost("bar", "bar", "1.1.1.1", null));
  private DbProcess newProc = new DbProcess(NAME);
  /**
   * The two processes share a name, so existingProc is the namesake that a new one-off process
   * must displace.
   */
  private DbProcess existingProc = new DbProcess(NAME);
  private ServiceDataProvider sdp;
  private ServiceHandlerRegistry shr;
  private ServiceHandler sh;
  private DbRelease cdh4 = new DbRelease("CDH", "4.0.0");
  private DbRelease impala1 = new DbRelease("IMPALA", "1.0.0");
  private DbCluster cluster = new DbCluster("cluster", 4);

  @Test
  public void testI18n() {
    t(AbstractRoleCommand.UNAVAILABLE_FOR_CONFIGURED_ROLE_STATE);
  }

  @Before
  public void before() {
    ParcelHelpers.setCaching(false);

    configContainer.addScope(host);

    // The registry stubbed here replaces the one from MockUtil. Because ctx is re-stubbed to
    // return this new provider, the ConfigHelper that mockCmdWorkCtx set up is no longer reached
    // through ctx.
    sdp = MockUtil.mockSdp();
    shr = mock(ServiceHandlerRegistry.class);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(ctx.getServiceDataProvider()).thenReturn(sdp);

    role.setId(123L);
    // Linking the service lets shr.get(svc) below resolve the role to the ServiceHandler mock.
    role.setService(svc);

    assertTrue(host.addRole(role));

    existingProc.setId(456L);
    existingProc.setCreatedInstant(new Instant(1));
    // The process is added only to the role, yet the tests expect to find it among the host's
    // processes too.
    assertTrue(role.addProcess(existingProc));

    // Linking the cluster lets testCreateWithParcels reach the activated releases through the
    // role's host.
    host.setCluster(cluster);

    // appContext that serves up the registry
    sh = mock(ServiceHandler.class);
    ApplicationContext appCtx = mock(ApplicationContext.class);
    AppContext.setApplicationContext(appCtx);
    doReturn(shr).when(appCtx).getBean(ServiceHandlerRegistry.class);
    doReturn(sh).when(shr).get(svc);
  }

  @After
  public void after() {
    // The application context is static, so it is cleared to keep the mock from leaking into other
    // test classes.
    AppContext.setApplicationContext(null);
  }

  @Test
  public void testClearExistingProcess() {
    // from wraps an already built process, and configure is expected to drop the old namesake from
    // both the role and the host and to add the new one.
    OneOffProc oneOff = OneOffProc.from(role, newProc);
    assertTrue(role.getImmutableProcesses().contains(existingProc));
    assertTrue(host.getImmutableProcesses().contains(existingProc));
    oneOff.configure(ctx.getServiceDataProvider());
    assertFalse(role.getImmutableProcesses().contains(existingProc));
    assertFalse(host.getImmutableProcesses().contains(existingProc));
    assertTrue(role.getImmutableProcesses().contains(newProc));

  }

  @Test
  public void testClearExistingHostProcess() {
    OneOffProc oneOff = OneOffProc.from(host, newProc);
    assertTrue(host.getImmutableProcesses().contains(existingProc));
    oneOff.configure(ctx.getServiceDataProvider());
    assertFalse(host.getImmutableProcesses().contains(existingProc));
    assertTrue(host.getImmutableProcesses().contains(newProc));
  }

  @Test
  public void testCreateRoleProcess() {
    // of builds a new process that has no id until it is persisted.
    OneOffProc oneOff = OneOffProc.of(role, NAME);
    testCreate(oneOff);
  }

  @Test
  public void testCreateHostProcess() {
    OneOffProc oneOff = OneOffProc.of(host, NAME);
    testCreate(oneOff);
  }

  private void testCreate(final OneOffProc oneOff) {
    assertNull(oneOff.getProc().getId());
    // The persist stub must be in place before create, because it is what gives the process its id
    // of 1.
    mockProcId(oneOff);
    oneOff.create(ctx);
    assertTrue(oneOff.getProc().isRunning());
    assertEquals(new Long(1), oneOff.getProc().getRunGeneration());
    assertTrue(oneOff.getProc().isOneOff());
    assertFalse(oneOff.getProc().isAutoRestart());
    verify(oneOff.getOwner()).clearStoppedProcesses(NAME);
    // With a host owner, this lookup still goes through the role's processes.
    assertNotNull(DbProcess.getNamedProcess(role.getImmutableProcesses(), NAME));

    // Only persist it once.
    verify(ctx.getCmfEM(), Mockito.times(1)).persistEntity(oneOff.getProc());

    verify(ctx).attach(oneOff.getProc());
  }

  @Test
  public void testCreateWithParcels() {
    // Two releases are activated, and the assertion below compares sets, so their order does not
    // matter.
    cluster.setActivatedReleases(ImmutableSet.of(cdh4, impala1));
    OneOffProc oneOff = OneOffProc.of(role, NAME);
    assertNull(oneOff.getProc().getId());
    mockProcId(oneOff);
    oneOff.create(ctx);
    assertEquals(oneOff.getProc().getParcels(), ImmutableSet.of(cdh4, impala1));
  }

  /**
   * The stub matches only persistEntity calls whose argument equals this process. Persist calls on
   * other entities keep the mock's default of doing nothing.
   */
  private void mockProcId(final OneOffProc oneOff) {
    CmfEntityManager cmfEM = ctx.getCmfEM();
    // Assign an id only when the process itself gets persisted.
    doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        oneOff.getProc().setId(1L);
        return null;
      }
    }).when(cmfEM).persistEntity(oneOff.getProc());
  }
}
