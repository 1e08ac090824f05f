/*
 * Runs a named global command through its whole lifecycle inside one transaction: creation,
 * persistence, showing up in the active-command queries, and completion by its update step.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests global non-service commands.
 */
public class GlobalCommandTest extends AbstractServiceTest {

  @Test
  public void testExecuteGlobalCommand() throws Exception {
    final String COMMAND_NAME = "Hello World";

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      // Everything happens in a transaction that is always rolled back, so the command row is
      // never committed.
      em.begin();

      DbCommand cmd = shr.executeGlobalCommand(
          "Hello World",
          BasicCmdArgs.of());

      // The command is persisted and flushed before the DAO queries so that they can find it.
      em.persistCommand(cmd);
      em.flush();

      cmd = em.findCommand(cmd.getId());
      Assert.assertNotNull(cmd);
      Assert.assertTrue(em.getCommandDao().getGlobalActiveCommands().contains(cmd));
      Assert.assertTrue(em.getCommandDao().getActiveCommands().contains(cmd));
      Assert.assertTrue(cmd.isActive());

      // The update is looked up by the same name the command was executed with, and after it the
      // command is inactive and successful.
      shr.getGlobalCommand(COMMAND_NAME).update(em, cmd);
      em.flush();

      Assert.assertFalse(cmd.isActive());
      Assert.assertTrue(cmd.isSuccess());

      em.rollback();
    } catch (Exception e) {
      // On failure the transaction is rolled back before the exception is rethrown, and the
      // manager is closed in either case.
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }
}
