/*
 * Drives the v1 manager resource through the API proxy against a test server, covering license
 * upload, configuration, global commands, diagnostic collection and version info. Each test
 * reaches the resource through getProxy, which walks from the root proxy to the v1 root on every
 * call. Tests that create rows rely on tearDown wiping the database afterwards, so each test
 * starts from an empty store. The license test must keep its steps in order (rejected upload,
 * accepted upload, read-back, identical re-upload, audit check), because each later step depends
 * on the license the earlier one installed.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCollectDiagnosticDataArguments;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiLicense;
import com.wellerix.api.model.ApiVersionInfo;
import com.wellerix.api.v1.ClouderaManagerResource;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.io.IOException;
import java.security.Security;

import javax.ws.rs.BadRequestException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class ClouderaManagerResourceTest extends ApiBaseTest {

  private ClouderaManagerResource getProxy() {
    return getRootProxy().getRootV1().getClouderaManagerResource();
  }

  /**
   * Runs after every test so that rows created by one test cannot carry over into the next.
   * cleanDatabase comes from the base test class.
   */
  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testLicense() throws IOException {
    // Registers the Bouncy Castle provider before any signed license bytes are sent.
    // Security.addProvider returns -1 and changes nothing if a provider with that name is already
    // installed, so running this on every test run does no harm.
    Security.addProvider(new BouncyCastleProvider());

    // Fail to upload an invalid license.
    try {
      // The JSON body here matches the accepted upload below, and only the signature block
      // differs, so this request must be rejected with BadRequestException. getBytes("UTF-8") can
      // throw UnsupportedEncodingException, which is why the method declares IOException.
      getProxy().updateLicense((
          "-----BEGIN PGP SIGNED MESSAGE-----\n"
        + "Hash: SHA1\n"
        + "\n"
        + "{\n"
        + "  \"version\"        : 1,\n"
        + "  \"name\"           : \"Jane Example\",\n"
        + "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fcc\",\n"
        + "  \"expirationDate\" : null\n"
        + "}\n"
        + "-----BEGIN PGP SIGNATURE-----\n"
        + "Version: GnuPG v1.4.11 (GNU/Linux)\n"
        + "\n"
        + "iQIcBAEBAgAGBQJOapzLAAoJEFrC2ATt5goQgBEQAKKc2eRlBk2WqRXi06jJ48Lm\n"
        + "2IpREXtJs/Rc5duQpByZ0Vn423TAX5TO4CMh0hGhebtr3/41nu9LGi1IRBGLCbeI\n"
        + "AuFkmJAEsigyGPjXxU4iS8d00s54ct2XNbcHF6OZqoKfDFjTDh1pXBjMVqRmYrQG\n"
        + "YHNVhOI0tPca3TXLpb1uU2zUo1MUp1K8sQ/pU8SpqzpZvVIhjCxSeGOb+dXiZ/HZ\n"
        + "yI2wb1dSv5xVvgcB44xJEkVsual9zJ2qKXjUK+sgqbPOE4qgojNojMOWwAHUNkmh\n"
        + "OifzoP4NXh/SwgYFJvGvpZrx9uReoCg28rGeDOSN9gyO+Hxd1o9/eQuzZR/qqnOh\n"
        + "1M7cr1ooHuFi0231RiafPyFGpZLIA2guY7XexTdxbhewiw78pAuQEbxT0D/GgzF2\n"
        + "zBAxYtb4PNJiUBc63xO1DewBHfB6yrGZoT62TgnOp8gbw/dasZMLclJAiPgKCTkX\n"
        + "Pr0Gv4hze3kgQwsRW8u9NMXvkLpckQ7z0vfqxTto3CPKFCNuItR4pyRBGLJFr0wO\n"
        + "uc/h7YpWPc0px7+o9xnx2hBR81/ZQBxlJiMOZIpImWE5wt75+NRjYUFRfS0fw+DG\n"
        + "EmNSIIOVEHDYyzX3kCO3exOi4BdJ2TAnBnySkFjnly7/QZICYDf3QCLOAX1p7CgL\n"
        + "lAoDhf45gaqGZxLEz708\n"
        + "=dptQ\n"
        + "-----END PGP SIGNATURE-----\n"
        + "\n").getBytes("UTF-8"));
      // Reached only if updateLicense returned normally, which would mean the mismatched signature
      // was accepted.
      Assert.fail("Should fail to upload invalid license.");
    } catch (BadRequestException e) {
      // Expected.
    }

    // Upload a valid license.
    getProxy().updateLicense((
        "-----BEGIN PGP SIGNED MESSAGE-----\n"
      + "Hash: SHA1\n"
      + "\n"
      + "{\n"
      + "  \"version\"        : 1,\n"
      + "  \"name\"           : \"Jane Example\",\n"
      + "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fcc\",\n"
      + "  \"expirationDate\" : null\n"
      + "}\n"
      + "-----BEGIN PGP SIGNATURE-----\n"
      + "Version: GnuPG v1.4.11 (GNU/Linux)\n"
      + "\n"
      + "iQIcBAEBAgAGBQJOaT7NAAoJEFrC2ATt5goQh8MP/2KipaInxvrdwuCxyTZDcdC9\n"
      + "T6L0srbew/9ybrel3BNl5d0H05+STAe0P7oNTXCYDbTc9nHAIyCPUKPsaKJMph73\n"
      + "mc7pGTI8sT7a4hoA+HeRMY9GZQNrt6zVDC1M79KIIzyXmcSvdNuSFrsaDikQC7WP\n"
      + "1lWhrLCWe8dC4kH5Edpo60dDdTs6G+z/K/8zzkx2ox357DNcisBR+zQpX5pwm+OS\n"
      + "oKLs237PU0ZADEBcHENYtPIzITg0YMXzl8RtJ9SnYHJCe3ZcUCGEddyhK0tS+ksy\n"
      + "SeiWoXwAZvEwfKS88LvAkLBYyaBoP3qH7QYh4vE4pEO8xmGHDJ2eYNsTSJfyATgG\n"
      + "MX5w43ZYThPXQ+q6LsdyGXUqXHTzPIkNTKnMlTm5X+LWaAIdfh1AhcXTagpBpAGl\n"
      + "w/UX28tkjiktBuzkeJKldY1FO3dzFdJMO4rnvmw5QZ6nXbJw7vcQONpLEYG2Py6B\n"
      + "SyL+0P4PNhRPFy1gOlkMztSrr/ejBYZ/Lwphd4+kYyORbid8FJq+LDyZVP5c/rbz\n"
      + "r1xkVMPqXj58OolWIFKBHObHOrEMIfSIhFh+W2/bw0BSWI6HuZaXVOxhVUW0GlX8\n"
      + "qQggJyqlI4FtyXksiG1fCULhAI6fm2/XFr97UgruU6n/77ldbTjngrI3UepQ6gok\n"
      + "IwRNStKiDAF5IGyZknyn\n"
      + "=SG//\n"
      + "-----END PGP SIGNATURE-----\n"
      + "\n").getBytes("UTF-8"));

    // Reads the installed license both through the API and from the server-side LicenseData
    // holder, so the two views can be compared field by field.
    ApiLicense apiLic = getProxy().readLicense();
    License lic = LicenseData.getLicense();

    // Verify the API reports the installed license.
    Assert.assertEquals(lic.getName(), apiLic.getOwner());
    // The API exposes the UUID as a string, so the license's UUID object is converted with
    // toString before comparing.
    Assert.assertEquals(lic.getUUID().toString(), apiLic.getUuid());

    // Reapply the same license.
    getProxy().updateLicense((
        "-----BEGIN PGP SIGNED MESSAGE-----\n"
      + "Hash: SHA1\n"
      + "\n"
      + "{\n"
      + "  \"version\"        : 1,\n"
      + "  \"name\"           : \"Jane Example\",\n"
      + "  \"uuid\"           : \"12c8052f-d78f-4a8e-bba4-a55a2d141fcc\",\n"
      + "  \"expirationDate\" : null\n"
      + "}\n"
      + "-----BEGIN PGP SIGNATURE-----\n"
      + "Version: GnuPG v1.4.11 (GNU/Linux)\n"
      + "\n"
      + "iQIcBAEBAgAGBQJOaT7NAAoJEFrC2ATt5goQh8MP/2KipaInxvrdwuCxyTZDcdC9\n"
      + "T6L0srbew/9ybrel3BNl5d0H05+STAe0P7oNTXCYDbTc9nHAIyCPUKPsaKJMph73\n"
      + "mc7pGTI8sT7a4hoA+HeRMY9GZQNrt6zVDC1M79KIIzyXmcSvdNuSFrsaDikQC7WP\n"
      + "1lWhrLCWe8dC4kH5Edpo60dDdTs6G+z/K/8zzkx2ox357DNcisBR+zQpX5pwm+OS\n"
      + "oKLs237PU0ZADEBcHENYtPIzITg0YMXzl8RtJ9SnYHJCe3ZcUCGEddyhK0tS+ksy\n"
      + "SeiWoXwAZvEwfKS88LvAkLBYyaBoP3qH7QYh4vE4pEO8xmGHDJ2eYNsTSJfyATgG\n"
      + "MX5w43ZYThPXQ+q6LsdyGXUqXHTzPIkNTKnMlTm5X+LWaAIdfh1AhcXTagpBpAGl\n"
      + "w/UX28tkjiktBuzkeJKldY1FO3dzFdJMO4rnvmw5QZ6nXbJw7vcQONpLEYG2Py6B\n"
      + "SyL+0P4PNhRPFy1gOlkMztSrr/ejBYZ/Lwphd4+kYyORbid8FJq+LDyZVP5c/rbz\n"
      + "r1xkVMPqXj58OolWIFKBHObHOrEMIfSIhFh+W2/bw0BSWI6HuZaXVOxhVUW0GlX8\n"
      + "qQggJyqlI4FtyXksiG1fCULhAI6fm2/XFr97UgruU6n/77ldbTjngrI3UepQ6gok\n"
      + "IwRNStKiDAF5IGyZknyn\n"
      + "=SG//\n"
      + "-----END PGP SIGNATURE-----\n"
      + "\n").getBytes("UTF-8"));

    // Verify the audit data.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The re-upload sent exactly the bytes of the accepted license, and the audit trail must
        // record it as a reapplication of an enterprise-type license. assertAudit looks for that
        // message among all audits the entity manager finds.
        assertAudit(em.findAllAudits(), "License reapplied " +
            Enums.LicenseType.ENTERPRISE);
      }
    });
  }

  @Test
  public void testSettings() {
    // Config names in the API are the upper-cased template names of the parameters, so the
    // deprecated key and the port key are both derived the same way.
    String DEPRECATED = ScmParams.PASSWORD_HASH.getTemplateName().toUpperCase();
    String KEY = ScmParams.HTTP_PORT.getTemplateName().toUpperCase();
    String PORT = "1234";

    ApiConfigList cfg = new ApiConfigList();
    cfg.add(new ApiConfig(KEY, PORT));
    // Writes only one setting; the full read below must return it with the new value.
    getProxy().updateConfig(cfg);

    boolean found = false;
    // DataView.FULL asks for the complete list, which is where a deprecated setting would appear
    // if it were not filtered out.
    cfg = getProxy().getConfig(DataView.FULL);
    for (ApiConfig c : cfg) {
      if (c.getName().equals(KEY)) {
        Assert.assertEquals(PORT, c.getValue());
        found = true;
      } else if (c.getName().equals(DEPRECATED)) {
        Assert.fail("Returned list contains a deprecated setting.");
      }
    }

    // Without this check, a result that lacked the port key, or was empty, would pass the loop
    // silently.
    Assert.assertTrue(found);
  }

  @Test
  public void testGlobalCommands() {
    // The command may still be running or may already have ended when the call returns, so both
    // cases are handled.
    ApiCommand cmd = getProxy().generateCredentialsCommand();
    if (cmd.isActive()) {
      // The command is still running: it must be the only active one; abort it.
      ApiCommandList commands = getProxy().listActiveCommands(DataView.FULL);
      // Exactly one active command is expected, so this credential command must be the only one in
      // flight.
      Assert.assertEquals(1, commands.getCommands().size());
      cmd = getRootProxy().getRootV1().getCommandsResource().abortCommand(cmd.getId());
    }
    // Either way the command must end inactive with a success flag of false: it either finished
    // unsuccessfully or the abort result reports it that way.
    CommandsResourceTest.checkCommand(cmd, false);
  }

  // Setup hosts and verify the command to collect host stats is executed.
  @Test
  public void testCollectHostStats() {
    // Persists two hosts so the diagnostic command has something to collect from.
    setupAndPersistHosts(2);

    ApiCollectDiagnosticDataArguments args = new ApiCollectDiagnosticDataArguments();
    // 10485760 bytes is 10 × 1024 × 1024, a 10 MiB bundle limit.
    args.setBundleSize(10485760L);
    args.setEndTime("2012-01-02");
    ApiCommand cmd = getProxy().collectDiagnosticDataCommand(args);
    // Accepts a command that is still running or one that has already finished successfully.
    Assert.assertTrue(cmd.isActive() || cmd.getSuccess());

    try {
      // Aborting may throw IllegalArgumentException; it is ignored so the test goes on to inspect
      // the command in both cases.
      getRootProxy().getRootV1().getCommandsResource().abortCommand(cmd.getId());
    } catch (IllegalArgumentException e) {
      // Ignored.
    }

    // Re-reads the command by ID to get its state after the abort attempt. That state must carry
    // no result data URL.
    cmd = getRootProxy().getRootV1().getCommandsResource().readCommand(cmd.getId());
    Assert.assertEquals(null, cmd.getResultDataUrl());
  }

  @Test
  public void testVersionInfo() {
    ClouderaManagerResource proxy = getProxy();
    ApiVersionInfo info = proxy.getVersion();
    // Each build field must be filled in; only presence is checked, not the values.
    Assert.assertNotNull(info.getBuildTimestamp());
    Assert.assertNotNull(info.getBuildUser());
    Assert.assertNotNull(info.getGitHash());
    Assert.assertNotNull(info.getVersion());
  }
}
