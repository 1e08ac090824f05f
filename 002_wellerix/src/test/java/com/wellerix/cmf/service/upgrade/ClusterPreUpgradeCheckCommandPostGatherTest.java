/*
 * Tests what a finished cluster pre-upgrade check command does in onFinish: it writes a result
 * file and records that file's path on the command. The parent and child command records are
 * Mockito mocks set over a real all-services mock cluster. A CommandStorage rooted in a fresh
 * temporary directory is registered as a bean to receive the output. The file's text is then
 * compared with a JSON fixture, or written as the new fixture when a system property is set.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

public class ClusterPreUpgradeCheckCommandPostGatherTest
    extends MockBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    // Parcel caching is switched off before the bundles are loaded for the class.
    ParcelHelpers.setCaching(false);
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  @Before
  public void beforeTest() {
    // Resets mock cluster ids before each test so names like mocktestcluster1-solr1, looked up
    // below, stay predictable.
    MockTestCluster.resetIds();
  }

  @Test
  public void testPreUpgradeCommandNotAvailable() throws IOException {
    MockTestCluster mockTestCluster = MockTestClusterUtil.createAllServicesCluster(
        this, CdhReleases.CDH5_14_0, true);

    DbCluster cluster = mockTestCluster.getCluster();

    DbService solr = em.findServiceByName("mocktestcluster1-solr1");

    DbCommand clusterPreUpgradeCmd = Mockito.mock(DbCommand.class);
    Mockito.when(clusterPreUpgradeCmd.getCluster()).thenReturn(cluster);
    // The mocked command returns its arguments as a JSON string, built here from upgrade args that
    // target the CDH6_0_0 version.
    CmdArgs cmdArgs = ClusterUpgradeCmdArgs.of(new ProductVersion("CDH", CdhReleases.CDH6_0_0.getVersion().toString()), new String[] {});
    String args = JsonUtil2.valueAsString(cmdArgs);
    Mockito.when(clusterPreUpgradeCmd.getArguments()).thenReturn(args);

    // The single child is a mocked SolrValidateMetadata command tied to the solr service; nothing
    // else about it is stubbed.
    DbCommand solrValidateMetaData = Mockito.mock(DbCommand.class);
    Mockito.when(solrValidateMetaData.getName()).thenReturn("SolrValidateMetadata");
    Mockito.when(solrValidateMetaData.getService()).thenReturn(solr);

    Set<DbCommand> children = Sets.newHashSet();
    children.add(solrValidateMetaData);
    Mockito.when(clusterPreUpgradeCmd.getChildren()).thenReturn(children);

    // The storage bean is registered before onFinish runs, so the result file is created under
    // this temporary directory.
    File tmpDir = Files.createTempDir();
    CommandStorage storage = new CommandStorage(tmpDir.getAbsolutePath());
    getAppContextTestUtil().addBean(CommandStorage.class, storage);

    ClusterPreUpgradeCheckCommand cmd = (ClusterPreUpgradeCheckCommand) sdp.getServiceHandlerRegistry().get(cluster)
        .getClusterCommand("ClusterPreUpgradeCheck");

    cmd.onFinish(em, clusterPreUpgradeCmd);
    ArgumentCaptor<String> resultPathCaptor = ArgumentCaptor.forClass(String.class);
    // The path is read back from the argument onFinish passed to setResultDataPath on the mocked
    // command.
    Mockito.verify(clusterPreUpgradeCmd).setResultDataPath(resultPathCaptor.capture());

    String resultDataPath = resultPathCaptor.getValue();
    File resultFile = new File(resultDataPath);

    // Verify the temporary file exists and verify its contents.
    Assert.assertTrue(resultFile.exists());

    String text = FileUtils.readFileToString(resultFile);

    testFixture(getClass(), text, "cmd-not-available");
  }

  private void testFixture(Class<? extends ClusterPreUpgradeCheckCommandPostGatherTest>
      test, String resultText, String fixtureName)
      throws IOException {

    // Builds a path like
    // src/test/resources/com/wellerix/.../ClusterPreUpgradeCheckCommandPostGatherTest/fixtures/cmd-not-available.json.
    String fixturePath = String.format("%s/%s/%s/%s%s",
        "src/test/resources",
        test.getCanonicalName().replace(".", File.separator),
        "fixtures", fixtureName, ".json");

    File fixtureFile = new File(fixturePath);
    // Running with the system property ClusterPreUpgradeCheckCommandPostGatherTestGenerate set to
    // true rewrites the fixture with the current output instead of comparing against it.
    String prop = test.getSimpleName() + "Generate";
    boolean generate = Boolean.getBoolean(prop);
    if (generate) {
      FileUtils.writeStringToFile(fixtureFile, resultText);
    } else {
      String expectedJson = FileUtils.readFileToString(fixtureFile);
      // The comparison is exact, so any change in whitespace or field order makes the test fail.
      Assert.assertEquals(expectedJson, resultText);
    }
  }
}
