/*
 * Checks InstallControlPlaneArgs in two ways: the environment it builds from an API model, and the
 * DNS suffix it derives from kubeconfig text. The kubeconfig constant holds two clusters, so the
 * suffix test can tell which one is picked.
 */
package com.wellerix.cmf.command.cdpprivate;

import com.wellerix.api.model.ApiInstallControlPlaneArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteHelper;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class InstallControlPlaneArgsTest {

  private static final String EXAMPLE_KUBECONFIG = "apiVersion: v1\n" + 
      "clusters:\n" + 
      "- cluster:\n" + 
      "    insecure-skip-tls-verify: true\n" + 
      "    server: https://api.cp-dev-01.kcloud.example.com:6443\n" + 
      "  name: api-cp-dev-01-kcloud-example-com:6443\n" + 
      "- cluster:\n" + 
      "    insecure-skip-tls-verify: true\n" + 
      "    server: https://api.dev-06.kcloud.example.com:6443\n" + 
      "  name: api-dev-06-kcloud-example-com:6443\n" + 
      "contexts:\n" + 
      "- context:\n" + 
      "    cluster: api-cp-dev-01-kcloud-example-com:6443\n" + 
      "    namespace: default\n" + 
      "    user: user/api-cp-dev-01-kcloud-example-com:6443\n" + 
      "  name: default/api-cp-dev-01-kcloud-example-com:6443/context\n" + 
      "- context:\n" + 
      "    cluster: api-dev-06-kcloud-example-com:6443\n" + 
      "    namespace: default\n" + 
      "    user: admin/api-dev-06-kcloud-example-com:6443\n" + 
      "  name: default/api-dev-06-kcloud-example-com:6443/admin\n" + 
      "current-context: default/api-dev-06-kcloud-example-com:6443/admin\n";
  
  @Test
  public void testBasicEnvSetup() {

    String namespace = "my-uber-ns";
    String kubernetesType = "openshift";

    ApiInstallControlPlaneArgs apiArgs = new ApiInstallControlPlaneArgs();
    apiArgs.setKubeConfig(EXAMPLE_KUBECONFIG);
    // The values text is never inspected; only the path of the file it maps to is asserted.
    apiArgs.setValuesYaml("DONTCARE");
    apiArgs.setNamespace(namespace);
    apiArgs.setKubernetesType(kubernetesType);
    apiArgs.setIsOverrideAllowed(true);

    InstallControlPlaneArgs args = InstallControlPlaneArgs.of(apiArgs);

    DownloadAndExecuteHelper helper = new MockDownloadAndExecuteHelper();
    args.setWorkingDirectory(helper.generateWorkingDir());

    Map<String, String> envMap = args.getEnvironmentVariables();
    // The kubeconfig and the values are exposed as file paths under the working directory, not as
    // their content.
    Assert.assertEquals(args.getWorkingDirectory() + "/" + "kubeconfig", envMap.get("KUBECONFIG"));
    Assert.assertEquals(args.getWorkingDirectory() + "/" + "values.yaml", envMap.get("CDP_VALUES_YAML"));
    Assert.assertEquals(apiArgs.getKubernetesType(), envMap.get("KUBERNETES_TYPE"));
    Assert.assertEquals(namespace, envMap.get("CDP_PROJECT"));
    Assert.assertEquals(args.getWorkingDirectory(), envMap.get("CDP_WORKING_DIRECTORY"));
  }

  @Test
  public void testGetCurrentServer() {
    String generatedDnsSuffixFromKubeConfig = InstallControlPlaneArgs.generateDnsSuffixFromKubeConfig(EXAMPLE_KUBECONFIG);
    Assert.assertEquals("dev-06.kcloud.example.com", generatedDnsSuffixFromKubeConfig);
  }
}
