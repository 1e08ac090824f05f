/*
 * Checks that CommandScheduleAutoUpgradeHandler555 removes schedules for the
 * "global-collect-host-statistics-api" command and keeps those for
 * "global-collect-host-statistics". One test runs the handler on an empty store. The other creates
 * a schedule and a command for each name, runs the handler in a second transaction, and reads the
 * commands back in a third to see which schedule links survived. Schedules and commands are paired
 * by list index: index 0 belongs to the plain command and index 1 to the API one.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class CommandScheduleAutoUpgradeHandlerTest extends BaseTest {

  private static final String GLOBAL_COLLECT_HOST_STATISTICS_COMMAND_NAME = "global-collect-host-statistics";

  private static final String GLOBAL_COLLECT_HOST_STATISTICS_API_COMMAND_NAME = "global-collect-host-statistics-api";

  @Test
  public void testNoCommandScheduleUpgrade() {
    // On an empty store the handler must finish without error and leave no API schedules behind.
    runInTransaction(true, new RunnableWithUpgradeCmfEM() {
      @Override
      public void run(UpgradeCmfEntityManager em) {
        CommandScheduleAutoUpgradeHandler555 upgradeHandler = new CommandScheduleAutoUpgradeHandler555();
        upgradeHandler.upgrade(em, sdp);

        // The upgrade handler deletes schedules with command name 'global-collect-host-statistics-api'.
        // Nothing to delete.
        List<DbCommandSchedule> commandScheduleList = em.findCommandSchedulesByName(
            GLOBAL_COLLECT_HOST_STATISTICS_API_COMMAND_NAME);
        Assert.assertTrue(commandScheduleList.isEmpty());
      }
    });
  }

  @Test
  public void testCommandScheduleUpgrade() throws InterruptedException {
    // These lists are filled in the first transaction and read again in the last, which is why
    // they are final and declared outside the callbacks.
    final List<DbCommand> commandList = Lists.newArrayList();
    final List<DbCommandSchedule> commandScheduleList = Lists.newArrayList();

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Add schedules with command name - 'global-collect-host-statistics', 'global-collect-host-statistics-api'.
        commandScheduleList.add(addCommandSchedule(em, GLOBAL_COLLECT_HOST_STATISTICS_COMMAND_NAME));
        commandScheduleList.add(addCommandSchedule(em, GLOBAL_COLLECT_HOST_STATISTICS_API_COMMAND_NAME));

        // Confirms that each name has exactly one schedule before the upgrade, so the later counts
        // of 0 and 1 show the handler's effect.
        verifyCommandSchedule(em, GLOBAL_COLLECT_HOST_STATISTICS_API_COMMAND_NAME, 1);
        verifyCommandSchedule(em, GLOBAL_COLLECT_HOST_STATISTICS_COMMAND_NAME, 1);

        // Add a command with command name - 'global-collect-host-statistics', 'global-collect-host-statistics-api'.
        commandList.add(addCommand(em, GLOBAL_COLLECT_HOST_STATISTICS_COMMAND_NAME, commandScheduleList.get(0)));
        commandList.add(addCommand(em, GLOBAL_COLLECT_HOST_STATISTICS_API_COMMAND_NAME, commandScheduleList.get(1)));

        // Verify that the command is associated with the schedule.
        for (int index = 0; index < commandList.size(); index++) {
          verifyForeignKeyConstraint(commandList.get(index), commandScheduleList.get(index));
        }
      }
    });

    runInTransaction(true, new RunnableWithUpgradeCmfEM() {
      @Override
      public void run(UpgradeCmfEntityManager em) {
        CommandScheduleAutoUpgradeHandler555 upgradeHandler = new CommandScheduleAutoUpgradeHandler555();
        upgradeHandler.upgrade(em, sdp);

        // Verify that the schedule with command name 'global-collect-host-statistics-api' is deleted.
        verifyCommandSchedule(em, GLOBAL_COLLECT_HOST_STATISTICS_API_COMMAND_NAME, 0);

        // The command schedule with command name 'global-collect-host-statistics' should succeed upgrade.
        verifyCommandSchedule(em, GLOBAL_COLLECT_HOST_STATISTICS_COMMAND_NAME, 1);
      }
    });

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Verify that the command 'global-collect-host-statistics'
        // maintained 1:1 assoc with its command schedule.
        List<DbCommand> commandList = em.findCommandsByName(GLOBAL_COLLECT_HOST_STATISTICS_COMMAND_NAME);
        verifyForeignKeyConstraint(commandList.get(0), commandScheduleList.get(0));

        // The command 'global-collect-host-statistics-api' schedule was deleted in the upgrade handler
        // and should not have any schedules now.
        commandList = em.findCommandsByName(GLOBAL_COLLECT_HOST_STATISTICS_API_COMMAND_NAME);
        // The API command itself still exists, since get(0) finds it, but its schedule link is
        // null now that its schedule was removed.
        verifyForeignKeyConstraint(commandList.get(0), null);
      }
    });
  }

  private DbCommandSchedule addCommandSchedule(CmfEntityManager em, String commandName) {
    DbCommandSchedule commandSchedule = new DbCommandSchedule(commandName);
    sdp.getScheduleManager().addCommandSchedule(em, commandSchedule);
    em.persistCommandSchedule(commandSchedule);
    return commandSchedule;
  }

  /**
   * Links the command to the given schedule before persisting it, which is the association that
   * verifyForeignKeyConstraint later compares.
   */
  private DbCommand addCommand(CmfEntityManager em, String commandName, DbCommandSchedule commandSchedule) {
    DbCommand command = CommandUtils.createCommand(commandName);
    command.setSchedule(commandSchedule);
    em.persistCommand(command);
    return command;
  }

  private void verifyCommandSchedule(CmfEntityManager em, String commandName, int expectedNumberOfSchedules) {
    List<DbCommandSchedule> commandScheduleList = em.findCommandSchedulesByName(commandName);
    // Checks the count first and then that every returned schedule carries the queried command
    // name, so a lookup that returned schedules of the other name would fail.
    Assert.assertTrue(commandScheduleList.size() == expectedNumberOfSchedules);
    for (DbCommandSchedule commandSchedule : commandScheduleList) {
      Assert.assertEquals(commandName, commandSchedule.getCommandName());
    }
  }

  private void verifyForeignKeyConstraint(DbCommand command, DbCommandSchedule commandSchedule) {
    // Passing null as the expected schedule asserts that the command has no schedule at all.
    Assert.assertEquals(command.getSchedule(), commandSchedule);
  }

}
