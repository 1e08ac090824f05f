package com.wellerix.cmf.command.flow;

/**
 * A WorkOutput that wraps another WorkOutput.
 *
 */
public interface WrappedWorkOutput extends WorkOutput {

  /**
   * Returns the output whose type and message this wrapper relies on.
   */
  WorkOutput getWrappedWorkOutput();

  /**
   * Narrowed so that updating a wrapper gives back a wrapper.
   */
  @Override
  WrappedWorkOutput update(CmdWorkCtx ctx);

}
