/*
 * Runs AddCustomCertsCmdWork for two hosts with its certmanager swapped for MockCertmanagerRunner,
 * which records every command line and location and returns fixed output. runMockRunner builds the
 * work, runs doWork once and hands back the mock for the tests to inspect. The tests cover how
 * cert and key arguments are formed, both as given file names and as values that must not appear
 * verbatim, the explicit or default location, and the switch to database storage once a root
 * certificate record has been persisted.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.model.ApiHostCertInfo;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCertificate;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test case for AddCustomCertsCmdWork.
 */
public class AddCustomCertsCmdWorkTest extends MockBaseTest {
  /**
   * Location the mock is expected to receive when none is set and no root certificate is stored.
   */
  private static String DEFAULT_LOCATION = "/var/lib/cloudera-scm-server/certmanager";
  /**
   * Bytes the mock returns for each call; testStoreInDb expects exactly this as each host's stored
   * certtar.
   */
  private static String OVERRIDE_OUTPUT = "test_tar";

  /**
   * With useFilenames false, cert and key hold a marker that testTempFiles requires to be absent
   * from every command line, so any file names it sees come from somewhere else.
   */
  private AddCustomCertsCmdArgs getTestArgs(boolean useFilenames) {
    AddCustomCertsCmdArgs args = new AddCustomCertsCmdArgs();

    ApiHostCertInfo host2Info = new ApiHostCertInfo();

    host2Info.setHostname("hostname1");

    // Assign True filenames or bogus marker values that shouldn't actually be used
    host2Info.setCertificate(useFilenames ? "host1-cert.pem" : "*FAIL*");
    host2Info.setKey(useFilenames ? "host1-key.pem" : "*FAIL*");

    ApiHostCertInfo host3Info = new ApiHostCertInfo();
    host3Info.setHostname("hostname2");

    host3Info.setCertificate(useFilenames ? "host2-cert.pem" : "*FAIL*");
    host3Info.setKey(useFilenames ? "host2-key.pem" : "*FAIL*");

    args.setHostCerts(ImmutableList.of(host2Info, host3Info));

    return args;
  }

  private MockCertmanagerRunner runMockRunner(AddCustomCertsCmdArgs args) {
    MockCertmanagerRunner mockCertmanager = new MockCertmanagerRunner();
    mockCertmanager.setOverrideOutput(OVERRIDE_OUTPUT);

    // Overriding createCertmanager makes doWork drive the mock, whose recorded calls are then read
    // back.
    AddCustomCertsCmdWork cmdWork = new AddCustomCertsCmdWork(args) {
      public CertmanagerRunner createCertmanager() {
        return mockCertmanager;
      }
    };

    CmdWorkCtx cmdWorkCtx = CmdWorkCtx.of(null, sdp, em);

    cmdWork.doWork(cmdWorkCtx);

    return mockCertmanager;
  }

  private byte[] generateEmptyTarArchive() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The tar and gzip streams must be closed before reading baos, because closing writes the
      // archive end and the gzip trailer into it.
      TarArchiveOutputStream taos = new TarArchiveOutputStream(
          new GZIPOutputStream(baos));
      taos.close();
      return baos.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void testCmcaProgramArgs() {
    AddCustomCertsCmdArgs args = getTestArgs(true);

    // One command line per host, in the order the hosts were listed, with the hostname last.
    Assert.assertEquals(ImmutableList.of(
        "add_custom_cert --host-cert host1-cert.pem --host-key host1-key.pem hostname1",
        "add_custom_cert --host-cert host2-cert.pem --host-key host2-key.pem hostname2"),
        runMockRunner(args).getActualArgs());
  }

  @Test
  public void testTempFiles() {
    AddCustomCertsCmdArgs args = getTestArgs(false);

    // Turns off filename interpretation explicitly, so the marker values are handled as content.
    args.setInterpretAsFilenames(false);

    List<String> actualArgs = runMockRunner(args).getActualArgs();

    //It would be better if filename actuals were checked against expecteds
    //  but since they're randomly generated, this is as good as we can do
    Assert.assertEquals(2, actualArgs.size());
    // i = 0 expects hostname1 and i = 1 expects hostname2, matching the order from getTestArgs.
    for (int i = 0; i <= 1; ++i) {
      String cmdLine = actualArgs.get(i);
      Assert.assertTrue(cmdLine.contains("add_custom_cert"));
      Assert.assertTrue(cmdLine.contains("--host-cert"));
      Assert.assertTrue(cmdLine.contains("--host-key"));
      Assert.assertTrue(cmdLine.contains("hostname" + (i + 1)));
    }

    for (String cmdLine : actualArgs) {
      Assert.assertFalse(cmdLine.contains("*FAIL*"));
    }
  }

  @Test
  public void testExplicitLocation() {
    AddCustomCertsCmdArgs args = getTestArgs(false);

    args.setLocation("/test");

    // Each of the two host invocations receives the given location.
    Assert.assertEquals(ImmutableList.of("/test", "/test"), runMockRunner(args).getActualLocations());
  }

  @Test
  public void testDefaultLocation() {
    AddCustomCertsCmdArgs args = getTestArgs(false);

    Assert.assertEquals(ImmutableList.of(DEFAULT_LOCATION, DEFAULT_LOCATION), runMockRunner(args).getActualLocations());
  }

  /**
   * A stored __root__ record holding an empty gzipped tar is expected to make the work use a
   * non-default location, write to standard output (--output=-) and save each host's result in the
   * database.
   */
  @Test
  public void testStoreInDb() {
    DbCertificate cmca = new DbCertificate();
    cmca.setHostname("__root__");
    cmca.setCerttar(generateEmptyTarArchive());
    cmca.setCreatedInstant(Instant.now());
    em.persistCertificate(cmca);

    AddCustomCertsCmdArgs args = getTestArgs(false);

    MockCertmanagerRunner runner = runMockRunner(args);

    for (String location : runner.getActualLocations()) {
      Assert.assertNotEquals(DEFAULT_LOCATION, location);
    }

    for (String cmdLine : runner.getActualArgs()) {
      Assert.assertTrue(cmdLine.contains("--output=-"));
    }

    for (ApiHostCertInfo certInfo : args.getHostCerts()) {
      DbCertificate cert = em.findCertificate(certInfo.getHostname());
      Assert.assertNotNull(cert);
      Assert.assertEquals(certInfo.getHostname(), cert.getHostname());
      // The mock output is ASCII, so decoding with the default charset yields test_tar.
      Assert.assertEquals(OVERRIDE_OUTPUT, new String(cert.getCerttar()));
    }
  }
}
