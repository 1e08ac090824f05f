/*
 * Control plane endpoints, declared without extending an older interface. They list control
 * planes, read one by UUID, and start install, uninstall, upgrade and values-YAML update commands,
 * plus commands that generate copy-docker and external vault setup output. Two methods return
 * StreamingOutput, so their body is written straight to the response stream: the manifest JSON for
 * a posted repository URL, and the log content of a command.
 */
package com.wellerix.api.v41;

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

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

@ResourceGroup("ControlPlanesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ControlPlanesResourceV41 {

  @GET
  @Path("/")
  ApiControlPlaneList getControlPlanes();

  // Uses POST rather than GET because the repository URL arrives as a JSON body; the answer stays
  // JSON under the class-level @Produces.
  @POST
  @Path("/manifestJson")
  StreamingOutput getManifestJson(ApiRemoteRepoUrl url);

  // Keyed by a numeric command id, not a control plane UUID; the method-level @Produces switches
  // the answer to raw bytes.
  @GET
  @Path("/{commandId}/logContent")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  StreamingOutput getLogContent(@PathParam("commandId") long commandId);

  @GET
  @Path("/{uuid}")
  ApiControlPlane readControlPlaneByUuid(@PathParam("uuid") String uuid);

  @POST
  @Path("/commands/installControlPlane")
  ApiCommand installControlPlane(ApiInstallControlPlaneArgs apiArgs);

  // The UUID in the path picks the control plane, and the argument object comes as the JSON body;
  // upgradeControlPlane and updateValuesYaml follow the same shape.
  @POST
  @Path("/{uuid}/commands/uninstallControlPlane")
  ApiCommand uninstallControlPlane(
      @PathParam("uuid") String uuid,
      ApiUninstallControlPlaneArgs apiUninstallControlPlaneArgs);

  @POST
  @Path("/{uuid}/commands/upgradeControlPlane")
  ApiCommand upgradeControlPlane(
      @PathParam("uuid") String uuid,
      ApiUpgradeControlPlaneArgs apiUpgradeControlPlaneArgs);

  @POST
  @Path("/{uuid}/commands/updateValuesYaml")
  ApiCommand updateValuesYaml(
      @PathParam("uuid") String uuid,
      ApiUpdateControlPlaneValuesYamlArgs apiUpdateControlPlaneValuesYamlArgs);

  @POST
  @Path("/commands/generateCopyDocker")
  ApiCommand generateCopyDocker(ApiGenerateCopyDockerArgs apiArgs);

  @POST
  @Path("/commands/generateExternalVaultSetup")
  ApiCommand generateExternalVaultSetup(
      ApiGenerateExternalVaultSetupArgs apiGenerateExternalVaultSetupArgs);
}
