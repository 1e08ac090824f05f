package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbRole;

/**
 * Interface for a command handler which operates on a role entity.
 *
 * @param <A> Extension of {@link CmdArgs} that represents the arguments
 *            to a {@link BasicCommandHandler}.
 */
public interface RoleCommandHandler<A extends CmdArgs> extends
    BasicCommandHandler<DbRole, A> {
}
