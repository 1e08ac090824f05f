package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbNull;

/**
 * A global command handler.
 */
public interface GlobalCommandHandler<A extends CmdArgs>
    extends BasicCommandHandler<DbNull, A> {
}
