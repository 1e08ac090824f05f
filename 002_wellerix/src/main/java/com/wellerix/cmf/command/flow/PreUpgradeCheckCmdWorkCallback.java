package com.wellerix.cmf.command.flow;

/**
 * Callback that should be executed on the completion of a pre-upgrade check
 * work.
 */
public abstract class PreUpgradeCheckCmdWorkCallback 
  implements SeqCmdWork.Callback {

  /**
   * Redeclared as abstract so every pre-upgrade check must supply its own completion handling.
   */
  @Override
  public abstract void onFinish(WorkOutput output, CmdWorkCtx ctx);
}
