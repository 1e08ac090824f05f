/*
 * Times restart, stop, start and client configuration deploy on an existing cluster reached
 * through the remote API. setupClass parses the target from a system property once, builds the API
 * client, and picks the first cluster whose name matches the optional cluster part. It stores
 * these in static fields that every test reads. Each test issues one command for that cluster and
 * hands it to waitAndLogCommand.
 */
package com.wellerix.server.cmf;

import com.wellerix.api.ClouderaManagerClientBuilder;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRestartClusterArgs;
import com.wellerix.api.v14.RootResourceV14;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Measures start, stop and restart of an existing CM cluster. The target CM server
 * (host[:port][/cluster]) is given by a system property.
 */
public class MeasureTargetClusterRestartTest extends AbstractBasePerfTest {
  private static final String TARGET_CM_CLUSTER =
      "com.wellerix.server.cmf.targetCluster";
  private static String cmServerHost;
  private static int cmPort;
  private static Predicate<ApiCluster> clusterFilter;
  private static String target;
  private static String clusterName;
  private static RootResourceV14 rootResource;

  @BeforeClass
  public static void setupClass() throws Exception {
    // checkNotNull throws if the property is unset, and a blank value fails the next check.
    String cmServer =
        Preconditions.checkNotNull(System.getProperty(TARGET_CM_CLUSTER)).trim();
    Preconditions.checkState(!cmServer.isEmpty(),
        "System property '%s' is empty", TARGET_CM_CLUSTER);
    target = cmServer;
    String[] split = cmServer.split("/");
    // For h1:7190/c1 the part after the slash is c1, and only clusters named c1, ignoring case,
    // match. Both h1 and h1/ match every cluster, since String.split drops the empty last part.
    if (split.length != 1 && !split[1].trim().isEmpty()) {
      // This local hides the static field of the same name, which is why the found name is later
      // stored through the class name.
      final String clusterName = split[1].trim();
      clusterFilter = new Predicate<ApiCluster>() {
          @Override
          public boolean apply(ApiCluster input) {
            return clusterName.equalsIgnoreCase(input.getName());
          }
        };
    } else {
      clusterFilter = new Predicate<ApiCluster>() {
          @Override
          public boolean apply(ApiCluster input) {
            return true;
          }
        };
    }
    String hostAndPort = split[0].trim();
    Preconditions.checkState(!hostAndPort.isEmpty(),
        "Invalid CM server host and port information is empty");
    split = hostAndPort.split(":");

    cmServerHost = split[0];
    // The port defaults to 7180 when no colon is given, and a non-numeric port makes parseInt
    // throw.
    if (1 == split.length) {
      cmPort = 7180;
    } else {
      cmPort = Integer.parseInt(split[1]);
    }

    // Must follow the host and port assignments, which the client builder reads.
    rootResource = getRootResource();
    ApiClusterList clusterList = rootResource.getClustersResource().readClusters(DataView.SUMMARY);
    List<ApiCluster> clusters = clusterList.getClusters();
    Assert.assertNotNull(clusters);

    // Returns the first matching cluster in list order, or null when none match, which fails the
    // assertion below.
    ApiCluster first = Iterables.find(clusters, clusterFilter, null);

    Assert.assertNotNull(String.format("Could not locate cluster on target %s", target), first);
    MeasureTargetClusterRestartTest.clusterName = first.getName();
  }

  @Test
  public void restartCluster() throws Exception {
    ApiCommand cmd = rootResource.getClustersResource().restartCommand(clusterName, new ApiRestartClusterArgs());
    waitAndLogCommand(rootResource, String.format("Restart Cluster %s", clusterName),
        cmd);
  }

  @Test
  public void stopCluster() throws Exception {
    ApiCommand cmd = rootResource.getClustersResource().stopCommand(clusterName);
    waitAndLogCommand(rootResource, String.format("Stop Cluster %s", clusterName), cmd);
  }

  @Test
  public void startCluster() throws Exception {
    ApiCommand cmd = rootResource.getClustersResource().startCommand(clusterName);
    waitAndLogCommand(rootResource, String.format("Start Cluster %s", clusterName), cmd);
  }

  @Test
  public void deployCC() throws Exception {
    ApiCommand cmd = rootResource.getClustersResource().deployClientConfig(clusterName);
    waitAndLogCommand(rootResource, String.format("Deploy CC %s", clusterName), cmd);
  }

  private static RootResourceV14 getRootResource() throws Exception {
    return new ClouderaManagerClientBuilder().withHost(cmServerHost)
      .withUsernamePassword("admin", "admin").withPort(cmPort).build()
      .getRootV14();
  }
}
