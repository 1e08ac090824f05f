/*
 * Goes through every service handler in shr and asks each service command (except Restart) and
 * each role command for confirmation info, using a dummy service and role and empty arguments.
 * Every message must not begin with the literal prefix message.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.cmf.BaseTest;

import org.junit.Assert;
import org.junit.Test;

public class BasicCommandHandlerMessageTest extends BaseTest {

  @Test
  public void testServiceAndRoleInstanceConfirmCommandMessage() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The host, service and role are only built in memory here, and the service and role are
        // the same objects handed to every handler.
        DbHost host = new DbHost("x", "x", "1.1.1.1", "/default");
        DbService service = new DbService("someName", "someServiceType");
        DbRole role = DbTestUtils.createRole("dummy", host, "", service);

        for (ServiceHandler sh : shr.getAll()) {
          // Make sure all the command handlers return proper human messages
          for (ServiceCommandHandler sch : sh.getServiceCommands()) {
            // Restart is excluded from this check
            if (sch.getName().equals("Restart")) {
              continue;
            }
            ConfirmCommandInfo info = sch.getConfirmCommandInfo(service,
                SvcCmdArgs.of(new String[] { }));
            Assert.assertNotNull(info);
            Assert.assertNotNull(info.getMessage());
            // The message doubles as the assertion text, so a failure names the offending message.
            Assert.assertFalse(info.getMessage(), info.getMessage().startsWith("message."));
          }
          for (RoleHandler rh : sh.getRoleHandlers()) {
            for (RoleCommandHandler rch : rh.getRoleCommands()) {
              ConfirmCommandInfo info = rch.getConfirmCommandInfo(
                  role, BasicCmdArgs.of(new String[] { }));
              Assert.assertNotNull(info);
              // Role commands get the same prefix check, but only the info object itself is
              // asserted non-null.
              Assert.assertFalse(info.getMessage(), info.getMessage().startsWith("message."));
            }
          }
        }
      }
    });
  }
}
