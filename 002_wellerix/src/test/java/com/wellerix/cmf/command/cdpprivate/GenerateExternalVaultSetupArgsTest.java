/*
 * Checks that GenerateExternalVaultSetupArgs, built from an API model, exposes the working
 * directory, the namespace and the vault address as environment variables.
 */
package com.wellerix.cmf.command.cdpprivate;

import com.wellerix.api.model.ApiGenerateExternalVaultSetupArgs;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteHelper;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class GenerateExternalVaultSetupArgsTest {

  @Test
  public void testBasicEnvSetup() {

    String remoteRepoUrl = "archive.vendor.example/cdp-private";
    String namespace = "test-cdp";
    String vaultAddr = "test/vault/addr";

    ApiGenerateExternalVaultSetupArgs apiArgs = new ApiGenerateExternalVaultSetupArgs();
    apiArgs.setRemoteRepoUrl(remoteRepoUrl);
    apiArgs.setNamespace(namespace);
    apiArgs.setVaultAddr(vaultAddr);

    // The remote repository URL is set on the model, but no variable for it is asserted.
    GenerateExternalVaultSetupArgs args = GenerateExternalVaultSetupArgs.of(apiArgs);

    DownloadAndExecuteHelper helper = new MockDownloadAndExecuteHelper();
    args.setWorkingDirectory(helper.generateWorkingDir());

    Map<String, String> envMap = args.getEnvironmentVariables();
    // CDP_WORKING_DIRECTORY is the working directory itself, not a file under it, and the
    // namespace is published as CDP_PROJECT.
    Assert.assertEquals(args.getWorkingDirectory(), envMap.get("CDP_WORKING_DIRECTORY"));
    Assert.assertEquals(namespace, envMap.get("CDP_PROJECT"));
    Assert.assertEquals(vaultAddr, envMap.get("VAULT_ADDR"));
  }
}
