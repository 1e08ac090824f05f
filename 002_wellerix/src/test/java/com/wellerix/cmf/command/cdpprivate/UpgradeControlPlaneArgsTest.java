/*
 * Checks that UpgradeControlPlaneArgs combines the existing control plane's namespace and
 * Kubernetes type with the request's kubeconfig and values, and exposes them as environment
 * variables.
 */
package com.wellerix.cmf.command.cdpprivate;

import com.wellerix.api.model.ApiControlPlane;
import com.wellerix.api.model.ApiUpgradeControlPlaneArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteHelper;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class UpgradeControlPlaneArgsTest {

  @Test
  public void testBasicEnvSetup() {

    ApiUpgradeControlPlaneArgs apiArgs = new ApiUpgradeControlPlaneArgs();

    ApiControlPlane controlPlane = new ApiControlPlane();
    controlPlane.setKubernetesType("openshift");
    controlPlane.setNamespace("my-existing-ns");

    apiArgs.setKubeConfig("DONTCARE");
    apiArgs.setValuesYaml("DONTCARE");

    // Both request texts are placeholders. The assertions cover only the file paths they map to
    // under the working directory, not what is written there.
    UpgradeControlPlaneArgs args = UpgradeControlPlaneArgs.of(controlPlane, apiArgs);

    DownloadAndExecuteHelper helper = new MockDownloadAndExecuteHelper();
    args.setWorkingDirectory(helper.generateWorkingDir());

    Map<String, String> envMap = args.getEnvironmentVariables();
    Assert.assertEquals(args.getWorkingDirectory() + "/" + "kubeconfig", envMap.get("KUBECONFIG"));
    Assert.assertEquals(args.getWorkingDirectory() + "/" + "values.yaml", envMap.get("CDP_VALUES_YAML"));
    Assert.assertEquals(args.getWorkingDirectory(), envMap.get("CDP_WORKING_DIRECTORY"));
    // CDP_PROJECT and KUBERNETES_TYPE are expected to come from the control plane, not from the
    // request, which sets neither here.
    Assert.assertEquals(controlPlane.getNamespace(), envMap.get("CDP_PROJECT"));
    Assert.assertEquals(controlPlane.getKubernetesType(), envMap.get("KUBERNETES_TYPE"));
  }
}
