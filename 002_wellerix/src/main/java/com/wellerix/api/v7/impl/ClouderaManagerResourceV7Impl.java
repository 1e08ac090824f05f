/*
 * Version 7 of the manager resource, adding credential import and principal listing to the version
 * 6 behaviour it inherits. Both import methods issue the same global "ImportCredentials" command
 * and differ only in the four arguments they build. Principal listing is handed straight to the
 * CMS manager from the DAO factory.
 */
package com.wellerix.api.v7.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiPrincipalList;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v7.ClouderaManagerResourceV7;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.security.components.SslHelper;

public class ClouderaManagerResourceV7Impl extends ClouderaManagerResourceV6Impl
    implements ClouderaManagerResourceV7 {

  protected ClouderaManagerResourceV7Impl() {
    super(null, null);
  }

  public ClouderaManagerResourceV7Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ApiCommand importAdminCredentials(String username, String password) {
    // The admin import passes the literal "true" and "1" in the slots where the principal import
    // passes "false" and the caller's kvno.
    return daoFactory.newCommandManager().issueGlobalCommand("ImportCredentials",
        BasicCmdArgs.of(username, password, "true", "1"));
  }

  @Override
  public ApiCommand importKerberosPrincipal(String principal, String password, Long kvno) {
    // The kvno is turned into text with toString, so a null kvno throws NullPointerException
    // before any command is issued.
    return daoFactory.newCommandManager().issueGlobalCommand("ImportCredentials",
        BasicCmdArgs.of(principal, password, "false", kvno.toString()));
  }

  @Override
  public ApiPrincipalList getKerberosPrincipals(boolean missingOnly) {
    return daoFactory.newCmsManager().getKerberosPrincipals(missingOnly);
  }
}
