/*
 * Runs a role in a Greeter service through a start command by faking process heartbeats, and
 * checks role health and command outcome. initService builds a cluster, a GREET service, a host
 * and one English role with a STOPPED process. It then fires Start and steps the process to
 * RUNNING, which leaves the service-level command active. Each test then sets a final process
 * state with updateProcessState and advances the command with updateCommand. It asserts the
 * resulting health and whether the command succeeded. updateProcessState rewrites the heartbeat
 * status in place, and updateCommand calls the role command's update once per call.
 */
package com.wellerix.cmf.service.greeter;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;

import org.junit.Assert;
import org.junit.Test;

public class GreeterRoleTest extends AbstractServiceTest {

  /**
   * Returns the service with its Start-driven service command still active and the role's process
   * RUNNING. Callers depend on that command being the first service command.
   */
  private DbService initService(CmfEntityManager cmfEM, String sName, String rName, String hName)
      throws CommandException {
    // Create cluster and GreeterService (no roles)
    DbCluster cluster = new DbCluster("test", 3L);
    cmfEM.persistCluster(cluster);

    // Make a service
    DbService service = new DbService(cluster, sName, "GREET");
    cmfEM.persistService(service);

    // Add host (first so config can then be set)
    DbHost host = new DbHost(hName, hName, "0.0.0.0", null);
    cmfEM.getHostsConfigProvider().getConfigContainer().addScope(host);
    cmfEM.persistHost(host);
    TestUtils.setHostCDHVersion(host, Enums.HostCDHVersion.CDH3);

    // Create English role and set port.
    DbRole eRole = DbTestUtils.createRole(rName, host,
        GreeterServiceHandler.RoleNames.ENGLISH.name(), service);
    // Gives the English role a PORT of 2121. The config is added through the service, not the
    // role.
    DbConfig config = new DbConfig(eRole, "PORT", "2121");
    service.addConfig(config);
    DbProcess eProc = DbTestUtils.makeProcess(eRole);
    // The role and process are flushed before the STOPPED heartbeat is attached.
    cmfEM.flush();
    eProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(eProc, ProcessState.STOPPED));
    // set configured status so start works right off the bat
    eRole.setConfiguredStatusEnum(RoleState.STOPPED);

    // Get role handler for the service and check it is good
    GreeterServiceHandler sHandler = (GreeterServiceHandler) shr.get(service);
    EnglishRoleHandler erh = (EnglishRoleHandler) sHandler.getRoleHandler(
        GreeterServiceHandler.RoleNames.ENGLISH.toString());
    Assert.assertTrue(erh.getHealth(eRole) == com.wellerix.cmf.service.Enums.ScmHealth.GOOD);
    Assert.assertTrue(sHandler.getHealth(service) == com.wellerix.cmf.service.Enums.ScmHealth.GOOD);

    // Fire the start command on the English role.
    DbCommand cmd = shr.executeRoleCommand(eRole, "Start",
        BasicCmdArgs.of());
    // If the command is not active, the assertion shows the command's result message.
    Assert.assertTrue(cmd.getResultMessage(), cmd.isActive());
    cmfEM.flush();
    // Reads the process back from the role after the flush, so later heartbeat updates act on the
    // instance the role holds.
    eProc = eRole.getImmutableProcesses().iterator().next();

    // Role handler should be pending
    Assert.assertEquals(com.wellerix.cmf.service.Enums.ScmHealth.PENDING, erh.getHealth(eRole));

    // Up next w/ service.
    DbCommand upCmd = cmfEM.getCommandDao().getServiceCommands(
        cmfEM.findServiceByName(sName)).iterator().next();
    Assert.assertTrue(upCmd.isActive());
    // STOPPED after Start still reports PENDING. Only RUNNING below moves health to GOOD.
    updateProcessState(eProc, "STOPPED");
    Assert.assertEquals(com.wellerix.cmf.service.Enums.ScmHealth.PENDING, erh.getHealth(eRole));
    updateProcessState(eProc, "RUNNING");
    cmfEM.flush();

    // Role health will be good and the service-level command going
    Assert.assertEquals(com.wellerix.cmf.service.Enums.ScmHealth.GOOD, erh.getHealth(eRole));
    // One update pass with the process RUNNING leaves the command active, and the final assertion
    // checks this.
    updateCommand(cmfEM, erh, upCmd);
    eRole = cmfEM.findRoleByName(rName);
    Assert.assertEquals(com.wellerix.cmf.service.Enums.ScmHealth.GOOD, erh.getHealth(eRole));
    // Command should be still running (in a waiting state)
    Assert.assertTrue(upCmd.isActive());
    return service;
  }

  @Test
  public void testSuccessfulCommand() throws Exception {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        String rName = "role1";
        String sName = "greeterservice1";
        String hName = "host1";
        DbService service = initService(cmfEM,"greeterservice1","role1","host1");
        GreeterServiceHandler sHandler = (GreeterServiceHandler) shr.get(service);
        EnglishRoleHandler erh = (EnglishRoleHandler) sHandler.getRoleHandler(GreeterServiceHandler.RoleNames.ENGLISH.toString());
        // Picks up the service command that initService left active, and the service's single
        // role.
        DbCommand cmd = cmfEM.getCommandDao().getServiceCommands(service).iterator().next();
        DbRole role = service.getRoles().iterator().next();
        // The heartbeat already exists here, so updateProcessState increments run_generation as
        // well as setting the status.
        updateProcessState(role.getImmutableProcesses().iterator().next(), "RUNNING");

        // Move the process into RUNNING before issuing the successful command update
        Assert.assertTrue(erh.getHealth(role) == com.wellerix.cmf.service.Enums.ScmHealth.GOOD);

        // Successful command
        updateCommand(cmfEM, erh, cmd);
        cmfEM.flush();
        role = cmfEM.findRoleByName("role1");
        Assert.assertEquals(erh.getHealth(role), com.wellerix.cmf.service.Enums.ScmHealth.GOOD);
        // With the process RUNNING, the next update completes the command with success.
        Assert.assertFalse(cmd.isActive());
        Assert.assertTrue(cmd.isSuccess());
      }
    });
  }

  @Test
  public void testUnsuccessfulCommand() throws Exception {

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM){
        // Init the service
        String rName = "role2";
        String sName = "greeterservice2";
        String hName = "host2";
        DbService service = initService(cmfEM,"greeterservice2","role2","host2");
        GreeterServiceHandler sHandler = (GreeterServiceHandler) shr.get(service);
        EnglishRoleHandler erh = (EnglishRoleHandler) sHandler.getRoleHandler(GreeterServiceHandler.RoleNames.ENGLISH.toString());
        DbCommand cmd = cmfEM.getCommandDao().getServiceCommands(service).iterator().next();
        DbRole role = service.getRoles().iterator().next();
        DbProcess proc = role.getImmutableProcesses().iterator().next();
        // BACKOFF maps to CONCERNING health and FATAL to BAD, before the command is advanced.
        updateProcessState(proc, "BACKOFF");
        Assert.assertTrue(erh.getHealth(role) == com.wellerix.cmf.service.Enums.ScmHealth.CONCERNING);

        updateProcessState(proc, "FATAL");
        Assert.assertTrue(erh.getHealth(role) == com.wellerix.cmf.service.Enums.ScmHealth.BAD);

        // Unsuccessful command
        updateCommand(cmfEM, erh, cmd);
        // Updating the command while the process is FATAL ends it inactive and unsuccessful, and
        // health stays BAD.
        Assert.assertTrue(erh.getHealth(role) == com.wellerix.cmf.service.Enums.ScmHealth.BAD);
        Assert.assertTrue(!cmd.isActive());
        Assert.assertTrue(!cmd.isSuccess());
      }});

  }

  /**
   * Looks up the role command by the DbCommand's name and runs a single update step on that
   * command.
   */
  void updateCommand(CmfEntityManager cmfEM, GreeterRoleHandler rh, DbCommand cmd)
      throws CommandException {
    rh.getRoleCommand(cmd.getName()).
        update(cmfEM, cmd);
  }

  /**
   * Sets the process heartbeat's status string. For example, an existing heartbeat at
   * run_generation 3 set to "RUNNING" ends at generation 4 with status RUNNING.
   */
  void updateProcessState(DbProcess proc, String statusValue) {
    DbProcessHeartbeat heartbeat = proc.getProcessHeartbeat();
    // Tracks whether the heartbeat was created here. That decides both the generation bump and
    // whether to attach it to the process.
    boolean init = false;
    if (heartbeat == null) {
      heartbeat = TestUtils.makeProcessHeartbeat(proc, ProcessState.STOPPED);
      // It isn't cool to call setProcessHeartbeat twice. Small nit.
      init = true;
    }
    ProcessStatus status = heartbeat.getStatus();
    status.status = statusValue;
    if (!init) {
      // The generation is bumped only for a heartbeat that already existed. A freshly made one
      // keeps its starting generation.
      status.run_generation++;
    }
    heartbeat.setStatus(status);
    if (init) {
      proc.setProcessHeartbeat(heartbeat);
    }
  }
}
