package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdWorkCommand;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.model.DbNull;

/**
 * Abstract implementation of a global command for CMF internal work.
 */
public abstract class AbstractGlobalCmdWorkCommand<A extends CmdArgs>
    extends CmdWorkCommand<DbNull, A>
    implements GlobalCommandHandler<A> {

  /**
   * Same as the host variant, but the target is DbNull because the work concerns no service or
   * host.
   */
  protected AbstractGlobalCmdWorkCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

}
