/*
 * Starts a service through the client command protocol, then sends the agent protocol heartbeats
 * for one host id under two host names. The first heartbeat reports one name, the second a
 * different name, and a third repeats the first. After each round a fresh entity manager reads the
 * host and checks that the mismatch flag, value and timestamp were set and then cleared. It also
 * checks that the response carries a process whose first argument is "Bonjour". Each phase
 * commits, closes and nulls its entity manager, so the shared catch and finally blocks only act on
 * one that is still open.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.CloudStatus;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HeartbeatRequest;
import com.wellerix.cmf.protocol.HeartbeatResponse;
import com.wellerix.cmf.protocol.HeartbeatStatus;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.clientprotocol.CommandRequest;
import com.wellerix.server.cmf.clientprotocol.CommandResponse;
import com.wellerix.server.cmf.clientprotocol.components.ClientProtocolImpl;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;

import org.junit.Assert;
import org.junit.Test;

public class DupHostTest extends BaseTest {

  @Test
  public void testTheFlow() throws Exception {
    // Two host names reported for the same host id.
    String hostname1 = "host1ID";
    // hostname1 uses the same text as hostid1; hostname2 is the second name sent for that same id.
    String hostname2 = "XXHost";

    ClientProtocol client = new ClientProtocolImpl(
        shr, om, sdp.getScheduleManager());
    AgentProtocolImpl agent = new AgentProtocolImpl(emf, om,
        createHeartbeatHandlerInfoCache(), commandRequests, app, scmParamTrackerStore,
        descriptorFactory, new ProcessStalenessInterceptor(shr, emf), 
        stalenessCheckerMock);
    // open up a client for work
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      om.beginConfigWork(em, "Test revision");
      // Create a service, a role, and set up some configs
      CommandResponse cr = client.execute(em, command("foo"));
      // An unknown command name does not throw; instead, the response detail carries the error
      // text.
      Assert.assertEquals("Unknown command foo", cr.detail.toString());

      cr = client.execute(em, command("createservice", "greeterservice", "GREET"));
      Assert.assertTrue(cr.success);
      String hostid1 = "host1ID";
      // The role's host argument is host1ID, the same id that both heartbeats later carry.
      cr = client.execute(em, command("createrole", "greet_1", "greeterservice",
          hostid1, "FRENCH"));
      Assert.assertTrue(cr.success);
      cr = client.execute(em, command("createconfig", "sample_string_enum", "A",
          "greeterservice", "greet_1"));
      Assert.assertTrue(cr.success);
      String hostid2 = "host2ID";
      cr = client.execute(em, command("createrole", "greet_2", "greeterservice",
          hostid2, "ENGLISH"));
      Assert.assertTrue(cr.success);

      // Now start the service
      cr = client.execute(em, command("execute_service_cmd", "greeterservice", "Start"));
      Assert.assertTrue(cr.detail.toString(), cr.success);
      em.commit();
      em.close();
      // Nulling after close keeps the catch and finally blocks from acting on a closed entity
      // manager.
      em = null;

      // Create a heartbeat request and a response
      em = new CmfEntityManager(emf);
      em.begin();
      // Both requests come from createHr and differ only in the reported host name.
      HeartbeatRequest hr = createHr(hostid1, hostname1, em);
      HeartbeatRequest hrBad = createHr(hostid1, hostname2, em);
      em.commit();
      em.close();
      em = null;

      // Start by sending the good request.
      HeartbeatResponse hrr = agent.heartbeat(hr);
      // Then send the bad one
      agent.heartbeat(hrBad);

      // Verify the mismatch was recorded.
      em = new CmfEntityManager(emf);
      em.begin();
      om.beginConfigWork(em, "Test revision");
      Assert.assertEquals(hostid1, hrr.getData().getHostId());

      //
      // Let's check the mismatch.
      //
      DbHost h = em.findHostByHostId(hostid1);
      // The bad heartbeat, which was sent second, left the flag set, holding the name it reported
      // and a timestamp.
      Assert.assertEquals(h.getHeartbeat().getHostNameMismatch(), Boolean.valueOf(true));
      Assert.assertEquals(h.getHeartbeat().getHostNameMismatchValue(), hostname2);
      Assert.assertNotNull(h.getHeartbeat().getHostNameMismatchUpdated());

      // Now let's verify that the process that was supposed to be sent was sent.
      com.wellerix.cmf.protocol.Process frProcess = hrr.getData().getProcesses().iterator().next();
      Assert.assertNotNull(frProcess);
      Assert.assertEquals("Bonjour", frProcess.getArguments().iterator().next().toString());
      em.commit();
      em.close();
      em = null;

      // Now send the good one again
      HeartbeatResponse hrrAgain = agent.heartbeat(hr);

      // Verify the mismatch was cleared.
      em = new CmfEntityManager(emf);
      em.begin();
      om.beginConfigWork(em, "Test revision");
      Assert.assertEquals(hostid1, hrr.getData().getHostId());

      //
      // Let's check the mismatch.
      //
      DbHost hAgain = em.findHostByHostId(hostid1);
      // Sending the first name again resets the flag to false, the value to an empty string and
      // the timestamp to null.
      Assert.assertEquals(hAgain.getHeartbeat().getHostNameMismatch(), Boolean.valueOf(false));
      Assert.assertEquals(hAgain.getHeartbeat().getHostNameMismatchValue(), "");
      Assert.assertNull(hAgain.getHeartbeat().getHostNameMismatchUpdated());

      // Now let's verify that the process that was supposed to be sent was sent.
      com.wellerix.cmf.protocol.Process frProcessAgain = hrrAgain.getData().getProcesses().iterator().next();
      Assert.assertNotNull(frProcessAgain);
      Assert.assertEquals("Bonjour", frProcessAgain.getArguments().iterator().next().toString());
      em.commit();
      em.close();
      em = null;
    } catch (RuntimeException e) {
      if (em != null) {
        em.rollback();
      }
      throw e;
    } finally {
      if (em != null) {
        em.close();
      }
    }
  }

  /**
   * Builds a heartbeat for the given host id and host name with a fixed status hash, host status
   * and host stats, an empty last-response hash and empty process lists.
   */
  private HeartbeatRequest createHr(String hostid1, String hostname,
      CmfEntityManager em) {
    HeartbeatRequest hr = new HeartbeatRequest();
    hr.setHostId(hostid1);
    hr.setStatusHash(ByteBuffer.wrap("HBHASH".getBytes()));
    hr.setStatus(new HeartbeatStatus());
    hr.getStatus().setHost(new HostStatus());
    hr.getStatus().getHost().setHostName(hostname);
    hr.getStatus().getHost().setIpAddress("127.0.0.1");
    hr.getStatus().getHost().setAgentUrl("http://some_agent_url/");
    hr.getStatus().getHost().setCloudStatus(new CloudStatus());
    final ComponentInfo info = new ComponentInfo();
    info.setCdhVersion(CDHVersion.CDH5);
    hr.getStatus().getHost().setComponentInfo(ImmutableList.of(info));

    hr.setHostStats(new HostStats());
    hr.getHostStats().setLoadAvg(Lists.newArrayList(1.0f, 2.0f, 3.0f));
    hr.getHostStats().setPhysicalMemoryTotal(42L);
    hr.getHostStats().setPhysicalMemoryUsed(41L);
    hr.getHostStats().setVirtualMemoryTotal(50L);
    hr.getHostStats().setVirtualMemoryUsed(48L);

    hr.setLastResponseHash(ByteBuffer.allocate(0));
    hr.getStatus().setProcesses(Lists.newArrayList());
    hr.setProcessStats(Lists.newArrayList());
    return hr;
  }

  /**
   * The first argument is the command name and the rest become its arguments; for example,
   * command("createservice", "greeterservice", "GREET") gives the name createservice and two
   * arguments. Calling it with no arguments throws ArrayIndexOutOfBoundsException.
   */
  private CommandRequest command(String... args) {
    CommandRequest cr = new CommandRequest();
    cr.name = args[0];
    cr.arguments = Lists.newArrayList();
    for (int i = 1; i < args.length; i++) {
      cr.arguments.add(args[i]);
    }
    return cr;
  }
}
