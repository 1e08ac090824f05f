/*
 * Version 6 of the manager-level API. It inherits the v3 implementation and adds host install with
 * argument checks, trial start and end, raw configuration read and update, and a v6 management
 * service resource. Each method forwards to a manager, DAO or resource obtained from daoFactory on
 * that call.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHostInstallArguments;
import com.wellerix.api.v3.impl.ClouderaManagerResourceV3Impl;
import com.wellerix.api.v6.ClouderaManagerResourceV6;
import com.wellerix.cmf.security.components.SslHelper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.security.RolesAllowed;

public class ClouderaManagerResourceV6Impl extends ClouderaManagerResourceV3Impl
    implements ClouderaManagerResourceV6 {

  public ClouderaManagerResourceV6Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  /**
   * Checks that host install arguments name the hosts and the login user, and give exactly one
   * way to log in: a password or a private key.
   */
  public static void verifyHostInstallArgs(ApiHostInstallArguments args) {
    // The checks run in order, and the first failure throws IllegalArgumentException with its
    // message. A user name with a password and no key passes, while both given, or neither, fail
    // the last check.
    Preconditions.checkArgument(args != null, "Host install arguments must be provided.");
    Preconditions.checkArgument(args.getHostNames() != null && !args.getHostNames().isEmpty(),
        "At least one host name must be provided.");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(args.getUserName()),
        "A user name must be provided.");
    boolean hasPassword = !Strings.isNullOrEmpty(args.getPassword());
    boolean hasKey = !Strings.isNullOrEmpty(args.getPrivateKey());
    Preconditions.checkArgument(hasPassword != hasKey,
        "Exactly one of password or private key must be provided.");
  }

  @Override
  public MgmtServiceResourceV6Impl getMgmtServiceResource() {
    // Builds a new resource on each call; nothing is cached.
    return new MgmtServiceResourceV6Impl(daoFactory);
  }

  @Override
  @RolesAllowed("AUTH_FULL_ADMIN_CONFIG")
  public ApiCommand hostInstallCommand(ApiHostInstallArguments args) {
    // Arguments are checked before the command manager is asked for anything, so invalid input
    // issues no command.
    verifyHostInstallArgs(args);
    return daoFactory.newCommandManager().issueHostInstallCommand(args);
  }

  @Override
  public void beginTrial() {
    daoFactory.newLicenseManagerDao().beginTrial();
  }

  @Override
  public void endTrial() {
    daoFactory.newLicenseManagerDao().endTrial();
  }

  @Override
  public ApiConfigList getConfigRaw() {
    // Reads in the EXPORT data view with false as the second flag, where the update below passes
    // true.
    return daoFactory.newCmsManager().getConfig(DataView.EXPORT, false);
  }

  @Override
  public ApiConfigList updateConfigRaw(ApiConfigList config) {
    return daoFactory.newCmsManager().updateConfig(config, true);
  }
}
