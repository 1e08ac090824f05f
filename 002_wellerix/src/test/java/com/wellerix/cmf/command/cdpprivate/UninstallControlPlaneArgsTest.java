/*
 * Checks that UninstallControlPlaneArgs takes the namespace and Kubernetes type from the existing
 * control plane and the kubeconfig from the request, then publishes them as environment variables.
 */
package com.wellerix.cmf.command.cdpprivate;

import com.wellerix.api.model.ApiControlPlane;
import com.wellerix.api.model.ApiUninstallControlPlaneArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteHelper;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class UninstallControlPlaneArgsTest {

  @Test
  public void testBasicEnvSetup() {

    // Only the kubeconfig is set on the request; the namespace and type live on the
    // ApiControlPlane passed in alongside it.
    ApiUninstallControlPlaneArgs apiArgs = new ApiUninstallControlPlaneArgs();

    ApiControlPlane controlPlane = new ApiControlPlane();
    controlPlane.setKubernetesType("openshift");
    controlPlane.setNamespace("my-existing-ns");

    apiArgs.setKubeConfig("DONTCARE");

    UninstallControlPlaneArgs args = UninstallControlPlaneArgs.of(controlPlane, apiArgs);

    DownloadAndExecuteHelper helper = new MockDownloadAndExecuteHelper();
    args.setWorkingDirectory(helper.generateWorkingDir());

    Map<String, String> envMap = args.getEnvironmentVariables();
    // Unlike the install and upgrade tests, no values-file variable is asserted here.
    Assert.assertEquals(args.getWorkingDirectory() + "/" + "kubeconfig", envMap.get("KUBECONFIG"));
    Assert.assertEquals(args.getWorkingDirectory(), envMap.get("CDP_WORKING_DIRECTORY"));
    Assert.assertEquals(controlPlane.getNamespace(), envMap.get("CDP_PROJECT"));
    Assert.assertEquals(controlPlane.getKubernetesType(), envMap.get("KUBERNETES_TYPE"));
  }
}
