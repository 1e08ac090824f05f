/*
 * Exposes manager-wide operations: server configuration, license, global commands, diagnostic data
 * collection, version and the server log. Each is forwarded to a manager obtained from the DAO
 * factory on every call. Some methods carry Spring Security or JSR-250 annotations that decide
 * access before the body runs. The management-service subresource is built on the same factory.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCollectDiagnosticDataArguments;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiLicense;
import com.wellerix.api.model.ApiVersionInfo;
import com.wellerix.api.v1.ClouderaManagerResource;
import com.wellerix.api.v1.MgmtServiceResource;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.inspector.Inspection;
import com.wellerix.server.web.cmf.logs.LogUtil;
import com.google.common.base.Preconditions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.security.RolesAllowed;

import org.springframework.security.access.prepost.PreAuthorize;

public class ClouderaManagerResourceImpl implements ClouderaManagerResource {

  protected final DAOFactory daoFactory;

  public ClouderaManagerResourceImpl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  /**
   * Access is decided by a Spring expression that calls the authorizer bean's serverSettings check
   * with the current authentication; reads and updates both pass false to the CMS manager.
   */
  @Override
  @PreAuthorize("@authorizer.serverSettings(authentication)")
  public ApiConfigList getConfig(DataView view) {
    return daoFactory.newCmsManager().getConfig(view, false);
  }

  @Override
  @PreAuthorize("@authorizer.serverSettings(authentication)")
  public ApiConfigList updateConfig(ApiConfigList config) {
    return daoFactory.newCmsManager().updateConfig(config, false);
  }

  /**
   * Reading the license needs only ROLE_USER, while updateLicense carries no role annotation here.
   */
  @Override
  @RolesAllowed("ROLE_USER")
  public ApiLicense readLicense() {
    return daoFactory.newLicenseManagerDao().readLicense();
  }

  @Override
  public ApiLicense updateLicense(byte[] licenseData) {
    return daoFactory.newLicenseManagerDao().updateLicense(licenseData);
  }

  @Override
  public ApiCommandList listActiveCommands(DataView dataView) {
    return daoFactory.newCommandManager().listActiveGlobalCommands(dataView);
  }

  @Override
  public ApiCommand generateCredentialsCommand() {
    // GenerateCredentials is issued as a global command by name with an empty argument list.
    return daoFactory.newCommandManager().issueGlobalCommand(
        "GenerateCredentials", BasicCmdArgs.of());
  }

  @Override
  public ApiCommand inspectHostsCommand() {
    // The Inspector command gets the name of the DEFAULT inspection as its single argument.
    return daoFactory.newCommandManager().issueGlobalCommand(
        "Inspector", BasicCmdArgs.of(Inspection.Inspections.DEFAULT.name()));
  }

  @Override
  public MgmtServiceResource getMgmtServiceResource() {
    return new MgmtServiceResourceImpl(daoFactory);
  }

  @Override
  @BelongsTo(ProductState.Feature.ENTERPRISE_SUPPORT)
  public ApiCommand collectDiagnosticDataCommand(ApiCollectDiagnosticDataArguments args) {
    // Both Guava checks throw IllegalArgumentException, so a missing body or end time fails before
    // any command is issued; other fields are left to the command manager.
    Preconditions.checkArgument(args != null, "No arguments provided.");
    Preconditions.checkArgument(args.getEndTime() != null, "Collection end time is required.");
    return daoFactory.newCommandManager().issueCollectDiagnosticDataCommand(args);
  }

  @Override
  public ApiVersionInfo getVersion() {
    return daoFactory.newCmsManager().getVersion();
  }

  @Override
  public InputStream getLog() {
    // Opens the log file anew on every call, and the caller owns the returned stream and must
    // close it; an IOException is rethrown unchecked.
    try {
      return new FileInputStream(LogUtil.getServerLogfile());
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

}
