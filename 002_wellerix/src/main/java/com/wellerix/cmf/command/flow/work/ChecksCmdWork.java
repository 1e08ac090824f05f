package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;

/**
 * Work that generates checks for a command. A work should implement this
 * interface if it needs to generate check status.
 */
public interface ChecksCmdWork {

  /**
   * Called with the work's output so that check status can be built from it.
   */
  public void collectChecks(WorkOutput output, CmdWorkCtx ctx);

}
