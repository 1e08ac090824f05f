/*
 * Adds v17 endpoints to the manager-level resource on top of the v16 behaviour. Kerberos info is
 * read through a CMS manager DAO, while host decommissioning and credential deletion are issued as
 * global commands through the command manager. Each call builds a fresh manager from the
 * daoFactory held by the parent class.
 */
package com.wellerix.api.v17.impl;

import com.wellerix.api.DeleteCredentialsMode;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.api.v16.impl.ClouderaManagerResourceV16Impl;
import com.wellerix.api.v17.ClouderaManagerResourceV17;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.DeleteCredentialsCmdArgs;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.OfflineCommand;
import com.wellerix.cmf.service.OfflineHostsCmdArgs;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Implementation of the API v17
 */
public class ClouderaManagerResourceV17Impl
    extends ClouderaManagerResourceV16Impl
    implements ClouderaManagerResourceV17 {

  /**
   * No-argument form that hands null dependencies up to the v16 parent; the two-argument
   * constructor supplies the daoFactory and sslHelper that the methods below use.
   */
  protected ClouderaManagerResourceV17Impl() {
    super(null, null);
  }

  public ClouderaManagerResourceV17Impl(
      DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ApiKerberosInfo getKerberosInfo() {
    return daoFactory.newCmsManager().getKerberosInfo();
  }

  /**
   * Spring Security evaluates the authorizer bean's hasAuthorityOnHosts check for
   * AUTH_DECOMMISSION_HOST against the listed hosts before the body runs.
   */
  @Override
  @PreAuthorize("@authorizer.hasAuthorityOnHosts(authentication, 'AUTH_DECOMMISSION_HOST', #hostNameList)")
  @BelongsTo(ProductState.Feature.OFFLINE_CMD_5_14)
  public ApiCommand hostsOfflineOrDecommissionCommand(ApiHostNameList hostNameList,
                                                      Long offlineTimeout) {
    // A null timeout falls back to OfflineCommand.DEFAULT_OFFLINE_TIMEOUT, so OfflineHostsCmdArgs
    // always receives a value.
    if (offlineTimeout == null) {
      offlineTimeout = OfflineCommand.DEFAULT_OFFLINE_TIMEOUT;
    }
    return daoFactory.newCommandManager().issueGlobalCommand("HostsDecommission", OfflineHostsCmdArgs.
        of(hostNameList.getHostNames(), offlineTimeout));
  }

  @Override
  public ApiCommand deleteCredentialsCommand() {
    // This no-argument form always requests DeleteCredentialsMode.ALL; the v18 overload takes the
    // mode from the caller.
    DeleteCredentialsCmdArgs args = new DeleteCredentialsCmdArgs();
    args.setMode(DeleteCredentialsMode.ALL);
    return daoFactory.newCommandManager().issueGlobalCommand("DeleteCredentials", args);
  }
}
