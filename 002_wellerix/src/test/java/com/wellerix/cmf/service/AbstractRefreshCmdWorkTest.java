/*
 * Abstract base for tests of command work that refreshes a role's configuration. Subclasses supply
 * a role name, a role of the wrong type, the expected refresh process name and arguments, and the
 * work itself. testDoWork starts the role and records what a refreshed config looks like, then
 * restores the old bytes and runs the work, either directly or after a JSON round-trip. It then
 * checks that the main process holds the refreshed config and that any one-off refresh process
 * runs with the expected arguments and special files. Last, it checks that the role ends RUNNING.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Generic tests for refresh command work tests.  Supports testing command work that have refresh.
 */
public abstract class AbstractRefreshCmdWorkTest extends BaseTest {

  protected abstract String getRoleName();

  protected abstract String getWrongRoleName();

  /**
   * Null means the work is expected to add no refresh process; then only the config refresh and
   * the final RUNNING state are checked.
   */
  protected abstract String getExpectedProcessName();

  /**
   * Comma-separated list; each trimmed piece must occur in the refresh process's argument string.
   */
  protected abstract String getExpectedCmdArgument();

  /**
   * Constructs command work.
   */
  protected abstract CmdWork constructWork(DbRole role);

  /**
   * Defaults to no special files; subclasses override it when the refresh process needs some.
   */
  protected List<SpecialFileInfo> getExpectedSpecialFileInfo(DbRole role, DaemonRoleHandler rh,
      Map<String, Object> configMap) {
    return Collections.emptyList();
  }

  @Test
  public void testWithoutSerialization() {
    testDoWork(false);
  }

  @Test
  public void testWithSerialization() {
    testDoWork(true);
  }

  private void testDoWork(final boolean serialize) {
    final String roleName = getRoleName();
    final boolean hasRefreshProcess = null != getExpectedProcessName();
    if (hasRefreshProcess) {
      Assert.assertNotNull(getExpectedProcessName());
    }
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, roleName, shr);
        DbRole role = cmfEM.findRoleByName(roleName);
        DaemonRoleHandler rh = (DaemonRoleHandler) shr.getRoleHandler(role);

        DbProcess proc = DbProcess.getNamedProcess(role.getImmutableProcesses(),
            rh.makeProcessName(role));

        byte[] oldConfigs = proc.getConfigurationData();
        // Generate the configuration again and apply it to the refreshable config files.
        Map<String, Object> configMap = rh.prepareConfiguration(role);
        byte[] newConfigs = rh.generateConfiguration(role, configMap);
        // Regenerating and applying the refreshable files must change the stored data, which shows
        // the work below has something to refresh.
        rh.updateRefreshableConfigFiles(role, newConfigs);
        byte[] refreshedConfigs = proc.getConfigurationData();
        Assert.assertFalse(Arrays.equals(oldConfigs, refreshedConfigs));
        // Putting the old bytes back forces the work under test to produce the refreshed config
        // itself.
        proc.setConfigurationData(oldConfigs);
        proc.getProcessStatus().setPid(1234);

        CmdWork work = constructWork(role);
        // A JSON round-trip checks that the work keeps all the state it needs in serializable
        // form.
        if (serialize) {
          String json = JsonUtil2.valueAsString(work);
          CmdWork desWork = JsonUtil2.valueFromString(work.getClass(), json);
          work = desWork;
        }

        Assert.assertEquals(1, role.getImmutableProcesses().size());
        CmdWorkCtx ctx = CmdWorkCtx.of(CommandUtils.createCommand("FOO"), sdp, cmfEM);
        WorkOutput output = work.doWork(ctx);
        // The work must add exactly one process when a refresh process is expected, and none
        // otherwise.
        Assert.assertEquals(hasRefreshProcess ? 2 : 1, role.getImmutableProcesses().size());
        Iterator<DbProcess> itr = role.getImmutableProcesses().iterator();
        DbProcess refreshProc = hasRefreshProcess ? itr.next() : null;
        proc = itr.next();
        // Process iteration order is not assumed; if the first process lacks the expected refresh
        // name, the two are swapped.
        if (hasRefreshProcess && !refreshProc.getName().equals(getExpectedProcessName())) {
          DbProcess tmp = proc;
          proc = refreshProc;
          refreshProc = tmp;
        }

        // check the config is refreshed.
        try {
          // Compares unzipped contents rather than raw zipped bytes; the IOException is wrapped
          // because run declares no checked exceptions.
          Assert.assertEquals(ZipUtil.unzip(refreshedConfigs),
              ZipUtil.unzip(proc.getConfigurationDataCoercingNull()));
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
        if (hasRefreshProcess) {
          Assert.assertNotNull(refreshProc);
          Assert.assertTrue(refreshProc.isRunning());
          Assert.assertTrue(refreshProc.isOneOff());
          for (String expectedArg : getExpectedCmdArgument().split(",")) {
            expectedArg = expectedArg.trim();
            Assert.assertTrue("Could not find " + expectedArg + " in " + refreshProc.getArguments(),
                refreshProc.getArguments().contains(expectedArg));
          }

          // Verify that all the refresh specific configurations are set.
          Assert.assertEquals(getExpectedSpecialFileInfo(role, rh, configMap), refreshProc.getSpecialFileInfo());
          // Check that role state is immediately transitioned to BUSY.
          Assert.assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());

          // Update RUNNING state once roles finish the refresh.
          work.onFinish(output, ctx);
        }
        Assert.assertEquals(RoleState.RUNNING, role.getConfiguredStatusEnum());
      }
    });
  }

  /**
   * constructWork must reject a role of the wrong type with IllegalArgumentException.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testWrongRoleType() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName(getWrongRoleName());
        constructWork(role);
      }
    });
  }
}
