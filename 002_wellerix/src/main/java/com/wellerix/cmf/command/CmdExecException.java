/*
 * Wraps a RuntimeException raised while a command runs, keeping the DbCommand and its SeqFlowCmd
 * state so a catcher can tell which command failed and how far its flow had got.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.model.DbCommand;

/** Exception that adds state information of an executing command/flow command.
 **/
public class CmdExecException extends RuntimeException {
  private final SeqFlowCmd cmdState;
  private final DbCommand cmd;

  public CmdExecException(RuntimeException ex, DbCommand cmd, SeqFlowCmd cmdState) {
    super(ex);
    this.cmd = cmd;
    this.cmdState = cmdState;
  }

  public DbCommand getCommand() {
    return cmd;
  }

  public SeqFlowCmd getCmdWorkState() {
    return cmdState;
  }
}
