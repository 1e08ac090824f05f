package com.wellerix.api.dao;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiControlPlane;
import com.wellerix.api.model.ApiControlPlaneList;
import com.wellerix.api.model.ApiGenerateCopyDockerArgs;
import com.wellerix.api.model.ApiInstallControlPlaneArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteHelper;

import javax.ws.rs.core.StreamingOutput;

/**
 * APIs relevant to control planes.
 */
public interface ControlPlanesManagerDao {

  /**
   * Returns the control planes.
   *
   * @return the control planes
   */
  public ApiControlPlaneList getControlPlanes();

  /**
   * Returns the detail for the control plane
   * @param uuid the uuid of the desired control plane
   * @return the details for the given control plane
   */
  public ApiControlPlane readControlPlaneByUuid(String uuid);

  /**
   * Returns the manifest JSON of the given control plane.
   */
  StreamingOutput getManifestJson(String controlPlaneUuid, DownloadAndExecuteHelper helper);

  /**
   * Retrieve the log content for a given command.
   *
   * @param commandId The command ID.
   * @param helper The DownloadAndExecuteHelper to use.
   * @return The command's log content as a StreamingOutput.
   */
  public StreamingOutput getLogContent(long commandId, DownloadAndExecuteHelper helper);

  /**
   * Launch a Generate/Copy Docker command.
   *
   * @param arguments Parameters for the ApiGenerateCopyDockerArgs.
   * @return An ApiCommand used to track this command.
   */
  public ApiCommand launchGenerateCopyDocker(
      ApiGenerateCopyDockerArgs arguments);


  /**
   * Launch an Install Control Plane command.
   *
   * @param arguments Parameters for the ApiInstallControlPlaneArgs.
   * @return An ApiCommand used to track this command.
   */
  public ApiCommand launchInstallControlPlane(
      ApiInstallControlPlaneArgs arguments);

}
