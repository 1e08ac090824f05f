/*
 * Extends the v17 manager resource with a v18 management-service sub-resource. It also overloads
 * credential deletion so that the caller picks the mode instead of it being fixed to ALL.
 */
package com.wellerix.api.v18.impl;

import com.wellerix.api.DeleteCredentialsMode;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v17.impl.ClouderaManagerResourceV17Impl;
import com.wellerix.api.v18.ClouderaManagerResourceV18;
import com.wellerix.cmf.command.DeleteCredentialsCmdArgs;
import com.wellerix.cmf.security.components.SslHelper;

/**
 * Implementation of the API v18
 */
public class ClouderaManagerResourceV18Impl
    extends ClouderaManagerResourceV17Impl
    implements ClouderaManagerResourceV18 {

  protected ClouderaManagerResourceV18Impl() {
    super(null, null);
  }

  public ClouderaManagerResourceV18Impl(
      DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  /**
   * Each call returns a new MgmtServiceResourceV18Impl that shares this resource's daoFactory.
   */
  @Override
  public MgmtServiceResourceV18Impl getMgmtServiceResource() {
    return new MgmtServiceResourceV18Impl(daoFactory);
  }

  @Override
  public ApiCommand deleteCredentialsCommand(String mode) {
    DeleteCredentialsCmdArgs args = new DeleteCredentialsCmdArgs();
    // The mode text is converted by DeleteCredentialsMode.fromString, then goes to the same
    // "DeleteCredentials" global command that the v17 no-argument form issues with ALL.
    args.setMode(DeleteCredentialsMode.fromString(mode));
    return daoFactory.newCommandManager().issueGlobalCommand("DeleteCredentials", args);
  }
}
