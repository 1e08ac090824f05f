/*
 * A test CmdWork whose doWork builds a fixed success or failure output and marks itself done. When
 * asked to wait, it hands back a DummyWaitOutput wrapping that output. waitForever() builds a work
 * whose wait output wraps null, so its updates return the wait output itself.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;

/**
 * A dummy CmdWork. Equality is based on its name and wait flag.
 */
public class DummyCmdWork extends AbstractCmdWork {
  private String name;
  private boolean wait;
  private boolean success;
  private boolean waitForever;
  /**
   * Set by doWork and read by isDone, so tests can tell whether the flow ran this step.
   */
  private boolean done;

  public DummyCmdWork() {
    this("dummy", false);
  }

  public DummyCmdWork(String name, boolean wait) {
    this(name, wait, true);
  }

  public DummyCmdWork(String name, boolean wait, boolean success) {
    this.name = name;
    this.wait = wait;
    this.success = success;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    WorkOutput rs = success ? WorkOutputs.success("Hello world!") :
        WorkOutputs.failure(null, "bleh");

    done = true;

    // A null inner output makes DummyWaitOutput.update return itself, so the wait never resolves
    // on its own.
    return wait ? new DummyWaitOutput(waitForever ? null : rs) : rs;
  }

  public boolean isDone() {
    return done;
  }

  @Override
  public int hashCode() {
    // Uses only name and wait, matching equals, so two works that differ only in success or
    // waitForever compare equal.
    return Objects.hashCode(name, wait);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }

    final DummyCmdWork that = (DummyCmdWork) obj;
    return Objects.equal(this.name, that.name)
        && Objects.equal(this.wait, that.wait);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("Dummy stuff");
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {

  }

  public static CmdWork waitForever() {
    DummyCmdWork work = new DummyCmdWork("wait forever", true, true);
    work.waitForever = true;
    return work;
  }
}
