/*
 * Combines the outputs of several sub-works into one output. It counts as waiting while any
 * sub-output waits. update and onAbort go through the list and act only on waiting entries,
 * replacing each in place. Subclasses use getNonWaitCount to sum up the finished ones.
 */
package com.wellerix.cmf.command.flow;

import com.google.common.base.Objects;

import java.util.List;
import java.util.ListIterator;

/**
 * WorkOutput that gathers output from sub-works.
 */
public abstract class AbstractGatherWorkOutput implements WorkOutput {

  protected List<WorkOutput> outs;

  public AbstractGatherWorkOutput(List<WorkOutput> outs) {
    this.outs = outs;
  }

  protected AbstractGatherWorkOutput() {
  }

  public List<? extends WorkOutput> getOutputs() {
    return outs;
  }

  /**
   * Counts finished sub-outputs of the given type; a null type counts every finished one. Example:
   * outs [SUCCESS done, FAILURE done, still waiting] gives 1 for SUCCESS and 2 for null.
   */
  protected int getNonWaitCount(WorkOutputType type) {
    int count = 0;
    for (WorkOutput out : outs) {
      if (!out.inWait() && (type == null || type == out.getType())) {
        count++;
      }
    }
    return count;
  }

  @Override
  public boolean inWait() {
    // Still in-wait if any of sub work outs still in wait
    for (WorkOutput out : outs) {
      if (out.inWait()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    ListIterator<WorkOutput> itr = outs.listIterator();
    while (itr.hasNext()) {
      WorkOutput out = itr.next();
      if (out.inWait()) {
        // The update result replaces the entry because it may be a different object, so outs must
        // be a list that supports set.
        itr.set(out.update(ctx));
      }
    }
    return this;
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    // Need to abort it if any of sub work in wait
    boolean noPendingAbort = true;
    ListIterator<WorkOutput> itr = outs.listIterator();
    while (itr.hasNext()) {
      WorkOutput out = itr.next();
      if (out.inWait()) {
        // Every waiting sub-output gets onAbort and is wrapped as aborted. The method returns true
        // if any of them asked to keep waiting. Example: calls returning false then true give
        // true.
        noPendingAbort &= !out.onAbort(ctx);
        itr.set(new AbortedWorkOutput(out));
      }
    }
    return !noPendingAbort;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(outs);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Exact class match: two different subclasses holding equal lists are not equal.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AbstractGatherWorkOutput that =
        (AbstractGatherWorkOutput) obj;
    return com.google.common.base.Objects.equal(this.outs, that.outs);
  }
}
