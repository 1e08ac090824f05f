/*
 * Checks that RangerCreateRepoCommand builds its command work and reports itself available for an
 * HBase service in a Kerberos cluster with Ranger. setupCluster must run before each test, since
 * it fills the cluster and hbaseMaster fields. makeCommand creates the command for the HBase
 * plugin with one repository per service. constructAndVerify either compares the built work with a
 * named fixture or matches the expected error keys.
 */
package com.wellerix.cmf.service.ranger;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.dependencyExtension.RangerPluginExtension;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class RangerCreateRepoCommandTest extends CmdWorkConstructionBaseTest {

  private MockTestCluster cluster;
  /**
   * Despite its name, this holds the hbase1 service, not a master role.
   */
  private DbService hbaseMaster;

  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  private void setupCluster(Release release) {
    cluster = MockTestCluster.builder(this)
        .hostCount(3)
        .cdhVersion(release)
        .enableKerberos(true)
        .services("ZOOKEEPER", "HDFS", "HBASE", "SOLR", "RANGER")
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT)
        .roles("ranger1", "host1", "RANGER_ADMIN")
        .build();

    hbaseMaster = cluster.getService("hbase1");
  }

  private RangerCreateRepoCommand makeCommand() {
    // Uses the MASTER role name, the HBASE plugin type, the UNIQUE_PER_SERVICE strategy and the
    // HBase repo-name parameter.
    return new RangerCreateRepoCommand(sdp,
        HbaseServiceHandler.RoleNames.MASTER.name(),
        RangerPluginParams.PluginType.HBASE,
        RangerPluginExtension.RepositoryStrategy.UNIQUE_PER_SERVICE,
        HbaseParams.RANGER_REPO_NAME);
  }

  @Test
  public void testConstructionOk() throws IOException {
    setupCluster(CdhReleases.CDH7_1_0);
    RangerCreateRepoCommand command = makeCommand();

    constructAndVerify("testConstructionOk", command, hbaseMaster);
  }

  @Test
  public void testAvailability() {
    setupCluster(CdhReleases.CDH7_1_0);
    RangerCreateRepoCommand command = makeCommand();
    // checkAvailabilityImpl returning null is treated as available. Any message returned fails the
    // test.
    Assert.assertThat(command.checkAvailabilityImpl(null), CoreMatchers.is((MessageWithArgs) null));
  }

  /**
   * With no expected errors, a construction exception is rethrown. With expected errors, a
   * successful build fails the test. The expected keys go through ImmutableSet.copyOf, so
   * duplicate keys collapse before being compared with the message ids.
   */
  private void constructAndVerify(String fixtureName,
                                  RangerCreateRepoCommand command,
                                  DbService service,
                                  I18nKey ... expectedErrors)
      throws IOException {
    try {
      CmdWork cmdWork = command.constructWork(service, SvcCmdArgs.of());
      testCmdWorkConstruction(cmdWork, fixtureName);
      if (expectedErrors.length > 0) {
        // Assert.fail throws an AssertionError, which the catch below does not intercept because
        // it only catches CmdWorkCreationException.
        Assert.fail("Expected some errors");
      }
    } catch (CmdWorkCreationException e) {
      if (expectedErrors.length == 0) {
        throw e;
      }
      Assert.assertEquals(
          TestUtils.keysToMsgIds(ImmutableSet.copyOf(expectedErrors)),
          TestUtils.msgsToMsgIds(e.getMsgs()));
    }
  }
}
