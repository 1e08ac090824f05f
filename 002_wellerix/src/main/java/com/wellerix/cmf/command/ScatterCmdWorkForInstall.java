/*
 * A scatter unit of command work whose gather step wraps the step list in a GatherInstallOutput.
 * Its description reports how many steps were scattered. The Jackson creator rebuilds it from its
 * steps, the batch-commit flag and the config-helper-cache flag.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ScatterCmdWorkForInstall extends ScatterCmdWork {
  @JsonCreator
  protected ScatterCmdWorkForInstall(
      @JsonProperty("steps") List<CmdStep> steps,
      @JsonProperty("batchCommit") boolean batchCommit,
      @JsonProperty("runWithConfigHelperCache") boolean runWithConfigHelperCache) {
    super(steps, batchCommit, runWithConfigHelperCache);
  }

  @Override
  protected WorkOutput gather() {
    return new GatherInstallOutput(getSteps());
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    // The step count goes in as a string argument, so three steps give the message the value "3".
    return MessageWithArgs.of("message.command.flow.work.scatterinstall.desc",
        String.valueOf(getSteps().size()));
  }
}
