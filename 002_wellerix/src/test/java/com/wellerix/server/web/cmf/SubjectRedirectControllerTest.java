/*
 * Tests SubjectRedirectController, which turns the names of hosts, services, roles and clusters
 * into redirects to their id-based status pages. Setup creates one cluster, one host, an HDFS and
 * a MapReduce service and a DATANODE role, then reads their ids back through the controller's own
 * finders. Each test compares the URL of the returned RedirectView with an expected path built
 * from those ids. An unknown name must instead redirect to /cmf/services/status, with a
 * redirectErrorKey query parameter that holds the message key.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class SubjectRedirectControllerTest extends BaseTest {
  private static final String HOST                 = "host1.cluster.company.com";
  private static final String HDFS_SERVICE_NAME    = "myhdfsservicename";
  private static final String ROLE_NAME            = "myrolename";
  private static final String MR_SERVICE_NAME      = "mymrservicename";
  private static final String CLUSTER_NAME         = "myclustername";

  /**
   * One controller instance shared by all tests and initialized in setup.
   */
  private static       SubjectRedirectController MOCK_CONTROLLER;

  /** Identifiers */
  private static       String  HOST_NAME;
  /**
   * These ids are null until setup fills them, so every test depends on setup having run.
   */
  private static       Long    HOST_ID;
  private static       Long    MR_SERVICE_ID;
  private static       Long    HDFS_SERVICE_ID;
  private static       Long    ROLE_ID;
  private static       Long    CLUSTER_ID;

  @BeforeClass
  public static void setupSubjectRedirectControllerTests() throws Exception {
    MOCK_CONTROLLER = new SubjectRedirectController();
    MOCK_CONTROLLER.initialize(emf, sdp, cp);
    // The cluster and host are created before the services and the role that refer to them.
    TestUtils.createCluster(emf, sdp, CLUSTER_NAME, 5L);
    TestUtils.createHost(emf, sdp, HOST, HOST, "1.2.3.4");
    TestUtils.createService(emf, sdp, HDFS_SERVICE_NAME, "HDFS");
    TestUtils.createService(emf, sdp, MR_SERVICE_NAME, "MAPREDUCE");
    TestUtils.createRole(emf, sdp, ROLE_NAME, HDFS_SERVICE_NAME, HOST, "DATANODE");

    // The host is looked up by both finders with the same HOST string, and the name read back is
    // used by the by-name redirect test.
    HOST_NAME = MOCK_CONTROLLER.findHostByHostName(HOST).getName();
    HOST_ID = MOCK_CONTROLLER.findHostByHostId(HOST).getId();
    MR_SERVICE_ID = MOCK_CONTROLLER.findService(MR_SERVICE_NAME).getId();
    HDFS_SERVICE_ID = MOCK_CONTROLLER.findService(HDFS_SERVICE_NAME).getId();
    ROLE_ID = MOCK_CONTROLLER.findRole(ROLE_NAME).getId();
    CLUSTER_ID = MOCK_CONTROLLER.findCluster(CLUSTER_NAME).getId();
  }

  @Test
  public void testHostRedirect() {
    testRedirectViewHelper(
        String.format("/cmf/hardware/hosts/%d/status", HOST_ID),
        MOCK_CONTROLLER.handleHostRedirect(HOST));
  }

  @Test
  public void testHostRedirectByHostName() {
    testRedirectViewHelper(
        String.format("/cmf/hardware/hosts/%d/status", HOST_ID),
        MOCK_CONTROLLER.handleHostNameRedirect(HOST_NAME));
  }

  @Test
  public void testServiceRedirect() {
    testRedirectViewHelper(
        String.format("/cmf/services/%d/status", MR_SERVICE_ID),
        MOCK_CONTROLLER.handleServiceRedirect(MR_SERVICE_NAME));
    testRedirectViewHelper(
        String.format("/cmf/services/%d/status", HDFS_SERVICE_ID),
        MOCK_CONTROLLER.handleServiceRedirect(HDFS_SERVICE_NAME));
  }

  @Test
  public void testServiceRoleInstancesRedirect() {
    // With all three filters null, the redirect has no query string at all.
    testRedirectViewHelper(String.format("/cmf/services/%d/instances", HDFS_SERVICE_ID),
        MOCK_CONTROLLER.handleServiceRoleInstancesRedirect(
            HDFS_SERVICE_NAME, null, null, null));
    testRedirectViewHelper(String.format("/cmf/services/%d/instances" +
            "?filterRoleType=%s&filterDisplayStatus=%s&filterHealthTests=%s",
        HDFS_SERVICE_ID, "DATANODE", "CONCERNING_HEALTH", "CONCERNING_HEALTH.AgentStatus", CLUSTER_ID),
        MOCK_CONTROLLER.handleServiceRoleInstancesRedirect(
            HDFS_SERVICE_NAME, "DATANODE", "CONCERNING_HEALTH", "CONCERNING_HEALTH.AgentStatus"));
  }

  @Test
  public void testRoleRedirect() {
    testRedirectViewHelper(
        String.format("/cmf/services/%d/instances/%d/status",
            HDFS_SERVICE_ID, ROLE_ID),
        MOCK_CONTROLLER.handleRoleRedirect(ROLE_NAME));
  }

  @Test
  public void testClusterRedirect() {
    testRedirectViewHelper(
        String.format("/cmf/clusters/%d/status", CLUSTER_ID),
        MOCK_CONTROLLER.handleClusterRedirect(CLUSTER_NAME));
  }

  @Test
  public void testClusterHostsRedirect() {
    // With no filters only clusterId is added; with filters, clusterId comes last, after
    // filterServices, filterDisplayStatusTag and filterHealthTests.
    testRedirectViewHelper(String.format("/cmf/hardware/hosts?clusterId=%s", CLUSTER_ID),
        MOCK_CONTROLLER.handleClusterHostsRedirect(
            CLUSTER_NAME, null, null, null));
    testRedirectViewHelper(String.format(
        "/cmf/hardware/hosts?filterServices=%s&filterDisplayStatusTag=%s&filterHealthTests=%s&clusterId=%s",
            "HDFS", "CONCERNING_HEALTH", "CONCERNING_HEALTH.AgentStatus", CLUSTER_ID),
        MOCK_CONTROLLER.handleClusterHostsRedirect(
            CLUSTER_NAME, "HDFS", "CONCERNING_HEALTH", "CONCERNING_HEALTH.AgentStatus"));
  }

  @Test
  public void testInvalidHostId() {
    testInvalidRedirectViewHelper(
        MOCK_CONTROLLER.handleHostRedirect("not-a-host"),
        "message.hostRedirectInvalidId");
  }

  @Test
  public void testInvalidServiceId() {
    testInvalidRedirectViewHelper(
        MOCK_CONTROLLER.handleServiceRedirect("not-a-service"),
        "message.serviceRedirectInvalidId");
  }

  @Test
  public void testInvalidRoleId() {
    testInvalidRedirectViewHelper(
        MOCK_CONTROLLER.handleRoleRedirect("not-a-role"),
        "message.roleRedirectInvalidId");
  }

  @Test
  public void testInvalidClusterId() {
    testInvalidRedirectViewHelper(
        MOCK_CONTROLLER.handleClusterRedirect("not-a-cluster"),
        "message.clusterRedirectInvalidId");
  }

  private void testRedirectViewHelper(String expected, ModelAndView modelAndView) {
    Assert.assertEquals(expected, getRedirectUrl(modelAndView));
  }

  private void testInvalidRedirectViewHelper(ModelAndView modelAndView,
      String expectedErrorKey) {
    // Check that the user is taken to the appropriate index page with the
    // appropriate query parameter for the error message key.
    String[] urlParts = getRedirectUrl(modelAndView).split("\\?");
    Assert.assertEquals(2, urlParts.length);
    Assert.assertEquals("/cmf/services/status", urlParts[0]);
    boolean foundErrorKey = false;
    // Every redirectErrorKey parameter found must carry the expected key, and at least one must be
    // present.
    for (String queryPart : urlParts[1].split("&")) {
      if (queryPart.startsWith("redirectErrorKey=")) {
        Assert.assertEquals("redirectErrorKey=" + expectedErrorKey, queryPart);
        foundErrorKey = true;
      }
    }
    Assert.assertTrue("Didn't find redirectErrorKey", foundErrorKey);
  }

  private String getRedirectUrl(ModelAndView modelAndView) {
    // The cast assumes the controller returned a RedirectView; any other view throws
    // ClassCastException and fails the test.
    return ((RedirectView) modelAndView.getView()).getUrl();
  }
}
