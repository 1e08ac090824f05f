package com.wellerix.server.cmf.node;

import com.wellerix.cmf.command.HostInstallCommandArgs;
import com.wellerix.cmf.service.ServiceDataProvider;

/**
 * A NodeConfigurator that overrides the exec'ition of the command to just
 * return the command itself for testing purposes.
 *
 */
public class MockNodeConfigurator extends NodeConfigurator {
  /**
   * Last command passed to execute, read back by testExecuteScript.
   */
  private String command;

  MockNodeConfigurator(HostInstallCommandArgs args,
                ServiceDataProvider sdp,
                String cmDefaultBaseArchive,
                String cdhDefaultBaseArchive) {
    super(args, sdp, cmDefaultBaseArchive, cdhDefaultBaseArchive);
  }

  public MockNodeConfigurator(NodeConfigurator other) {
    super(other);
  }

  @Override
  protected void execute(String command, boolean drive) {
    this.command = command;
  }

  public String testExecuteScript(HostInstallCommandArgs args) {
    // Replaces the stored arguments before building the script, so one instance can be reused
    // across argument sets.
    cmdArgs = args;
    executeScript();
    return command;
  }

  @Override
  public void configure() {
    // Do nothing.
  }
}
