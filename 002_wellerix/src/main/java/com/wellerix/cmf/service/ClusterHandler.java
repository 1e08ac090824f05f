package com.wellerix.cmf.service;

import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.Collection;

/**
 * Handles the logic relative to the cluster itself. Such logic should be
 * generic to all cluster types.
 */
public interface ClusterHandler extends ClusterModelValidator {
  /**
   * Returns the CDH version supported by this API instance
   */
  public long getClusterVersion();

  /**
   * Command names depend on the version, so these lookups are tied to getClusterVersion().
   */
  public Collection<ClusterCommandHandler<? extends CmdArgs>>
      getClusterCommands();

  public ClusterCommandHandler<? extends CmdArgs> getClusterCommand(
      String name);

  /**
   * The same lookup by name, but it isn't limited to this handler's cluster version.
   */
  public ClusterCommandHandler<? extends CmdArgs> getClusterCommandForAnyVersion(
          String name);

  public Collection<ClusterCommandHandler<? extends CmdArgs>> getClusterCommandsForAnyVersion();

  /**
   * Get a cluster command of the specified type. While it is enforced that
   * all clusters of the same type have the same set of commands, the naming
   * of those commands is version dependent. So when using this method, the
   * caller should pay attention to the version (it is best to tighten the
   * implementation so that it enforces this constraint).
   */
  public ClusterCommandHandler<? extends CmdArgs> getClusterCommand(
      CommandPurpose purpose);

  /**
   * The argument type is erased to CmdArgs, so the compiler can't check the arguments passed to
   * the returned handler.
   */
  public ClusterCommandHandler<CmdArgs> getClusterCommandUnsafe(
          String commandName);

  /**
   * Supplies the generation, packaging and availability rules for this cluster type's client
   * configuration.
   */
  public ClusterClientConfigHandler getClientConfigHandler();

  /**
   * Returns whether the client configuration is up-to-date (if this cluster
   * type knows what it means) or not.
   */
  public ConfigStalenessStatus getClientConfigStalenessStatus(ServiceHandlerRegistry shr, DbCluster cluster);

  public boolean requiresCredentials(ServiceHandlerRegistry shr, CmfEntityManager cmfEntityManager, DbCluster dbCluster);

  /**
   * Checks if TLS is enabled across all the services
   *
   * @param shr {@link ServiceHandlerRegistry} instance.
   * @param cmfEntityManager {@link CmfEntityManager} instance
   * @param dbCluster {@link DbCluster} instance
   * @return true if TLS is enabled, false otherwise.
   */
  public boolean isTlsEnabled(ServiceHandlerRegistry shr, CmfEntityManager cmfEntityManager,
                              DbCluster dbCluster);
}
