/*
 * Runs a GlobalWait command told to wait on GenerateCredentials, next to an unrelated "Hello
 * World" command. It checks that update leaves the wait command unchanged while its target runs.
 * Once the target fails, update changes the wait command's state.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;

import org.junit.Test;

/**
 * Verifies a command, which waits on other commands to complete, gets properly
 * updated.
 */
public class GlobalWaitCommandTest extends AbstractServiceTest {

  @Test
  public void testGlobalWaitCommand() {
    runInTransaction(false, new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand genCred = shr.executeGlobalCommand("GenerateCredentials",
            BasicCmdArgs.of());
        check(genCred, true, false);

        DbCommand otherCmd = shr
            .executeGlobalCommand("Hello World", BasicCmdArgs.of());
        check(otherCmd, true, false);

        // The argument names the command to wait on; "Hello World" is not named, so it has no
        // effect on this command.
        DbCommand waitCmd = shr.executeGlobalCommand("GlobalWait",
            BasicCmdArgs.of("GenerateCredentials"));
        check(waitCmd, true, false);

        GlobalCommandHandler<?> waitCH = shr.getGlobalCommand("GlobalWait");
        waitCH.update(cmfEM, waitCmd);

        // Should not have completed: still waiting for GenerateCredentials
        check(waitCmd, true, false);

        // Fail the command being waited on
        CommandHelpers.failCmd(genCred, "foo");
        check(genCred, false, false);

        // genCred now checks as (false, false); the next update moves waitCmd from (true, false)
        // to (false, true), which the first update did not do.
        waitCH.update(cmfEM, waitCmd);
        check(waitCmd, false, true);
      }
    });
  }

}
