/*
 * Checks that every user-visible command handler has its help text, display name and success and
 * failure messages defined. testHaveMessageDefined walks the service, role, host, cluster and
 * global commands from the shr registry and passes each one to checkMessages. A message that
 * starts with "message." is treated as missing. For CmdWorkCommand subclasses, the success and
 * failure keys are looked up only when no class below CmdWorkCommand overrides the matching args
 * method, which is found by a reflective walk up the superclasses.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.CreateDatabaseCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Assert;
import org.junit.Test;

public class CommandHandlerMessageTest extends MockBaseTest {

  @Test
  public void testHaveMessageDefined() {
    for (ServiceHandler sh : shr.getAll()) {
      for (ServiceCommandHandler<?> ch : sh.getServiceCommands()) {
        checkMessages(ch);
      }
      for (RoleHandler rh : sh.getRoleHandlers()) {
        for (RoleCommandHandler<?> ch : rh.getRoleCommands()) {
          checkMessages(ch);
        }
      }
    }
    for (HostCommandHandler<?> ch : shr.getHostHandler().getHostCommands()) {
      checkMessages(ch);
    }
    for (ClusterHandler clh : shr.getAllClusterHandlers()) {
      for (ClusterCommandHandler<?> ch : clh.getClusterCommands()) {
        checkMessages(ch);
      }
    }
    for (GlobalCommandHandler<?> ch : shr.getGlobalCommands()) {
      checkMessages(ch);
    }
  }

  private void checkMessages(CommandHandler ch) {
    // CreateDatabaseCommand is checked even though it is internal.
    if (ch.isInternal() && !(ch instanceof CreateDatabaseCommand)) {
      return; // internal commands are skipped
    }
    checkMessage(ch, ch.getHelp());
    checkMessage(ch, ch.getDisplayName());

    // success and failure keys are only checked when their message
    // arguments are not customized
    if (ch instanceof CmdWorkCommand) {
      CmdWorkCommand<?,?> cmd = (CmdWorkCommand) ch;
      if (!isMsgArgsMethodOverridden(cmd.getClass(), "getSuccessMsgArgs")) {
        // I18nKeyTestHelper.t is called with 0 for the default key.
        I18nKeyTestHelper.t(cmd.getSuccessMsgKey(), 0);
      }
      if (!isMsgArgsMethodOverridden(cmd.getClass(), "getFailureMsgArgs")) {
        I18nKeyTestHelper.t(cmd.getFailureMsgKey(), 0);
      }
    }
  }

  /**
   * @return if the given method is overridden by the given class or one of
   * its superclasses below {@link CmdWorkCommand}.
   */
  private boolean isMsgArgsMethodOverridden(Class<?> klass, String methodName) {
    // The walk stops at CmdWorkCommand itself, so its own declaration never counts. For example,
    // if A extends B, B extends CmdWorkCommand and only B declares the method, the lookup on A
    // fails, recurses to B and returns true.
    if (klass == CmdWorkCommand.class) {
      return false;
    }
    try {
      // look up with (DbBase, CmdArgs) parameters
      klass.getDeclaredMethod(methodName, DbBase.class, CmdArgs.class);
      return true;
    } catch (NoSuchMethodException e) {
      return isMsgArgsMethodOverridden(klass.getSuperclass(), methodName);
    }
  }

  private void checkMessage(CommandHandler ch, String msg) {
    Assert.assertNotNull(msg);
    // The class name goes into the failure text to show which handler lacks the message.
    Assert.assertFalse(ch.getClass().getName() + " is missing the message " + msg,
        msg.startsWith("message."));
  }

}
