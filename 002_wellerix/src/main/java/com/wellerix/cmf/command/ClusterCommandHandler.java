package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbCluster;

/**
 * A {@link BasicCommandHandler} for {@link DbCluster} instances.
 */
public interface ClusterCommandHandler<A extends CmdArgs> extends BasicCommandHandler<DbCluster, A> {

  /**
   * Returns true if this command is applicable to the given {@link DbCluster}
   * {@code version}.
   */
  boolean isApplicableForVersion(long version);

}
