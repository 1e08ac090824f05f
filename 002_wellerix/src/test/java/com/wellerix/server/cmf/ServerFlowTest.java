/*
 * Runs one end-to-end flow through the client and agent protocols against the shared test
 * database. Client commands create a greeter service with roles on two hosts, configure the
 * service and start it. A heartbeat from the first host must then return that host's process, with
 * its configured argument. A second phase deletes the service, creates another one and heartbeats
 * again. The commandRequests permits from the base class act as the signal that command updates
 * were queued: checkCommandUpdateRequests asserts that permits exist and drains them. Each phase
 * commits and closes its own entity manager before calling heartbeat, because the agent takes no
 * manager and works through the factory.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.CloudStatus;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HeartbeatRequest;
import com.wellerix.cmf.protocol.HeartbeatResponse;
import com.wellerix.cmf.protocol.HeartbeatStatus;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.clientprotocol.CommandRequest;
import com.wellerix.server.cmf.clientprotocol.CommandResponse;
import com.wellerix.server.cmf.clientprotocol.components.ClientProtocolImpl;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ServerFlowTest extends BaseTest {

  /**
   * Asserts that at least one permit is pending and drains every one of them, so the next check
   * only sees permits released afterwards.
   */
  private void checkCommandUpdateRequests() {
    int available = commandRequests.availablePermits();
    Assert.assertNotSame(0, available);
    int drained = commandRequests.drainPermits();
    // If these two numbers are equal, no permit was released between the read and the drain.
    Assert.assertEquals(available, drained);
  }

  @Test
  public void testTheFlow() throws Exception {
    // Both protocols are built on the same entity manager factory and om, so the agent sees what
    // the client commits.
    ClientProtocol client = new ClientProtocolImpl(shr, om, sdp.getScheduleManager());

    AgentProtocolImpl agent =
        new AgentProtocolImpl(emf, om, createHeartbeatHandlerInfoCache(), commandRequests, app,
            scmParamTrackerStore, descriptorFactory, new ProcessStalenessInterceptor(shr, emf),
            stalenessCheckerMock);

    // Run a series of commands.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      // Config work has to begin before the client commands that change configuration.
      om.beginConfigWork(em, "Test revision");

      // Test an unsupported command.
      CommandResponse cr = client.execute(em, command("foo"));
      // Unknown command names are reported in detail rather than thrown.
      Assert.assertEquals("Unknown command foo", cr.detail.toString());

      // Create a service.
      cr = client.execute(em, command("createservice", "greeterservice", "GREET"));
      Assert.assertTrue(cr.success);

      String hostid1 = "host1ID";

      // Add a role to the service.
      cr = client.execute(em, command("createrole", "greet_1", "greeterservice", hostid1, "FRENCH"));
      Assert.assertTrue(cr.success);

      // Configure the French greeter.
      cr = client.execute(em, command("createconfig", "sample_string_enum", "A", "greeterservice",
          "greet_1"));
      Assert.assertTrue(cr.success);

      // Add another role to the service, on a different agent.
      String hostid2 = "host2ID";

      cr =
          client.execute(em, command("createrole", "greet_2", "greeterservice", hostid2, "ENGLISH"));
      Assert.assertTrue(cr.success);

      // Start the service.
      cr = client.execute(em, command("execute_service_cmd", "greeterservice", "Start"));
      // The detail is passed as the assertion message, so a failed start shows its reason.
      Assert.assertTrue(cr.detail.toString(), cr.success);

      // A commit is needed before the heartbeat, because the agent reads through its own
      // transaction; setting em to null keeps finally from closing it twice.
      em.commit();
      em.close();
      em = null;

      // Starting the service must have released permits for command updates.
      checkCommandUpdateRequests();

      // Send the first heartbeat for a host ID, this should result
      // in a processupdate and configupdate.
      em = new CmfEntityManager(emf);
      em.begin();

      HeartbeatRequest hr = new HeartbeatRequest();
      hr.setHostId(hostid1);
      // The agent can compare this hash with what it has already seen.
      hr.setStatusHash(ByteBuffer.wrap("HBHASH".getBytes()));

      hr.setStatus(new HeartbeatStatus());
      hr.getStatus().setHost(new HostStatus());
      // This "looks up" the host based on it's ID
      hr.getStatus().getHost().setHostName("host1ID");
      hr.getStatus().getHost().setIpAddress("127.0.0.1");
      hr.getStatus().getHost().setAgentUrl("http://some_agent_url/");
      hr.getStatus().getHost().setCloudStatus(new CloudStatus());

      ComponentInfo info = new ComponentInfo();
      info.setCdhVersion(CDHVersion.CDH5);
      hr.getStatus().getHost().setComponentInfo(ImmutableList.of(info));

      hr.setHostStats(new HostStats());
      hr.getHostStats().setLoadAvg(Lists.newArrayList(1f, 2f, 3f));
      hr.getHostStats().setPhysicalMemoryTotal(42L);
      hr.getHostStats().setPhysicalMemoryUsed(41L);
      hr.getHostStats().setVirtualMemoryTotal(50L);
      hr.getHostStats().setVirtualMemoryUsed(48L);

      // The zero-length response hash stands for a first heartbeat with no previous response.
      hr.setLastResponseHash(ByteBuffer.allocate(0));

      hr.getStatus().setProcesses(Lists.<ProcessStatus>newArrayList());

      // The host is looked up to report every process of each of its roles as UP, with fixed
      // stdout and stderr tails.
      DbHost host = em.findHostByHostId(hr.getHostId().toString());
      Set<DbRole> roles = host.getRoles();
      for (DbRole r : roles) {
        for (DbProcess process : r.getImmutableProcesses()) {
          ProcessStatus ps = new ProcessStatus();
          ps.setName(process.getName());
          ps.setStatus("UP");
          ps.setStdoutTail("stdout");
          ps.setStderrTail("stderr");
          hr.getStatus().getProcesses().add(ps);
        }
      }

      hr.setProcessStats(Lists.newArrayList());

      // This transaction only read data, so it is committed and closed before the agent runs.
      em.commit();
      em.close();
      em = null;

      HeartbeatResponse hrr = agent.heartbeat(hr);

      // Make sure the status is being tracked correctly.
      em = new CmfEntityManager(emf);
      em.begin();
      om.beginConfigWork(em, "Test revision");
      // The first heartbeat must have released permits as well.
      checkCommandUpdateRequests();

      // Check the response.
      Assert.assertEquals(hostid1, hrr.getData().getHostId());
      // Only the first process and its first argument are checked; Bonjour matches the FRENCH role
      // created on host1.
      com.wellerix.cmf.protocol.Process frProcess = hrr.getData().getProcesses().iterator().next();
      Assert.assertNotNull(frProcess);
      Assert.assertEquals("Bonjour", frProcess.getArguments().iterator().next().toString());

      // Delete the first service. This initiates the removal of the roles.
      cr = client.execute(em, command("deleteservice", "greeterservice"));

      // Now create a 2nd greeter service.
      cr = client.execute(em, command("createservice", "greeterservice2", "GREET"));
      Assert.assertTrue(cr.success);

      cr = client.execute(em, command("createrole", "greet2_1", "greeterservice2", hostid1, "FRENCH"));
      Assert.assertTrue(cr.success);

      cr =
          client.execute(em, command("createrole", "greet2_2", "greeterservice2", hostid2, "FRENCH"));
      Assert.assertTrue(cr.success);

      em.commit();
      em.close();
      em = null;

      // This heartbeat should remove the first GreetingRole and not produce
      // a config or process update.
      agent.heartbeat(hr);
      // Zero permits here means this heartbeat queued no new command updates.
      Assert.assertEquals(0, commandRequests.availablePermits());
    } catch (RuntimeException e) {
      // Only runtime exceptions roll back the open manager; checked exceptions still reach
      // finally, which closes it.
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
   * The first argument becomes the command name and the rest are its arguments. For example,
   * command("createservice", "greeterservice", "GREET") gives the name createservice and the
   * arguments [greeterservice, GREET]. Calling it with no arguments throws on args[0].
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
