/*
 * Default retry rejects the call, naming the concrete class in the message; retryable works
 * override it.
 */
package com.wellerix.cmf.command.flow;

/**
 * Base class for CmdWork.
 */
public abstract class AbstractCmdWork implements CmdWork {

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    throw new UnsupportedOperationException(String.format(
        "CmdWork %s does not support retry", getClass().getName()));
  }

}
