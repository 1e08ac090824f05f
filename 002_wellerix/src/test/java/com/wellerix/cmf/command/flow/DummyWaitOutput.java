package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;

/**
 * Test wait output that reports SUCCESS while waiting and stays in wait until stopIt is called and
 * one more update runs.
 */
public class DummyWaitOutput implements WorkOutput {

  private WorkOutput output;
  // Controls whether this output is still in wait.
  private boolean stop = false;
  // If this is set, the wait stops after processing the next update.
  private boolean stopAfterUpdate = false;

  DummyWaitOutput() {
  }

  public DummyWaitOutput(WorkOutput output) {
    this.output = output;
  }

  @Override
  public WorkOutputType getType() {
    return WorkOutputType.SUCCESS;
  }

  @Override
  public MessageWithArgs getMessage() {
    return MessageWithArgs.of("DummyWaitOutput");
  }

  @Override
  public boolean inWait() {
    return !stop;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    if (stopAfterUpdate) {
      stop = true;
    }
    // With no wrapped output, update returns this, so the caller keeps waiting on the same object.
    return output == null ? this : output;
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    return false;
  }

  /**
   * Equality and hash use only the wrapped output, not the stop flags.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(output);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }

    final DummyWaitOutput that = (DummyWaitOutput) obj;
    return Objects.equal(this.output, that.output);
  }

  /**
   * Stop this DummyWaitOutput after processing the next update.
   */
  public void stopIt() {
    this.stopAfterUpdate = true;
  }
}
