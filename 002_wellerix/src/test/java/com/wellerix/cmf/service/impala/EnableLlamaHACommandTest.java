/*
 * Tests the command that adds a standby Llama to put Llama into high availability on an Impala
 * service. It checks availability messages as ZooKeeper and Llama roles are added, and argument
 * checks for the ZooKeeper ID and the standby host. It also checks the work sequence built for
 * each combination of ZooKeeper dependency, Kerberos and a named standby role. Cluster setup and
 * the checks for the prologue, Llama creation and epilogue steps come from
 * AbstractLlamaRMCommandTest, so each test here only arranges inputs and expected counts.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.EnableLlamaHaCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class EnableLlamaHACommandTest extends AbstractLlamaRMCommandTest {

  private EnableLlamaHACommand cmd =
      new EnableLlamaHACommand(sh, sdp);

  @Test
  public void testAvailabilityNoZkRunning() {
    // ZooKeeper is not running, RM is on and Kerberos is off, so the only missing piece is a
    // usable ZooKeeper.
    DbCluster cluster = setupCluster(
        false /* zkRunning */, true /* isRm */, false /* isKerberized */);
    DbService impala = em.findService(IMPALA_ID);
    MessageWithArgs msg = cmd.checkAvailabilityImpl(impala);
    // With no ZooKeeper service at all, the dependency is reported as not found.
    Assert.assertEquals("message.command.enableHA.dependentServiceNotFound", msg.messageId);

    // Create a ZooKeeper but don't start it
    DbService zk = createService(ZK_ID, "zk1", "ZOOKEEPER", cluster);
    // msg is recomputed after each change: once a ZooKeeper service exists, the complaint becomes
    // too few running roles.
    msg = cmd.checkAvailabilityImpl(impala);
    Assert.assertEquals("message.command.enableHA.dependencyNotSufficientRunningRoles", msg.messageId);

    // Add a single server instance
    createRole(ZK_SERVER_ID, ZK_SERVER_RT, em.findHostByHostId("h1"), zk);
    // Even after one server role is created this way, the message is still too few running roles.
    msg = cmd.checkAvailabilityImpl(impala);
    Assert.assertEquals("message.command.enableHA.dependencyNotSufficientRunningRoles", msg.messageId);
  }

  @Test
  public void testZkValidation() {
    // The shared ZooKeeper argument check is reused through the abstract command type.
    checkZkValidation((AbstractEnableLlamaCommand) cmd, new EnableLlamaHaCmdArgs());
  }

  @Test
  public void testWrongNumberOfLlamasPresent() {
    setupCluster();
    DbService impala = em.findService(IMPALA_ID);

    MessageWithArgs msg = cmd.checkAvailabilityImpl(impala);
    // With no Llama there is nothing to make HA; with two, HA is reported as already on.
    Assert.assertEquals(EnableLlamaHACommand.HAMessageKeys.NO_LLAMA_PRESENT.getKey(), msg.messageId);

    // Create 2 Llamas
    createRole(LLAMA1_ID, LLAMA_RT, em.findHostByHostId("h1"), impala);
    createRole(LLAMA2_ID, LLAMA_RT, em.findHostByHostId("h2"), impala);
    msg = cmd.checkAvailabilityImpl(impala);
    Assert.assertEquals(EnableLlamaHACommand.HAMessageKeys.LLAMA_ALREADY_HA.getKey(), msg.messageId);
  }

  @Test
  public void testStandbyHostValidation() {
    setupCluster();
    DbService impala = em.findService(IMPALA_ID);
    EnableLlamaHaCmdArgs args = new EnableLlamaHaCmdArgs();
    // The ZooKeeper ID is set so that the only missing argument is the standby host.
    args.setZkIdForAutoFailover(ZK_ID);

    args.setLlama2HostId(null);
    try {
      cmd.constructWork(impala, args);
      Assert.fail("No IllegalArgumentException thrown for missing standby hostId argument");
    } catch (IllegalArgumentException e) {
      Assert.assertTrue(e.getMessage().toLowerCase().contains("missing argument: hostid"));
    }
    // The inherited checks then run with fresh, empty args.
    checkStandbyHostValidation((AbstractEnableLlamaCommand) cmd, new EnableLlamaHaCmdArgs());
  }

  @Test
  public void testNominalWork() {
    testCmdWork(true /*setZkDependency*/, false /*kerberized*/, false /*nameLlamaRole*/);
  }

  @Test
  public void testZkDependencyAlreadySetWork() {
    // false means Impala's ZooKeeper parameter is configured beforehand instead of passing the
    // ZooKeeper ID in args.
    testCmdWork(false /*setZkDependency*/, false /*kerberized*/, false /*nameLlamaRole*/);
  }

  @Test
  public void testCreateNamedLlamaRoleWork() {
    testCmdWork(true /*setZkDependency*/, false /*kerberized*/, true /*nameLlamaRole*/);
  }

  @Test
  public void testKerberizedWork() {
    testCmdWork(true /*setZkDependency*/, true /*kerberized*/, false /*nameLlamaRole*/);
  }

  @Test
  public void testI8nKeys() {
    for(AbstractEnableLlamaCommand.MessageKeys key : AbstractEnableLlamaCommand.MessageKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
    for(EnableLlamaHACommand.HAMessageKeys key : EnableLlamaHACommand.HAMessageKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * Builds a cluster with ZooKeeper running, RM on and the given Kerberos flag, with one Llama on
   * h1 and the standby on h2. When setZkDependency is true, the ZooKeeper ID goes into args so the
   * command must set the dependency itself. Otherwise the dependency is already in Impala's
   * config.
   */
  private void testCmdWork(boolean setZkDependency, boolean kerberized,
      boolean nameLlamaRole) {
    setupCluster(true, true, kerberized);
    DbService impala = em.findService(IMPALA_ID);
    createRole(LLAMA1_ID, LLAMA_RT, em.findHostByHostId("h1"), impala);

    EnableLlamaHaCmdArgs args = new EnableLlamaHaCmdArgs();

    args.setLlama2HostId("h2");
    if (!setZkDependency) {
      DbService zk = em.findService(ZK_ID);
      // Setup Zk dependency config
      createConfig(impala, IMPALA_ZK_PS, zk);
    } else {
      args.setZkIdForAutoFailover(ZK_ID);
    }
    // When no name is wanted, null is passed as the standby role name.
    String llamaName = nameLlamaRole ? "standby-llama" : null;
    args.setLlama2RoleName(llamaName);

    CmdWork cmdWork = cmd.constructWork(impala, args);
    checkConstructedWork(cmdWork, "h2", llamaName, setZkDependency, kerberized);
  }

  /**
   * Expected steps start at 4, plus one when the command sets the ZooKeeper dependency and one
   * when Kerberized. For example, testKerberizedWork has both and expects 6.
   */
  private void checkConstructedWork(CmdWork cmdWork, String llama2HostId,
      String llama2Name, boolean setZkDependency, boolean kerberized) {
    SeqCmdWork work = (SeqCmdWork) cmdWork;

    int expectedSteps = 4;
    if (setZkDependency) {
      ++expectedSteps;
    }
    if (kerberized) {
      ++expectedSteps;
    }
    Assert.assertEquals(expectedSteps, work.getSteps().size());
    List<String> dependents = ImmutableList.of("impala1", "hue1");
    int i = 0;
    i = checkWorkPrologue(work, i, dependents);
    // checkCreateLlamaWork receives the same flags, must account for the extra steps they add, and
    // returns the index after them.
    i = checkCreateLlamaWork(work, i, null, null, llama2HostId, llama2Name, setZkDependency, kerberized);
    i = checkWorkEpilogue(work, i, dependents);

    // Ending at expectedSteps shows prologue, creation and epilogue covered every step.
    Assert.assertEquals(expectedSteps, i);
  }

}
