/*
 * Supports performance tests that wait for a server command to finish and record how long it took.
 * waitAndLogCommand polls the command every five seconds until it is no longer active, asserts
 * that it succeeded, then appends a tab-separated line with the task name and the elapsed time to
 * the file named by the logTestTimes system property. setupClass empties that file once per test
 * class, so the log holds only that class's runs.
 */
package com.wellerix.server.cmf;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v14.RootResourceV14;
import com.google.common.base.Preconditions;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.joda.time.Duration;
import org.junit.Assert;
import org.junit.BeforeClass;

public class AbstractBasePerfTest {
  protected static String timeFile = Preconditions.checkNotNull(System.getProperty("logTestTimes"));

  @BeforeClass
  public static void setupClass() throws Exception {
    FileUtils.deleteQuietly(new File(timeFile));
    FileUtils.touch(new File(timeFile));
  }

  protected void waitAndLogCommand(RootResourceV14 rootResource,
    String taskName, ApiCommand command) throws Exception {
    Assert.assertNotNull(command);

    do {
      Thread.sleep(5000L);
      command = rootResource.getCommandsResource().readCommand(command.getId());
      Assert.assertNotNull(command);
    } while (command.isActive());

    Assert.assertTrue(
        String.format("Task %s failed. Command %s(%s) failed to finish successfully",
            taskName, command.getName(), command.getId()), command.getSuccess());

    // The elapsed time is end minus start in milliseconds, divided by 1E3 to give seconds as a
    // double: 2500 ms is written as 2.5.
    String msg = String.format(
        "%s\t%s\n",
        taskName,
        new Duration(command.getEndTime().getTime() - command.getStartTime().getTime())
            .getMillis() / 1E3);
    FileUtils.writeByteArrayToFile(new File(timeFile), msg.getBytes(), true);
  }
}
