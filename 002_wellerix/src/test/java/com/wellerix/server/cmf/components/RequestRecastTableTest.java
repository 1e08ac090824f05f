/*
 * Checks which request paths the table from RequestRecastTable.of() reports through hasPath,
 * asserting only whether the returned value is present. Fixed paths cover command and process log
 * downloads, wizards, translation resources, parcel and cluster parcel actions and versioned API
 * paths. The hardware and services cases instead take every value from CmfPath maps and strip the
 * leading "/cmf" before asking. Each test builds its own table, so nothing carries from one test
 * to the next.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.server.web.cmf.CmfPath;

import org.junit.Assert;
import org.junit.Test;

public class RequestRecastTableTest {
  @Test
  public void testHasPathCommand() {
    RequestRecastTable table = RequestRecastTable.of();
    // The rejected cases show strict shape: a leading slash is required, a trailing slash after
    // download is refused, the id segment must be non-empty and "commands" does not stand in for
    // "command".
    Assert.assertTrue(table.hasPath("/command/123/download").isPresent());
    Assert.assertTrue(table.hasPath("/process/all/logs/download").isPresent());
    Assert.assertFalse(table.hasPath("command/123/download").isPresent());
    Assert.assertFalse(table.hasPath("/command/123/download/").isPresent());
    Assert.assertFalse(table.hasPath("/command//download").isPresent());
    Assert.assertFalse(table.hasPath("/commands/123/download").isPresent());
  }

  @Test
  public void testHasPathAddHostsWizard() {
    RequestRecastTable table = RequestRecastTable.of();
    Assert.assertTrue(table.hasPath(
      "/add-hosts-wizard/wizard").isPresent()
    );
  }

  @Test
  public void testHasPathExpressWizardHosts() {
    RequestRecastTable table = RequestRecastTable.of();
    Assert.assertTrue(table.hasPath(
      "/express-wizard/wizard").isPresent()
    );
  }

  @Test
  public void testHasPathHardware() {
    RequestRecastTable table = RequestRecastTable.of();
    for (String path : CmfPath.pathsForHardwareHosts.values()) {
      // "/cmf/".length() - 1 is 4, so the substring drops "/cmf" and keeps the slash, turning
      // "/cmf/x" into "/x"; each map value must begin with "/cmf/" for this to give a valid path.
      String subPath = path.substring("/cmf/".length() - 1);
      Assert.assertTrue(table.hasPath(subPath).isPresent());
    }
  }
  @Test
  public void testHasPathProcessLogsDownload() {
    RequestRecastTable table = RequestRecastTable.of();
    Assert.assertTrue(table.hasPath("/process/all/logs/download").isPresent());
  }

  @Test
  public void testHasPathServices() {
    RequestRecastTable table = RequestRecastTable.of();
    // The same four-character strip as in the hardware test, applied to each services path.
    for (String path : CmfPath.pathsForServicesCollection.values()) {
      String subPath = path.substring("/cmf/".length() - 1);
      Assert.assertTrue(table.hasPath(subPath).isPresent());
    }
  }

  @Test
  public void testHasPathResources() {
    RequestRecastTable table = RequestRecastTable.of();
    Assert.assertTrue(table.hasPath("/resources/roleTypeTranslations.json").isPresent());
    Assert.assertTrue(table.hasPath("/resources/serviceTypeTranslations.json").isPresent());
    Assert.assertTrue(table.hasPath("/resources/uiTranslations.json").isPresent());
    Assert.assertTrue(table.hasPath("/resources/healthTranslations.json").isPresent());
  }

  @Test
  public void testHasPathAPICMCommand() {
    RequestRecastTable table = RequestRecastTable.of();
    // Versioned API paths are asked with the version segment still in place, here v42.
    Assert.assertTrue(table.hasPath(
            "/v42/cm/commands/collectDiagnosticData")
            .isPresent());
  }

  @Test
  public void testHasPathAPIClusters() {
    RequestRecastTable table = RequestRecastTable.of();
    // The cluster name stays percent-encoded, %20 for its space, so the table must match the raw
    // encoded path.
    Assert.assertTrue(table.hasPath(
            "/v42/clusters/Cluster%201/services")
            .isPresent());
  }

  @Test
  public void testHasPathParcel() {
    RequestRecastTable table = RequestRecastTable.of();
    Assert.assertTrue(table.hasPath("/parcel/distributionStatus").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/downloadUpstream").isPresent());
    // Unlike the command download path, this parcel path is accepted with a trailing slash.
    Assert.assertTrue(table.hasPath("/parcel/download/").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/deleteLocal").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/status").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/details").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/list").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/validate").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/install").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/synchronizeRepos").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/parcelDetails.json").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/hostOverview.json").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/usage").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/usageDetails").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/repoConfig").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/repoModal").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/repoStatus").isPresent());
    Assert.assertTrue(table.hasPath("/parcel/.torrent").isPresent());
    Assert.assertTrue(table.hasPath("/v42/cm/commands/refreshParcelRepos").isPresent());
  }

  @Test
  public void testHasPathCluster() {
    RequestRecastTable table = RequestRecastTable.of();
    Assert.assertTrue(table.hasPath("/clusters/Cluster%201/activateParcel").isPresent());
    Assert.assertTrue(table.hasPath("/clusters/Cluster%201/deactivateParcel").isPresent());
    Assert.assertTrue(table.hasPath("/clusters/Cluster%201/computeParcelRestart").isPresent());
    Assert.assertTrue(table.hasPath("/clusters/Cluster%201/distributeParcels").isPresent());
    Assert.assertTrue(table.hasPath("/clusters/Cluster%201/undistributeParcels").isPresent());
    Assert.assertTrue(table.hasPath("/clusters/Cluster%201/cancelParcel").isPresent());
    // The literal text "parcels.*" is passed as the path and must also be reported present.
    Assert.assertTrue(table.hasPath("/clusters/Cluster%201/parcels.*").isPresent());
  }
}
