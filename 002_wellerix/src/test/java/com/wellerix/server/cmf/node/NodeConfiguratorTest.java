package com.wellerix.server.cmf.node;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.command.GlobalHostInstallCommandArgs;
import com.wellerix.cmf.command.HostInstallCommandArgs;
import com.wellerix.cmf.command.InstallCommandArgs;
import com.wellerix.cmf.model.CmAgentInstallDiagnosticsEventDetails;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.HostInstallArgs;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbDiagnosticsEventDao;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import net.schmizz.sshj.xfer.LocalSourceFile;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test NodeConfigurator
 */
public class NodeConfiguratorTest extends BaseTest {

  /**
   * Without a build-cert command no cert archive is produced, yet the run must still record
   * exactly a START and a SUCCESS diagnostics event for this host.
   */
  @Test
  public void buildNoCertZipFile() throws IOException {
    HostInstallCommandArgs args = getDefaultArgs();
    args.setBuildCertCommand(null);
    EntityManagerFactory emf = createEntityManagerFactoryWithProperties();

    // Setup the ServiceDataProvider
    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    Mockito.when(sdp.getEntityManagerFactory()).thenReturn(emf);
    NodeConfigurator nc = makeMockNodeConfigurator(sdp);
    // A null build-cert command must yield a null archive rather than an exception.
    Assert.assertNull(nc.buildCertTarFile());

    // With no certs, we need to assure two diagnostic events were sent
    nc.run();
    // The events are read back through a fresh entity manager on the same factory the mocked
    // provider hands to the configurator, so only what run() persisted is seen.
    CmfEntityManager cmf = new CmfEntityManager(emf);
    Set<Enums.DiagnosticsEventPhase> expected = ImmutableSet.of(Enums.DiagnosticsEventPhase.START, Enums.DiagnosticsEventPhase.SUCCESS);
    Set<Enums.DiagnosticsEventPhase> actual = new HashSet<>();
    // Read-only transaction that rolls back, so reading the events leaves the database unchanged.
    cmf.beginForRollbackAndReadonly();
    DbDiagnosticsEventDao diagnosticsEventDao = cmf.getDiagnosticsEventDao();
    List<DbDiagnosticsEvent> eventList = diagnosticsEventDao.findAll();
    cmf.close();

    for (DbDiagnosticsEvent e : eventList) {
      try {
        CmAgentInstallDiagnosticsEventDetails details = (CmAgentInstallDiagnosticsEventDetails) e.getDetailsInternal();
        // Only events for "hostname", the host set in getDefaultArgs, count toward the expected
        // phases.
        if (details.getHost().equals("hostname")) {
          actual.add(details.getPhase());
        }
      } catch (Exception ex) {
        // Events whose details can't be read don't matter for this test
      }
    }
    // Size plus containment makes the sets equal: a missing phase or an extra phase both fail.
    Assert.assertEquals(expected.size(), actual.size());
    Assert.assertTrue(expected.containsAll(actual));
  }

  /**
   * Create a "good" set of host install args.
   *
   * @return a good set of host install args.
   */
  static HostInstallCommandArgs getDefaultArgs() {
    // Every test gets fresh args, so setters called in one test never leak into another.
    GlobalHostInstallCommandArgs args = new GlobalHostInstallCommandArgs();
    args.setSshPort(123);
    args.setUserName("username");
    args.setPassword("password");
    args.setPrivateKey("privateKey");
    args.setCdhVersion(5L);
    args.setCdhRelease("5.13.0");
    // The host name "hostname" here is the one the diagnostics and echo tests later compare
    // against.
    HostInstallCommandArgs hostArgs = new HostInstallCommandArgs("hostname", args, 10L);
    return hostArgs;
  }

  static NodeConfigurator makeMockNodeConfigurator(ServiceDataProvider sdp) {
    return new MockNodeConfigurator(getDefaultArgs(), sdp, CDHResources.BASE_ARCHIVE_URL, CDHResources.BASE_ARCHIVE_URL);
  }

  /**
   * A command that exits non-zero, as /bin/false always does, must surface as
   * IllegalStateException.
   */
  @Test
  public void failBuildCertZipFile() throws IOException {
    HostInstallCommandArgs args = getDefaultArgs();
    args.setBuildCertCommand("/bin/false");
    NodeConfigurator nc = new NodeConfigurator(args, null, CDHResources.BASE_ARCHIVE_URL,
        CDHResources.BASE_ARCHIVE_URL);
    try {
      nc.buildCertTarFile();
      // Reached only if buildCertTarFile returned normally instead of throwing.
      Assert.assertTrue(false); // shouldn't be reached
    } catch (IllegalStateException e) {
    }
  }

  /**
   * With "echo -n" as the command, the archive contents equal the command's output, which must be
   * exactly the host name with no trailing newline.
   */
  @Test
  public void simpleBuildCertZipFile() throws IOException {
    HostInstallCommandArgs args = getDefaultArgs();
    args.setBuildCertCommand("/bin/echo -n");
    NodeConfigurator nc = new NodeConfigurator(args, null, CDHResources.BASE_ARCHIVE_URL,
        CDHResources.BASE_ARCHIVE_URL);
    LocalSourceFile lsf = nc.buildCertTarFile();
    InputStream input = lsf.getInputStream();
    // available() is taken as the full length, which holds for the in-memory byte-array files
    // these tests read.
    int len = input.available();
    byte[] bytes = new byte[len];
    input.read(bytes);
    String command_output = new String(bytes);
    Assert.assertEquals(nc.hostname, command_output);
  }

  /**
   * buildCertTarFile is overridden, so this only checks that an override's LocalSourceFile is
   * returned and read back unchanged; the {{TEMP_DIR}} command is never run.
   */
  @Test
  public void testBuildCertTempDir() throws IOException {
    HostInstallCommandArgs args = getDefaultArgs();
    args.setBuildCertCommand("{{TEMP_DIR}}");
    NodeConfigurator nc = new NodeConfigurator(args, null, CDHResources.BASE_ARCHIVE_URL,
        CDHResources.BASE_ARCHIVE_URL) {
      @Override
      LocalSourceFile buildCertTarFile() {
        // sabotage the nc to make it return the contents "test_tar" instead of the tar file
        return new HandlerUtil.ByteArrayFile("test.tar", "test_tar".getBytes());
      }
    };
    LocalSourceFile lsf = nc.buildCertTarFile();
    InputStream input = lsf.getInputStream();
    int len = input.available();
    byte[] bytes = new byte[len];
    input.read(bytes);
    String command_output = new String(bytes);
    Assert.assertEquals("test_tar", command_output);
  }

  /**
   * Diagnostics details must survive a JSON round trip unchanged, including null fields and an
   * empty message array.
   */
  @Test
  public void testDiagJson() {
    final HostInstallArgs installArgs = new HostInstallArgs(22, "root", 10, "", "", false,
        InstallCommandArgs.JavaInstallStrategy.NONE.toString(),
        InstallCommandArgs.AgentUserMode.ROOT.toString(), 5L, "5.14.0", "", "", "");
    CmAgentInstallDiagnosticsEventDetails details =
        CmAgentInstallDiagnosticsEventDetails.of(Enums.DiagnosticsEventPhase.START, "5.14.0", null, "myhost",
            installArgs, null, new MessageWithArgs[0]);
    String detailsAsString = JsonUtil2.valueAsString(details);
    Assert.assertNotNull(detailsAsString);
    CmAgentInstallDiagnosticsEventDetails actual = JsonUtil2.valueFromString(
        CmAgentInstallDiagnosticsEventDetails.class, detailsAsString);
    Assert.assertEquals(details, actual);
  }

  /**
   * Version suffixes are stripped: "-SNAPSHOT" is dropped, and "-beta-N" turns into a "cmXbN.*"
   * prefix on the build, e.g. 5.0.0-beta-1 with build 222 gives cm5b1.*222.
   */
  @Test
  public void testBuildVersionArgs() {
    String args = NodeConfigurator.buildVersionArgs("4.7.2", "25");
    Assert.assertEquals(" --server_version 4.7.2 --server_build 25", args);

    args = NodeConfigurator.buildVersionArgs("4.8.0-SNAPSHOT", "123");
    Assert.assertEquals(" --server_version 4.8.0 --server_build 123", args);

    args = NodeConfigurator.buildVersionArgs("5.0.0-beta-1-SNAPSHOT", "222");
    Assert.assertEquals(" --server_version 5.0.0 --server_build cm5b1.*222", args);

    // The extra "snapshot" at the end here is to test that the matching behaviour of a regex
    // doesn't greedily match against a suffix. So, the quick test for that is to make sure
    // that the snapshot is not interpreted as an extra beta suffix by the regex!
    args = NodeConfigurator.buildVersionArgs("6.2.3-beta-5-SNAPSHOT", "666");
    Assert.assertEquals(" --server_version 6.2.3 --server_build cm6b5.*666", args);

    // If we see the ${pom.version}, we should not pass to cm/csd
    args = NodeConfigurator.buildVersionArgs("${pom.version}", "${buildNumber}");
    Assert.assertEquals("", args);

    // No build number -- we should not pass to cm
    args = NodeConfigurator.buildVersionArgs("5.0.0", "${buildNumber}");
    Assert.assertEquals(" --server_version 5.0.0", args);
  }

  /**
   * Test the CM repository that's being passed to the node agent.
   */
  @Test
  public void testCMRepo() {
    HostInstallCommandArgs args = getDefaultArgs();
    MockNodeConfigurator mnc = new MockNodeConfigurator(args, sdp, CDHResources.BASE_ARCHIVE_URL,
        CDHResources.BASE_ARCHIVE_URL);
    String result = mnc.testExecuteScript(args);
    // With no CM repo URL set, the default is base URL + "/cm" + major release + "/" + full
    // version.
    String expected = String.format(
        " --cm %s/cm%s/%s ",
        CDHResources.BASE_ARCHIVE_URL,
        VersionData.getRelease().major(),
        VersionData.getVersion());
    Assert.assertThat(result, CoreMatchers.containsString(expected));

    // full parcel URL
    String customLoc = "http://repo.host.example/local/6.1.0";
    // A custom CM repo URL is passed as-is, replacing the derived path.
    args.setCmRepoUrl(customLoc);
    result = mnc.testExecuteScript(args);
    expected = String.format(" --cm %s ", customLoc);
    Assert.assertThat(result, CoreMatchers.containsString(expected));
  }

  /**
   * Test the CDH repository that's being passed to the node agent.
   */
  @Test
  public void testCDHRepo() {
    HostInstallCommandArgs args = getDefaultArgs();
    MockNodeConfigurator mnc = new MockNodeConfigurator(args, sdp, CDHResources.BASE_ARCHIVE_URL,
        CDHResources.BASE_ARCHIVE_URL);

    // If no releases found, don't pass on command
    args.setCdhRelease("");
    String result = mnc.testExecuteScript(args);
    Assert.assertThat(result, CoreMatchers.not(CoreMatchers.containsString(" --cdh")));

    args.setCdhRelease("6.1.3");
    result = mnc.testExecuteScript(args);
    // For a 6.x release the path is base URL + "/cdh6/" + release, and no --cdh5 option appears.
    String expected = String.format(" --cdh %s/cdh6/%s ", CDHResources.BASE_ARCHIVE_URL, "6.1.3");
    Assert.assertThat( result, CoreMatchers.containsString(expected));
    Assert.assertThat(result, CoreMatchers.not(CoreMatchers.containsString(" --cdh5")));

    // full parcel URL
    args.setCdhRelease("");
    String customLoc = "http://repo.host.example/local/6.1.0";
    args.setCdhRepoUrl(customLoc);
    result = mnc.testExecuteScript(args);
    expected = String.format(" --cdh %s ", customLoc);
    Assert.assertThat(result, CoreMatchers.containsString(expected));
    Assert.assertThat(result, CoreMatchers.not(CoreMatchers.containsString(" --cdh5")));
  }

  /**
   * Test the CDH repository that's being passed to the node agent.
   */
  @Test
  public void testCDH5Repo() {
    HostInstallCommandArgs args = getDefaultArgs();
    MockNodeConfigurator mnc = new MockNodeConfigurator(args, sdp, CDHResources.BASE_ARCHIVE_URL,
        CDHResources.BASE_ARCHIVE_URL);

    // 5.10.3 -> /cdh5
    args.setCdhRelease("5.10.3");
    String result = mnc.testExecuteScript(args);
    String expected = String.format(" --cdh %s/cdh5 ", CDHResources.BASE_ARCHIVE_URL);
    Assert.assertThat(result, CoreMatchers.containsString(expected));
    Assert.assertThat(result, CoreMatchers.containsString(" --cdh5version 5.10.3 "));
  }

  /**
   * Test a key bundle with a good signature and timestamp
   * @throws IOException
   */
  @Test
  public void testKeyBundleVerification() throws IOException {
    // The expected creation time and content length are tied to this specific resource file;
    // replacing the file means updating both.
    ResourceFile resource = new ResourceFile("good_bundle.asc");
    byte[] bundle = resource.getBytes();
    NodeConfigurator.VerifyResult out = NodeConfigurator.verifyGpgKeyBundle(bundle);
    Assert.assertEquals(1520310277000L, out.getCreationTime().getTime());
    Assert.assertEquals(11116L, out.getContents().length);
  }

  /**
   * Test a key bundle that has been modified, but not resigned, so the signature
   * is not verified.
   * @throws IOException
   */
  @Test
  public void testBadKeyBundleVerification() throws IOException {
    ResourceFile resource = new ResourceFile("good_bundle.asc");
    byte[] bundle = resource.getBytes();
    // Changing one byte without signing again must make the signature check fail with
    // SecurityException.
    bundle[1000] = 'x';
    try {
      NodeConfigurator.verifyGpgKeyBundle(bundle);
      Assert.assertTrue(false);
    } catch (SecurityException e) {
      // Passes
    }
  }
}
