/*
 * Exercises the V6 batch endpoint by packing several REST calls into one ApiBatchRequest, then
 * checking each item's status, an optional expected body and the batch-wide success flag. Item
 * holds one request element plus its expectations; its factories serialize bodies to JSON through
 * a shared mapper. runBatchTest submits the items through the root proxy, compares responses in
 * order and stores each returned body on its Item for later inspection. Tests cover ordering,
 * skipping after a failure, rollback, query strings, content and accept types, roles and client
 * config downloads. The database is cleared after every test.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.model.ApiBatchRequest;
import com.wellerix.api.model.ApiBatchRequestElement;
import com.wellerix.api.model.ApiBatchResponse;
import com.wellerix.api.model.ApiBatchResponseElement;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleTypeConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.test.ApiTestServer;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class BatchResourceTest extends ApiBaseTest {

  /**
   * Expected responses are kept as this mapper's JSON text, so the check in runBatchTest passes
   * only when the server's response text matches that serialization exactly.
   */
  private static final ObjectMapper MAPPER = new ApiObjectMapper();
  /**
   * Started once for the whole class and stopped after all tests have run.
   */
  private static ApiTestServer localServer;

  /**
   * One batch entry: the request element that is sent, and the status and optional JSON body
   * expected back.
   */
  private static class Item {
    private final ApiBatchRequestElement element =
        new ApiBatchRequestElement();
    /**
     * Pre-serialized JSON string, or null when the body should not be checked.
     */
    private final Object expectedResponse;
    private final Response.Status expectedStatus;
    /**
     * Filled in by runBatchTest only for items whose response it inspects; a skipped item, such as
     * the POST in testSkippedAfterFailure, keeps null.
     */
    private Object actualResponse;

    private Item(Integer id,
        ApiBatchRequestElement.HTTPMethod method,
        String URL,
        Object body,
        String contentType,
        String acceptType,
        Object expectedResponse,
        Response.Status expectedStatus) {
      this.element.setMethod(method);
      this.element.setUrl(URL);
      // The ternaries keep a null body or expected response as null, so it never becomes the JSON
      // text null. Serialization errors are rethrown unchecked, so the static factories need no
      // throws clause.
      try {
        this.element.setBody(
            body != null
            ? MAPPER.writeValueAsString(body)
            : null );
        this.expectedResponse =
            expectedResponse != null
            ? MAPPER.writeValueAsString(expectedResponse)
            : null;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      this.element.setContentType(contentType);
      this.element.setAcceptType(acceptType);
      this.expectedStatus = expectedStatus;
    }

    /**
     * GET with no body check, for non-OK outcomes such as NOT_FOUND or SERVICE_UNAVAILABLE.
     */
    private static Item get(String URL,
        Response.Status expectedStatus) {
      return new Item(null, ApiBatchRequestElement.HTTPMethod.GET, URL, null,
          null, null, null, expectedStatus);
    }

    /**
     * GET with explicit Content-Type and Accept values. Either may be null, as in testContentTypes
     * and testAcceptTypes, to leave that field unset.
     */
    private static Item get(String URL,
        String contentType,
        String acceptType,
        Response.Status expectedStatus) {
      return new Item(null, ApiBatchRequestElement.HTTPMethod.GET, URL, null,
          contentType, acceptType, null, expectedStatus);
    }

    private static Item get(String URL) {
      return new Item(null, ApiBatchRequestElement.HTTPMethod.GET, URL, null,
          null, null, null, Response.Status.OK);
    }

    /**
     * GET that expects OK and a body equal to the JSON of expectedResponse. For example, reading
     * back a posted cluster must reproduce the object that was sent.
     */
    private static Item get(String URL, Object expectedResponse) {
      return new Item(null, ApiBatchRequestElement.HTTPMethod.GET, URL, null,
          null, null, expectedResponse, Response.Status.OK);
    }

    private static Item post(String URL, Object body) {
      return new Item(null, ApiBatchRequestElement.HTTPMethod.POST, URL, body,
          null, null, null, Response.Status.OK);
    }

    /**
     * A null contentType must be cast to String at the call site; otherwise post(url, body, null)
     * cannot choose between this overload and the Response.Status one.
     */
    private static Item post(String URL, Object body, String contentType) {
      return new Item(null, ApiBatchRequestElement.HTTPMethod.POST, URL, body,
          contentType, null, null, Response.Status.OK);
    }

    private static Item post(String URL, Object body,
        Response.Status expectedStatus) {
      return new Item(null, ApiBatchRequestElement.HTTPMethod.POST, URL, body,
          null, null, null, expectedStatus);
    }

    private static Item put(String URL, Object body) {
      return new Item(null, ApiBatchRequestElement.HTTPMethod.PUT, URL, body,
          null, null, null, Response.Status.OK);
    }

    private static Item delete(String URL) {
      return new Item(null, ApiBatchRequestElement.HTTPMethod.DELETE, URL, null,
          null, null, null, Response.Status.OK);
    }
  }

  /**
   * Creates a LOCAL-transport test server from the base test's current user manager and context.
   */
  @BeforeClass
  public static void setupLocalServer() throws IOException {
    localServer = new ApiTestServer(
        ApiTestServer.TransportType.LOCAL, currentUserMgr, fm, ctx);
  }

  /**
   * The null check covers setup failing before assignment. Nulling the field drops the stopped
   * server.
   */
  @AfterClass
  public static void teardownLocalServer() {
    if (localServer != null) {
      localServer.stop();
      localServer = null;
    }
  }

  /**
   * Clearing after each test lets the next test recreate the same names, such as mycluster and
   * myhost, without a constraint clash.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Single-item shortcut that expects exactly one response.
   */
  private void runBatchTest(Item item) {
    runBatchTest(ImmutableList.of(item), 1);
  }

  /**
   * Adds the items in list order and checks response i against item i for each i below
   * expectedResponses. That count can be smaller than items.size() when the server stops after a
   * failed item, so only the first expectedResponses items are checked and given actualResponse.
   * The batch flag must be true only if every returned status is in the 2xx family.
   */
  private void runBatchTest(List<Item> items, int expectedResponses) {
    ApiBatchRequest req = new ApiBatchRequest();
    for (Item item : items) {
      req.add(item.element);
    }
    ApiBatchResponse resp =
        getRootProxy().getRootV6().getBatchResource().execute(req);
    boolean expectedOverallSuccess = true;
    // Checking the count first keeps resp.get(i) in range inside the loop.
    Assert.assertEquals(expectedResponses, resp.size());
    for(int i = 0; i < expectedResponses; i++) {
      ApiBatchResponseElement elem = resp.get(i);
      Item item = items.get(i);
      Assert.assertNotNull(item);
      Assert.assertEquals(
          "Bad status for: " + item.element.getUrl(),
          item.expectedStatus.getStatusCode(), elem.getStatusCode().intValue());

      // Even an expected non-2xx status, such as a planned NOT_FOUND, makes the batch as a whole
      // count as unsuccessful.
      if (Response.Status.fromStatusCode(elem.getStatusCode()).getFamily()
          != Response.Status.Family.SUCCESSFUL) {
        expectedOverallSuccess = false;
      }

      if (item.expectedResponse != null) {
        Assert.assertEquals(
            "Bad response for: " + item.element.getUrl(),
            item.expectedResponse, elem.getResponse());
      }
      // Stored even when no body was expected, so runOctetStreamTest can read the client config
      // bytes after the batch.
      item.actualResponse = elem.getResponse();
    }
    // For example, in testConstraintViolation the second item's 400 makes expectedOverallSuccess
    // false, so the server must report failure.
    Assert.assertEquals(expectedOverallSuccess, resp.getSuccess());
  }

  @Test
  public void testAllHTTPMethods() {
    // Create a host
    ApiHost host = new ApiHost();
    host.setHostId("myhost");
    host.setHostname("myhost.company.com");
    host.setIpAddress("1.2.3.4");
    ApiHostList hostList = new ApiHostList();
    hostList.add(host);

    // POST creates the host from a one-element list, then GET, PUT and DELETE act on the same id.
    // Each step works only if the earlier item in the same batch has already run.
    List<Item> items = new ImmutableList.Builder<Item>()
        .add(
            Item.post("/api/v1/hosts", hostList),
            Item.get("/api/v1/hosts/" + host.getHostId()),
            Item.put("/api/v1/hosts/" + host.getHostId(), host),
            Item.delete("/api/v1/hosts/" + host.getHostId()))
        .build();
    runBatchTest(items, 4);

    // The host should be deleted
    runBatchTest(Item.get("/api/v1/hosts/" + host.getHostId(),
        Response.Status.NOT_FOUND));
  }

  @Test
  public void testMultipleItems() {
    // cluster
    ApiCluster cluster = new ApiCluster();
    cluster.setName("mycluster");
    // Every cluster in this class uses the oldest supported version from the base test.
    cluster.setVersion(getOldestSupportedVersion());

    ApiClusterList clusterList = new ApiClusterList();
    clusterList.add(cluster);

    // service
    ApiService service = new ApiService();
    service.setName("myservice");
    service.setType("HDFS");
    service.setClusterRef(new ApiClusterRef(cluster.getName(),
            cluster.getDisplayName()));

    ApiServiceList serviceList = new ApiServiceList();
    serviceList.add(service);

    // service config
    ApiConfig replicationConfig = new ApiConfig();
    replicationConfig.setName("dfs_replication");
    replicationConfig.setValue("4");
    ApiRoleTypeConfig nnConfig = new ApiRoleTypeConfig();
    // The NameNode role-type config sets the service RPC port to its own initial value, next to
    // the service-level replication of 4.
    nnConfig.setRoleType(HdfsServiceHandler.RoleNames.NAMENODE.name());
    ApiConfig servicePortConfig = new ApiConfig();
    servicePortConfig.setName(
        HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT.getTemplateName());
    servicePortConfig.setValue(
        HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT_INITIAL_VALUE.toString());
    nnConfig.add(servicePortConfig);
    ApiServiceConfig serviceConfig = new ApiServiceConfig();
    serviceConfig.setRoleTypeConfigs(ImmutableList.of(nnConfig));
    serviceConfig.add(replicationConfig);

    // Three dependent writes in one batch: cluster, then its HDFS service, then the service
    // config. Each URL names what an earlier item creates.
    List<Item> items = ImmutableList.of(
        Item.post("/api/v1/clusters", clusterList),
        Item.post("/api/v1/clusters/" + cluster.getName() + "/services",
            serviceList),
        Item.put("/api/v1/clusters/" + cluster.getName() + "/services/" +
            service.getName() + "/config", serviceConfig));
    runBatchTest(items, 3);

    // Now read back the cluster, service, and config. Make sure they match.
    items = ImmutableList.of(
        Item.get("/api/v1/clusters/" + cluster.getName(), cluster),
        Item.get("/api/v1/clusters/" + cluster.getName() + "/services/" +
            service.getName()),
        Item.get("/api/v1/clusters/" + cluster.getName() + "/services/" +
            service.getName() + "/config", serviceConfig));
    // The cluster and config reads compare the returned JSON with the objects sent. The service
    // read only has to return OK.
    runBatchTest(items, 3);
  }

  @Test
  public void testSkippedAfterFailure() {
    // cluster
    ApiCluster cluster = new ApiCluster();
    cluster.setName("mycluster");
    cluster.setVersion(getOldestSupportedVersion());

    ApiClusterList clusterList = new ApiClusterList();
    clusterList.add(cluster);

    // Our "bad" cluster name
    String invalidCluster = "not-a-valid-cluster";

    List<Item> items = ImmutableList.of(
        // This should fail and the next element should be skipped
        Item.get("/api/v1/clusters/" + invalidCluster, Response.Status.NOT_FOUND),
        // Skipped
        Item.post("/api/v1/clusters", clusterList));
    // Only one response is expected, because the server stops after the failed GET; runBatchTest
    // never inspects the POST.
    runBatchTest(items, 1);

    // Ensure that the cluster was never created because it was skipped
    runBatchTest(Item.get("/api/v1/clusters/" + cluster.getName(),
        Response.Status.NOT_FOUND));
  }

  @Test
  public void testConstraintViolation() {
    // cluster
    ApiCluster cluster = new ApiCluster();
    cluster.setName("mycluster");
    cluster.setVersion(getOldestSupportedVersion());

    ApiClusterList clusterList = new ApiClusterList();
    clusterList.add(cluster);

    List<Item> items = ImmutableList.of(
        // First creation should pass
        Item.post("/api/v1/clusters", clusterList),
        // Second creation should fail due to constraint violation
        Item.post("/api/v1/clusters", clusterList, Response.Status.BAD_REQUEST));
    // Both items return responses. The follow-up GET then requires that the second item's
    // BAD_REQUEST also undid the first creation.
    runBatchTest(items, 2);

    // Check that the database is completely rolled back
    runBatchTest(Item.get("/api/v1/clusters/" + cluster.getName(),
        Response.Status.NOT_FOUND));
  }

  @Test
  public void testValidQueries() {
    // A known view returns OK, an unknown view returns NOT_FOUND, and a bare trailing question
    // mark is accepted as OK.
    runBatchTest(Item.get("/api/v1/cm/config?view=full"));
    runBatchTest(Item.get("/api/v1/cm/config?view=not-a-view",
        Response.Status.NOT_FOUND));
    runBatchTest(Item.get("/api/v1/cm/config?"));
  }

  /**
   * An empty view value is not reported as a per-item status; the whole batch call throws
   * BadRequestException instead.
   */
  @Test(expected = BadRequestException.class)
  public void testBadQueryParamMissingValue() {
    runBatchTest(Item.get("/api/v1/cm/config?view="));
  }

  /**
   * Same rejection when the parameter has neither an equals sign nor a value.
   */
  @Test(expected = BadRequestException.class)
  public void testBadQueryParamMissingValueAndEquals() {
    runBatchTest(Item.get("/api/v1/cm/config?view"));
  }

  @Test
  public void testMultipleQueries() throws UnsupportedEncodingException {
    // The request is expected to fail; this checks that a query string with
    // several parameters is passed through the batch correctly.
    runBatchTest(Item.get("/api/v4/timeseries?from=1970-01-01T00:00:00.000Z" +
        "&query=" + URLEncoder.encode("select *", Charsets.UTF_8.name()),
        Response.Status.SERVICE_UNAVAILABLE));
  }

  @Test
  public void testQueryEscaping() throws UnsupportedEncodingException {
    // Make sure that query escaping in generated code is correct. The API
    // configuration method uses the query param generation code paths.
    String message = "test?test/test test!test#test{test}test/?test";
    // The assertion below pins the exact escaped form, with the space as a plus sign and each
    // reserved character percent-encoded. A change in URLEncoder behaviour therefore fails here
    // rather than in the batch.
    String messageEncoded =
        URLEncoder.encode("test?test/test test!test#test{test}test/?test",
            "UTF-8");
    Assert.assertEquals(
        "test%3Ftest%2Ftest+test%21test%23test%7Btest%7Dtest%2F%3Ftest",
        messageEncoded);

    ApiConfigList configList = new ApiConfigList();
    // A single host-level config change whose PUT carries the encoded message as a query
    // parameter.
    configList.add(new ApiConfig("memory_overcommit_threshold", "0.7"));
    runBatchTest(Item.put("/api/v3/cm/allHosts/config?message=" + messageEncoded,
        configList));

    // Now verify that the configuration revision description is exactly the
    // original message.
    runInRollbackAndReadOnlyTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          // The rollback-only, read-only transaction lets this check read the current all-hosts
          // revision without leaving changes behind.
          DbConfigContainer hostsConfigContainer = cmfEM.findConfigContainerByType(Enums.ConfigContainerType.ALL_HOSTS);
          DbRevisionDao.RevisionDetail rev = cmfEM.getRevisionDao().getCurrentRevision(hostsConfigContainer);
          // Matching the raw string proves the batch decoded the query exactly once. Any character
          // left encoded or decoded twice would change the stored message.
          Assert.assertEquals("test?test/test test!test#test{test}test/?test", rev.getRev().getMessage());
        }
      });
  }

  @Test
  public void testContentTypes() {
    // cluster
    ApiCluster cluster = new ApiCluster();
    cluster.setName("mycluster");
    cluster.setVersion(getOldestSupportedVersion());

    // The cluster list is posted with (String) null as the content type. The cast binds the call
    // to the String overload of post; a bare null would be ambiguous.
    ApiClusterList clusterList = new ApiClusterList();
    clusterList.add(cluster);

    // This one should send no Content-Type header, but still be processed as
    // a query.
    runBatchTest(Item.get("/api/version"));
    // This one should send an explicit Content-Type header as JSON, but still
    // be processed as a query.
    runBatchTest(Item.get("/api/version", "application/json", null,
        Response.Status.OK));
    // This one should also muddle through based on the batch-provided
    // Content-Type.
    runBatchTest(Item.post("/api/v1/clusters", clusterList, (String)null));
  }

  @Test
  public void testAcceptTypes() {
    // These also come in as a query, but the Accept-Type should net the proper
    // results.
    runBatchTest(Item.get("/api/version"));
    // JSON and plain-text Accept values succeed on the version endpoint, while XML is refused with
    // NOT_ACCEPTABLE.
    runBatchTest(Item.get("/api/version", null, "application/json",
        Response.Status.OK));
    runBatchTest(Item.get("/api/version", null, "text/plain",
        Response.Status.OK));
    runBatchTest(Item.get("/api/version", null, "application/xml",
        Response.Status.NOT_ACCEPTABLE));
  }

  @Test
  public void testUserAuthEnforcement() {
    // The role is set on the shared user manager, so the empty cluster POST runs as that user and
    // must come back as a FORBIDDEN item status.
    currentUserMgr.setUserRole(UserRole.ROLE_USER);
    // A plain user may not create clusters.
    runBatchTest(Item.post("/api/v1/clusters", new ApiClusterList(), Response.Status.FORBIDDEN));
  }

  /**
   * Builds a cluster, HDFS service, host, NameNode role and role config in one six-item batch,
   * then fetches the service's client config with the given accept type or none. The body is read
   * from items.get(5).actualResponse, turned back into UTF-8 bytes and unzipped to prove it is an
   * archive.
   */
  private void runOctetStreamTest(String acceptType) throws IOException {
    // cluster
    ApiCluster cluster = new ApiCluster();
    cluster.setName("mycluster");
    cluster.setVersion(getOldestSupportedVersion());
    ApiClusterList clusterList = new ApiClusterList();
    clusterList.add(cluster);

    // service
    ApiService service = new ApiService();
    service.setName("myservice");
    service.setType("HDFS");
    service.setClusterRef(new ApiClusterRef(cluster.getName(),
            cluster.getDisplayName()));
    ApiServiceList serviceList = new ApiServiceList();
    serviceList.add(service);

    // host
    ApiHost host = new ApiHost();
    host.setHostId("myhost");
    host.setHostname("myhost.company.com");
    host.setIpAddress("1.2.3.4");
    ApiHostList hostList = new ApiHostList();
    hostList.add(host);

    // role
    ApiRole role = new ApiRole();
    role.setName("mynn");
    role.setType("NAMENODE");
    // The role refers to the host and service created earlier in the same batch, so their POSTs
    // must come before the role POST.
    role.setHostRef(new ApiHostRef(host.getHostId()));
    role.setServiceRef(new ApiServiceRef(cluster.getName(), service.getName()));
    ApiRoleList roleList = new ApiRoleList();
    roleList.add(role);

    // role config
    ApiConfig config = new ApiConfig();
    config.setName("dfs_name_dir_list");
    config.setValue("/foo");
    ApiConfigList configList = new ApiConfigList();
    configList.add(config);

    // Create all the items and batch them.
    List<Item> items = ImmutableList.of(
        Item.post("/api/v1/clusters", clusterList),
        Item.post("/api/v1/clusters/" + cluster.getName() + "/services",
            serviceList),
        Item.post("/api/v1/hosts", hostList),
        Item.post("/api/v1/clusters/" + cluster.getName() + "/services/" +
            service.getName() + "/roles", roleList),
        Item.put("/api/v1/clusters/" + cluster.getName() + "/services/" +
            service.getName() + "/roles/" + role.getName() + "/config",
            configList),
        // Get a client config.
        Item.get("/api/v2/clusters/" + cluster.getName() + "/services/" +
            service.getName() + "/clientConfig", null, acceptType,
            Response.Status.OK));
    // All six items must return OK. Index 5, read below, is the client config GET.
    runBatchTest(items, 6);

    // Ensure that the returned value is a zip file.
    ZipUtil.unzip(((String) items.get(5).actualResponse).getBytes("UTF-8"));
  }

  @Test
  public void testOctetStreamWithAcceptType() throws IOException {
    // An explicit octet-stream accept type must yield the zip body.
    runOctetStreamTest("application/octet-stream");
  }

  @Test
  public void testOctetStreamWithoutAcceptType() throws IOException {
    // With no accept type, the client config must still come back as a zip.
    runOctetStreamTest(null);
  }
}
