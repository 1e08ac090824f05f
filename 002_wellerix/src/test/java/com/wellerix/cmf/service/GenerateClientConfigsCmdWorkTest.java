/*
 * Tests that run GenerateClientConfigsCmdWork.doWork against a fully mocked command context,
 * service, six roles and six hosts. Each test checks which client configs each host is added to,
 * which configs are registered with the context, and which hosts get heartbeat requests. setup
 * builds the mock chain from context to service data provider, handler registry, service handler
 * and client config handler, so each test only decides which roles get a gateway role handler.
 * Each host fixture differs from host1 in one way (commissioning, health, missing heartbeat,
 * missing parcels), so each assertion isolates one rule. The global application context is swapped
 * for a mock before each test and restored after it.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ParcelInfo;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.MockApplicationContext;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.springframework.context.ApplicationContext;

/**
 * Tests for the GenerateClientConfigsCmdWork.
 */
@RunWith(MockitoJUnitRunner.class)
public class GenerateClientConfigsCmdWorkTest {
  // These are all just made up
  private static final Long SERVICE_ID = 123L;

  /**
   * Host ids reach the work only through the stubbed getId, findHost and findHosts calls below.
   */
  private static final Long HOST1_ID = 101L;
  private static final Long HOST2_ID = 102L;
  private static final Long HOST3_ID = 103L;
  private static final Long HOST4_ID = 104L;
  private static final Long HOST5_ID = 105L;
  private static final Long HOST6_ID = 106L;

  /**
   * Role ids are passed to the work's constructor; the findRoles stubs match only the exact lists
   * built from them, in the same order.
   */
  private static final Long ROLE1_ID = 201L;
  private static final Long ROLE2_ID = 202L;
  private static final Long ROLE3_ID = 203L;
  private static final Long ROLE4_ID = 204L;
  private static final Long ROLE5_ID = 205L;
  private static final Long ROLE6_ID = 206L;

  /**
   * Config ids are returned by getId on cc1 to cc6, so any id the work reads from a created config
   * maps back to its mock.
   */
  private static final Long CC1_ID = 1101L;
  private static final Long CC2_ID = 1102L;
  private static final Long CC3_ID = 1103L;
  private static final Long CC4_ID = 1104L;
  private static final Long CC5_ID = 1105L;
  private static final Long CC6_ID = 1106L;

  /**
   * The work reads its providers and entity manager from this context and registers created
   * configs with addContext, so addContext counts show which configs the work produced.
   */
  @Mock
  private CmdWorkCtx ctx;
  @Mock
  private ServiceDataProvider sdp;
  @Mock
  private ServiceHandlerRegistry shr;
  @Mock
  private ConfigHelper ccc;
  @Mock
  private ServiceHandler sh;
  @Mock
  private HostHandler hostHandler;
  @Mock
  private ClientConfigHandler cch;
  @Mock
  private CmfEntityManager cmfEM;
  @Mock
  private HeartbeatRequester hbr;
  /**
   * Returning this mock from getRoleHandler marks a role as a gateway; returning null marks it as
   * a plain role.
   */
  @Mock
  private AbstractGatewayRoleHandler gatewayRoleHandler;

  @Mock
  private DbCluster cluster;
  @Mock
  private DbService service;
  /**
   * Role N is stubbed onto host N and creates config ccN, so each role, host and config share a
   * number.
   */
  @Mock
  private DbRole role1, role2, role3, role4, role5, role6;
  @Mock
  private DbHost host1, host2, host3, host4, host5, host6;
  /**
   * ServiceCc is the single config the handler creates for the whole service; cc1 to cc6 are
   * per-role configs.
   */
  @Mock
  private DbClientConfig ServiceCc, cc1, cc2, cc3, cc4, cc5, cc6;
  /**
   * There is no hb5 because host5 is stubbed with a null heartbeat.
   */
  @Mock
  private DbHostHeartbeat hb1, hb2, hb3, hb4, hb6;

  // The old application context, for restoration
  private ApplicationContext oldCtx;

  /**
   * Stubs the default world that all tests share; each test then stubs getRoleHandler per role
   * and, where needed, overrides a default.
   */
  @Before
  public void setup() throws ConfigGenException {
    // Replace the application context with a mock one.
    oldCtx = AppContext.getApplicationContext();
    // The registry is also published as a bean, so code that looks it up through AppContext gets
    // the same mock as code that reaches it through the data provider.
    MockApplicationContext appCtx = new MockApplicationContext();
    appCtx.addBean(ServiceHandlerRegistry.class, shr);
    AppContext.setApplicationContext(appCtx);

    // Setup the context
    when(ctx.getServiceDataProvider()).thenReturn(sdp);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(sdp.getConfigHelper()).thenReturn(ccc);
    when(shr.getHostHandler()).thenReturn(hostHandler);
    when(ctx.getCmfEM()).thenReturn(cmfEM);

    // Define the service and roles
    when(cmfEM.findService(SERVICE_ID)).thenReturn(service);
    // Mockito matches these list arguments by equals, so order and contents must match exactly;
    // any other list returns Mockito's default empty list.
    when(cmfEM.findRoles(ImmutableList.of(ROLE1_ID))).thenReturn(ImmutableList.<DbRole>of(role1));
    when(cmfEM.findRoles(ImmutableList.of(ROLE2_ID))).thenReturn(ImmutableList.<DbRole>of(role2));
    when(cmfEM.findRoles(ImmutableList.of(ROLE1_ID, ROLE2_ID))).thenReturn(ImmutableList.<DbRole>of(role1, role2));
    when(cmfEM.findRoles(ImmutableList.of(ROLE1_ID, ROLE2_ID, ROLE3_ID, ROLE4_ID, ROLE5_ID))).thenReturn(ImmutableList.<DbRole>of(role1, role2, role3, role4, role5));
    when(cmfEM.findRoles(ImmutableList.of(ROLE1_ID, ROLE2_ID, ROLE3_ID, ROLE4_ID, ROLE6_ID))).thenReturn(ImmutableList.<DbRole>of(role1, role2, role3, role4, role6));
    when(cmfEM.findRole(ROLE1_ID)).thenReturn(role1);
    when(cmfEM.findRole(ROLE2_ID)).thenReturn(role2);
    when(cmfEM.findRole(ROLE3_ID)).thenReturn(role3);
    when(cmfEM.findRole(ROLE4_ID)).thenReturn(role4);
    when(cmfEM.findRole(ROLE5_ID)).thenReturn(role5);
    when(cmfEM.findRole(ROLE6_ID)).thenReturn(role6);


    // Any handler call the work makes for this service goes to sh and its client config handler
    // cch.
    when(shr.get(service)).thenReturn(sh);
    when(sh.getClientConfigHandler()).thenReturn(cch);

    // Set up required parcels
    when(sh.getRequiredParcelTags()).thenReturn(ImmutableList.of("foo", "bar"));

    // By default good.
    ParcelInfo fooInfo = new ParcelInfo();
    // One parcel that provides both required tags "foo" and "bar" is enough to satisfy sh's
    // required tags.
    fooInfo.setProvides(ImmutableList.of("foo", "bar"));
    HostStatus goodStatus = mock(HostStatus.class);
    // Parcel info is keyed by parcel name and then version; "foo" at "1.0" lines up with the
    // cluster's activated release below.
    when(goodStatus.getParcelInfo()).thenReturn(ImmutableMap.<String, Map<String, ParcelInfo>> of("foo", ImmutableMap.of("1.0", fooInfo)));
    when(hb1.getHostStatus()).thenReturn(goodStatus);
    when(hb2.getHostStatus()).thenReturn(goodStatus);
    when(hb3.getHostStatus()).thenReturn(goodStatus);
    when(hb4.getHostStatus()).thenReturn(goodStatus);

    // An empty parcel map provides no tags, and only hb6 uses it, so host6 is the only host that
    // fails the parcel requirement.
    HostStatus badStatus = mock(HostStatus.class);
    when(badStatus.getParcelInfo()).thenReturn(
        ImmutableMap.<String, Map<String, ParcelInfo>> of());
    when(hb6.getHostStatus()).thenReturn(badStatus);

    // The activated release "foo" "1.0" is the same name and version reported by goodStatus, so
    // the hosts reporting that status hold the active parcel.
    when(cluster.getActivatedReleases()).thenReturn(
        ImmutableSet.of(new DbRelease("foo", "1.0")));
    when(service.getCluster()).thenReturn(cluster);

    when(role1.getService()).thenReturn(service);
    when(role2.getService()).thenReturn(service);
    when(role3.getService()).thenReturn(service);
    when(role4.getService()).thenReturn(service);
    when(role5.getService()).thenReturn(service);
    when(role6.getService()).thenReturn(service);

    // Roles are linked to hosts only through getHost; the work reaches host state (commissioning,
    // heartbeat, health) through these stubs.
    when(role1.getHost()).thenReturn(host1);
    when(role2.getHost()).thenReturn(host2);
    when(role3.getHost()).thenReturn(host3);
    when(role4.getHost()).thenReturn(host4);
    when(role5.getHost()).thenReturn(host5);
    when(role6.getHost()).thenReturn(host6);

    when(role1.getId()).thenReturn(ROLE1_ID);
    when(role2.getId()).thenReturn(ROLE2_ID);
    when(role3.getId()).thenReturn(ROLE3_ID);
    when(role4.getId()).thenReturn(ROLE4_ID);
    when(role5.getId()).thenReturn(ROLE5_ID);
    when(role6.getId()).thenReturn(ROLE6_ID);

    when(cc1.getId()).thenReturn(CC1_ID);
    when(cc2.getId()).thenReturn(CC2_ID);
    when(cc3.getId()).thenReturn(CC3_ID);
    when(cc4.getId()).thenReturn(CC4_ID);
    when(cc5.getId()).thenReturn(CC5_ID);
    when(cc6.getId()).thenReturn(CC6_ID);

    // The config that createClientConfig returns for a role or for the service is the mock the
    // tests later verify addHost and addContext on.
    when(cch.createClientConfig(role1)).thenReturn(cc1);
    when(cch.createClientConfig(role2)).thenReturn(cc2);
    when(cch.createClientConfig(role3)).thenReturn(cc3);
    when(cch.createClientConfig(role4)).thenReturn(cc4);
    when(cch.createClientConfig(role5)).thenReturn(cc5);
    when(cch.createClientConfig(role6)).thenReturn(cc6);

    when(cch.createClientConfig(service)).thenReturn(ServiceCc);

    // Only host1 can be found by single id, and only these three exact id lists return hosts from
    // findHosts.
    when(cmfEM.findHost(eq(HOST1_ID))).thenReturn(host1);
    when(cmfEM.findHosts(ImmutableList.of(HOST1_ID))).thenReturn(ImmutableList.<DbHost>of(host1));
    when(cmfEM.findHosts(ImmutableList.of(HOST2_ID))).thenReturn(ImmutableList.<DbHost>of(host2));
    when(cmfEM.findHosts(ImmutableList.of(HOST1_ID, HOST2_ID))).thenReturn(ImmutableList.<DbHost>of(host1, host2));

    // Heartbeat requests go through hbr, and the tests count its addHost calls per host.
    when(sdp.getHeartbeatRequester()).thenReturn(hbr);

    // Set up host 1: good and commissioned
    when(host1.getId()).thenReturn(HOST1_ID);
    when(host1.getCluster()).thenReturn(cluster);
    when(host1.isCommissioned()).thenReturn(true);
    when(host1.getHeartbeat()).thenReturn(hb1);
    when(hostHandler.health(host1)).thenReturn(Enums.ScmHealth.GOOD);

    // Set up host 2: good and commissioned
    when(host2.getId()).thenReturn(HOST2_ID);
    when(host2.getCluster()).thenReturn(cluster);
    when(host2.isCommissioned()).thenReturn(true);
    when(host2.getHeartbeat()).thenReturn(hb2);
    when(hostHandler.health(host2)).thenReturn(Enums.ScmHealth.GOOD);

    // Set up host 3: good and uncommissioned
    when(host3.getId()).thenReturn(HOST3_ID);
    when(host3.getCluster()).thenReturn(cluster);
    when(host3.isCommissioned()).thenReturn(false);
    when(host3.getHeartbeat()).thenReturn(hb3);
    when(hostHandler.health(host3)).thenReturn(Enums.ScmHealth.GOOD);

    // Set up host 4: bad and commissioned
    when(host4.getId()).thenReturn(HOST4_ID);
    when(host4.getCluster()).thenReturn(cluster);
    when(host4.isCommissioned()).thenReturn(true);
    when(host4.getHeartbeat()).thenReturn(hb4);
    when(hostHandler.health(host4)).thenReturn(Enums.ScmHealth.BAD);

    // Set up host 5: no status and commissioned
    when(host5.getId()).thenReturn(HOST5_ID);
    when(host5.getCluster()).thenReturn(cluster);
    when(host5.isCommissioned()).thenReturn(true);
    when(host5.getHeartbeat()).thenReturn(null);
    // Health is GOOD but the heartbeat is null; testOnlyServiceCC still expects success, so a host
    // with no status does not fail the parcel check.
    when(hostHandler.health(host5)).thenReturn(Enums.ScmHealth.GOOD);

    // Set up host 6: missing parcels and commissioned
    when(host6.getId()).thenReturn(HOST6_ID);
    when(host6.getCluster()).thenReturn(cluster);
    when(host6.isCommissioned()).thenReturn(true);
    when(host6.getHeartbeat()).thenReturn(hb6);
    when(hostHandler.health(host6)).thenReturn(Enums.ScmHealth.GOOD);
  }

  /**
   * Without restoring the saved context, the mock registry would stay in the static AppContext for
   * any later test in the same JVM.
   */
  @After
  public void after() {
    // Restore the application context
    AppContext.setApplicationContext(oldCtx);
  }

  /**
   * Five plain roles, none a gateway: every host except uncommissioned host3 is expected in
   * ServiceCc, and only ServiceCc is registered.
   */
  @Test
  public void testOnlyServiceCC() {
    // Role list 1 to 5 matches the five-role findRoles stub exactly, so all five roles are loaded.
    GenerateClientConfigsCmdWork work = new GenerateClientConfigsCmdWork(SERVICE_ID, ImmutableList.of(ROLE1_ID, ROLE2_ID, ROLE3_ID, ROLE4_ID, ROLE5_ID));

    // No gateway roles
    when(shr.getRoleHandler(role1)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role2)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role3)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role4)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role5)).thenReturn((AbstractRoleHandler) null);

    // Should be fine
    WorkOutput output = work.doWork(ctx);
    // The success path is expected to return an output that is still in wait, not a finished or
    // failed one.
    assertTrue(output.inWait());

    // One service CC, no gateway CCs. host3 is uncommissioned, so it will not be included
    verify(ServiceCc, times(1)).addHost(host1);
    verify(ServiceCc, times(1)).addHost(host2);
    verify(ServiceCc, times(1)).addHost(host4);
    verify(ServiceCc, times(1)).addHost(host5);
    verify(ctx, times(1)).addContext(ServiceCc);
    verify(cc3, times(0)).addHost(host3);
    verify(ctx, times(0)).addContext(cc3);
    verify(cc4, times(0)).addHost(host4);
    verify(ctx, times(0)).addContext(cc4);
    verify(cc5, times(0)).addHost(host5);
    verify(ctx, times(0)).addContext(cc5);

    // These should have the heartbeats set properly
    verify(hbr, times(1)).addHost(cmfEM, host1);
    verify(hbr, times(1)).addHost(cmfEM, host2);
    verify(hbr, times(0)).addHost(cmfEM, host3);
    verify(hbr, times(1)).addHost(cmfEM, host4);
    verify(hbr, times(1)).addHost(cmfEM, host5);
  }

  /**
   * With role2 a gateway, host2 is expected to move out of ServiceCc into its own config cc2,
   * while hosts 1, 4 and 5 stay in ServiceCc.
   */
  @Test
  public void testServiceAndGatewayCCs() {
    GenerateClientConfigsCmdWork work = new GenerateClientConfigsCmdWork(SERVICE_ID, ImmutableList.of(ROLE1_ID, ROLE2_ID, ROLE3_ID, ROLE4_ID, ROLE5_ID));

    // One gateway role
    when(shr.getRoleHandler(role1)).thenReturn((AbstractRoleHandler) null);
    // This single stub is the only change from testOnlyServiceCC, so the differing verifications
    // come from role2 being a gateway.
    when(shr.getRoleHandler(role2)).thenReturn(gatewayRoleHandler);
    when(shr.getRoleHandler(role3)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role4)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role5)).thenReturn((AbstractRoleHandler) null);

    WorkOutput output = work.doWork(ctx);
    assertTrue(output.inWait());

    // One service CC, one gateway CC. host2 isn't in the service CC as it is a gateway. host3 is uncommissioned, so it will not be included
    verify(ServiceCc, times(1)).addHost(host1);
    verify(ServiceCc, times(0)).addHost(host2);
    verify(ServiceCc, times(0)).addHost(host3);
    verify(ServiceCc, times(1)).addHost(host4);
    verify(ServiceCc, times(1)).addHost(host5);
    verify(ctx, times(1)).addContext(ServiceCc);
    verify(cc2, times(1)).addHost(host2);
    verify(ctx, times(1)).addContext(cc2);
    verify(cc3, times(0)).addHost(host3);
    verify(ctx, times(0)).addContext(cc3);
    verify(cc4, times(0)).addHost(host4);
    verify(ctx, times(0)).addContext(cc4);
    verify(cc5, times(0)).addHost(host5);
    verify(ctx, times(0)).addContext(cc5);

    // These should have the heartbeats set properly
    verify(hbr, times(1)).addHost(cmfEM, host1);
    verify(hbr, times(1)).addHost(cmfEM, host2);
    verify(hbr, times(0)).addHost(cmfEM, host3);
    verify(hbr, times(1)).addHost(cmfEM, host4);
    verify(hbr, times(1)).addHost(cmfEM, host5);
  }

  /**
   * Roles 1, 2 and 4 are gateways and get their own configs; role5 is the only commissioned plain
   * role, so ServiceCc is expected to hold host5 alone.
   */
  @Test
  public void testOnlyGatewayCCs() {
    GenerateClientConfigsCmdWork work = new GenerateClientConfigsCmdWork(SERVICE_ID, ImmutableList.of(ROLE1_ID, ROLE2_ID, ROLE3_ID, ROLE4_ID, ROLE5_ID));

    // Three gateway roles
    when(shr.getRoleHandler(role1)).thenReturn(gatewayRoleHandler);
    when(shr.getRoleHandler(role2)).thenReturn(gatewayRoleHandler);
    when(shr.getRoleHandler(role3)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role4)).thenReturn(gatewayRoleHandler);
    when(shr.getRoleHandler(role5)).thenReturn((AbstractRoleHandler) null);

    WorkOutput output = work.doWork(ctx);
    assertTrue(output.inWait());

    // Service CC for role 5, three gateway CCs, for roles 1 and 2 and 4
    verify(ServiceCc, times(0)).addHost(host1);
    verify(ServiceCc, times(0)).addHost(host2);
    verify(cc1, times(1)).addHost(host1);
    verify(ctx, times(1)).addContext(cc1);
    verify(hbr, times(1)).addHost(cmfEM, host1);

    verify(cc2, times(1)).addHost(host2);
    verify(ctx, times(1)).addContext(cc2);
    verify(hbr, times(1)).addHost(cmfEM, host2);

    // host3 is uncommissioned, so it never gets configs or heartbeats
    verify(cc3, times(0)).addHost(host3);
    verify(ctx, times(0)).addContext(cc3);
    verify(hbr, times(0)).addHost(cmfEM, host3);

    // host4 is commissioned, so it gets its config and a heartbeat despite bad health
    verify(cc4, times(1)).addHost(host4);
    verify(ctx, times(1)).addContext(cc4);
    verify(hbr, times(1)).addHost(cmfEM, host4);

    // host5 is commissioned, so it gets the service CC and a heartbeat even without status
    verify(ServiceCc, times(1)).addHost(host5);
    verify(ctx, times(1)).addContext(ServiceCc);
    verify(hbr, times(1)).addHost(cmfEM, host5);
  }
  
  /**
   * Role6 on host6 replaces role5, and host6 reports no parcels, so the required tags "foo" and
   * "bar" are unmet and the whole work is expected to fail.
   */
  @Test
  public void testUnsatisfiedParcelTags() {
    // This list matches the findRoles stub that includes ROLE6_ID.
    GenerateClientConfigsCmdWork work = new GenerateClientConfigsCmdWork(SERVICE_ID, ImmutableList.of(ROLE1_ID, ROLE2_ID, ROLE3_ID, ROLE4_ID, ROLE6_ID));

    // No gateway roles
    when(shr.getRoleHandler(role1)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role2)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role3)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role4)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role6)).thenReturn((AbstractRoleHandler) null);

    // Should fail, host6 is missing the required parcels
    WorkOutput output = work.doWork(ctx);
    // Failure is reported as a finished FAILURE output with a message id specific to missing
    // parcels.
    assertFalse(output.inWait());
    assertEquals(WorkOutputType.FAILURE, output.getType());
    assertEquals("message.clientConfig.generateClientConfigs.failure.missingParcels",
        output.getMessage().messageId);

    // No client configs, no heartbeats
    verify(ServiceCc, times(0)).addHost(host1);
    verify(ServiceCc, times(0)).addHost(host2);
    verify(ServiceCc, times(0)).addHost(host4);
    verify(ServiceCc, times(0)).addHost(host6);
    verify(ctx, times(0)).addContext(ServiceCc);
    verify(cc1, times(0)).addHost(host1);
    verify(ctx, times(0)).addContext(cc1);
    verify(cc2, times(0)).addHost(host2);
    verify(ctx, times(0)).addContext(cc2);
    verify(cc3, times(0)).addHost(host3);
    verify(ctx, times(0)).addContext(cc3);
    verify(cc4, times(0)).addHost(host4);
    verify(ctx, times(0)).addContext(cc4);
    verify(cc5, times(0)).addHost(host6);
    verify(ctx, times(0)).addContext(cc5);

    // No heartbeats should be requested
    verify(hbr, times(0)).addHost(cmfEM, host1);
    verify(hbr, times(0)).addHost(cmfEM, host2);
    verify(hbr, times(0)).addHost(cmfEM, host3);
    verify(hbr, times(0)).addHost(cmfEM, host4);
    verify(hbr, times(0)).addHost(cmfEM, host6);
  }

  /**
   * When the handler returns no service config, the work is expected to fail with the generic
   * failure id, not the missing-parcels one.
   */
  @Test
  public void testNullServiceCC() throws ConfigGenException {
    GenerateClientConfigsCmdWork work = new GenerateClientConfigsCmdWork(SERVICE_ID, ImmutableList.of(ROLE1_ID, ROLE2_ID, ROLE3_ID, ROLE4_ID, ROLE5_ID));

    // No gateway roles, and the handler gives no service config.
    when(shr.getRoleHandler(role1)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role2)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role3)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role4)).thenReturn((AbstractRoleHandler) null);
    when(shr.getRoleHandler(role5)).thenReturn((AbstractRoleHandler) null);
    // This stub overrides the setup stub that returned ServiceCc for the service.
    when(cch.createClientConfig(service)).thenReturn(null);

    WorkOutput output = work.doWork(ctx);
    assertFalse(output.inWait());
    assertEquals(WorkOutputType.FAILURE, output.getType());
    assertEquals("message.clientConfig.generateClientConfigs.failure",
        output.getMessage().messageId);
    // With no service config, no heartbeat is expected for host1, a commissioned plain host that
    // would otherwise get one.
    verify(hbr, times(0)).addHost(cmfEM, host1);
  }
}
