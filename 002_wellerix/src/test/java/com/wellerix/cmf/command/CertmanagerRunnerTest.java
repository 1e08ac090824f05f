/*
 * Runs CertmanagerRunner with ordinary system programs as the tool. /bin/echo shows that output
 * comes back as bytes and that a location is placed before the arguments as --location <path>,
 * while /bin/false shows that a non-zero exit raises IllegalStateException.
 */
package com.wellerix.cmf.command;

import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Test;

public class CertmanagerRunnerTest extends MockBaseTest {
  @Test
  public void testRunSetupCmcaCommand() {
    CertmanagerRunner certmanager = new CertmanagerRunner();

    certmanager.setCertmanagerPath("/bin/echo");

    // -n stops echo from adding a newline, so the output is exactly hello.
    String output = new String(certmanager.runCmcaCommand(null, Lists.newArrayList("-n", "hello")));

    Assert.assertEquals("hello", output);
  }

  @Test(expected = IllegalStateException.class)
  public void testRunSetupCmcaCommandFailure() {
    CertmanagerRunner certmanager = new CertmanagerRunner();

    certmanager.setCertmanagerPath("/bin/false");

    certmanager.runCmcaCommand(null, Lists.<String>newArrayList());

    // Reached only if no exception was thrown.
    Assert.fail();  // Expected an IllegalStateException since /bin/false returns an error code
  }

  @Test
  public void testRunSetupCmcaCommandLocation() {
    CertmanagerRunner certmanager = new CertmanagerRunner();

    certmanager.setCertmanagerPath("/bin/echo");

    String output = new String(certmanager.runCmcaCommand("/opt/cloudera/CMCA", Lists.newArrayList("hello")));

    // Without -n, echo adds a trailing newline.
    Assert.assertEquals("--location /opt/cloudera/CMCA hello\n", output);
  }
}
