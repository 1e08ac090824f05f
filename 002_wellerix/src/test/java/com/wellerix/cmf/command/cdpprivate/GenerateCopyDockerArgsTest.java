/*
 * Checks that GenerateCopyDockerArgs turns its factory inputs into environment variables, in an
 * install case without previous state and an upgrade case with it. Each test builds the args, sets
 * the working directory from the mock helper, and then reads the environment map.
 */
package com.wellerix.cmf.command.cdpprivate;

import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteHelper;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class GenerateCopyDockerArgsTest {

  @Test
  public void testBasicEnvSetupInstall() {

    String remoteRepoUrl = "archive.vendor.example/cdp-private";
    String dockerRegistry = "my-docker-example.com";
    String paywallUserInfo = "admin:admin";

    // The last two arguments are null here, so PREV_MANIFEST and PREV_VALUES_YAML are expected to
    // be absent from the map. The registry and user info still pass through unchanged.
    GenerateCopyDockerArgs args = GenerateCopyDockerArgs.of(remoteRepoUrl, dockerRegistry,
        paywallUserInfo, null, null);

    DownloadAndExecuteHelper helper = new MockDownloadAndExecuteHelper();
    // The expected paths below are built from getWorkingDirectory, so the directory has to be set
    // before the environment map is read.
    args.setWorkingDirectory(helper.generateWorkingDir());

    Map<String, String> envMap = args.getEnvironmentVariables();
    Assert.assertEquals(dockerRegistry, envMap.get("DOCKER_REGISTRY"));
    Assert.assertEquals(paywallUserInfo, envMap.get("PAYWALL_USER_INFO"));
    Assert.assertEquals(null, envMap.get("PREV_MANIFEST"));
    Assert.assertEquals(null, envMap.get("PREV_VALUES_YAML"));
  }

  @Test
  public void testBasicEnvSetupUpgrade() {

    String remoteRepoUrl = "archive.vendor.example/cdp-private";
    String dockerRegistry = "my-docker-example.com";
    String paywallUserInfo = "admin:admin";
    String oldManifestContent = "someContent";
    String oldvaluesYaml = "someContent";
    GenerateCopyDockerArgs args = GenerateCopyDockerArgs.of(remoteRepoUrl, dockerRegistry,
        paywallUserInfo, oldvaluesYaml, oldManifestContent);

    DownloadAndExecuteHelper helper = new MockDownloadAndExecuteHelper();
    args.setWorkingDirectory(helper.generateWorkingDir());

    Map<String, String> envMap = args.getEnvironmentVariables();
    Assert.assertEquals(dockerRegistry, envMap.get("DOCKER_REGISTRY"));
    Assert.assertEquals(paywallUserInfo, envMap.get("PAYWALL_USER_INFO"));
    // When previous content is given, the variables hold file paths under the working directory,
    // such as the fixed mock directory followed by /prev-manifest.json, not the content itself.
    Assert.assertEquals(args.getWorkingDirectory() + "/" + "prev-manifest.json", envMap.get("PREV_MANIFEST"));
    Assert.assertEquals(args.getWorkingDirectory() + "/" + "prev-values.yaml", envMap.get("PREV_VALUES_YAML"));
  }
}
