/*
 * Manages control planes: listing and reading them, fetching a repository manifest and command
 * logs as streams, and launching install, uninstall, upgrade, values-update, Docker-copy and
 * external vault setup work as commands. Reads and the install or Docker-copy launches go through
 * the control-planes DAO, whereas uninstall, upgrade, values update and vault setup are issued as
 * named global commands through the command manager. The mutating operations require ROLE_ADMIN. A
 * DownloadAndExecuteHelper is created lazily on the first stream request and kept for later calls,
 * and tests can inject one instead.
 */
package com.wellerix.api.v41.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiControlPlane;
import com.wellerix.api.model.ApiControlPlaneList;
import com.wellerix.api.model.ApiGenerateCopyDockerArgs;
import com.wellerix.api.model.ApiGenerateExternalVaultSetupArgs;
import com.wellerix.api.model.ApiInstallControlPlaneArgs;
import com.wellerix.api.model.ApiRemoteRepoUrl;
import com.wellerix.api.model.ApiUninstallControlPlaneArgs;
import com.wellerix.api.model.ApiUpdateControlPlaneValuesYamlArgs;
import com.wellerix.api.model.ApiUpgradeControlPlaneArgs;
import com.wellerix.api.v41.ControlPlanesResourceV41;
import com.wellerix.cmf.command.cdpprivate.GenerateExternalVaultSetupArgs;
import com.wellerix.cmf.command.cdpprivate.UninstallControlPlaneArgs;
import com.wellerix.cmf.command.cdpprivate.UpdateControlPlaneValuesYamlArgs;
import com.wellerix.cmf.command.cdpprivate.UpgradeControlPlaneArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteHelper;
import com.wellerix.cmf.service.CommandException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.core.StreamingOutput;

/**
 * Implementation of ControlPlanesResource interface.
 */
public class ControlPlanesResourceV41Impl implements ControlPlanesResourceV41 {
  /**
   * Starts null and is filled on first use by getManifestJson or getLogContent, or set ahead of
   * time by a test; once set, both methods reuse it.
   */
  private DownloadAndExecuteHelper helper;

  protected final DAOFactory daoFactory;

  @SuppressWarnings("unused")
  public ControlPlanesResourceV41Impl() {
    // Only the factory constructor gives the DAO-backed methods a factory to call.
    daoFactory = null;
  }

  public ControlPlanesResourceV41Impl(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  @Override
  public ApiControlPlaneList getControlPlanes() {
    return daoFactory.newControlPlanesManagerDao().getControlPlanes();
  }

  @VisibleForTesting
  void setDownloadAndExecuteHelper(DownloadAndExecuteHelper helper) {
    this.helper = helper;
  }

  public StreamingOutput getManifestJson(ApiRemoteRepoUrl url) {
    try {
      // The helper is shared instance state, so whichever of the two stream methods runs first
      // creates it and the other reuses it.
      if (helper == null) {
        this.setDownloadAndExecuteHelper(new DownloadAndExecuteHelper());
      }
      return daoFactory.newControlPlanesManagerDao().getManifestJson(url.getRemoteRepoUrl(), helper);
    } catch (Exception ex) {
      throw new CommandException(ex);
    }
  }

  public StreamingOutput getLogContent(long commandId) {
    try {
      if (helper == null) {
        this.setDownloadAndExecuteHelper(new DownloadAndExecuteHelper());
      }
      return daoFactory.newControlPlanesManagerDao().getLogContent(commandId, helper);
    } catch (Exception ex) {
      throw new CommandException(ex);
    }
  }

  @Override
  public ApiControlPlane readControlPlaneByUuid(String uuid) {
    return daoFactory.newControlPlanesManagerDao().readControlPlaneByUuid(uuid);
  }

  @Override
  @RolesAllowed({"ROLE_ADMIN"})
  public ApiCommand installControlPlane(ApiInstallControlPlaneArgs apiArgs) {
    // Install is launched by the DAO from the request alone, with no prior lookup by uuid.
    return daoFactory.newControlPlanesManagerDao().launchInstallControlPlane(apiArgs);
  }

  @Override
  @RolesAllowed({"ROLE_ADMIN"})
  public ApiCommand uninstallControlPlane(String uuid, ApiUninstallControlPlaneArgs apiUninstallControlPlaneArgs) {
    // The control plane is looked up first so the command arguments carry the full object, not
    // just the uuid.
    ApiControlPlane cp = readControlPlaneByUuid(uuid);
    // An unknown uuid that reads as null fails here with NullPointerException before any command
    // is issued.
    Preconditions.checkNotNull(cp);
    return daoFactory.newCommandManager().
            issueGlobalCommand("UninstallControlPlaneCommand",
                    UninstallControlPlaneArgs.of(cp, apiUninstallControlPlaneArgs));
  }

  @Override
  @RolesAllowed({"ROLE_ADMIN"})
  public ApiCommand upgradeControlPlane(String uuid, ApiUpgradeControlPlaneArgs apiUpgradeControlPlaneArgs) {
    ApiControlPlane cp = readControlPlaneByUuid(uuid);
    Preconditions.checkNotNull(cp);
    return daoFactory.newCommandManager().
            issueGlobalCommand("UpgradeControlPlaneCommand",
                    UpgradeControlPlaneArgs.of(cp, apiUpgradeControlPlaneArgs));
  }

  @Override
  @RolesAllowed({"ROLE_ADMIN"})
  public ApiCommand updateValuesYaml(String uuid,
          ApiUpdateControlPlaneValuesYamlArgs apiUpdateControlPlaneValuesYamlArgs) {
    ApiControlPlane cp = readControlPlaneByUuid(uuid);
    Preconditions.checkNotNull(cp);
    return daoFactory.newCommandManager().
            issueGlobalCommand("UpdateControlPlaneValuesYamlCommand",
                    UpdateControlPlaneValuesYamlArgs.of(cp, apiUpdateControlPlaneValuesYamlArgs));
  }

  @Override
  @RolesAllowed({"ROLE_ADMIN"})
  public ApiCommand generateCopyDocker(ApiGenerateCopyDockerArgs apiArgs) {
    return daoFactory.newControlPlanesManagerDao().launchGenerateCopyDocker(apiArgs);
  }

  @RolesAllowed({"ROLE_ADMIN"})
  @Override
  public ApiCommand generateExternalVaultSetup(ApiGenerateExternalVaultSetupArgs apiGenerateExternalVaultSetupArgs) {
    // Unlike the other admin commands, this needs no existing control plane and builds its
    // arguments from the request alone.
    return daoFactory.newCommandManager().
            issueGlobalCommand("GenerateExternalVaultSetupCommand",
                    GenerateExternalVaultSetupArgs.of(apiGenerateExternalVaultSetupArgs));
  }
}
