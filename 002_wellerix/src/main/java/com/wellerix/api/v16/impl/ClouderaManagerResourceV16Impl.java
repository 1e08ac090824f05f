/*
 * Extends the v15 manager resource with refreshParcelRepos, which issues the global
 * RefreshParcelsInfo command and returns the resulting ApiCommand.
 */
package com.wellerix.api.v16.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v15.impl.ClouderaManagerResourceV15Impl;
import com.wellerix.api.v16.ClouderaManagerResourceV16;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.security.components.SslHelper;

// ClouderaManger related API.
public class ClouderaManagerResourceV16Impl
    extends ClouderaManagerResourceV15Impl
    implements ClouderaManagerResourceV16 {

  /**
   * Null factory; refreshParcelRepos would then have no factory to issue commands through.
   */
  protected ClouderaManagerResourceV16Impl() {
    super(null, null);
  }

  public ClouderaManagerResourceV16Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ApiCommand refreshParcelRepos() {
    // The command is called with no arguments.
    return daoFactory.newCommandManager().issueGlobalCommand("RefreshParcelsInfo",
        BasicCmdArgs.of());
  }
}
