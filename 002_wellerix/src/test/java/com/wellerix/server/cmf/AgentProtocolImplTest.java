/*
 * Unit tests for the agent heartbeat handler. Most tests build it through getAgent, which wires in
 * the base class's emf, om, app, descriptorFactory and stalenessCheckerMock, plus a tracker store
 * mock that reports krb5 config management as on. They then call single agent methods, static or
 * instance, directly rather than running a whole heartbeat. Results are checked through Mockito
 * verifications on the staleness interceptor and descriptor fragments cache, or through state
 * written onto real or mocked model objects. Only testAgentHostConfigUpdate opens a real
 * CmfEntityManager transaction; the other tests use mocks alone.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.same;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbClientConfigHeartbeat;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.AgentHostCollectionConfigData;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ClientConfigData;
import com.wellerix.cmf.protocol.ClientConfigStatus;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HeartbeatRequest;
import com.wellerix.cmf.protocol.HeartbeatResponse;
import com.wellerix.cmf.protocol.HeartbeatStatus;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.descriptor.DescriptorFragmentsCache;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class AgentProtocolImplTest extends BaseTest {
  @Test
  public void testAgentHostConfigUpdate() throws Exception {

    // Declared outside the try so that the finally block can still roll back and close it when
    // construction or an assertion fails; null there means no manager was created.
    CmfEntityManager cmfEM = null;
    try {
      AgentProtocolImpl agent = getAgent(null, null, null);
      DbHost host = new DbHost("x", "x", "1.1.1.1", "/default");
      cmfEM = new CmfEntityManager(emf);
      // The scope, config and host below are all written inside this one transaction. It ends with
      // commit on success, and the finally block runs regardless.
      cmfEM.begin();
      DbConfigContainerConfigProvider hostsConfigProvider = cmfEM.getHostsConfigProvider();
      // The host must be a scope of the hosts config container before a config bound to it can be
      // added next.
      hostsConfigProvider.getConfigContainer().addScope(host);
      // Create scope specific config for the agent safety valve
      DbConfig hostSpecificConfig = new DbConfig(host,
          HostParams.HOST_AGENT_SAFETY_VALVE.getTemplateName(),
          "safety_valve");
      // This host-scoped value overrides the safety valve parameter only, so the test can tell an
      // override apart from the defaults.
      hostsConfigProvider.getConfigContainer().addConfig(hostSpecificConfig);
      cmfEM.persistHost(host);

      // Expected to hold exactly one entry per heartbeating parameter, with no extras and none
      // left out.
      List<AgentHostCollectionConfigData> hostConfigData =
          agent.getAgentHostCollectionConfigUpdate(host);
      assertEquals(hostConfigData.size(), HostParams.AGENT_HOST_HEARTBEATING_PARAMS.size());
      // Flattens the list into name-to-value pairs; a duplicate name would collapse here, but the
      // size check above already counted the raw list entries.
      Map<String, String> hostConfigMap = Maps.newHashMap();
      for (AgentHostCollectionConfigData config: hostConfigData) {
        hostConfigMap.put(config.getConfigName(), config.getConfigValue());
      }
      for (ParamSpec<?> p: HostParams.AGENT_HOST_HEARTBEATING_PARAMS) {
        assertTrue(hostConfigMap.containsKey(p.getTemplateName()));
        String actualValue = hostConfigMap.get(p.getTemplateName());
        // The safety valve must report the host override set above. Every other parameter has no
        // override, so it must equal its version-independent default rendered as a string.
        if (p.getTemplateName().equals(HostParams.HOST_AGENT_SAFETY_VALVE.getTemplateName())) {
          assertEquals(actualValue, "safety_valve");
        } else {
          assertEquals(actualValue, p.getDefaultValueNoVersion().toString());
        }
      }
      cmfEM.commit();
    } finally {
      // Runs on both success and failure, so the manager is always released even if begin or an
      // assertion threw.
      if (cmfEM != null) {
        cmfEM.rollback();
        cmfEM.close();
      }
    }
  }

  @Test
  public void testNotifyOnProcessHeartbeatChange() {
    DescriptorFactory df = mock(DescriptorFactory.class);
    DescriptorFragmentsCache dfc = mock(DescriptorFragmentsCache.class);
    // The agent reaches the fragments cache through the descriptor factory, so the mock factory
    // must return the mock cache for the increment to be observable.
    when(df.getDescriptorFragmentsCache()).thenReturn(dfc);
    ProcessStalenessInterceptor psi = mock(ProcessStalenessInterceptor.class);
    AgentProtocolImpl agent = getAgent(df, psi, null);
    ProcessStatus ps = new ProcessStatus();
    // Reported status of run generation 7 and status "matching"; each later step compares the
    // stored heartbeat against these two fields.
    ps.setRunGeneration(7L);
    ps.setStatus("matching");

    // One-off commands do not affect any of this
    DbProcess p = new DbProcess("p");
    p.setOneOff(true);
    // Even with no previous heartbeat, a one-off process must touch neither the cache nor the
    // interceptor.
    agent.notifyOnProcessHeartbeatChange(p, null, ps);
    verifyZeroInteractions(dfc, psi);
    p.setOneOff(false);

    // Make sure heartbeat processing works
    agent.notifyOnProcessHeartbeatChange(p, null, ps);
    // With a null previous heartbeat, a regular process raises both notifications once.
    verify(psi).triggerStalenessEvent();
    verify(dfc).incrementCurrentConfigsAndStateGeneration();
    // Clears recorded calls so that the next zero-interaction check sees only calls made after
    // this point.
    reset(psi, dfc);

    // The stored heartbeat now mirrors the report exactly (7, "matching"), so nothing differs.
    DbProcessHeartbeat phb = new DbProcessHeartbeat();
    phb.getStatus().setRunGeneration(7L);
    phb.getStatus().setStatus("matching");

    // These shouldn't result in an invocation
    agent.notifyOnProcessHeartbeatChange(p, phb, ps);
    verifyZeroInteractions(dfc, psi);
    // Only the reported run generation moves, from 7 to 8, against a stored 7.
    ps.setRunGeneration(8L);

    // Different runGeneration - make sure processing works
    agent.notifyOnProcessHeartbeatChange(p, phb, ps);
    verify(psi).triggerStalenessEvent();
    verify(dfc).incrementCurrentConfigsAndStateGeneration();
    reset(psi, dfc);

    // These shouldn't result in an invocation.
    phb.getStatus().setRunGeneration(8L);
    agent.notifyOnProcessHeartbeatChange(p, phb, ps);
    verifyZeroInteractions(dfc, psi);
    // Generations stay equal at 8 while the status differs, isolating the status comparison.
    ps.setStatus("nonmatching");

    // Different status -- make sure processing works
    agent.notifyOnProcessHeartbeatChange(p, phb, ps);
    verify(dfc).incrementCurrentConfigsAndStateGeneration();
    // Unlike the run generation case, a status change alone must not raise a staleness event.
    verifyZeroInteractions(psi);
  }

  /**
   * Each client config heartbeat case raises a staleness event unless a previous status exists and
   * its generation equals the reported one.
   */
  @Test
  public void testNotifyOnClientConfigHeartbeatChange() {
    DescriptorFactory df = mock(DescriptorFactory.class);
    ProcessStalenessInterceptor psi = mock(ProcessStalenessInterceptor.class);
    AgentProtocolImpl agent = getAgent(df, psi, null);
    DbHost host = mock(DbHost.class);
    DbClientConfig cc = mock(DbClientConfig.class);
    DbClientConfigHeartbeat hb = mock(DbClientConfigHeartbeat.class);
    ClientConfigStatus status = mock(ClientConfigStatus.class);
    // The reported generation is 0 in every case below.
    when(status.getGeneration()).thenReturn(0L);

    // No previous heartbeat
    agent.notifyOnClientConfigHeartbeatChange(cc, host, null, status);
    verify(psi).triggerStalenessEvent();
    reset(psi);

    // No current heartbeat, new heartbeat
    agent.notifyOnClientConfigHeartbeatChange(cc, host, hb, status);
    verify(psi).triggerStalenessEvent();
    reset(psi);

    // New heartbeat has different generation
    ClientConfigStatus oldStatus = mock(ClientConfigStatus.class);
    when(oldStatus.getGeneration()).thenReturn(1L);
    // The previous status now reports generation 1 against the reported 0.
    when(hb.getStatus()).thenReturn(oldStatus);
    agent.notifyOnClientConfigHeartbeatChange(cc, host, hb, status);
    verify(psi).triggerStalenessEvent();
    reset(psi);

    // Same generation
    when(oldStatus.getGeneration()).thenReturn(0L);
    agent.notifyOnClientConfigHeartbeatChange(cc, host, hb, status);
    verifyZeroInteractions(psi);
  }

  /**
   * Builds the agent under test and substitutes defaults for null collaborators. A null tracker
   * store becomes a fresh mock answering true for KRB_MANAGE_KRB5_CONF, and a null descriptor
   * factory becomes the base class's descriptorFactory. The interceptor is passed through as
   * given, null included, and the fourth constructor argument is always null.
   */
  private AgentProtocolImpl getAgent(DescriptorFactory df,
      ProcessStalenessInterceptor psi,
          ScmParamTrackerStore scmParamTrackerStore) {
    ScmParamTrackerStore trackerStore = scmParamTrackerStore;
    if (trackerStore == null) {
      trackerStore = mock(ScmParamTrackerStore.class);
      // Every other tracker parameter stays unstubbed and gets Mockito's default answer.
      doReturn(true).when(trackerStore).get(ScmParams.KRB_MANAGE_KRB5_CONF);
    }
    return new AgentProtocolImpl(emf, om, createHeartbeatHandlerInfoCache(), null, app,
        trackerStore, df == null ? descriptorFactory : df,
            psi, stalenessCheckerMock);
  }

  /**
   * The guessed rack repeats /default once per level of the known racks, provided all of them
   * share one depth. For /a/b, /b/c and /c/d every id has two segments, which gives
   * /default/default.
   */
  @Test
  public void testGuessRackId() {
    AgentProtocolImpl agent = getAgent(null, null, null);
    // Infer rack according to the prefix
    assertEquals("1-level racks", "/default",
        agent.guessRackId(Lists.newArrayList("/a", "/b", "/c")));
    assertEquals("2-level racks", "/default/default",
        agent.guessRackId(Lists.newArrayList("/a/b", "/b/c", "/c/d")));
    assertEquals("3-level racks", "/default/default/default",
        agent.guessRackId(Lists.newArrayList("/a/b/d", "/b/c/e", "/c/d/f")));
    // The first host is in the default rack
    assertEquals("first host", "/default",
        agent.guessRackId(Lists.<String>newArrayList()));
    // When there is a mismatch, default to the first host
    assertEquals("mixed hosts", "/default",
        agent.guessRackId(Lists.newArrayList("/a", "/a/b")));
  }



  /**
   * Thin wrapper that testHandleClientConfigs uses to ask which client configs the agent sends for
   * a host.
   */
  private List<ClientConfigData> handleClientConfigs(AgentProtocolImpl agent, DbHost host) {
    return agent.handleClientConfigs(host);
  }

  private List<DbClientConfig> getEffectiveClientConfigs(AgentProtocolImpl agent, DbHost host) {
    return agent.getEffectiveClientConfigs(host);
  }

  /**
   * Each call gets a fresh mocked entity manager, so whatever the agent asks it to persist is
   * discarded, and only calls recorded on the client config mocks stay checkable.
   */
  private void updateClientConfigHeartbeats(AgentProtocolImpl agent, Instant i, DbHost h,
      List<ClientConfigStatus> statusList) {
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    agent.updateClientConfigHeartbeats(cmfEM, i, h, statusList);
  }

  /**
   * checkUuidMatch is static and looks the host up by name only. It fails only when a host with
   * that name exists under a different id.
   */
  @Test
  public void testCheckUuid() {

    CmfEntityManager em = mock(CmfEntityManager.class);
    String hostName = "host1";
    String hostUuid1 = "host1uuid";
    String hostUuid2 = "host2Uuid";

    // The first constructor argument is the host id, as testGetAndUpdateHostId confirms through
    // getHostId.
    DbHost host1 = new DbHost(hostUuid1, hostName, null, null);
    when(em.findHostByHostName(hostName)).thenReturn(host1);

    // With a matched host id, it should return true
    assertTrue(AgentProtocolImpl.checkUuidMatch(hostName, hostUuid1, em));

    // With a non matched host Id, it should return false
    assertFalse(AgentProtocolImpl.checkUuidMatch(hostName, hostUuid2, em));

    // If CM doesn't know about the host, return true.
    when(em.findHostByHostName(hostName)).thenReturn(null);
    assertTrue(AgentProtocolImpl.checkUuidMatch(hostName, hostUuid1, em));

  }

  /**
   * Calls the static mismatch updater with an interval of 15 and a bad threshold of 10. The
   * boolean argument is true with the matching name and false with the other name in every call.
   * The recent case subtracts 5 * 15 = 75 as a plain long, which Joda's Instant.minus treats as
   * milliseconds. The expiry case subtracts Duration.standardSeconds(10 * 15), which is 150
   * seconds.
   */
  @Test
  public void testUpdateHostNameMismatchStatus() {
    final String hostName = "host10";
    final String incomingNameBad = "host11";
    final String incomingNameGood = "host10";
    final long hbInterval = 15;
    final long hbBad = 10;
    final long hbConcerning = 5;

    DbHost host1 = mock(DbHost.class);
    when(host1.getName()).thenReturn(hostName);

    DbHostHeartbeat dbHostHeartbeat = new DbHostHeartbeat();

    // Since this is good name, it would clear hostnameMismatch
    dbHostHeartbeat.setHostNameMismatch(incomingNameBad);
    // The mock host hands back this same real heartbeat object, so assertions through host1 read
    // exactly what the static method wrote.
    when(host1.getHeartbeat()).thenReturn(dbHostHeartbeat);
    AgentProtocolImpl.updateHostNameMismatchStatus(hostName,
        dbHostHeartbeat, incomingNameGood, true, hbInterval, hbBad);
    // A matching incoming name clears a mismatch that was set beforehand.
    assertFalse(host1.getHeartbeat().getHostNameMismatch());

    // There is a recent last hostnameMismatch, so new one would be concerning
    // but it should not be added yet
    dbHostHeartbeat.setHostNameMismatch(incomingNameBad);
    dbHostHeartbeat.setHostNameMismatchUpdated(
        Instant.now().minus(hbConcerning * hbInterval));
    AgentProtocolImpl.updateHostNameMismatchStatus(hostName,
            dbHostHeartbeat, incomingNameBad, false, hbInterval, hbBad);
    // A mismatching name with a mismatch updated 75 ms ago leaves the flag set.
    assertTrue(host1.getHeartbeat().getHostNameMismatch());

    // Starts the next cases from a heartbeat with no mismatch recorded.
    dbHostHeartbeat.clearHostNameMismatch();

    // Since it is a new mismatch, it should not get added yet
    AgentProtocolImpl.updateHostNameMismatchStatus(hostName,
        dbHostHeartbeat, incomingNameGood, true, hbInterval, hbBad);
    // A matching name on a cleared heartbeat keeps the flag off.
    assertFalse(host1.getHeartbeat().getHostNameMismatch());

    // It is a bad mismatch, but since the last update was recent, this
    // should not get updated.
    AgentProtocolImpl.updateHostNameMismatchStatus(hostName,
        dbHostHeartbeat, incomingNameBad, false, hbInterval, hbBad);
    // The assertion expects a mismatching name on the cleared heartbeat to set the flag.
    assertTrue(host1.getHeartbeat().getHostNameMismatch());

    // if the dbHeartBeat is completely missed then mismatch field is back
    // to default value.
    dbHostHeartbeat.setHostNameMismatch(incomingNameBad);
    dbHostHeartbeat.setHostNameMismatchUpdated(
        Instant.now().minus(Duration.standardSeconds(hbBad * hbInterval)));
    AgentProtocolImpl.updateHostNameMismatchStatus(hostName,
        dbHostHeartbeat, incomingNameBad, false, hbInterval, hbBad);
    // When the last mismatch update is 150 seconds old, which is the full bad threshold of
    // heartbeats, another mismatching name leaves the flag off.
    assertFalse(host1.getHeartbeat().getHostNameMismatch());
  }

  /**
   * Lookup goes by the request's host id first, then by the host name in the request status. A
   * host found by name is returned only when its stored id equals its name, and its id is then
   * rewritten to the request's id. With no status in the request, only the id lookup applies.
   */
  @Test
  public void testGetAndUpdateHostId() {
    // mocks that will be used throughout the method
    CmfEntityManager em = mock(CmfEntityManager.class);
    HeartbeatRequest hbr = mock(HeartbeatRequest.class);
    HeartbeatStatus hbs = mock(HeartbeatStatus.class);
    HostStatus hs = mock(HostStatus.class);
    DbHost result;

    // load up the mocks so they have the hostnames
    when(hbr.getStatus()).thenReturn(hbs);
    when(hbs.getHost()).thenReturn(hs);
    when(hs.getHostName()).thenReturn("host.name");

    // three hosts with different scenarios
    // stableHost simulates a host that already has its hostID properly set
    DbHost stableHost = new DbHost("StableHostId", "host.name", null, null);
    // oldHost simulates a host which has an old-style hostID
    DbHost oldHost = new DbHost("host.name", "host.name", null, null);
    // differentHost simulates a host which has conflicting hostID
    DbHost differentHost = new DbHost("DifferentHostId", "host.name", null, null);

    // if the host doesn't exist, there should be no result anyway
    when(hbr.getHostId()).thenReturn("StableHostId"); // easy to find
    // Neither lookup on the bare mock is stubbed, so both return null.
    result = AgentProtocolImpl.getHostAndUpdateHostId(em, hbr);
    assertNull(result);

    // In this case, the host exists and we look it up by ID. Nothing should be touched.
    when(em.findHostByHostId("StableHostId")).thenReturn(stableHost);
    assertEquals("StableHostId", stableHost.getHostId());
    result = AgentProtocolImpl.getHostAndUpdateHostId(em, hbr);
    assertEquals(stableHost, result);
    assertEquals("StableHostId", stableHost.getHostId());

    // Now suppose we couldn't find the host by its ID, but have an old-style ID
    reset(em);
    when(em.findHostByHostName("host.name")).thenReturn(oldHost); // easy to find
    assertEquals("host.name", oldHost.getHostId());
    result = AgentProtocolImpl.getHostAndUpdateHostId(em, hbr);
    assertEquals(oldHost, result);
    // The host's ID should have been updated to reflect the request's ID
    assertEquals("StableHostId", oldHost.getHostId());

    // Now suppose we couldn't find the host by its ID, and the host with its name has a different ID.
    reset(em);
    when(em.findHostByHostName("host.name")).thenReturn(differentHost);
    assertEquals("DifferentHostId", differentHost.getHostId());
    assertEquals("host.name", differentHost.getName());
    // "DifferentHostId" neither equals the request id nor the host's name, so the host is rejected
    // and left unchanged.
    result = AgentProtocolImpl.getHostAndUpdateHostId(em, hbr);
    assertNull(result);
    assertEquals("DifferentHostId", differentHost.getHostId());
    assertEquals("host.name", differentHost.getName());

    // Now check a heartbeat request that doesn't have a host status.
    // This can happen in some error situations.
    reset(hbr);
    when(hbr.getStatus()).thenReturn(null);
    when(hbr.getHostId()).thenReturn("StableHostId");
    assertNull(hbr.getStatus());
    reset(em);
    when(em.findHostByHostId("StableHostId")).thenReturn(stableHost);
    result = AgentProtocolImpl.getHostAndUpdateHostId(em, hbr);
    assertEquals(stableHost, result);
    reset(em);
    when(em.findHostByHostId("StableHostId")).thenReturn(null);
    // With no status and no host for the id, there is nothing left to try.
    result = AgentProtocolImpl.getHostAndUpdateHostId(em, hbr);
    assertNull(result);
  }

  /**
   * Compares the component info of the stored host status with that of the new request. Identical
   * lists raise no event, and a change to one component's version string raises exactly one.
   */
  @Test
  public void testStalenessListenersNotified() {
    List<ComponentInfo> initialComponents = ImmutableList.of(
        makeComponent("hdfs", CDHVersion.CDH5, "cdh version", "2.2.0+cdh5.0.0+1581"),
        makeComponent("hbase", CDHVersion.CDH5, "cdh version", "0.96.1.1+cdh5.0.0+19"));


    ProcessStalenessInterceptor si = mock(ProcessStalenessInterceptor.class);

    HeartbeatRequest heartbeatRequest = mock(HeartbeatRequest.class);
    DbHostHeartbeat dbHostHeartbeat = mock(DbHostHeartbeat.class);
    HeartbeatStatus heartbeatStatus = mock(HeartbeatStatus.class);
    HostStatus newRequestHostStatus = mock(HostStatus.class);
    HostStatus existingHostStatus = mock(HostStatus.class);
    when(dbHostHeartbeat.getHostStatus()).thenReturn(existingHostStatus);
    when(newRequestHostStatus.getComponentInfo()).thenReturn(initialComponents);
    when(existingHostStatus.getComponentInfo()).thenReturn(initialComponents);
    when(heartbeatRequest.getStatus()).thenReturn(heartbeatStatus);
    when(heartbeatStatus.getHost()).thenReturn(newRequestHostStatus);

    AgentProtocolImpl agent = getAgent(null, si, null);

    // Both sides return the very same list, so no component differs.
    agent.notifyOnPossibleStaleness(dbHostHeartbeat, heartbeatRequest);
    verifyZeroInteractions(si);

    // Modify hbase component -- listeners care
    List<ComponentInfo> modifiedComponents = ImmutableList.of(
        makeComponent("hdfs", CDHVersion.CDH5, "cdh version", "2.2.0+cdh5.0.0+1581"),
        makeComponent("hbase", CDHVersion.CDH5, "cdh version", "0.95.1.1+cdh5.0.0+19"));

    // Only the hbase component version differs from the stored list; name, CDH version and release
    // are unchanged.
    when(newRequestHostStatus.getComponentInfo()).thenReturn(modifiedComponents);
    agent.notifyOnPossibleStaleness(dbHostHeartbeat, heartbeatRequest);
    verify(si).triggerStalenessEvent();
  }

  /**
   * Builds a component from the four given fields and leaves every other field unset.
   */
  private ComponentInfo makeComponent(String name, CDHVersion cdhVersion, String cdhRelease,
    String componentVersion) {
    ComponentInfo componentInfo = new ComponentInfo();
    componentInfo.setName(name);
    componentInfo.setCdhVersion(cdhVersion);
    componentInfo.setCdhRelease(cdhRelease);
    componentInfo.setComponentVersion(componentVersion);
    return componentInfo;
  }

  /**
   * Mocks a client config whose id and generation both equal the given number. A service config
   * gets dest_path set to the service type, alt_name, priority, its service and the gateway role.
   * A cluster-wide config gets only a dest_path of /etc and its cluster.
   */
  private DbClientConfig makeClientConfig(long generation, DbCluster c, DbService s, DbRole r) {
    DbClientConfig cc = mock(DbClientConfig.class);
    when(cc.getId()).thenReturn(generation);
    when(cc.getGeneration()).thenReturn(generation);
    when(cc.getConfigArchive()).thenReturn("deadbeef".getBytes());
    if (s != null) {
      String destPath = s.getServiceType();
      when(cc.getMetadata()).thenReturn(ImmutableMap.of(
        "dest_path", destPath, "alt_name", "hadoop-conf", "priority", "90"));
      when(cc.getService()).thenReturn(s);
      when(cc.getGateway()).thenReturn(r);
    } else {
      when(cc.getMetadata()).thenReturn(ImmutableMap.of("dest_path", "/etc"));
      when(cc.getCluster()).thenReturn(c);
    }
    return cc;
  }

  /**
   * A mocked host with id 1 and three effective configs: HDFS at generation 1, YARN at 2 and a
   * cluster-wide one at 4. ImmutableSet keeps insertion order, and the tests rely on that order
   * when indexing and when comparing output.
   */
  private DbHost mockHostWithClientConfigs() {
    Release rel = CdhReleases.CDH5_3_0;

    DbService s1 = mock(DbService.class);
    when(s1.getServiceType()).thenReturn("HDFS");
    when(s1.getServiceVersion()).thenReturn(rel);

    DbService s2 = mock(DbService.class);
    when(s2.getServiceType()).thenReturn("YARN");
    when(s2.getServiceVersion()).thenReturn(rel);

    DbClientConfig cc1 = makeClientConfig(1, null, s1, null);
    DbClientConfig cc2 = makeClientConfig(2, null, s2, null);

    DbCluster c1 = mock(DbCluster.class);
    DbClientConfig cc3 = makeClientConfig(4, c1, null, null);

    DbHost h = mock(DbHost.class);
    when(h.getId()).thenReturn(1L);
    when(h.getEffectiveClientConfigs()).thenReturn(ImmutableSet.of(cc1, cc2, cc3));

    return h;
  }

  /**
   * With krb5 management on, all three configs come back in set order. With it off, the
   * cluster-wide /etc config is left out by both handleClientConfigs and
   * getEffectiveClientConfigs, while the host's own set still holds three.
   */
  @Test
  public void testHandleClientConfigs() {
    DbHost h = mockHostWithClientConfigs();
    // Positions 0 to 2 follow the ImmutableSet insertion order of cc1, cc2, cc3.
    DbClientConfig cc1 = Iterables.get(h.getEffectiveClientConfigs(), 0);
    DbClientConfig cc2 = Iterables.get(h.getEffectiveClientConfigs(), 1);
    DbClientConfig cc3 = Iterables.get(h.getEffectiveClientConfigs(), 2);

    ScmParamTrackerStore trackerStore = mock(ScmParamTrackerStore.class);
    doReturn(true).when(trackerStore).get(ScmParams.KRB_MANAGE_KRB5_CONF);
    AgentProtocolImpl agent = getAgent(null, null, trackerStore);
    List<ClientConfigData> ccds = handleClientConfigs(agent, h);

    assertEquals(3, ccds.size());

    assertEquals(3, h.getEffectiveClientConfigs().size());
    assertEquals(cc1.getGeneration(), ccds.get(0).getGeneration().longValue());
    assertEquals(cc2.getGeneration(), ccds.get(1).getGeneration().longValue());
    assertEquals(cc3.getGeneration(), ccds.get(2).getGeneration().longValue());

    // The agent holds this same mock store, so restubbing changes the answer for the very next
    // call.
    doReturn(false).when(trackerStore).get(ScmParams.KRB_MANAGE_KRB5_CONF);
    ccds = handleClientConfigs(agent, h);

    assertEquals(2, ccds.size());
    assertEquals(3, h.getEffectiveClientConfigs().size());
    assertEquals(2, getEffectiveClientConfigs(agent, h).size());
    assertEquals(cc1.getGeneration(), ccds.get(0).getGeneration().longValue());
    assertEquals(cc2.getGeneration(), ccds.get(1).getGeneration().longValue());
  }

  /**
   * An empty status list attaches no heartbeats. With one status per config, the first update
   * creates and sets a heartbeat per config. The second update must set that same object again,
   * now with the newer lastSeen and the same status.
   */
  @Test
  public void testUpdateClientConfigHeartbeats() {
    ProcessStalenessInterceptor psi = mock(ProcessStalenessInterceptor.class);
    AgentProtocolImpl agent = getAgent(null, psi, null);

    DbHost h = mockHostWithClientConfigs();
    for (DbClientConfig cc : h.getEffectiveClientConfigs()) {
      // getClientConfigHeartbeat is unstubbed on the mocks, so it reports null until a test stubs
      // it.
      assertNull(cc.getClientConfigHeartbeat(h));
    }

    updateClientConfigHeartbeats(agent, new Instant(), h, ImmutableList.<ClientConfigStatus>of());
    for (DbClientConfig cc : h.getEffectiveClientConfigs()) {
      assertNull(cc.getClientConfigHeartbeat(h));
    }
    Map<DbClientConfig, ClientConfigStatus> statusMap = Maps.newLinkedHashMap();
    for (DbClientConfig cc : h.getEffectiveClientConfigs()) {
      ClientConfigStatus ccs = new ClientConfigStatus();
      // Each status carries the config's alt_name, or an empty string for the cluster-wide config
      // that has none, plus its dest_path. The linked map keeps each config paired with its status
      // in set order.
      String altName = (String) cc.getMetadata().get("alt_name");
      ccs.setAltName(altName != null ? altName : "");
      ccs.setPath((String) cc.getMetadata().get("dest_path"));
      statusMap.put(cc, ccs);
    }

    List<ClientConfigStatus> statusList = Lists.newArrayList(statusMap.values());
    assertEquals(h.getEffectiveClientConfigs().size(), statusList.size());

    Instant i1 = new Instant(100L);
    Instant i2 = new Instant(200L);
    for (Instant i : ImmutableList.of(i1, i2)) {
      // Runs twice, at 100 and then at 200, with the same status objects.
      updateClientConfigHeartbeats(agent, i, h, statusList);

      for (Map.Entry<DbClientConfig, ClientConfigStatus> e : statusMap.entrySet()) {
        DbClientConfig cc = e.getKey();
        ClientConfigStatus ccs = e.getValue();
        DbClientConfigHeartbeat hb;
        if (i.equals(i1)) {
          // On the first pass, captures the heartbeat the agent created and stubs the getter to
          // return it, so the second pass finds an existing heartbeat.
          ArgumentCaptor<DbClientConfigHeartbeat> hbCapturer = ArgumentCaptor.forClass(DbClientConfigHeartbeat.class);
          verify(cc).setClientConfigHeartbeat(eq(h), hbCapturer.capture());
          hb = hbCapturer.getValue();
          when(cc.getClientConfigHeartbeat(h)).thenReturn(hb);
        } else {
          hb = cc.getClientConfigHeartbeat(h);
          // times(2) also counts the first-pass call, and same() demands the identical object
          // rather than an equal one.
          verify(cc, times(2)).setClientConfigHeartbeat(eq(h), same(hb));
        }
        assertEquals(i, hb.getLastSeen());
        assertEquals(ccs, hb.getStatus());
      }
    }
  }

  /**
   * Builds a stub response from a request carrying only a host id. Passes if Avro can serialise
   * it; no field is asserted, so a failure shows up as an exception.
   */
  @Test
  public void testStubHeartbeatResponse() throws IOException {
    getAgent(null, null, null);
    HeartbeatRequest req = new HeartbeatRequest();
    req.setHostId("deadbeef");
    HeartbeatResponse resp = AgentProtocolImpl.buildStubResponse(req);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The writer serialises every field against HeartbeatResponse.SCHEMA$, so if the stub leaves a
    // field null where the schema does not allow null, append throws.
    DataFileWriter<SpecificRecord> dfw = new DataFileWriter<SpecificRecord>(
        new SpecificDatumWriter<SpecificRecord>());
    dfw.create(HeartbeatResponse.SCHEMA$, baos);
    dfw.append(resp);
    dfw.close();
  }

}
