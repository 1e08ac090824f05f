package com.wellerix.server.cmf.node;

import com.wellerix.server.cmf.MockBaseTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import net.schmizz.sshj.xfer.LocalSourceFile;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Assert;
import org.junit.Test;

public class HostCertConfiguratorTest extends MockBaseTest {

  /**
   * Builds a gzip-compressed tar with no entries; closing the tar stream also finishes the gzip
   * stream so the bytes are complete.
   */
  private byte[] generateEmptyTarArchive() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      GZIPOutputStream out =  new GZIPOutputStream(baos);
      TarArchiveOutputStream taos = new TarArchiveOutputStream(out);
      taos.close();
      return baos.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Test(expected = IllegalStateException.class)
  public void testNoCertGeneration() {
    // An empty command string must make cert generation fail with IllegalStateException.
    HostCertConfigurator.buildCertTarFile("", "hostname", false, null);

    assert(false);  // should throw an exception
  }

  @Test(expected = java.lang.IllegalStateException.class)
  public void testFailedCertGeneration() {
    // /bin/false exits non-zero, which must surface as IllegalStateException.
    HostCertConfigurator.buildCertTarFile("/bin/false", "hostname", false, null);

    assert(false);  // should throw an exception
  }

  @Test
  public void testSimpleCertGeneration() throws IOException {
    LocalSourceFile lsf = HostCertConfigurator.buildCertTarFile("/bin/echo -n",
        "hostname", false, null);

    // Since we just ran /bin/echo, the contents of the tarfile should match
    // the arguments to /bin/echo
    InputStream input = lsf.getInputStream();
    // available() is taken as the whole length here, which assumes the file content is fully
    // buffered.
    int len = input.available();
    byte[] bytes = new byte[len];
    input.read(bytes);

    String command_output = new String(bytes);
    Assert.assertEquals("hostname", command_output);
  }

  @Test
  public void testSimpleCertRotation() throws IOException {
    LocalSourceFile lsf = HostCertConfigurator.buildCertTarFile("/bin/echo -n",
        "hostname", true, null);

    // Since we just ran /bin/echo, the contents of the tarfile should match
    // the arguments to /bin/echo
    InputStream input = lsf.getInputStream();
    int len = input.available();
    byte[] bytes = new byte[len];
    input.read(bytes);

    String command_output = new String(bytes);
    // With rotation requested the command gets a trailing "--rotate" argument after the hostname.
    Assert.assertEquals("hostname --rotate", command_output);
  }

  @Test
  public void testTempDir() throws IOException {
    // Since we just ran /bin/echo, the output should match
    // the arguments to /bin/echo
    byte bytes[] = HostCertConfigurator.buildCertTarFileInternal("{{TEMP_DIR}}", "hostname",
                                  true, null, generateEmptyTarArchive(), "/bin/echo -n %s");
    String command_output = new String(bytes);

    // Workaround the template substitution pain by ending the check with what
    // we expect should be in the randomized temp directory name - all args are after it
    Assert.assertTrue(command_output.endsWith(" hostname --rotate"));
  }

  @Test
  public void testCertCommandGeneration() throws IllegalStateException{
    String command = "";
    // Build up basic cert tar file
    LocalSourceFile certTar = HostCertConfigurator.buildCertTarFile("/bin/echo -n",
        "hostname", false, null);

    // For the root user, we do simple command execution
    HostCertConfigurator hccForRootUser = new HostCertConfigurator("hostname",
        1000, "root", "password",
        "privateKey", "publicKey", certTar);

    // Root runs the install command directly, without sudo.
    command = hccForRootUser.buildInstallCertCommand();
    Assert.assertFalse(command.contains("sudo -n"));

    // For a non-root user, we do commands through 'sudo'
    HostCertConfigurator hccForNonRootUser = new HostCertConfigurator("hostname",
        1000, "nonroot", "password",
        "privateKey", "publicKey", certTar);

    // Any other user gets the command wrapped in non-interactive sudo.
    command = hccForNonRootUser.buildInstallCertCommand();
    Assert.assertTrue(command.contains("sudo -n"));
  }

}
