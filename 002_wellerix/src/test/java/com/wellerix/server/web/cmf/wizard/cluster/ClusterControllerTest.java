/*
 * Tests ClusterController.nextAvailable, which fills a name pattern's %s slot to produce the first
 * cluster name not yet in use. Before each test two hosts are persisted and cluster1 is created
 * through the CLI. Afterwards the database is wiped, so every test sees the same single existing
 * cluster.
 */
package com.wellerix.server.web.cmf.wizard.cluster;

import static com.wellerix.cmf.service.TestUtils.interpretCli;
import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.cluster.ClusterController;
import com.wellerix.server.web.common.JsonResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClusterControllerTest extends BaseTest {
  private static ClusterController controller;
  
  @BeforeClass
  public static void setupController() {
    controller = new ClusterController();
    controller.initialize(emf, sdp, cp);
  }

  @Before
  public void setupEntities() {
    setupAndPersistHosts(2);

    // create an existing cluster
    interpretCli(sdp, newArrayList("createcluster cluster1 5"));
  }

  @After
  public void deleteEntities() {
    cleanDatabase();
  }

  @Test
  public void testNextAvailable() {
    // cluster1 is taken, so "cluster%s" yields cluster2, while "computecluster%s" matches no
    // existing cluster and yields computecluster1.
    JsonResponse response = controller.nextAvailable("cluster%s");
    assertEquals("OK", response.getMessage());
    assertEquals("cluster2", response.getData());

    response = controller.nextAvailable("computecluster%s");
    assertEquals("OK", response.getMessage());
    assertEquals("computecluster1", response.getData());
  }
  
  @Test
  public void testNextAvailableInvalidFormat() {
    // A pattern with no %s slot cannot be numbered, so the controller answers with a message other
    // than "OK".
    JsonResponse response = controller.nextAvailable("cluster1");
    assertNotEquals("OK", response.getMessage());
  }
}
