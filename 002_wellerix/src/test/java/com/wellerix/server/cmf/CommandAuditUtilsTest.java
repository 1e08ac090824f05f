/*
 * Walks every command handler the registry exposes: service and role commands of each service
 * handler, then host, cluster and global commands. It asserts that any command without a
 * CommandEventCode is marked internal.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.HostCommandHandler;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;

import org.junit.Assert;
import org.junit.Test;

/**
 * This test will verify various properties of the registered commands.
 */
public class CommandAuditUtilsTest extends MockBaseTest {

  @Test
  public void testOnlyInternalCommandsHaveNullCommandEventCode() {
    for (ServiceHandler sh : shr.getAll()) {
      for (ServiceCommandHandler<?> ch : sh.getServiceCommands()) {
        checkCommandEventCode(ch);
      }
      for (RoleHandler rh : sh.getRoleHandlers()) {
        for (RoleCommandHandler<?> ch: rh.getRoleCommands()) {
          checkCommandEventCode(ch);
        }
      }
    }
    for (HostCommandHandler<?> ch : shr.getHostHandler().getHostCommands()) {
      checkCommandEventCode(ch);
    }
    for (ClusterHandler ch : shr.getAllClusterHandlers()) {
      for (ClusterCommandHandler<?> ch2: ch.getClusterCommands()) {
        checkCommandEventCode(ch2);
      }
    }
    for (GlobalCommandHandler<?> ch : shr.getGlobalCommands()) {
      checkCommandEventCode(ch);
    }
  }

  /**
   * A null event code passes only if the command is internal, and the failure message names the
   * command. Commands that have a code are not checked any further.
   */
  private void checkCommandEventCode(CommandHandler ch) {
    if (ch.getCommandEventCode() == null) {
      Assert.assertTrue(ch.getName() + " has no CommandEventCode", ch.isInternal());
    }
  }
}
