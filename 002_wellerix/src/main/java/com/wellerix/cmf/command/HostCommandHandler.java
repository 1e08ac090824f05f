package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbHost;

/**
 * Command handler whose target is a host.
 */
public interface HostCommandHandler<A extends CmdArgs> extends BasicCommandHandler<DbHost, A> {

}
