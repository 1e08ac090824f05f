/*
 * Unit tests for ProcessStalenessDetector, built on Mockito mocks of one cluster with one service.
 * The service holds six roles in four role config groups, plus three client configs and current
 * versus generated processes. Some tests call the inner ProcessStalenessCheck.doCheck directly
 * with a mocked entity manager and assert the role and client-config maps in the
 * StalenessCheckResult, where two process differs and two client-config differs vote. Other tests
 * drive getStalenessCheckResult against a mocked executor to check future reuse, cancellation,
 * retries and check numbering. Per-test differ stubs must be in place before doCheck runs, because
 * doCheck reads them.
 */
package com.wellerix.cmf.service.config.components;

import static com.wellerix.cmf.model.ConfigStalenessStatus.FRESH;
import static com.wellerix.cmf.model.ConfigStalenessStatus.STALE;
import static com.wellerix.cmf.model.ConfigStalenessStatus.STALE_REFRESHABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyCollectionOf;
import static org.mockito.Mockito.anyListOf;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.anySet;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ClusterClientConfigHandler;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.components.ParamResolver;
import com.wellerix.cmf.service.config.ClientConfigDiffer;
import com.wellerix.cmf.service.config.ProcessDiffer;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.LogicalRoleGroup;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.ProcessStalenessCheck;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.ProcessStalenessStatusFingerprint;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.StalenessCheckResult;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.StalenessCheckResult.Status;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.StalenessDetectionStrategy;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class ProcessStalenessDetectorTest {
  /**
   * The values repeat across kinds: CC_1_ID and ROLE_3_ID are both 3, and CLUSTER_CC_ID and
   * ROLE_5_ID are both 5. Role results and client-config results are asserted as separate maps, so
   * the overlap never collides within one map.
   */
  private static final long ROLE_1_ID = 1;
  private static final long ROLE_2_ID = 2;
  private static final long ROLE_3_ID = 3;
  private static final long ROLE_4_ID = 4;
  private static final long ROLE_5_ID = 5;
  private static final long ROLE_6_ID = 6;
  private static final long CC_1_ID = 3;
  private static final long CC_2_ID = 4;
  private static final long CLUSTER_CC_ID = 5;
  private static final long ROLE_1_PROCESS_ID = 6;
  private static final long ROLE_2_PROCESS_ID = 7;
  private static final long ROLE_4_PROCESS_ID = 11;
  private static final long ROLE_5_PROCESS_ID = 12;
  private static final long ROLE_6_PROCESS_ID = 13;
  private static final long ROLE_1_PROCESS_CONFIG_GEN = 8;
  private static final long ROLE_2_PROCESS_CONFIG_GEN = 9;
  private static final long ROLE_4_PROCESS_CONFIG_GEN = 14;
  private static final long ROLE_5_PROCESS_CONFIG_GEN = 15;
  private static final long ROLE_6_PROCESS_CONFIG_GEN = 16;

  /**
   * Roles 4, 5 and 6 all share ROLE_4_TYPE and all sit in rcg4, and the quick-check tests depend
   * on that grouping.
   */
  private static final String ROLE_1_TYPE = "RT1";
  private static final String ROLE_2_TYPE = "RT2";
  private static final String ROLE_3_TYPE = "RT3";
  private static final String ROLE_4_TYPE = "RT4"; // RCG4 will be quick diff optimizable.
  /**
   * Stubbed in setup to hand back the cluster handler, the service handler and a role handler for
   * each role.
   */
  @Mock
  private ServiceHandlerRegistry shr;
  @Mock
  private PrototypeFactory<CmfEntityManager> cmfEMFactory;
  @Mock
  private ClusterHandler clusterHandler;
  @Mock
  private ClusterClientConfigHandler clusterCch;
  @Mock
  private ServiceHandler sh;
  /**
   * rh4 is shared: setup returns it for role4, role5 and role6 alike.
   */
  @Mock
  private DaemonRoleHandler rh1;
  @Mock
  private DaemonRoleHandler rh2;
  @Mock
  private DaemonRoleHandler rh3;
  @Mock
  private DaemonRoleHandler rh4;
  @Mock
  private ClientConfigHandler cch;
  @Mock
  private DbHost host1;
  @Mock
  private DbHost host2;
  @Mock
  DbCluster cluster;
  @Mock
  DbService service;
  @Mock
  DbRole role1;
  @Mock
  DbRole role2;
  @Mock
  DbRole role3;
  @Mock
  DbRole role4;
  @Mock
  DbRole role5;
  @Mock
  DbRole role6;
  @Mock
  private DbRoleConfigGroup rcg1;
  @Mock
  private DbRoleConfigGroup rcg2;
  @Mock
  private DbRoleConfigGroup rcg3;
  @Mock
  private DbRoleConfigGroup rcg4;
  /**
   * Acts as the gateway of cc2: cc2current.getGateway returns it, and the service client config
   * handler generates cc2generated from it.
   */
  @Mock
  private DbRole gateway;
  /**
   * The current processes are what each role's getFirstDaemonProcess returns. The generated ones
   * come from makeProcess, and the differs compare each current process against its generated one.
   */
  @Mock
  private DbProcess process1Current;
  @Mock
  private DbProcess process2Current;
  @Mock
  private DbProcess process4Current;
  @Mock
  private DbProcess process5Current;
  @Mock
  private DbProcess process6Current;
  @Mock
  private DbProcess process1Generated;
  @Mock
  private DbProcess process2Generated;
  @Mock
  private DbProcess process4Generated;
  @Mock
  private DbProcess process5Generated;
  @Mock
  private DbProcess process6Generated;
  /**
   * The current client configs are read from the cluster and the service. The generated ones are
   * produced by the client config handlers, and each pair is what the client-config differs
   * compare.
   */
  @Mock
  DbClientConfig clusterCcCurrent;
  @Mock
  DbClientConfig cc1current;
  @Mock
  DbClientConfig cc2current;
  @Mock
  private DbClientConfig clusterCcGenerated;
  @Mock
  private DbClientConfig cc1generated;
  @Mock
  private DbClientConfig cc2generated;
  /**
   * The two process differs vote on each role. The precedence tests show that the merged result is
   * STALE over STALE_REFRESHABLE over FRESH.
   */
  @Mock
  private ProcessDiffer differ1;
  @Mock
  private ProcessDiffer differ2;
  @Mock
  private ClientConfigDiffer ccDiffer1;
  @Mock
  private ClientConfigDiffer ccDiffer2;
  /**
   * submit returns a stubbed future and never runs the check. The getStalenessCheckResult tests
   * therefore observe only how the detector tracks and reuses futures.
   */
  @Mock
  private ListeningExecutorService es; // not real threads
  @Mock
  private ListenableFuture<StalenessCheckResult> future1;
  @Mock
  private ListenableFuture<StalenessCheckResult> future2;


  /**
   * The entity manager produced by the test's Answer. It is passed straight to doCheck, so stubs
   * placed on it in a test are what the check sees.
   */
  private CmfEntityManager cmfEM;
  private ProcessStalenessDetector psd;
  /**
   * Created through psd.new, so it works against psd's differs, handlers and entity manager
   * factory.
   */
  private ProcessStalenessDetector.ProcessStalenessCheck psc;

  /**
   * Used by {@link #cleanup()} to store away off any cmfem that setup set.
   */
  private CmfEntityManager savedRef;

  /**
   * Runs before each test. It saves the thread's current entity manager, stubs the whole cluster,
   * service, role and client-config graph, and builds the detector and a single-attempt check.
   */
  @Before
  public void setup() throws Throwable {
    savedRef = CmfEntityManager.currentCmfEntityManager();

    // CMF setup
    // services, roles, client configs
    final Answer<CmfEntityManager> cmfSupplier = new ProcessStalenessDetectorTestClosure(this);

    // cmf Entity manager factory
    Mockito.when(cmfEMFactory.create(CmfEntityManager.class)).then(cmfSupplier);

    // client config setup
    // mock cluster
    Mockito.when(shr.get(cluster)).thenReturn(clusterHandler);
    // Cluster client configs resolve through shr.get(cluster), then clusterHandler, then
    // clusterCch, which generates clusterCcGenerated for the cluster.
    Mockito.when(clusterHandler.getClientConfigHandler()).thenReturn(clusterCch);
    Mockito.when(clusterCch.createClientConfig(cluster)).thenReturn(clusterCcGenerated);

    // Mock roles
    Mockito.when(shr.getRoleHandler(role1)).thenReturn(rh1);
    // Roles 5 and 6 reuse rh4, so any stub on rh4 applies to roles 4, 5 and 6 together.
    Mockito.when(shr.getRoleHandler(role2)).thenReturn(rh2);
    Mockito.when(shr.getRoleHandler(role3)).thenReturn(rh3);
    Mockito.when(shr.getRoleHandler(role4)).thenReturn(rh4);
    Mockito.when(shr.getRoleHandler(role5)).thenReturn(rh4);
    Mockito.when(shr.getRoleHandler(role6)).thenReturn(rh4);

    // Mock service
    Mockito.when(shr.get(service)).thenReturn(sh);
    // By default the service and all four role types are supported. testUnsupportedService and
    // testUnsupportedRole switch one of these off.
    Mockito.when(shr.isSupported(service)).thenReturn(true);
    Mockito.when(sh.isSupported(ROLE_1_TYPE)).thenReturn(true);
    Mockito.when(sh.isSupported(ROLE_2_TYPE)).thenReturn(true);
    Mockito.when(sh.isSupported(ROLE_3_TYPE)).thenReturn(true);
    Mockito.when(sh.isSupported(ROLE_4_TYPE)).thenReturn(true);
    Mockito.when(sh.getClientConfigHandler()).thenReturn(cch);

    // Part 0 - setup the following
    // service - role1, 2, and 3, service 0,1,2 client configs
    // cluster - cluster client config
    // clusterCch -> ClientConfigHandler

    // service -> service cc handler setup
    Mockito.when(cch.createClientConfig(service)).thenReturn(cc1generated);
    // cc1 is generated from the service, while cc2 is generated from the gateway role, matching
    // the getGateway stub on cc2current below.
    Mockito.when(cch.createClientConfig(gateway)).thenReturn(cc2generated);

    // gateway configured for cc2.
    Mockito.when(cc2current.getGateway()).thenReturn(gateway);

    // associate client configs: cluster cc, cc1, cc2 with their parents
    Mockito.when(cluster.getClientConfigs()).thenReturn(ImmutableSet.of(clusterCcCurrent));
    // role3 is in the service but gets no first daemon process stub, so it yields Mockito's
    // default null. No test expects role 3 in the results.
    Mockito.when(service.getRoles())
      .thenReturn(ImmutableSet.of(role1, role2, role3, role4, role5, role6));
    Mockito.when(service.getRoleConfigGroups())
      .thenReturn(ImmutableSet.of(rcg1, rcg2, rcg3, rcg4));
    Mockito.when(rcg1.getRoles()).thenReturn(ImmutableSet.of(role1));
    Mockito.when(rcg2.getRoles()).thenReturn(ImmutableSet.of(role2));
    Mockito.when(rcg3.getRoles()).thenReturn(ImmutableSet.of(role3));
    Mockito.when(rcg4.getRoles()).thenReturn(ImmutableSet.of(role4, role5, role6));
    // Any set passed in reports roles 3 and 4 as having overrides. The quick-check test expects
    // role4 to appear on its own, while only one of its group mates 5 and 6 appears.
    Mockito.when(service.getRolesWithOverrides(anySet())).thenReturn(ImmutableSet.of(role3, role4));
    Mockito.when(service.getClientConfigs()).thenReturn(ImmutableSet.of(cc1current, cc2current));

    // associate processes with their roles
    Mockito.when(role1.getFirstDaemonProcess()).thenReturn(process1Current);
    Mockito.when(role2.getFirstDaemonProcess()).thenReturn(process2Current);
    Mockito.when(role4.getFirstDaemonProcess()).thenReturn(process4Current);
    Mockito.when(role5.getFirstDaemonProcess()).thenReturn(process5Current);
    Mockito.when(role6.getFirstDaemonProcess()).thenReturn(process6Current);


    // All roles are configured to be running. Individual tests will set non-running roles.
    Mockito.when(role1.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    Mockito.when(role2.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    Mockito.when(role3.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    Mockito.when(role4.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    Mockito.when(role5.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    Mockito.when(role6.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);

    // roles start out fresh.
    Mockito.when(role1.getConfigStalenessStatus()).thenReturn(FRESH);
    Mockito.when(role2.getConfigStalenessStatus()).thenReturn(FRESH);
    Mockito.when(role3.getConfigStalenessStatus()).thenReturn(FRESH);
    Mockito.when(role4.getConfigStalenessStatus()).thenReturn(FRESH);
    Mockito.when(role5.getConfigStalenessStatus()).thenReturn(FRESH);
    Mockito.when(role6.getConfigStalenessStatus()).thenReturn(FRESH);

    // Set role types
    Mockito.when(role1.getRoleType()).thenReturn(ROLE_1_TYPE);
    Mockito.when(role2.getRoleType()).thenReturn(ROLE_2_TYPE);
    Mockito.when(role3.getRoleType()).thenReturn(ROLE_3_TYPE);
    Mockito.when(role4.getRoleType()).thenReturn(ROLE_4_TYPE);
    Mockito.when(role5.getRoleType()).thenReturn(ROLE_4_TYPE);
    Mockito.when(role6.getRoleType()).thenReturn(ROLE_4_TYPE);

    // client configs start out fresh
    Mockito.when(cc1current.getConfigStalenessStatus()).thenReturn(FRESH);
    Mockito.when(cc2current.getConfigStalenessStatus()).thenReturn(FRESH);
    Mockito.when(clusterCcCurrent.getConfigStalenessStatus()).thenReturn(FRESH);
    Mockito.when(role2.getConfigStalenessStatus()).thenReturn(FRESH);

    // set ids for relevant objects since the code uses it
    Mockito.when(role1.getId()).thenReturn(ROLE_1_ID);
    Mockito.when(role2.getId()).thenReturn(ROLE_2_ID);
    Mockito.when(role3.getId()).thenReturn(ROLE_3_ID);
    Mockito.when(role4.getId()).thenReturn(ROLE_4_ID);
    Mockito.when(role5.getId()).thenReturn(ROLE_5_ID);
    Mockito.when(role6.getId()).thenReturn(ROLE_6_ID);

    Mockito.when(cc1current.getId()).thenReturn(CC_1_ID);
    Mockito.when(cc2current.getId()).thenReturn(CC_2_ID);
    Mockito.when(clusterCcCurrent.getId()).thenReturn(CLUSTER_CC_ID);

    // host1 carries cc1 and the cluster client config, and host2 carries cc2. testMgmtHost
    // re-stubs the cluster config's hosts.
    Mockito.when(cc1current.getHosts()).thenReturn(ImmutableSet.of(host1));
    Mockito.when(cc2current.getHosts()).thenReturn(ImmutableSet.of(host2));
    Mockito.when(clusterCcCurrent.getHosts()).thenReturn(ImmutableSet.of(host1));

    // Client configs point back to their owners: cc1 and cc2 to the service, the cluster config to
    // the cluster.
    Mockito.when(cc1current.getService()).thenReturn(service);
    Mockito.when(cc2current.getService()).thenReturn(service);
    Mockito.when(clusterCcCurrent.getCluster()).thenReturn(cluster);

    // generated processes for roles 1 and 2
    Mockito.when(rh1.makeProcess(role1, ImmutableList.<String> of()))
      .thenReturn(process1Generated);
    Mockito.when(rh2.makeProcess(role2, ImmutableList.<String> of()))
      .thenReturn(process2Generated);

    // all role handlers are daemons
    Mockito.when(rh1.isDaemon()).thenReturn(true);
    Mockito.when(rh2.isDaemon()).thenReturn(true);
    Mockito.when(rh3.isDaemon()).thenReturn(true);
    Mockito.when(rh4.isDaemon()).thenReturn(true);

    // current processes for roles 1, 2, 4, 5 and 6
    Mockito.when(process1Current.isOneOff()).thenReturn(false);
    Mockito.when(process1Current.getId()).thenReturn(ROLE_1_PROCESS_ID);
    Mockito.when(process1Current.getConfigurationDataGeneration())
      .thenReturn(ROLE_1_PROCESS_CONFIG_GEN);

    Mockito.when(process2Current.isOneOff()).thenReturn(false);
    Mockito.when(process2Current.getId()).thenReturn(ROLE_2_PROCESS_ID);
    Mockito.when(process2Current.getConfigurationDataGeneration())
      .thenReturn(ROLE_2_PROCESS_CONFIG_GEN);

    Mockito.when(process4Current.isOneOff()).thenReturn(false);
    Mockito.when(process4Current.getId()).thenReturn(ROLE_4_PROCESS_ID);
    Mockito.when(process4Current.getConfigurationDataGeneration())
      .thenReturn(ROLE_4_PROCESS_CONFIG_GEN);

    Mockito.when(process5Current.isOneOff()).thenReturn(false);
    Mockito.when(process5Current.getId()).thenReturn(ROLE_5_PROCESS_ID);
    Mockito.when(process5Current.getConfigurationDataGeneration())
      .thenReturn(ROLE_5_PROCESS_CONFIG_GEN);

    Mockito.when(process6Current.isOneOff()).thenReturn(false);
    Mockito.when(process6Current.getId()).thenReturn(ROLE_6_PROCESS_ID);
    Mockito.when(process6Current.getConfigurationDataGeneration())
      .thenReturn(ROLE_6_PROCESS_CONFIG_GEN);

    // Every submission returns future1 until a test re-stubs submit to return future2 or future3.
    Mockito.when(es.submit(any(ProcessStalenessCheck.class))).thenReturn(future1);



    // Uses the mocked semaphore and executor, with the process differs and client-config differs
    // each in a fixed order.
    psd = new ProcessStalenessDetector(cmfEMFactory, shr,
      new ConfigHelper(shr, new ParamResolver(shr)), mock(Semaphore.class),
      es, ImmutableList.of(differ1, differ2), ImmutableList.of(ccDiffer1, ccDiffer2));
    // Every detector built in this file calls initializeThreadPool right after construction and
    // before any check is made.
    psd.initializeThreadPool();
    // The second argument bounds the attempts made by call(): testRetry gets 3 calls with 10, and
    // testMaxRetry gets exactly 5 with 5. Here it is 1, a single attempt.
    psc = psd.new ProcessStalenessCheck(1, 1);

    // mock out instantiated entity manager as thread local
    cmfEM = cmfSupplier.answer(null); // not null!
  }

  /**
   * Gives the thread back the entity manager saved in setup, so the one set up here does not carry
   * over into later tests on the same thread.
   */
  @After
  public void cleanup() throws Throwable {
    CmfEntityManager.setCurrentCmfEntityManager(savedRef);
  }

  /**
   * The arguments are ordered by process then differ: p1d2Status is what differ2 says about role1.
   * Each stub matches the exact handler, role, current process and generated process, so any other
   * pairing falls through to the stubs set in setFreshForAllOtherRoles.
   */
  private void mockDiffers(ConfigStalenessStatus p1d1Status, ConfigStalenessStatus p1d2Status,
    ConfigStalenessStatus p2d1Status, ConfigStalenessStatus p2d2Status) {
    when(differ1.isStale(rh1, role1, process1Current, process1Generated)).thenReturn(p1d1Status);
    when(differ2.isStale(rh1, role1, process1Current, process1Generated)).thenReturn(p1d2Status);
    when(differ1.isStale(rh2, role2, process2Current, process2Generated)).thenReturn(p2d1Status);
    when(differ2.isStale(rh2, role2, process2Current, process2Generated)).thenReturn(p2d2Status);

    setFreshForAllOtherRoles();
  }

  private void setFreshForAllOtherRoles() {
    // set FRESH for all other roles, in case the test enables those roles.
    // If the test doesn't enable those roles, then the freshness doesn't matter.

    for (ProcessDiffer differ: Arrays.asList(differ1, differ2)) {
      // Mockito needs all arguments to be matchers once any one is, so the role is wrapped in eq
      // while the handler and both processes use any.
      when(differ
           .isStale(any(DaemonRoleHandler.class), eq(role3), any(DbProcess.class), any(DbProcess.class)))
        .thenReturn(FRESH);
      when(differ
           .isStale(any(DaemonRoleHandler.class), eq(role4), any(DbProcess.class), any(DbProcess.class)))
        .thenReturn(FRESH);
      when(differ
           .isStale(any(DaemonRoleHandler.class), eq(role5), any(DbProcess.class), any(DbProcess.class)))
        .thenReturn(FRESH);
      when(differ
           .isStale(any(DaemonRoleHandler.class), eq(role6), any(DbProcess.class), any(DbProcess.class)))
        .thenReturn(FRESH);
    }
  }

  /**
   * Each pair of arguments is the vote of ccDiffer1 then ccDiffer2 on one client config: cc1, then
   * cc2, then the cluster config. Each stub is tied to that config's current and generated
   * objects.
   */
  private void mockClientDiffers(ConfigStalenessStatus c1d1Status,
    ConfigStalenessStatus c1d2Status, ConfigStalenessStatus c2d1Status,
    ConfigStalenessStatus c2d2Status, ConfigStalenessStatus clusterd1Status,
    ConfigStalenessStatus clusterd2Status) {
    when(ccDiffer1.isStale(cc1current, cc1generated)).thenReturn(c1d1Status);
    when(ccDiffer2.isStale(cc1current, cc1generated)).thenReturn(c1d2Status);
    when(ccDiffer1.isStale(cc2current, cc2generated)).thenReturn(c2d1Status);
    when(ccDiffer2.isStale(cc2current, cc2generated)).thenReturn(c2d2Status);

    when(ccDiffer1.isStale(clusterCcCurrent, clusterCcGenerated)).thenReturn(clusterd1Status);
    when(ccDiffer2.isStale(clusterCcCurrent, clusterCcGenerated)).thenReturn(clusterd2Status);
  }

  /**
   * Traces how a pending check is reused. The first request submits once and returns future1.
   * Repeated requests while future1 is not done return it without submitting.
   */
  @Test
  public void testGetStalenessCheckResultNoExistingRequests() {
    // Mocked ListeningExecutorService will return future back immediately. future starts as not
    // done and:
    assertEquals(future1, psd.getStalenessCheckResult(123l));
    // Marks this submission as verified, so the verifyZeroInteractions calls below fail only on an
    // unverified, new submit.
    verify(es, times(1)).submit(any(ProcessStalenessCheck.class));

    // does not issue new request for the same cluster id, so this reports future again:
    assertEquals(future1, psd.getStalenessCheckResult(123l));
    assertEquals(future1, psd.getStalenessCheckResult(123l));
    verifyZeroInteractions(es);

    // However, if future is marked done:
    when(future1.isDone()).thenReturn(true);

    // then requesting this result again will return the future again (not issue a new request)
    assertEquals(future1, psd.getStalenessCheckResult(123l));
    verifyZeroInteractions(es);
    assertEquals(future1, psd.getStalenessCheckResult(123l));

    // if there are no exceptions:
    verify(es, times(2)).submit(any(ProcessStalenessCheck.class));
  }

  /**
   * A request for a different cluster id cancels the pending check. It calls cancel(false) on
   * future1, so a running check is not interrupted, and it also marks the captured
   * ProcessStalenessCheck itself as cancelled.
   */
  @Test
  public void testGetStalenessCheckResultExistingRequests() {
    ArgumentCaptor<ProcessStalenessCheck> stalenessCheckCaptor =
      ArgumentCaptor.forClass(ProcessStalenessCheck.class);

    // First, a new request will be submitted.
    assertEquals(future1, psd.getStalenessCheckResult(123l));
    verify(es, times(1)).submit(stalenessCheckCaptor.capture());

    // Now submitting future2
    when(es.submit(any(ProcessStalenessCheck.class))).thenReturn(future2);

    // If a new cluster id is involved, then the previous request must be cancelled
    // The new one would be that of future2
    assertEquals(future2, psd.getStalenessCheckResult(321l));

    // assert that future1 is cancelled.
    verify(future1).cancel(false);
    assertEquals(true, stalenessCheckCaptor.getValue().isCancelled());
    verify(es, times(2)).submit(any(ProcessStalenessCheck.class));

    // if requesting result for 321, then a new request will not be issued. This is because
    // we will simply return the same future2 result.
    assertEquals(future2, psd.getStalenessCheckResult(321l));
    assertEquals(future2, psd.getStalenessCheckResult(321l));

    // Asking for the earlier id 123 again returns future1 and makes no further submission, even
    // though future1 was cancelled.
    assertEquals(future1, psd.getStalenessCheckResult(123l));
    verifyZeroInteractions(es);
  }

  /**
   * The expected maps list only the entities whose computed status differs from the stored one.
   * Role1 (stored STALE, computed FRESH) and cc1 (stored STALE, computed FRESH) appear. Role2 and
   * cc2, FRESH both before and after, do not appear.
   */
  @Test
  public void testAllFresh() throws Exception {
    mockDiffers(FRESH, FRESH, FRESH, FRESH);
    mockClientDiffers(FRESH, FRESH, FRESH, FRESH, FRESH, FRESH);

    // This is to confirm that the values are getting actually reset to FRESH and not
    // just defaulting to FRESH in the status checks.
    when(role1.getConfigStalenessStatus()).thenReturn(STALE);
    when(cc1current.getConfigStalenessStatus()).thenReturn(STALE);

    StalenessCheckResult result = psc.doCheck(cmfEM);
    assertEquals(result.newClientConfigStatuses, ImmutableMap.of(CC_1_ID, FRESH));
    assertEquals(
      result.newRoleStatuses,
      ImmutableMap.of(ROLE_1_ID, new ProcessStalenessStatusFingerprint(FRESH, process1Current)));
    assertEquals(Status.SUCCESS, result.status);
  }

  // Test that the mgmt config is checked.
  @Test
  public void testMgmtHost() throws Exception {
    mockDiffers(FRESH, FRESH, FRESH, FRESH);
    mockClientDiffers(FRESH, FRESH, FRESH, FRESH, FRESH, FRESH);

    // mock a management service
    final DbService mgmt = mock(DbService.class);
    when(cmfEM.findServicesByType("MGMT")).thenReturn(ImmutableList.of(mgmt));

    // roles for mgmt service
    final DbRole mgmtRole = mock(DbRole.class);
    when(mgmt.getRoles()).thenReturn(ImmutableSet.of(mgmtRole));

    // host for mgmt
    final DbHost mgmtHost = mock(DbHost.class);
    when(mgmtRole.getHost()).thenReturn(mgmtHost);

    // stale cluster client config
    when(clusterCcCurrent.getConfigStalenessStatus()).thenReturn(STALE);

    // one env client config (cluster cc) on the mgmt host
    when(clusterCcCurrent.getHosts()).thenReturn(ImmutableSet.<DbHost> builder().add(mgmtHost)
      .build());
    when(mgmtHost.getEffectiveClientConfigs()).thenReturn(ImmutableSet.of(clusterCcCurrent));

    // mgmt process and process manager
    final Long mgmtProcessId = 125L;
    final DbProcess mgmtProcessCurrent = mock(DbProcess.class);
    final DbProcess mgmtProcessGenerated = mock(DbProcess.class);
    when(mgmtRole.getFirstDaemonProcess()).thenReturn(mgmtProcessCurrent);
    when(mgmtProcessCurrent.isOneOff()).thenReturn(false);
    when(mgmtProcessCurrent.getId()).thenReturn(mgmtProcessId);
    when(mgmtProcessCurrent.getConfigurationDataGeneration())
      .thenReturn(ROLE_1_PROCESS_CONFIG_GEN);
    final DaemonRoleHandler mgmtRh = mock(DaemonRoleHandler.class);
    when(shr.getRoleHandler(mgmtRole)).thenReturn(mgmtRh);
    when(mgmtRh.makeProcess(role1, ImmutableList.<String> of())).thenReturn(
      mgmtProcessGenerated);
    when(mgmtRh.isDaemon()).thenReturn(true);
    when(differ1.isStale(mgmtRh, role1, mgmtProcessCurrent, mgmtProcessGenerated)).thenReturn(
      FRESH);
    when(differ2.isStale(mgmtRh, role1, mgmtProcessCurrent, mgmtProcessGenerated)).thenReturn(
      FRESH);
    when(ccDiffer1.isStale(clusterCcCurrent, clusterCcGenerated)).thenReturn(FRESH);
    when(ccDiffer2.isStale(clusterCcCurrent, clusterCcGenerated)).thenReturn(FRESH);

    // Because the management service is ignored, the role and client config affected will be reset
    // to fresh even though we have staleness signals.
    StalenessCheckResult result = psc.doCheck(cmfEM);
    assertEquals(ImmutableMap.of(), result.newRoleStatuses);
    assertEquals(ImmutableMap.of(CLUSTER_CC_ID, FRESH), result.newClientConfigStatuses);
  }

  /**
   * Roles 1 and 2 are stopped, so no entry is expected for them. Roles 4 to 6 are running but
   * compute FRESH, matching their stored status, so both maps come out empty.
   */
  @Test
  public void testNonRunningRolesSkipped() throws Exception {
    mockDiffers(FRESH, FRESH, FRESH, FRESH);
    mockClientDiffers(FRESH, FRESH, FRESH, FRESH, FRESH, FRESH);

    // roles 1 and 2 are not running.
    Mockito.when(role1.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    Mockito.when(role2.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);

    StalenessCheckResult result = psc.doCheck(cmfEM);
    assertEquals(result.newClientConfigStatuses, ImmutableMap.of());
    assertEquals(result.newRoleStatuses, ImmutableMap.of());
    assertEquals(Status.SUCCESS, result.status);
  }

  /**
   * Stale opinion takes precedence over all other opinions.
   *
   * @throws Exception
   */
  @Test
  public void testStaleTakesPrecedenceOverAll() throws Exception {
    // Worked cases. Role1 gets STALE and FRESH, which gives STALE. Role2 gets STALE and
    // STALE_REFRESHABLE, which gives STALE. cc1 gets STALE and FRESH, cc2 gets STALE and
    // STALE_REFRESHABLE, and the cluster config gets FRESH and STALE, all giving STALE. Each
    // differs from its stored FRESH, so every one is reported.
    mockDiffers(STALE, FRESH, STALE, STALE_REFRESHABLE);
    mockClientDiffers(STALE, FRESH, STALE, STALE_REFRESHABLE, FRESH, STALE);

    StalenessCheckResult result = psc.doCheck(cmfEM);
    assertEquals(
      result.newClientConfigStatuses,
      ImmutableMap.of(CC_1_ID, STALE, CC_2_ID, STALE, CLUSTER_CC_ID, STALE));
    assertEquals(
      result.newRoleStatuses,
      ImmutableMap.of(ROLE_1_ID, new ProcessStalenessStatusFingerprint(STALE, process1Current),
        ROLE_2_ID, new ProcessStalenessStatusFingerprint(STALE, process2Current)));
    assertEquals(Status.SUCCESS, result.status);
  }

  @Test
  public void testRefreshableTakesPrecedenceOverFresh() throws Exception {
    // Role1 and cc1 each get STALE_REFRESHABLE and FRESH, which merges to STALE_REFRESHABLE and is
    // reported. Everything else stays FRESH, as stored, so it is left out.
    mockDiffers(STALE_REFRESHABLE, FRESH, FRESH, FRESH);
    mockClientDiffers(STALE_REFRESHABLE, FRESH, FRESH, FRESH, FRESH, FRESH);

    StalenessCheckResult result = psc.doCheck(cmfEM);
    assertEquals(
      result.newClientConfigStatuses,
      ImmutableMap.of(CC_1_ID, STALE_REFRESHABLE));
    assertEquals(
      result.newRoleStatuses,
      ImmutableMap.of(ROLE_1_ID, new ProcessStalenessStatusFingerprint(
        STALE_REFRESHABLE, process1Current)));
    assertEquals(Status.SUCCESS, result.status);
  }

  /**
   * Test that we retry the check some times until we get a successful status in the result.
   *
   * @throws Exception
   */
  @Test
  public void testRetry() throws Exception {
    ProcessStalenessDetector.ProcessStalenessCheck psc = psd.new
      ProcessStalenessCheck(1, 10);
    ProcessStalenessDetector.ProcessStalenessCheck pscSpy = spy(psc);
    doNothing().when(pscSpy).sleep(anyLong());
    StalenessCheckResult failureResult = new StalenessCheckResult();
    StalenessCheckResult successResult = new StalenessCheckResult();
    successResult.status = StalenessCheckResult.Status.SUCCESS;

    doReturn(failureResult).doReturn(failureResult).doReturn(successResult).when(pscSpy)
      .doCheck(any(CmfEntityManager.class));
    pscSpy.call();
    verify(pscSpy, times(3)).doCheck(any(CmfEntityManager.class));
  }

  /**
   * Test that we retry until the max retry.
   *
   * @throws Exception
   */
  @Test(timeout = 5000)
  public void testMaxRetry() throws Exception {
    ProcessStalenessDetector.ProcessStalenessCheck psc = psd.new
      ProcessStalenessCheck(1, 5);
    ProcessStalenessDetector.ProcessStalenessCheck pscSpy = spy(psc);
    doNothing().when(pscSpy).sleep(anyLong());
    doReturn(new StalenessCheckResult()).when(pscSpy).doCheck(
      any(CmfEntityManager.class));
    pscSpy.call();
    verify(pscSpy, times(5)).doCheck(any(CmfEntityManager.class));
  }

  @Test
  public void testCommandPusherRequests() throws InterruptedException {
    Semaphore commandRequests = mock(Semaphore.class);
    @SuppressWarnings("unchecked")
    PrototypeFactory<CmfEntityManager> cmfEMFactory = Mockito.mock(PrototypeFactory.class);
    when(cmfEMFactory.create(CmfEntityManager.class)).thenReturn(cmfEM);

    ProcessStalenessDetector processStalenessDetector = new ProcessStalenessDetector(
        cmfEMFactory,
        shr,
        new ConfigHelper(shr, new ParamResolver(shr)),
        commandRequests,
        MoreExecutors.newDirectExecutorService());
    processStalenessDetector.initializeThreadPool();

    // return empty lists for all objects at hierarchy nodes.
    when(cmfEM.findAllServices()).thenReturn(ImmutableList.<DbService>of());
    when(cmfEM.findAllClusters()).thenReturn(ImmutableList.<DbCluster>of());

    processStalenessDetector.getStalenessCheckResult(123L);
    // We should have submitted a command request.
    verify(commandRequests).release();
  }

  /**
   * With the service unsupported, roles and service client configs are skipped even though every
   * differ says STALE. The cluster client config is still checked and goes from stored FRESH to
   * STALE.
   */
  @Test
  public void testUnsupportedService() throws Exception {
    when(shr.isSupported(service)).thenReturn(false);

    mockDiffers(STALE, STALE, STALE, STALE);
    mockClientDiffers(STALE, STALE, STALE, STALE, STALE, STALE);

    StalenessCheckResult result = psc.doCheck(cmfEM);
    assertTrue(result.newRoleStatuses.isEmpty());
    assertEquals(ImmutableMap.of(CLUSTER_CC_ID, STALE), result.newClientConfigStatuses);
  }

  /**
   * Role type RT2 is unsupported, so role2 is skipped and only role1 is reported STALE. All
   * client-config differs say FRESH, matching what is stored, so that map is empty.
   */
  @Test
  public void testUnsupportedRole() throws Exception {
    when(sh.isSupported(ROLE_2_TYPE)).thenReturn(false);

    mockDiffers(STALE, STALE, STALE, STALE);
    mockClientDiffers(FRESH, FRESH, FRESH, FRESH, FRESH, FRESH);

    StalenessCheckResult result = psc.doCheck(cmfEM);
    assertEquals(
        result.newRoleStatuses,
        ImmutableMap.of(ROLE_1_ID,
            new ProcessStalenessStatusFingerprint(STALE, process1Current)));
    assertTrue(result.newClientConfigStatuses.isEmpty());
  }

  /**
   * Replaces the completion service with a stub to count task handoffs. Tasks given to submit are
   * never run, so only the submit/get bookkeeping is tested.
   */
  @Test
  public void testCompletionService() throws Exception {
    final AtomicInteger getCount = new AtomicInteger(0);
    // Counts only untimed get() calls. The timed variant returns without counting.
    Future<Void> future = new Future<Void>() {

      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
      }

      @Override
      public boolean isCancelled() {
        return false;
      }

      @Override
      public boolean isDone() {
        return false;
      }

      @Override
      public Void get() throws InterruptedException, ExecutionException {
        getCount.incrementAndGet();
        return null;
      }

      @Override
      public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
          TimeoutException {
        return null;
      }

    };

    final AtomicInteger submitted = new AtomicInteger(0);
    // Only submit(Runnable, Void) counts and returns the future, and submit(Callable) returns
    // null. The assertion submitted > 0 therefore shows that doCheck uses the Runnable form.
    CompletionService<Void> completionService = new CompletionService<Void>() {

      @Override
      public Future<Void> submit(Callable<Void> task) {
        return null;
      }

      @Override
      public Future<Void> submit(Runnable task, Void result) {
        submitted.incrementAndGet();
        return future;
      }

      @Override
      public Future<Void> take() throws InterruptedException {
        // take hands back the same future each time, so every take leads to a counted get on that
        // one object.
        return future;
      }

      @Override
      public Future<Void> poll() {
        return null;
      }

      @Override
      public Future<Void> poll(long timeout, TimeUnit unit) throws InterruptedException {
        return null;
      }

    };

    ProcessStalenessCheck spyPsc = spy(psc);
    when(spyPsc.getCompletionService()).thenReturn(completionService);
    spyPsc.doCheck(cmfEM);
    assertTrue(submitted.get() > 0);
    assertTrue(getCount.get() > 0);
    // The two counts are expected to match: one untimed get per task submitted through this
    // completion service.
    assertEquals(submitted.get(), getCount.get());
  }

  /**
   * Follows the check counter and last status through three checks. Check 1 is cancelled, check 2
   * ends with ABORT, and check 3 ends with SUCCESS. Along the way the test asserts hadSuccessSince
   * and isStalenessCheckPending.
   */
  @Test
  public void testWaitingForStalenessSuccess() throws Exception {
    mockDiffers(FRESH, FRESH, FRESH, FRESH);
    mockClientDiffers(FRESH, FRESH, FRESH, FRESH, FRESH, FRESH);

    // This is to confirm that the values are getting actually reset to FRESH and not
    // just defaulting to FRESH in the status checks.
    when(role1.getConfigStalenessStatus()).thenReturn(STALE);
    when(cc1current.getConfigStalenessStatus()).thenReturn(STALE);

    // Check the initial conditions
    assertEquals(null, psd.getLastCheckStatus());
    assertEquals(false, psd.isStalenessCheckPending());
    // Before any request the counter equals INITIAL_STALENESS_CHECK_NUMBER, there is no last
    // status, and hadSuccessSince(initial) is false.
    assertEquals(ProcessStalenessDetector.INITIAL_STALENESS_CHECK_NUMBER,
        psd.getCurrentStalenessCheckNumber());
    assertFalse(psd.hadSuccessSince(ProcessStalenessDetector.INITIAL_STALENESS_CHECK_NUMBER));

    // Making a request creates the first future (Check 1).
    ArgumentCaptor<ProcessStalenessCheck> stalenessCheckCaptor =
        ArgumentCaptor.forClass(ProcessStalenessCheck.class);
    assertEquals(future1, psd.getStalenessCheckResult(123l));
    verify(es, times(1)).submit(stalenessCheckCaptor.capture());

    // We've started the first check, so it's pending, and our counter has incremented.
    assertEquals(ProcessStalenessDetector.INITIAL_STALENESS_CHECK_NUMBER + 1,
        psd.getCurrentStalenessCheckNumber());
    assertFalse(psd.hadSuccessSince(ProcessStalenessDetector.INITIAL_STALENESS_CHECK_NUMBER));
    assertNull(psd.getLastCheckStatus());
    assertTrue(psd.isStalenessCheckPending());

    // Making a request for listener 321 now cancels c1 (which is still in progress), and creates
    // future2 (Check 2). We'll configure c2 to abort.
    StalenessCheckResult abortResult = new StalenessCheckResult();
    abortResult.status = StalenessCheckResult.Status.ABORT;
    Mockito.when(future2.get()).thenReturn(abortResult);
    when(future2.isDone()).thenReturn(Boolean.TRUE);
    // Runs the registered listener immediately in the test thread. Future2's completion callback
    // therefore fires during getStalenessCheckResult, which is why the ABORT status is already
    // visible at the asserts below.
    Mockito.doAnswer(new Answer<Void>() {

      @Override
      public Void answer(InvocationOnMock invoc) throws Throwable {
        Runnable cb = (Runnable) invoc.getArguments()[0];
        cb.run();
        return null;
      }
    }).when(future2).addListener(any(Runnable.class), any(Executor.class));
    when(es.submit(any(ProcessStalenessCheck.class))).thenReturn(future2);

    assertEquals(future2, psd.getStalenessCheckResult(321l));

    // Assert that future1 has been cancelled. We now have a call to submit c2.
    verify(future1).cancel(false);
    assertEquals(true, stalenessCheckCaptor.getValue().isCancelled());
    verify(es, times(2)).submit(any(ProcessStalenessCheck.class));

    // Last check didn't succeed, current check is 2.
    assertEquals(ProcessStalenessDetector.INITIAL_STALENESS_CHECK_NUMBER + 2,
        psd.getCurrentStalenessCheckNumber());
    // After check 2 the counter is INITIAL + 2. The last status is ABORT, so it does not count as
    // a success.
    assertFalse(psd.hadSuccessSince(ProcessStalenessDetector.INITIAL_STALENESS_CHECK_NUMBER));
    assertEquals(StalenessCheckResult.Status.ABORT, psd.getLastCheckStatus());

    // Check for 321 completes, and pending request is set to null.
    when(future2.isDone()).thenReturn(Boolean.TRUE);
    // Future2 is done, so this request clears the pending check instead of starting a new one.
    psd.getStalenessCheckResult(321l);
    assertFalse(psd.isStalenessCheckPending());

    // If a submission for 991 arrives now, we create a new future (Check 3).
    ListenableFuture<StalenessCheckResult> future3 = mock(ListenableFuture.class);
    StalenessCheckResult successResult = new StalenessCheckResult();
    successResult.status = StalenessCheckResult.Status.SUCCESS;
    Mockito.when(future3.get()).thenReturn(successResult);
    when(future3.isDone()).thenReturn(Boolean.TRUE);
    // Same immediate-listener stub as for future2. Future3's SUCCESS result is recorded while
    // check 3 is submitted.
    Mockito.doAnswer(new Answer<Void>() {

      @Override
      public Void answer(InvocationOnMock invoc) throws Throwable {
        Runnable cb = (Runnable) invoc.getArguments()[0];
        cb.run();
        return null;
      }
    }).when(future3).addListener(any(Runnable.class), any(Executor.class));
    when(es.submit(any(ProcessStalenessCheck.class))).thenReturn(future3);

    assertEquals(future3, psd.getStalenessCheckResult(991l));
    verify(es, times(3)).submit(any(ProcessStalenessCheck.class));

    assertEquals(ProcessStalenessDetector.INITIAL_STALENESS_CHECK_NUMBER + 3,
        psd.getCurrentStalenessCheckNumber());
    // SUCCESS came from check 3 (INITIAL + 3), so hadSuccessSince holds both for the initial
    // number and for INITIAL + 2.
    assertTrue(psd.hadSuccessSince(ProcessStalenessDetector.INITIAL_STALENESS_CHECK_NUMBER));
    assertTrue(psd.hadSuccessSince(ProcessStalenessDetector.INITIAL_STALENESS_CHECK_NUMBER + 2));
    assertEquals(StalenessCheckResult.Status.SUCCESS, psd.getLastCheckStatus());

    // Check for 991 completes, and pending request is set to null.
    when(future3.isDone()).thenReturn(Boolean.TRUE);
    psd.getStalenessCheckResult(991l);
    assertFalse(psd.isStalenessCheckPending());
  }

  /**
   * Each logical group is reduced to its first role. With the full check all six roles appear, so
   * each role forms a group of its own.
   */
  @Test
  public void testFullCheckStalenessDetectionStrategy() {
    Set<DbRole> roles = transformToRoleCol(StalenessDetectionStrategy.FULL_CHECK.findRoles(shr,
      service));
    assertTrue(roles
      .containsAll(ImmutableSet.<DbRole> of(role1, role2, role3, role4, role5, role6)));
  }

  @Test
  public void testQuickCheckStalenessDetectionStrategy() {
    // Both orders of the ids for roles 5 and 6 are stubbed, so the lookup result does not depend
    // on the order in which the two ids are listed.
    when(cmfEM.findRoles(Arrays.asList(ROLE_5_ID, ROLE_6_ID))).thenReturn(
      Lists.newArrayList(role5, role6));
    when(cmfEM.findRoles(Arrays.asList(ROLE_6_ID, ROLE_5_ID))).thenReturn(
      Lists.newArrayList(role5, role6));

    StalenessDetectionStrategy strategy = StalenessDetectionStrategy.QUICK_CHECK;
    Set<DbRole> roles = transformToRoleCol(strategy.findRoles(shr, service));
    assertTrue(roles.containsAll(ImmutableSet.<DbRole> of(role1, role2, role3, role4)));
    // Both 5 and 6 cannot be in there.
    assertTrue(roles.contains(role5) ^ roles.contains(role6));
  }

  /**
   * rcg4's roles 4 to 6 are all made STALE, and everything else is FRESH. The expected result
   * still has one entry per role in the group, each fingerprinted with its own current process.
   */
  @Test
  public void testStalenessCheckWithQuickStrategy() throws Throwable {
    StalenessCheckResult result = getpscForQuickDiff(new Runnable() {
      @Override
      public void run() {
        mockClientDiffers(FRESH, FRESH, FRESH, FRESH, FRESH, FRESH);
        mockDiffers(FRESH, FRESH, FRESH, FRESH);
        markRCG4RoleProcessesStale(STALE, role4, role5, role6);
      }
    }, new Function<CmfEntityManager, Void>() {

      @Override
      public Void apply(CmfEntityManager cmfEM) {
        final List<DbRole> allRoles = Lists.newArrayList(role4, role5, role6);
        // Maps.asMap builds a view that maps each role to its first daemon process, so the mapping
        // follows the process stubs made in setup.
        when(cmfEM.getAnyMappingDaemonProcess(anyCollectionOf(DbRole.class))).thenReturn(
          Maps.asMap(Sets.newHashSet(allRoles), new Function<DbRole, DbProcess>() {

            @Override
            public DbProcess apply(DbRole input) {
              return input.getFirstDaemonProcess();
            }
          }));
        when(cmfEM.findRoles(anyListOf(Long.class))).thenReturn(allRoles);
        return null;
      }
    });
    assertEquals(result.newRoleStatuses,
      ImmutableMap.of(ROLE_4_ID, new ProcessStalenessStatusFingerprint(STALE, process4Current),
        ROLE_5_ID, new ProcessStalenessStatusFingerprint(STALE, process5Current),
        ROLE_6_ID, new ProcessStalenessStatusFingerprint(STALE, process6Current)));
    assertEquals(Status.SUCCESS, result.status);
  }

  /**
   * Same as the quick-strategy test, but role6 is stopped, and the entity manager stubs return
   * only roles 4 and 5. The expected result lists only those two.
   */
  @Test
  public void testStalenessCheckWithQuickStrategyFiltering() throws Throwable {
    StalenessCheckResult result = getpscForQuickDiff(new Runnable() {
      @Override
      public void run() {
        mockClientDiffers(FRESH, FRESH, FRESH, FRESH, FRESH, FRESH);
        mockDiffers(FRESH, FRESH, FRESH, FRESH);

        // mark rcg4 role processes as stale
        markRCG4RoleProcessesStale(STALE, role4, role5);
        when(role6.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
      }
    }, new Function<CmfEntityManager, Void>() {
      @Override
      public Void apply(CmfEntityManager cmfEM) {
        // a single call would have returned both roles
        final List<DbRole> allRoles = Lists.newArrayList(role4, role5);
        when(cmfEM.getAnyMappingDaemonProcess(anyCollectionOf(DbRole.class))).thenReturn(
          Maps.asMap(Sets.newHashSet(allRoles), new Function<DbRole, DbProcess>() {

            @Override
            public DbProcess apply(DbRole input) {
              return input.getFirstDaemonProcess();
            }
          }));
        when(cmfEM.findRoles(anyListOf(Long.class))).thenReturn(allRoles);
        return null;
      }
    });
    assertEquals(
      result.newRoleStatuses,
      ImmutableMap.of(ROLE_4_ID, new ProcessStalenessStatusFingerprint(STALE, process4Current),
        ROLE_5_ID, new ProcessStalenessStatusFingerprint(STALE, process5Current)));
    assertEquals(Status.SUCCESS, result.status);
  }

  // Get stalenessCheck for roles with quick diff enabled.
  private StalenessCheckResult getpscForQuickDiff(final Runnable mockTest,
    Function<CmfEntityManager, Void> mockCmfCalls)
      throws Throwable {
    final Answer<CmfEntityManager> cmfSupplier =
      new ProcessStalenessDetectorTestClosure10(this, mockCmfCalls);
    // This instance is the one handed to doCheck below, so stubs applied to the entity manager by
    // mockCmfCalls are what the check sees.
    CmfEntityManager cmf = cmfSupplier.answer(null);
    PrototypeFactory<CmfEntityManager> cmfEMFactory = Mockito.mock(PrototypeFactory.class);
    when(cmfEMFactory.create(CmfEntityManager.class)).then(
      cmfSupplier);

    ProcessStalenessDetector psd = new ProcessStalenessDetector(
      cmfEMFactory,
      shr,
      new ConfigHelper(shr, new ParamResolver(
        shr)),
      mock(Semaphore.class),
      es,
      ImmutableList.of(differ1, differ2),
      ImmutableList.of(ccDiffer1, ccDiffer2));
    psd.initializeThreadPool();
    // mockTest runs after the detector is built and before the check is created and run, so its
    // differ and role stubs are in place when doCheck reads them.
    mockTest.run();
    ProcessStalenessCheck psc = psd.new ProcessStalenessCheck(1, 1);

    return psc.doCheck(cmf);
  }

  /**
   * For each given role, both differs return status for any handler and processes. Mockito uses
   * the most recent matching stub, so this overrides the FRESH stubs from
   * setFreshForAllOtherRoles.
   */
  private void markRCG4RoleProcessesStale(ConfigStalenessStatus status, DbRole... roles) {
    for (ProcessDiffer differ: Arrays.asList(differ1, differ2)) {
      for (DbRole role: roles) {
        when(differ
            .isStale(any(DaemonRoleHandler.class), eq(role), any(DbProcess.class), any(DbProcess.class)))
          .thenReturn(status);
      }
    }
  }

  /**
   * Reduces each logical group to its first role, looked up through the test's entity manager.
   * Groups with no roles add nothing, and the set drops duplicates.
   */
  private Set<DbRole> transformToRoleCol(Collection<LogicalRoleGroup> col) {
    Set<DbRole> result = Sets.newHashSet();
    for (LogicalRoleGroup h: col) {
      DbRole r = Iterables.getFirst(h.getRoles(cmfEM), null);
      if (r != null) {
        result.add(r);
      }
    }
    return result;
  }
}
