/*
 * Tests AgentMock's heartbeat and metric behaviour against Mockito mocks. genHbResponse resets a
 * mocked AgentProtocol and stubs heartbeat to return one fixed response, copying each request's
 * status hash into that response's lastRequestHash. genParcelHbResponse adds a server-managed
 * parcel URL to that response, which drives a simulated download that testParcel follows heartbeat
 * by heartbeat. testRolesCorrectVersion swaps the process-wide metric schema and AgentMock's
 * firehose client factory for test values. It builds a one-host cluster behind a mocked
 * BasicScmProxy and checks which metrics the captured NAMENODE role update carries.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.BasicScmProxy;
import com.wellerix.cmf.DescriptorAndFragments;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.ClusterDescriptor;
import com.wellerix.cmf.descriptors.DefaultsDescriptorFragment;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptorFragment;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.AgentProtocol;
import com.wellerix.cmf.protocol.HeartbeatRequest;
import com.wellerix.cmf.protocol.HeartbeatResponse;
import com.wellerix.cmf.protocol.HeartbeatResponseData;
import com.wellerix.cmf.protocol.ParcelDownload;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthAndReason;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.FirehoseClient;
import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.wellerix.server.cmf.fake.FakeAgentsRunner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class AgentMockTest {


    /**
     * The parcel name "foo" and version "1.0" in this URL are the keys testParcel looks up in the
     * reported parcel info once the download completes.
     */
    private static String PARCEL_URL = "http://localhost:7180/cmf/parcel/download/foo-1.0-el6.parcel";


    /**
     * With a fixed seed, the data hashes from genByteBuffer repeat across runs, while each call in
     * a run still draws fresh bytes.
     */
    private Random rand = new Random(111);

    /**
     * Each genHbResponse call installs a new response with a new random data hash. The first two
     * heartbeats must report false from sendHeartbeat and the third must report true.
     */
    @Test
    public void testOptimizedHB() throws AvroRemoteException, UnsupportedEncodingException {
        AgentProtocol proxy;
        AgentMock agent;
        boolean optimized;
        proxy = mock(AgentProtocol.class);
        agent = new AgentMock(1, "hostID", "http://some-host");
        genHbResponse(proxy);
        optimized = agent.sendHeartbeat(proxy);
        assertFalse(optimized);

        genHbResponse(proxy);
        optimized = agent.sendHeartbeat(proxy);
        assertFalse(optimized);

        genHbResponse(proxy);
        optimized = agent.sendHeartbeat(proxy);
        assertTrue(optimized);
    }


    @Test
    public void testStubHB() throws AvroRemoteException, UnsupportedEncodingException {
        AgentProtocol proxy;
        proxy = mock(AgentProtocol.class);
        when(proxy.heartbeat(any(HeartbeatRequest.class))).thenReturn(AgentProtocolImpl.buildStubResponse(null));
        AgentMock agent = new AgentMock(1, "hostID", "http://some-host");
        boolean optimized;
        genHbResponse(proxy);
        optimized = agent.sendHeartbeat(proxy);
        assertFalse(optimized);

        genHbResponse(proxy);
        optimized = agent.sendHeartbeat(proxy);
        assertFalse(optimized);

        genHbResponse(proxy);
        optimized = agent.sendHeartbeat(proxy);
        assertTrue(optimized);
    }


    /**
     * Follows one parcel through the heartbeats. The first heartbeat after the URL appears reports
     * no downloads. Later heartbeats report one download of PARCEL_URL with strictly growing byte
     * counts. The heartbeat after completion shows every download inactive and full, and the
     * parcel listed under foo/1.0.
     */
    @Test
    public void testParcel() throws AvroRemoteException, UnsupportedEncodingException {
        AgentProtocol proxy = mock(AgentProtocol.class);
        AgentMock agent = new AgentMock(1, "hostID", "http://some-host");
        ArgumentCaptor<HeartbeatRequest> hbArg = ArgumentCaptor.forClass(HeartbeatRequest.class);

        genParcelHbResponse(proxy);
        agent.sendHeartbeat(proxy);
        // verify defaults to exactly one call, which holds only because the proxy was reset just
        // before this heartbeat and its recorded calls were cleared.
        verify(proxy).heartbeat(hbArg.capture());
        assertTrue(hbArg.getValue().getStatus().getHost().getParcelInfo().isEmpty());
        assertTrue(hbArg.getValue().getHostStats().getParcelDownloads().isEmpty());

        reset(proxy);
        genParcelHbResponse(proxy);
        agent.sendHeartbeat(proxy);
        verify(proxy).heartbeat(hbArg.capture());
        Long prevDownloaded = null;
        assertTrue(hbArg.getValue().getStatus().getHost().getParcelInfo().isEmpty());
        assertEquals(1, hbArg.getValue().getHostStats().getParcelDownloads().size());
        ParcelDownload dl = hbArg.getValue().getHostStats().getParcelDownloads().get(0);
        assertEquals(PARCEL_URL, dl.getUrl());
        prevDownloaded = dl.getDownloadedBytes();

        reset(proxy);
        // The loop ends once the downloaded bytes reach the total. If progress stalls, the
        // strict-increase assertion fails instead of letting the loop spin forever.
        while (dl.getDownloadedBytes() < dl.getTotalBytes()) {
            genParcelHbResponse(proxy);
            agent.sendHeartbeat(proxy);
            verify(proxy).heartbeat(hbArg.capture());
            assertEquals(1, hbArg.getValue().getHostStats().getParcelDownloads().size());
            dl = hbArg.getValue().getHostStats().getParcelDownloads().get(0);
            assertEquals(PARCEL_URL, dl.getUrl());
            assertTrue(dl.getDownloadedBytes() + " not > " + prevDownloaded + ", " + dl,
                    dl.getDownloadedBytes() > prevDownloaded);
            prevDownloaded = dl.getDownloadedBytes();

            // Clears the recorded call so the next verify inside the loop again counts only one
            // heartbeat.
            reset(proxy);
        }
        dl = hbArg.getValue().getHostStats().getParcelDownloads().get(0);
        // The loop exits on downloaded >= total, but this requires exact equality, so a download
        // that overshoots its total fails here.
        assertEquals(dl.getTotalBytes(), prevDownloaded);
        genParcelHbResponse(proxy);
        agent.sendHeartbeat(proxy);
        verify(proxy).heartbeat(hbArg.capture());
        for (ParcelDownload pd : hbArg.getValue().getHostStats().getParcelDownloads()) {
            assertFalse(pd.getActive());
            assertEquals(pd.getTotalBytes(), pd.getDownloadedBytes());
        }
        assertEquals(1, hbArg.getValue().getStatus().getHost().getParcelInfo().size());
        assertNotNull(hbArg.getValue().getStatus().getHost().getParcelInfo().get("foo").get("1.0"));
    }

    /**
     * Installs the schema loaded from the test resource as the current one. The finally block puts
     * back the previous schema even if the test body throws, so later tests see the original.
     */
    @Test
    public void testRolesCorrectVersion() throws Exception {
        MetricSchema schema = MetricSchema.createFromSchemaResource(
                "com/wellerix/server/cmf/specific-version-metric-schema.json");
        MetricSchema initialSchema = MetricSchema.getCurrentSchema();
        MetricSchema.updateSchema(schema);
        try {
            doTestRolesCorrectVersion();
        } finally {
            MetricSchema.updateSchema(initialSchema);
        }
    }

    /**
     * Sends one round of monitor messages for a single agent through a mocked firehose client,
     * then checks the NAMENODE update found in what was sent.
     */
    private void doTestRolesCorrectVersion() throws Exception {
        AgentMock.PollablePollingScmProxy proxy = createDummyCluster();
        FirehoseClient mockClient = mock(FirehoseClient.class);
        doNothing().when(mockClient).send(any(AgentMessages.class));
        // replace factory method
        AgentMock.FirehoseClientFactory oldFactory = AgentMock.firehoseClientFactory;
        // Any host and port passed to the factory yields the same mock, so every send made by the
        // runner lands on mockClient.
        AgentMock.firehoseClientFactory = (host, port) -> mockClient;

        // The host name must match the "dummyhost" host in the descriptor built by
        // createDummyCluster.
        AgentMock agent = new AgentMock(0, "dummyhost", "");
        FakeAgentsRunner runner = AgentMock.prepareHmonSmonUpdate(proxy.getScmDescriptor(), false, true,
                Lists.newArrayList(agent));

        runner.tryToSendMessages();
        // The old factory is restored before the assertions run.
        AgentMock.firehoseClientFactory = oldFactory;

        ArgumentCaptor<AgentMessages> captor = ArgumentCaptor.forClass(AgentMessages.class);
        // Verifies that send was called exactly once. The captured values are then scanned in
        // order, and the first NAMENODE update found is used.
        verify(mockClient).send(captor.capture());
        List<AgentMessages> capturedMessages = captor.getAllValues();

        RoleUpdate nnUpdate = null;
        for (AgentMessages msgs : capturedMessages) {
            nnUpdate = findRoleUpdateByRoleType(msgs, "NAMENODE");
            if (nnUpdate != null) {
                break;
            }
        }
        assertNotNull(nnUpdate);
        // Each reported metric id must be in the set and is removed on sight. An unexpected or
        // repeated id fails the assertion in the loop, and any id still in the set afterwards
        // means it was not reported.
        Set<Integer> expectedMetrics = Sets.newHashSet(99999);
        for (MetricValue metric : nnUpdate.getMetrics()) {
            Integer metricId = metric.getId();
            assertTrue(expectedMetrics.contains(metricId));
            expectedMetrics.remove(metricId);
        }
        assertTrue(expectedMetrics.isEmpty());
    }

    /**
     * Builds a defaults fragment and an SCM fragment describing one host, one cluster, an HDFS
     * service with a NAMENODE role, and a mgmt service with a SERVICEMONITOR role, all on
     * dummyhost. A mocked BasicScmProxy serves these fragments and their hashes, and it is wrapped
     * in a polling proxy that is polled once before being returned.
     */
    private AgentMock.PollablePollingScmProxy createDummyCluster() throws Exception {
        DefaultsDescriptorFragment defaultsDescriptorFragment = new DefaultsDescriptorFragment();
        AbstractDescriptorFragment.FragmentAndHash defaultsFragment =
                defaultsDescriptorFragment.getFragmentAndHash();
        ScmDescriptorFragment scmDescriptorFragment = new ScmDescriptorFragment();
        scmDescriptorFragment.addHost(new HostDescriptor("dummyhost", "dummyhost", "127.0.0.1", "/default",
                1L, Enums.ScmHealth.GOOD, CommissionState.COMMISSIONED, false, 1L, "dummycluster", 1L));
        scmDescriptorFragment.addCluster(new ClusterDescriptor(1L, "dummycluster", "dummycluster",
                CdhReleases.CDH7_1_1, false));
        scmDescriptorFragment.addService(new ServiceDescriptor("HDFS", "HDFS", "HDFS",
                CdhReleases.CDH7_1_1, 1L, "dummycluster", ServiceState.RUNNING, ConfigStalenessStatus.FRESH,
                false, false));
        scmDescriptorFragment.addRoleConfigGroup(new RoleConfigGroupDescriptor("HDFS-NAMENODE-BASE",
                "NAMENODE", true, "HDFS", "whatever"));
        scmDescriptorFragment.addRole(new RoleDescriptor(1L, "NAMENODE", "NAMENODE", "dummyhost", "HDFS",
                "HDFS-NAMENODE-BASE", RoleState.RUNNING, ProcessState.RUNNING,
                ScmHealthAndReason.good(), CommissionState.COMMISSIONED, ConfigStalenessStatus.FRESH, false,
                false, 0L));
        scmDescriptorFragment.addService(new ServiceDescriptor("mgmt", "mgmt", "MGMT", CmReleases.MGMT, 1L,
                "dummycluster", ServiceState.RUNNING, ConfigStalenessStatus.FRESH, false, false));
        scmDescriptorFragment.addRoleConfigGroup(new RoleConfigGroupDescriptor("mgmt-SERVICEMONITOR-BASE",
                "SERVICEMONITOR", true, "mgmt", "whatever"));
        scmDescriptorFragment.addRole(new RoleDescriptor(2L, "SERVICEMONITOR", "SERVICEMONITOR", "dummyhost",
                "mgmt", "mgmt-SERVICEMONITOR-BASE", RoleState.RUNNING, ProcessState.RUNNING,
                ScmHealthAndReason.good(), CommissionState.COMMISSIONED, ConfigStalenessStatus.FRESH, false,
                false, 0L));
        AbstractDescriptorFragment.FragmentAndHash scmFragment = scmDescriptorFragment.getFragmentAndHash();

        DescriptorAndFragments descriptorAndFragments = new DescriptorAndFragments(
                ImmutableMap.of(
                        AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS, defaultsFragment,
                        AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR, scmFragment));
        // Maps each fragment's name string to its hash, in the shape fetchFragmentHashes returns.
        // The hashes are read back from the same fragment objects that getFragmentAndHash serves,
        // so the two stubs agree.
        Map<String, String> fragmentsAndHashes =
                ImmutableMap.of(
                        AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS.fragmentName,
                        descriptorAndFragments.fragments.get(AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS)
                                .getFragmentHash(),
                        AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR.fragmentName,
                        descriptorAndFragments.fragments.get(AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR)
                                .getFragmentHash()
                );

        BasicScmProxy proxy = mock(BasicScmProxy.class);
        doReturn(fragmentsAndHashes).when(proxy).fetchFragmentHashes();
        // The any() second argument lets the stub answer whatever hash the caller passes, so each
        // fragment lookup is decided by its name alone.
        doReturn(defaultsFragment).when(proxy).getFragmentAndHash(
                eq(AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS), any());
        doReturn(scmFragment).when(proxy).getFragmentAndHash(
                eq(AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR), any());

        // With a one-day polling interval, the explicit poll2 below is what loads the descriptor
        // in this test.
        AgentMock.PollablePollingScmProxy pollingProxy =
                new AgentMock.PollablePollingScmProxy(proxy, Duration.standardDays(1));
        pollingProxy.poll2();

        return pollingProxy;
    }

    /**
     * Returns the first RoleUpdate of the given type across the messages, in message order, or
     * null when no message has one.
     */
    private RoleUpdate findRoleUpdateByRoleType(AgentMessages msgs, String type) {
        Preconditions.checkNotNull(msgs);
        Preconditions.checkNotNull(type);
        for (AgentMsg message : msgs.getAgentMsgs()) {
            RoleUpdate update = findRoleUpdateByRoleType(message, type);
            if (update != null) {
                return update;
            }
        }
        return null;
    }

    /**
     * Compares with type.equals, so an update whose role type is null is skipped rather than
     * causing an exception.
     */
    private RoleUpdate findRoleUpdateByRoleType(AgentMsg msg, String type) {
        Preconditions.checkNotNull(msg);
        Preconditions.checkNotNull(type);
        for (RoleUpdate update : msg.getRoleMetrics()) {
            if (type.equals(update.getRoletype())) {
                return update;
            }
        }
        return null;
    }


    /**
     * Twelve random bytes from the seeded generator, used as a response's data hash.
     */
    private ByteBuffer genByteBuffer() {
        byte[] buf = new byte[12];
        rand.nextBytes(buf);
        return ByteBuffer.wrap(buf);
    }

    /**
     * Adds to the list that genHbResponse created with Lists.newArrayList. Because the answer
     * returns this same response object, the added URL is visible to every heartbeat until the
     * next reset.
     */
    private HeartbeatResponse genParcelHbResponse(AgentProtocol proxy) throws AvroRemoteException {
        HeartbeatResponse resp = genHbResponse(proxy);
        resp.getData().getServerManagedParcels().add(PARCEL_URL);
        return resp;
    }

    /**
     * Builds a response with host id host00000, a 5 heartbeat interval, empty process, firehose
     * and parcel collections, and a new random data hash. It stubs the proxy to return it.
     */
    private HeartbeatResponse genHbResponse(AgentProtocol proxy) throws AvroRemoteException {
        HeartbeatResponseData data = HeartbeatResponseData.newBuilder()
                .setHostId("host00000")
                .setHeartbeatInterval(5L)
                .setProcesses(Lists.newArrayList())
                .setFirehoses(Lists.newArrayList())
                .setActiveParcels(Maps.newHashMap())
                .setCreateParcelSymlinks(true)
                .setServerManagesParcels(true)
                .setServerManagedParcels(Lists.newArrayList())
                .setLogTailingConfig("")
                .setEventserverHost("localhost")
                .setEventserverPort(1234)
                .setRmEnabled(false)
                .build();
        final HeartbeatResponse resp = HeartbeatResponse.newBuilder()
                .setData(data)
                .setDataHash(genByteBuffer())
                .setLastRequestHash(ByteBuffer.allocate(0))
                .build();
        // Clears earlier stubbing and recorded calls, so each helper call replaces the previous
        // response and restarts verify counts.
        reset(proxy);
        when(proxy.heartbeat(any(HeartbeatRequest.class))).thenAnswer(new Answer<HeartbeatResponse>() {
            @Override
            public HeartbeatResponse answer(InvocationOnMock invocation) throws Throwable {
                HeartbeatRequest req = (HeartbeatRequest) invocation.getArguments()[0];
                // Mutates the shared response on every call, so after a heartbeat its
                // lastRequestHash equals that request's status hash. The returned object is the
                // same one handed back to the test.
                resp.setLastRequestHash(req.getStatusHash());
                return resp;
            }
        });
        return resp;
    }
}
