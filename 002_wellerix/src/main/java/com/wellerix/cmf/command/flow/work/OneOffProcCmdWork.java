package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * An abstract command work that executes a one-off cmf agent command on a
 * specified process.
 */
public abstract class OneOffProcCmdWork extends AbstractCmdWork {

  /**
   * The name to be used for this one-off process.
   */
  public abstract String getProcessName();

  /**
   * Return the set of expected exit codes. The default is only 0.
   *
   * {@link #transformWorkOutput(WorkOutput)} may be used for custom logic.
   */
  protected Set<Integer> getExpectedExitCodes() {
    // A fresh mutable set is returned on each call, so callers may change it without affecting
    // later calls.
    return Sets.newHashSet(0);
  }

  /**
   * Transform the default WorkOutput of this One Off Proc command. The default
   * behavior is to return the result as is. If override, one should not change
   * the state of the WorkOutput, such as its message.
   */
  protected WorkOutput transformWorkOutput(WorkOutput output) {
    return output;
  }

  /**
   * Retrying returns this same work.
   */
  @Override
  public CmdWork retry(final CmdWorkCtx ctx, final boolean dryRun) {
    // The same instance is reused, so any state held by a subclass carries into the retry.
    return this;
  }
}
