/*
 * Tests exporting a data context from a mocked four-host SDX cluster into a remote data context
 * (RDC) and importing it into a separate workload cluster (a "distrox"). Before each test,
 * createSdx builds the SDX cluster, its "sdx" data context and a DAO that runs the real export and
 * import code against the mocked entity manager. Export tests serialize the RDC to sorted, pretty
 * JSON and compare it with fixture files. Import tests delete the SDX entities, replay the RDC
 * through createRDCAndUpdateMocks, build the workload cluster on the new data context, then check
 * the client configs its roles generate. The static id counter and the hdfs and hive fields are
 * shared state that these steps rewrite.
 */
package com.wellerix.cmf.service.sdx;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPALAD_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPCATALOG_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPSTATESTORE_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.JN_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.SNN_RT;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKFC_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.configEquals;
import static org.hamcrest.CoreMatchers.allOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.dao.DataContextManagerDao;
import com.wellerix.api.dao.impl.DataContextManagerDaoImpl;
import com.wellerix.api.model.ApiEndPoint;
import com.wellerix.api.model.ApiRemoteDataContext;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbCommandDao2;
import com.wellerix.cmf.persist.DbSnapshotPolicyDao;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.actionables.Actionable;
import com.wellerix.server.cmf.actionables.ValidationMessageAggregator;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.hamcrest.Matcher;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.internal.progress.IOngoingStubbing;
import org.mockito.internal.progress.ThreadSafeMockingProgress;
import org.springframework.test.util.ReflectionTestUtils;

public class SdxExportImportTest extends AbstractMockBaseTest {
  /**
   * Release used for both the SDX cluster and every workload cluster built here, so exported and
   * imported services share one version.
   */
  protected Release RELEASE = CdhReleases.LATEST_CDH_RELEASE;

  private MockTestCluster sdxCluster;
  private DbService hive;
  private DbService hdfs;
  private DataContextManagerDao dao;
  /**
   * Host name of SDX host2, taken before any import. It stays usable as a plain string after
   * deleteSdx removes the host, and most URL assertions are built from it.
   */
  private String sdxHost2;
  /**
   * Shared JSON writer for fixture comparison. It is built once in setup() and used by every call
   * to test().
   */
  private static ObjectWriter ow;

  private final static String RESOURCE_ROOT_DIR = "src/test/resources";
  private final static String PACKAGE_SEPARATOR = ".";
  /**
   * Boolean.getBoolean is true only when the system property SdxExportImportGenerate is set to
   * "true", ignoring case. In that mode test() rewrites the fixture files instead of comparing
   * against them, so every export test passes.
   */
  private final static boolean GLOBAL_GENERATE = Boolean.getBoolean("SdxExportImportGenerate");

  @BeforeClass
  public static void setup() throws Exception {
    // Parcel caching is switched off before the base class setup loads the CSD bundles from
    // target/classes/csd. That directory must already exist, so the bundles have to be built
    // before these tests run.
    ParcelHelpers.setCaching(false);
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
    ow = createObjectWriter();
  }

  @Before
  public void createSdx() {
    // Ids are reset before each build so entity ids, and with them the exported JSON, come out the
    // same on every run. Without this, the fixtures would depend on which tests ran first.
    MockTestCluster.resetIds();
    // Four hosts carry HA HDFS, a three-node ZooKeeper and two metastores, with every other SDX
    // role on host2. Many assertions therefore expect host2 in their URLs.
    sdxCluster = MockTestCluster.builder(this)
            .hostCount(4).cdhVersion(RELEASE)
            .services("HDFS", "ZOOKEEPER", "HIVE", "YARN", "KAFKA", "RANGER", "SOLR", "ATLAS", "KNOX", "AWS_S3", "RANGER_RAZ")
            .roles("hdfs1", "host1", NN_RT, JN_RT, ZKFC_RT)
            .roles("hdfs1", "host2", NN_RT, JN_RT, ZKFC_RT, DN_RT)
            .roles("hdfs1", "host3", JN_RT, DN_RT)
            .roles("zookeeper1", "host1", ZKSERVER_RT)
            .roles("zookeeper1", "host2", ZKSERVER_RT)
            .roles("zookeeper1", "host3", ZKSERVER_RT)
            .roles("hive1", "host2", HMS_RT)
            .roles("hive1", "host4", HMS_RT)
            .roles("yarn1", "host4", JHS_RT, RM_RT)
            .roles("kafka1", "host2", "KAFKA_BROKER")
            .roles("ranger1", "host2", "RANGER_ADMIN")
            .roles("ranger1", "host2", "RANGER_USERSYNC")
            .roles("ranger1", "host2", "RANGER_TAGSYNC")
            .roles("solr1", "host1", SOLRSERVER_RT)
            .roles("atlas1", "host2", "ATLAS_SERVER")
            .roles("atlas1", "host2", "GATEWAY")
            .roles("knox1", "host2", "IDBROKER")
            .roles("ranger_raz1", "host2", "RANGER_RAZ_SERVER")
            .build();

    hdfs = sdxCluster.getService("hdfs1");
    hive = sdxCluster.getService("hive1");

    // Data and name directories are set so HDFS has the directory configs it needs. The same two
    // calls are repeated for the workload cluster in createDistrox.
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST, ImmutableList.of(
            new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")
    ));
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));

    DbRole atlasServer = sdxCluster.getRole("atlas1", "host2", "ATLAS_SERVER");
    // Atlas is left without TLS, so the imported Atlas address uses http, as testCommonHiveConfigs
    // expects. The IDBroker role gets TLS, which is why the IDBroker tests expect https.
    createConfigUnsafe(atlasServer, "ssl_enabled", "false");
    DbRole knoxRole = sdxCluster.getRole("knox1", "host2", "IDBROKER");
    createConfigUnsafe(knoxRole, "ssl_enabled", "true");

    DbService ranger = sdxCluster.getService("ranger1");
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_HDFS_AUDIT_URL.getTemplateName(), "s3a://mybank/division9/group8/audits");

    // Only Hive, HDFS, Ranger and Atlas are base services of the "sdx" data context. Services
    // outside this list are not base services, though the RDC can still carry endpoints for them.
    ImmutableList.Builder<ApiServiceRef> baseServices = ImmutableList.builder();
    String clusterName = sdxCluster.getCluster().getName();
    baseServices.add(new ApiServiceRef(clusterName, hive.getName()));
    baseServices.add(new ApiServiceRef(clusterName, hdfs.getName()));
    baseServices.add(new ApiServiceRef(clusterName, sdxCluster.getService("ranger1").getName()));
    baseServices.add(new ApiServiceRef(clusterName, sdxCluster.getService("atlas1").getName()));
    DbDataContext context = operationsManager.createDataContext(em, "sdx", "sdx", null, sdxCluster.getCluster(), baseServices.build());
    // em is a mock, so the data context just created can only be found by name if this stub is
    // added. Both readRemoteDataContext("sdx") and the later lookups depend on it.
    Mockito.when(em.findDataContextByName(context.getName())).thenReturn(context);

    DbCommandDao2 commandDao2 = Mockito.mock(DbCommandDao2.class);
    // Code that asks for the command DAO receives this inert mock, not null.
    Mockito.when(em.getCommandDao()).thenReturn(commandDao2);

    {
      // Each ZooKeeper server gets a distinct id, counting up from 1 in the order getRolesWithType
      // returns them. The three servers get ids 1, 2 and 3.
      long zkid = 1;
      for (DbRole server : sdxCluster.getService("zookeeper1").getRolesWithType(ZKSERVER_RT)) {
        createConfig(server, ZooKeeperParams.SERVER_ID, zkid++);
      }
    }

    // The DAO is created after the data context and its stubs exist, so export calls in the tests
    // see the full SDX setup.
    dao = createDaoMgr();
    sdxHost2 = sdxCluster.getHost("host2").getName();
  }

  /**
   * Makes the named data context's first base cluster the only proxy cluster the entity manager
   * reports. Without this, code asking for proxy clusters would not see the imported cluster. The
   * assertion fails early if the import created no context under that name.
   */
  private void fixDataContext(String name) {
    DbDataContext dataContext = em.findDataContextByName(name);
    assertNotNull(dataContext);
    Mockito.when(em.findAllProxyClusters()).thenReturn(ImmutableList.of(dataContext.getBaseClusters().stream().findFirst().get()));
  }

  /**
   * Static and never reset, so ids keep rising across every test in the run. Pre-increment means
   * the first entity created here gets 3001. Ids start well above those of the mocked clusters, so
   * created entities stay apart from them.
   */
  static long entityIdCounter = 3000;

  /**
   * Runs the real DAO import of an RDC while recording each cluster, service and role it creates.
   * Stubs are installed first, then createRemoteDataContext runs, then the recorded entities are
   * registered with the mock base class. It handles both a first import and an update of an
   * existing context, as in testSdxUpdate.
   */
  private void createRDCAndUpdateMocks(ApiRemoteDataContext c) {
    List<DbCluster> createdClusters = Lists.newArrayList();
    List<DbService> createdServices = Lists.newArrayList();
    List<DbRole> createdRoles = Lists.newArrayList();

    // Gives access to Mockito's in-progress stubbing, so the deleteService answer below can set it
    // aside and restore it.
    ThreadSafeMockingProgress progress = new ThreadSafeMockingProgress();

    try {
      // The real createCluster runs, then the result gets a fresh id and is recorded. Without the
      // id, entities built this way would not have unique ids like the ones the mock base hands
      // out.
      Mockito.doAnswer(invocation -> {
        DbCluster cluster = (DbCluster) invocation.callRealMethod();
        cluster.setId(++entityIdCounter);
        createdClusters.add(cluster);
        return cluster;
      }).when(operationsManager).createCluster(Mockito.any(CmfEntityManager.class), Mockito.anyString(), Mockito.any(Release.class));
    } catch (VersionChangeException e) {

    }

    // Same pattern for services: real creation, new id from the shared counter, then recording for
    // registration after the import.
    Mockito.doAnswer(invocation -> {
      DbService service = (DbService) invocation.callRealMethod();
      service.setId(++entityIdCounter);
      createdServices.add(service);
      return service;
    }).when(operationsManager).createService(Mockito.any(CmfEntityManager.class), Mockito.any(DbCluster.class), Mockito.anyString(), Mockito.anyString());

    // Roles are matched only when the entity manager argument is em itself. Roles created through
    // any other manager are not given ids or recorded.
    Mockito.doAnswer(invocation -> {
      DbRole role = (DbRole) invocation.callRealMethod();
      role.setId(++entityIdCounter);
      createdRoles.add(role);
      return role;
    }).when(operationsManager).createRole(Mockito.eq(em), Mockito.anyString(), Mockito.anyString(), Mockito.anyString(), Mockito.anyBoolean());

    // Keep the pending stubbing aside while deleteService runs, then restore it.
    Mockito.doAnswer(invocation -> {
      // Hands the service to the base class's deleteService and returns the id that helper gives
      // back.
      DbService service = invocation.getArgumentAt(0, DbService.class);
      IOngoingStubbing stubbing = progress.pullOngoingStubbing();
      long id = deleteService(service);
      progress.reportOngoingStubbing(stubbing);
      return id;
    }).when(em).deleteService(Mockito.any(DbService.class));

    // Everything is set up. Let's do the createRDC.
    dao.createRemoteDataContext(c);

    // Registration runs in dependency order, clusters then services then roles, and only after the
    // import finishes. Each role is registered through onRoleCreated with true as its second
    // argument.
    createdClusters.forEach(cluster -> onClusterCreated(cluster));
    createdServices.forEach(service -> onServiceCreated(service));
    createdRoles.forEach(role -> onRoleCreated(role, true));
  }

  /**
   * Turns an exported RDC into a workload cluster. It deletes the SDX, imports the RDC, points
   * proxy lookups at the new data context and builds a three-host workload cluster on it. Callers
   * must export before calling this, because deleteSdx removes everything the export reads.
   */
  protected MockTestCluster createDistrox(ApiRemoteDataContext c) {
    deleteSdx();
    createRDCAndUpdateMocks(c);

    // The RDC's endpoint id is used as the data context name, so the imported context can be found
    // by it.
    DbDataContext dataContext = em.findDataContextByName(c.getEndPointId());
    assertNotNull(dataContext);
    Mockito.when(em.findAllProxyClusters()).thenReturn(ImmutableList.of(dataContext.getBaseClusters().stream().findFirst().get()));
    fixDataContext(c.getEndPointId());

    // what's in the datacontext
    assertEquals(5, dataContext.getBaseServices().size());
    // These counts hold for every test that imports, including ones that added SDX roles or built
    // their own SDX. A change to what the export emits or to what the import creates shows up here
    // first.
    assertEquals(8, c.getEndpoints().size());

    // The workload cluster has its own HDFS, Hive and ZooKeeper, but no Ranger or Atlas. Those
    // come only through the data context, which is what the config assertions exercise.
    MockTestCluster wlc = MockTestCluster.builder(this)
            .cdhVersion(RELEASE).hostCount(3)
            .services("HDFS", "IMPALA", "HIVE", "ZOOKEEPER", "KNOX")
            .roles("hdfs1", "host1", NN_RT, DN_RT)
            .roles("hdfs1", "host2", SNN_RT, DN_RT)
            .roles("impala1", "host1", IMPALAD_RT, IMPSTATESTORE_RT)
            .roles("impala1", "host2", IMPALAD_RT)
            .roles("impala1", "host3", IMPALAD_RT, IMPCATALOG_RT)
            .roles("hive1", "host1", HS2_RT)
            .roles("zookeeper1", "host1", ZKSERVER_RT)
            .roles("knox1", "host1", "KNOX_GATEWAY")
            .dataContext(dataContext).build();
    // From here on the hdfs and hive fields refer to the workload cluster's services, not the SDX
    // ones. Any later use of hive in the same test, as in testProxyValidations, acts on the
    // workload Hive.
    this.hdfs = wlc.getService("hdfs1");
    this.hive = wlc.getService("hive1");

    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST, ImmutableList.of(
            new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")
    ));
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));
    // Hive's Ranger and Atlas dependencies both point at the first DATA_CONTEXT_CONNECTOR service.
    // If no such service exists, get() throws NoSuchElementException.
    createConfig(hive, HiveParams.RANGER, wlc.getAllServices().stream().filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR")).findFirst().get());
    createConfig(hive, HiveParams.ATLAS, wlc.getAllServices().stream().filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR")).findFirst().get());

    return wlc;
  }

  protected DataContextManagerDao createDaoMgr() {
    // The mock calls real methods, but its constructor never ran, so its dependencies start as
    // null. The three fields below are injected by name. Renaming any of them in
    // DataContextManagerDaoImpl breaks these tests at runtime.
    DataContextManagerDaoImpl dao = Mockito.mock(DataContextManagerDaoImpl.class, Mockito.CALLS_REAL_METHODS);
    ReflectionTestUtils.setField(dao, "cmfEM", em);
    ReflectionTestUtils.setField(dao, "serviceHandlerRegistry", shr);
    ReflectionTestUtils.setField(dao, "operationsManager", operationsManager);
    return dao;
  }

  /**
   * Removes every role, cluster and host the entity manager currently lists. The import therefore
   * starts from an empty system and cannot reuse SDX entities. The "sdx" lookup is stubbed to null
   * first so the context is no longer found by name.
   */
  protected void deleteSdx() {
    // Delete all roles.
    Mockito.when(em.findDataContextByName("sdx")).thenReturn(null);
    for (DbRole role : em.findAllRoles()) {
      deleteRole(role);
    }

    // Delete all clusters
    deleteAllClusters();

    for (DbHost host : em.findAllHosts()) {
      // Hosts are mocks, so their role sets are stubbed empty and their id lookups return null.
      // This makes deleteHost see each host as unused and removed.
      Mockito.when(host.getRoles()).thenReturn(ImmutableSet.of());
      Mockito.when(em.findHostByHostId(host.getHostId())).thenReturn(null);
      operationsManager.deleteHost(em, host);
    }
  }

  private static ObjectWriter createObjectWriter() {
    ObjectMapper mapper = JsonUtil2.createObjectMapper();
    // The second call replaces the first. NON_EMPTY drops empty values as well as nulls, so empty
    // lists and maps never appear in the fixtures.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    // A one-element list is written as a bare value, and map keys are sorted. Together with the
    // sorted endpoints, this keeps the JSON stable from run to run.
    mapper.enable(SerializationFeature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED);
    mapper.enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
    return mapper.writerWithDefaultPrettyPrinter();
  }

  /**
   * Orders endpoints by comparing their JSON text as strings, so the order does not depend on the
   * order the export returns. Every comparison serializes both endpoints.
   */
  public static Comparator<ApiEndPoint> ApiEndPointComparator = (a, b) -> {
    String aStr = JsonUtil2.valueAsString(a);
    String bStr = JsonUtil2.valueAsString(b);
    return aStr.compareTo(bStr);
  };

  /**
   * Compares the RDC's JSON with a fixture file, or writes the fixture when GLOBAL_GENERATE is
   * set. The endpoint list of rdc is replaced by a sorted copy, so the caller's object is changed.
   */
  private void test(ApiRemoteDataContext rdc, String fixtureName) throws IOException {

    // ".json" is appended if fixtureName does not end with it
    if (!FilenameUtils.isExtension(fixtureName, "json")) {
      fixtureName = fixtureName + ".json";
    }

    // The fixture lives under the test class's package path, e.g.
    // com/wellerix/cmf/service/sdx/SdxExportImportTest/sdxExportByDC.json below
    // src/test/resources.
    String resourcePath = String.format("/%s/%s", this.getClass().getCanonicalName().replace(PACKAGE_SEPARATOR, File.separator), fixtureName);
    // The fixture is first read from the source tree relative to the working directory. The same
    // resource path also serves as the classpath fallback.
    String fixturePath = RESOURCE_ROOT_DIR + resourcePath;
    File fixtureFile = new File(fixturePath);

    rdc.setEndpoints(rdc.getEndpoints().stream().sorted(ApiEndPointComparator).collect(Collectors.toList()));
    String actualJson = ow.writeValueAsString(rdc);
    if (GLOBAL_GENERATE) {
      FileUtils.writeStringToFile(fixtureFile, actualJson);
    } else {

      String expectedJson;
      try {
        // Find the local file using a local (OS-specific) path
        expectedJson = FileUtils.readFileToString(fixtureFile);
      } catch (IOException ignored) {
        // Find the expected file using a cross-platform URL
        URL resource = getClass().getResource(resourcePath);
        assertNotNull("Test fixture resource not found: " + resourcePath, resource);
        InputStream fixtureStream = resource.openStream();
        expectedJson = IOUtils.toString(fixtureStream);
      }
      // Comparison is of the whole JSON string, so any change in field, order or whitespace fails
      // the test. Rerun with the generate property to refresh the fixtures.
      Assert.assertEquals("Expected RDC " + fixturePath + " does not match actual", expectedJson, actualJson);
    }
  }

  /**
   * Assertions shared by the import tests, all read from the workload HiveServer2 role on host1.
   * They check the Ranger authorizer, the audit paths derived from the SDX Ranger audit URL, and
   * the Atlas address. The Atlas address is http on port 31000 at sdxHost2 while Atlas TLS stays
   * off, as createSdx sets it.
   */
  private void testCommonHiveConfigs(MockTestCluster wlc) {
    // hive-site
    DbRole hs2 = wlc.getRole("hive1", "host1", HS2_RT);
    assertThat(generateConfigs(hs2, "hive-site.xml"),
            allOf(EvaluatedConfigMatchers.configEquals("true", "hive.security.authorization.enabled"),
                    EvaluatedConfigMatchers.configEquals("org.apache.ranger.authorization.hive.authorizer.RangerHiveAuthorizerFactory", "hive.security.authorization.manager")));

    // ranger-hive-audit
    assertThat(generateConfigs(hs2, "ranger-hive-audit.xml"),
            allOf(EvaluatedConfigMatchers.configEquals("s3a://mybank/division9/group8/audits/hive", "xasecure.audit.destination.hdfs.dir"),
                    EvaluatedConfigMatchers.configEquals("/var/log/hive/audit/hdfs/spool", "xasecure.audit.destination.hdfs.batch.filespool.dir"),
                    EvaluatedConfigMatchers.configEquals("/var/log/hive/audit/solr/spool", "xasecure.audit.destination.solr.batch.filespool.dir")));

    // atlas
    assertThat(generateConfigs(hs2, "atlas-application.properties"),
            allOf(configEquals(String.format("http://%s:31000/", sdxHost2), "atlas.rest.address")));
  }

  /**
   * Exports the same SDX three times: by data context name, by cluster name, and by cluster name
   * again after config changes. The three exports are checked against three separate fixtures.
   */
  @Test
  public void testSdxExporter() throws IOException {
    ApiRemoteDataContext c = this.dao.readRemoteDataContext("sdx");
    test(c, "sdxExportByDC");

    c = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    test(c, "sdxExportByCluster");

    DbService ranger = sdxCluster.getService("ranger1");
    // These changes come after the first two exports. Only the sdxExportUpdatedConfigs fixture
    // should show the Ranger usersync port and the two warehouse directories.
    createConfigUnsafe(ranger, "ranger.usersync.port", "5666");

    DbService hms = sdxCluster.getService("hive1");
    createConfigUnsafe(hms, HiveParams.HIVE_WAREHOUSE_EXTERNAL_DIRECTORY, "s3a://mybucket/external/warehouse");
    createConfigUnsafe(hms, HiveParams.HIVE_WAREHOUSE_DIRECTORY, "s3a://mybucket/internal/warehouse");

    c = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    test(c, "sdxExportUpdatedConfigs");
  }

  /**
   * Ensures that a WorkLoadCluster configured with hive metastore works. Creates the
   * SDX cluster, and then a baseline distrox which we can reason from.
   */
  @Test
  public void testSdxImporter() {
    ApiRemoteDataContext c = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    MockTestCluster wlc = createDistrox(c);

    // The Impala daemon's Hive client config must carry a metastore URI value, which is taken from
    // the imported data context.
    Map<String, EvaluatedConfig> imapaldCfgs = generateConfigs(wlc.getRole("impala1", "host2", IMPALAD_RT), "hive-conf/hive-site.xml");
    assertNotNull(imapaldCfgs);
    assertNotNull(imapaldCfgs.get("hive.metastore.uris").getValue());

    testCommonHiveConfigs(wlc);
  }

  /**
   * Ensures that validation errors of proxy services in a distrox are not reported as actionables.
   */
  @Test
  public void testProxyValidations() {
    // The SDX Hive is given an invalid thread count of 0. The assertions that follow show that it
    // yields an actionable tied to the SDX cluster and an ERROR validation state.
    ValidationMessageAggregator va = new ValidationMessageAggregator();
    createConfigUnsafe(hive, HiveParams.HIVE_METASTORE_MAX_THREADS, "0");

    // make sure the hive config is getting output.
    List<Actionable> actions = va.getActionables(em, shr);
    assertTrue(actions.stream().anyMatch(a -> a.getValidation().getContext().getCluster().equals(sdxCluster.getCluster())));
    assertEquals(Validation.ValidationState.ERROR, Iterables.getOnlyElement(HiveParams.HIVE_METASTORE_MAX_THREADS.validate(shr, ValidationContext.of(hive))).getState());

    // export
    ApiRemoteDataContext c = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    MockTestCluster wlc = createDistrox(c);

    Map<String, EvaluatedConfig> imapaldCfgs = generateConfigs(wlc.getRole("impala1", "host2", IMPALAD_RT), "hive-conf/hive-site.xml");
    assertNotNull(imapaldCfgs);
    assertNotNull(imapaldCfgs.get("hive.metastore.uris").getValue());

    testCommonHiveConfigs(wlc);
    // Finds the Hive service among the imported data context's base services, which is the proxy
    // of the SDX Hive.
    DbService hiveProxy = wlc.getCluster().getFromDataContext()
            .getBaseServices()
            .stream()
            .filter(s -> s.getServiceType().equals("HIVE"))
            .findFirst().get();
    createConfigUnsafe(hive, HiveParams.HIVE_METASTORE_MAX_THREADS, "0");
    // The same validation on the proxy service reports CHECK, not ERROR.
    assertEquals(Validation.ValidationState.CHECK, Iterables.getOnlyElement(HiveParams.HIVE_METASTORE_MAX_THREADS.validate(shr, ValidationContext.of(hiveProxy))).getState());

    // make sure the hive config is not getting output.
    actions = va.getActionables(em, shr);
    // Actionables without a cluster are skipped before isProxy is called, which also avoids a null
    // dereference. None of the remaining ones may belong to a proxy cluster.
    assertFalse(actions.stream().filter(a -> a.getValidation().getContext().getCluster() != null)
            .anyMatch(a -> a.getValidation().getContext().getCluster().isProxy()));
  }

  /**
   * Checks the TLS and Kerberos settings a distrox imports from a secured SDX.
   */
  @Test
  public void testSecure() {
    DbService ranger = sdxCluster.getService("ranger1");
    // With TLS on, the HTTPS port 1666 is expected in the Ranger URL, and the HTTP port 666 must
    // not appear. Kafka broker TLS and Kerberos are enabled so the Atlas Kafka settings change.
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTP_PORT.getTemplateName(), "666");
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTPS_PORT.getTemplateName(), "1666");
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_SSL_ENABLED.getTemplateName(), "true");
    createConfigUnsafe(sdxCluster.getRole("kafka1", "host2", "KAFKA_BROKER"), FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_SSL_ENABLED.getTemplateName(), "true");
    createConfigUnsafe(sdxCluster.getService("kafka1"), FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED.getTemplateName(), "true");

    // export
    ApiRemoteDataContext remoteDataContext = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    // The endpoint count is the same 8 as in the unsecured case, so securing services changes the
    // endpoint contents but not their number.
    assertEquals(8, remoteDataContext.getEndpoints().size());
    MockTestCluster wlc = createDistrox(remoteDataContext);

    Map<String, EvaluatedConfig> imapaldCfgs = generateConfigs(wlc.getRole("impala1", "host2", IMPALAD_RT), "hive-conf/hive-site.xml");
    assertNotNull(imapaldCfgs);
    assertNotNull(imapaldCfgs.get("hive.metastore.uris").getValue());

    // ranger-hive-security
    DbRole hs2 = wlc.getRole("hive1", "host1", HS2_RT);
    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
            allOf(EvaluatedConfigMatchers.configEquals(String.format("https://%s:1666/", sdxHost2), "ranger.plugin.hive.policy.rest.url"),
                    EvaluatedConfigMatchers.configEquals("ranger-hive-policymgr-ssl.xml", "ranger.plugin.hive.policy.rest.ssl.config.file"))
    );

    // atlas
    assertThat(generateConfigs(hs2, "atlas-application.properties"),
            allOf(configEquals(String.format("%s:9093", sdxHost2), "atlas.kafka.bootstrap.servers"),
                    configEquals("SASL_SSL", "atlas.kafka.security.protocol"))
    );

    testCommonHiveConfigs(wlc);
  }

  /**
   * Checks that the addresses of all IDBroker instances are imported.
   */
  @Test
  public void testIdBrokerHAexport() {
    DbRole idBroker = sdxCluster.getRole("knox1", "host2", "IDBROKER");
    // A second IDBroker is added on host3. Both roles get TLS, so both gateway addresses are
    // expected with https.
    sdxCluster.addRole("knox1", "host3", "IDBROKER");
    createConfigUnsafe(idBroker, FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_GATEWAY_PORT.getTemplateName(), "666");

    idBroker = sdxCluster.getRole("knox1", "host2", "IDBROKER");
    createConfigUnsafe(idBroker, FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_SSL_ENABLED.getTemplateName(), "true");
    DbRole idBroker2 = sdxCluster.getRole("knox1", "host3", "IDBROKER");
    createConfigUnsafe(idBroker2, FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_SSL_ENABLED.getTemplateName(), "true");

    String sdxHost3 = sdxCluster.getHost("host3").getName();

    // export
    ApiRemoteDataContext remoteDataContext = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    MockTestCluster wlc = createDistrox(remoteDataContext);

    DbRole nn = wlc.getRole("hdfs1", "host1", NN_RT);
    // core-site
    Matcher<Map<String, EvaluatedConfig>> expected = allOf(
            EvaluatedConfigMatchers.configContains(
                    "https://" + sdxHost2 + ":666/gateway",
                    "fs.s3a.ext.cab.address"
            ),
            EvaluatedConfigMatchers.configContains(
                    "https://" + sdxHost3 + ":666/gateway",
                    "fs.s3a.ext.cab.address"
            )
    );
    assertThat(generateConfigs(nn, "core-site.xml"), expected);
  }

  /**
   * Checks that the IDBroker delegation token binding is used when no RAZ server role exists.
   */
  @Test
  public void testIdbrokerDtAppliesIfRazNotEnabled() {
    // A separate, smaller SDX with the RANGER_RAZ service but no RANGER_RAZ_SERVER role. It is
    // what this test exports and imports instead of sdxCluster. createDistrox still deletes every
    // cluster, including sdxCluster, and its count assertions still apply.
    MockTestCluster localTestCluster = MockTestCluster.builder(this)
            .hostCount(4).cdhVersion(RELEASE)
            .services("HDFS", "ZOOKEEPER", "HIVE", "YARN", "KAFKA", "RANGER", "SOLR", "ATLAS", "KNOX", "AWS_S3", "RANGER_RAZ")
            .roles("hdfs1", "host1", NN_RT, JN_RT, ZKFC_RT, DN_RT)
            .roles("zookeeper1", "host1", ZKSERVER_RT)
            .roles("hive1", "host2", HMS_RT)
            .roles("yarn1", "host4", JHS_RT, RM_RT)
            .roles("kafka1", "host2", "KAFKA_BROKER")
            .roles("ranger1", "host2", "RANGER_ADMIN")
            .roles("solr1", "host1", SOLRSERVER_RT)
            .roles("atlas1", "host2", "ATLAS_SERVER")
            .roles("atlas1", "host2", "GATEWAY")
            .roles("knox1", "host2", "IDBROKER")
            .build();

    // export
    ApiRemoteDataContext remoteDataContext = this.dao.readRemoteDataContextByCluster(localTestCluster.getCluster().getName());
    MockTestCluster wlc = createDistrox(remoteDataContext);

    DbRole nn = wlc.getRole("hdfs1", "host1", NN_RT);
    // core-site
    Matcher<Map<String, EvaluatedConfig>> expected = allOf(
            EvaluatedConfigMatchers.configEquals(
                    "org.apache.knox.gateway.cloud.idbroker.s3a.IDBDelegationTokenBinding",
                    "fs.s3a.delegation.token.binding"
            )
    );
    assertThat(generateConfigs(nn, "core-site.xml"), expected);
  }

  /**
   * Checks the Ranger policy URL imported from two TLS-enabled Ranger admins.
   */
  @Test
  public void testRangerAdminHaSecure() {
    DbService ranger = sdxCluster.getService("ranger1");
    // A second Ranger admin on host3 is added. TLS is enabled per role on both admins, and both
    // ports are set on the service.
    sdxCluster.addRole("ranger1", "host3", "RANGER_ADMIN");

    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTP_PORT.getTemplateName(), "666");
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTPS_PORT.getTemplateName(), "1666");

    DbRole rangerAdminHost2 = sdxCluster.getRole("ranger1", "host2", "RANGER_ADMIN");
    createConfigUnsafe(rangerAdminHost2, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_SSL_ENABLED.getTemplateName(), "true");

    DbRole rangerAdminHost3 = sdxCluster.getRole("ranger1", "host3", "RANGER_ADMIN");
    createConfigUnsafe(rangerAdminHost3, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_SSL_ENABLED.getTemplateName(), "true");

    String sdxHost3 = sdxCluster.getHost("host3").getName();

    // export
    ApiRemoteDataContext remoteDataContext = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    MockTestCluster wlc = createDistrox(remoteDataContext);

    // ranger-hive-security
    DbRole hs2 = wlc.getRole("hive1", "host1", HS2_RT);

    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
            allOf(EvaluatedConfigMatchers.configEquals(String.format("https://%s:1666/,https://%s:1666/", sdxHost2, sdxHost3), "ranger.plugin.hive.policy.rest.url"))
    );
  }

  /**
   * Checks that a configured Ranger admin load balancer URL is imported instead of the admin hosts.
   */
  @Test
  public void testRangerAdminHaLBSecure() {
    DbService ranger = sdxCluster.getService("ranger1");
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTP_PORT.getTemplateName(), "666");
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTPS_PORT.getTemplateName(), "1666");
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_SSL_ENABLED.getTemplateName(), "true");

    // add load balancer and 2nd hostname
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_LOAD_BALANCER_URL.getTemplateName(), "https://mocktestclusterlb:5888");
    // A second admin host is added after the load balancer URL is set. The expected policy URL is
    // the load balancer URL exactly as given, with no trailing slash and no admin hosts.
    sdxCluster.addRole("ranger1", "host3", "RANGER_ADMIN");

    // export
    ApiRemoteDataContext remoteDataContext = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    MockTestCluster wlc = createDistrox(remoteDataContext);

    // ranger-hive-security
    DbRole hs2 = wlc.getRole("hive1", "host1", HS2_RT);

    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
            allOf(EvaluatedConfigMatchers.configEquals(String.format("https://mocktestclusterlb:5888"), "ranger.plugin.hive.policy.rest.url"))
    );
  }


  /**
   * Checks that importing an updated SDX into an existing distrox updates its configs.
   */
  @Test
  public void testSdxUpdate() {
    // pre-update values
    ApiRemoteDataContext before = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());

    // new kafka and ranger.
    DbService ranger = sdxCluster.getService("ranger1");
    sdxCluster.addRole("kafka1", "host1", "KAFKA_BROKER");
    sdxCluster.addRole("kafka1", "host3", "KAFKA_BROKER");
    sdxCluster.addRole("ranger1", "host3", "RANGER_ADMIN");
    // The original host2 admin is removed, leaving only the new host3 admin. After the update the
    // Ranger URL must point at host3 alone.
    deleteRole(sdxCluster.getRole("ranger1", "host2", "RANGER_ADMIN"));

    String sdxHost3 = sdxCluster.getHost("host3").getName();
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_HDFS_AUDIT_URL.getTemplateName(), "s3a://hacker/division7/audits");
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTP_PORT.getTemplateName(), "666");
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_HTTPS_PORT.getTemplateName(), "1666");
    createConfigUnsafe(ranger, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_SSL_ENABLED.getTemplateName(), "true");

    // post-update values
    ApiRemoteDataContext after = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());

    // create before
    MockTestCluster wlc = createDistrox(before);
    Map<String, EvaluatedConfig> imapaldCfgs = generateConfigs(wlc.getRole("impala1", "host2", IMPALAD_RT), "hive-conf/hive-site.xml");
    assertNotNull(imapaldCfgs);
    assertNotNull(imapaldCfgs.get("hive.metastore.uris").getValue());

    DbRole hs2 = wlc.getRole("hive1", "host1", HS2_RT);
    testCommonHiveConfigs(wlc);
    // Before the update the Ranger URL is http on port 6080 at sdxHost2, the value expected when
    // no Ranger port or TLS setting has been set.
    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
            allOf(EvaluatedConfigMatchers.configEquals(String.format("http://%s:6080/", sdxHost2), "ranger.plugin.hive.policy.rest.url")));

    // test after.
    Mockito.when(em.getSnapshotPolicyDao()).thenReturn(Mockito.mock(DbSnapshotPolicyDao.class));
    // deleteSdx is not called again, so the import runs against the data context the first import
    // created. The hs2 role from before the update is reused below.
    createRDCAndUpdateMocks(after);
    fixDataContext(after.getEndPointId());

    // The audit directory now derives from the new audit URL, with "/hive" appended as before.
    assertThat(generateConfigs(hs2, "ranger-hive-audit.xml"),
            allOf(EvaluatedConfigMatchers.configEquals("s3a://hacker/division7/audits/hive", "xasecure.audit.destination.hdfs.dir"),
                    EvaluatedConfigMatchers.configEquals("/var/log/hive/audit/hdfs/spool", "xasecure.audit.destination.hdfs.batch.filespool.dir"),
                    EvaluatedConfigMatchers.configEquals("/var/log/hive/audit/solr/spool", "xasecure.audit.destination.solr.batch.filespool.dir")));

    assertThat(generateConfigs(hs2, "ranger-hive-security.xml"),
            allOf(EvaluatedConfigMatchers.configEquals(String.format("https://%s:1666/", sdxHost3), "ranger.plugin.hive.policy.rest.url"))
    );
  }

  /**
   * Checks the IDBroker settings imported with the default port.
   */
  @Test
  public void testIdBrokerImporter() {
    ApiRemoteDataContext c = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());

    // The IDBroker has TLS from createSdx but no custom port. The expected gateway address is
    // https on port 8444 at sdxHost2.
    MockTestCluster wlc = createDistrox(c);

    DbRole nn = wlc.getRole("hdfs1", "host1", NN_RT);
    // core-site
    Matcher<Map<String, EvaluatedConfig>> expected = allOf(
            EvaluatedConfigMatchers.configEquals(
                    "https://" + sdxHost2 + ":8444/gateway",
                    "fs.s3a.ext.cab.address"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "dt",
                    "fs.s3a.ext.cab.dt.path"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "aws-cab",
                    "fs.s3a.ext.cab.path"
            )
    );
    assertThat(generateConfigs(nn, "core-site.xml"), expected);

    // The same S3A settings must also reach the Impala daemon's copy of core-site, not only the
    // NameNode.
    assertThat(
            generateConfigs(wlc.getRole("impala1", "host2", IMPALAD_RT), "hadoop-conf/core-site.xml"),
            expected);

    testCommonHiveConfigs(wlc);
  }

  /**
   * Checks the IDBroker settings imported with a custom port and TLS.
   */
  @Test
  public void testIdBrokerCustomImporter() {
    DbRole idBroker = sdxCluster.getRole("knox1", "host2", "IDBROKER");
    // A custom gateway port of 666 and TLS on the IDBroker role should give https on port 666. The
    // path settings stay the same as in the default test.
    createConfigUnsafe(idBroker, FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_GATEWAY_PORT.getTemplateName(), "666");
    createConfigUnsafe(idBroker, FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_SSL_ENABLED.getTemplateName(), "true");

    ApiRemoteDataContext c = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    MockTestCluster wlc = createDistrox(c);

    DbRole nn = wlc.getRole("hdfs1", "host1", NN_RT);
    // core-site
    Matcher<Map<String, EvaluatedConfig>> expected = allOf(
            EvaluatedConfigMatchers.configEquals(
                    "https://" + sdxHost2 + ":666/gateway",
                    "fs.s3a.ext.cab.address"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "dt",
                    "fs.s3a.ext.cab.dt.path"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "aws-cab",
                    "fs.s3a.ext.cab.path"
            )
    );
    assertThat(generateConfigs(nn, "core-site.xml"), expected);

    assertThat(
            generateConfigs(wlc.getRole("impala1", "host2", IMPALAD_RT), "hadoop-conf/core-site.xml"),
            expected);

    testCommonHiveConfigs(wlc);
  }

  /**
   * Checks the ABFS settings imported from a single TLS-enabled RAZ server.
   */
  @Test
  public void testRangerRazServerImporter() {
    DbService rangerRaz = sdxCluster.getService("ranger_raz1");
    // TLS is set on the only RAZ server, which is expected to give https on port 6082 at sdxHost2.
    createConfigUnsafe(sdxCluster.getRole("ranger_raz1", "host2", "RANGER_RAZ_SERVER"), "ssl_enabled", "true");

    // Create baseline single-instance package
    ApiRemoteDataContext c = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    MockTestCluster wlc = createDistrox(c);

    // This stub can only be added after the import, because the workload cluster's data context
    // exists only then. It makes the data context report the SDX RAZ service.
    Mockito.when(em.findServicesInDataContextByType(wlc.getCluster().getFromDataContext(), "RANGER_RAZ")).thenReturn(ImmutableList.of(rangerRaz));

    DbRole nn = wlc.getRole("hdfs1", "host1", NN_RT);
    // core-site
    Matcher<Map<String, EvaluatedConfig>> expected = allOf(
            EvaluatedConfigMatchers.configEquals(
                    "org.apache.ranger.raz.hook.abfs.RangerRazTokenProvider",
                    "fs.azure.sas.token.provider.type"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "SAS",
                    "fs.azure.account.auth.type"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "true",
                    "fs.azure.enable.delegation.token"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "org.apache.ranger.raz.hook.abfs.RazDelegationTokenManager",
                    "fs.azure.delegation.token.provider.type"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "ABFS delegation",
                    "fs.azure.ext.raz.delegation-token.token-kind"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "https://" + sdxHost2 + ":6082/",
                    "fs.azure.ext.raz.rest.host.url"
            ),
            EvaluatedConfigMatchers.configEquals(
                    wlc.getCluster().getDisplayName(),
                    "fs.azure.ext.raz.adls.access.cluster.name"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "true",
                    "fs.azure.account.hns.enabled"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "org.apache.ranger.raz.hook.abfs.RangerRazIdentityTransformer",
                    "fs.azure.identity.transformer.class"
            )
    );
    assertThat(generateConfigs(nn, "core-site.xml"), expected);


    assertThat(
            generateConfigs(wlc.getRole("impala1", "host2", IMPALAD_RT), "hadoop-conf/core-site.xml"),
            expected);
  }

  /**
   * Checks the ABFS settings imported from two TLS-enabled RAZ servers.
   */
  @Test
  public void testRangerRazServerHAImporter() {
    DbService rangerRaz = sdxCluster.getService("ranger_raz1");
    sdxCluster.addRole("ranger_raz1", "host3", "RANGER_RAZ_SERVER");
    createConfigUnsafe(sdxCluster.getRole("ranger_raz1", "host2", "RANGER_RAZ_SERVER"), "ssl_enabled", "true");
    // Both RAZ servers get TLS and HTTPS port 6883. The expected URL lists both as https on 6883
    // with trailing slashes, joined by a comma.
    createConfigUnsafe(sdxCluster.getRole("ranger_raz1", "host2", "RANGER_RAZ_SERVER"), FirstPartyCsdServiceTypes.RoleTypes.RANGER_RAZ_SERVER_HTTPS_PORT.getTemplateName(), "6883");
    createConfigUnsafe(sdxCluster.getRole("ranger_raz1", "host3", "RANGER_RAZ_SERVER"), "ssl_enabled", "true");
    createConfigUnsafe(sdxCluster.getRole("ranger_raz1", "host3", "RANGER_RAZ_SERVER"), FirstPartyCsdServiceTypes.RoleTypes.RANGER_RAZ_SERVER_HTTPS_PORT.getTemplateName(), "6883");
    String sdxHost3 = sdxCluster.getHost("host3").getName();

    ApiRemoteDataContext c = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    MockTestCluster wlc = createDistrox(c);

    Mockito.when(em.findServicesInDataContextByType(wlc.getCluster().getFromDataContext(), "RANGER_RAZ")).thenReturn(ImmutableList.of(rangerRaz));

    DbRole nn = wlc.getRole("hdfs1", "host1", NN_RT);
    // core-site
    Matcher<Map<String, EvaluatedConfig>> expected = allOf(
            EvaluatedConfigMatchers.configEquals(
                    "org.apache.ranger.raz.hook.abfs.RangerRazTokenProvider",
                    "fs.azure.sas.token.provider.type"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "SAS",
                    "fs.azure.account.auth.type"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "true",
                    "fs.azure.enable.delegation.token"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "org.apache.ranger.raz.hook.abfs.RazDelegationTokenManager",
                    "fs.azure.delegation.token.provider.type"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "ABFS delegation",
                    "fs.azure.ext.raz.delegation-token.token-kind"
            ),
            EvaluatedConfigMatchers.configEquals(
                    String.format("https://%s:6883/,https://%s:6883/", sdxHost2, sdxHost3),
                    "fs.azure.ext.raz.rest.host.url"
            ),
            EvaluatedConfigMatchers.configEquals(
                    wlc.getCluster().getDisplayName(),
                    "fs.azure.ext.raz.adls.access.cluster.name"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "true",
                    "fs.azure.account.hns.enabled"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "org.apache.ranger.raz.hook.abfs.RangerRazIdentityTransformer",
                    "fs.azure.identity.transformer.class"
            )
    );
    assertThat(generateConfigs(nn, "core-site.xml"), expected);


    assertThat(
            generateConfigs(wlc.getRole("impala1", "host2", IMPALAD_RT), "hadoop-conf/core-site.xml"),
            expected);
  }

  @Test
  public void testRangerRazServerWlcImporter() {
    DbService rangerRaz = sdxCluster.getService("ranger_raz1");

    // Create baseline single-instance package
    ApiRemoteDataContext c = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    MockTestCluster wlc = createDistrox(c);

    Mockito.when(em.findServicesInDataContextByType(wlc.getCluster().getFromDataContext(), "RANGER_RAZ")).thenReturn(ImmutableList.of(rangerRaz));

    // The service and role are added only after the import, so the imported configs must reflect a
    // RAZ server added later.
    wlc.addService("RANGER_RAZ");
    wlc.addRole("ranger_raz1", "host1", "RANGER_RAZ_SERVER");
    createConfigUnsafe(wlc.getRole("ranger_raz1", "host1", "RANGER_RAZ_SERVER"),
            FirstPartyCsdServiceTypes.RoleTypes.RANGER_RAZ_SERVER_HTTP_PORT.getTemplateName(), "6881");
    String wlcHost1 = wlc.getHost("host1").getName();

    DbRole nn = wlc.getRole("hdfs1", "host1", NN_RT);
    // core-site
    Matcher<Map<String, EvaluatedConfig>> expected = allOf(
            EvaluatedConfigMatchers.configEquals(
                    "org.apache.ranger.raz.hook.abfs.RangerRazTokenProvider",
                    "fs.azure.sas.token.provider.type"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "SAS",
                    "fs.azure.account.auth.type"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "true",
                    "fs.azure.enable.delegation.token"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "org.apache.ranger.raz.hook.abfs.RazDelegationTokenManager",
                    "fs.azure.delegation.token.provider.type"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "ABFS delegation",
                    "fs.azure.ext.raz.delegation-token.token-kind"
            ),
            EvaluatedConfigMatchers.configEquals(
                    String.format("http://%s:6881/", wlcHost1),
                    "fs.azure.ext.raz.rest.host.url"
            ),
            EvaluatedConfigMatchers.configEquals(
                    wlc.getCluster().getDisplayName(),
                    "fs.azure.ext.raz.adls.access.cluster.name"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "true",
                    "fs.azure.account.hns.enabled"
            ),
            EvaluatedConfigMatchers.configEquals(
                    "org.apache.ranger.raz.hook.abfs.RangerRazIdentityTransformer",
                    "fs.azure.identity.transformer.class"
            )
    );
    assertThat(generateConfigs(nn, "core-site.xml"), expected);


    assertThat(
            generateConfigs(wlc.getRole("impala1", "host2", IMPALAD_RT), "hadoop-conf/core-site.xml"),
            expected);
  }

  /**
   * Checks the Atlas REST address imported from two TLS-enabled Atlas servers.
   */
  @Test
  public void testAtlasHASecure() {
    DbService atlasService = sdxCluster.getService("atlas1");
    // A second Atlas server is added. Both ports are set on the service and TLS is enabled per
    // role, so both addresses are expected as https on port 3143.
    sdxCluster.addRole("atlas1", "host3", "ATLAS_SERVER");
    createConfigUnsafe(atlasService, FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_HTTP_PORT.getTemplateName(), "3100");
    createConfigUnsafe(atlasService, FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_HTTPS_PORT.getTemplateName(), "3143");

    DbRole atlasServerHost2 = sdxCluster.getRole("atlas1", "host2", "ATLAS_SERVER");
    createConfigUnsafe(atlasServerHost2, FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_SSL_ENABLED.getTemplateName(), "true");

    DbRole atlasServerHost3 = sdxCluster.getRole("atlas1", "host3", "ATLAS_SERVER");
    createConfigUnsafe(atlasServerHost3, FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_SSL_ENABLED.getTemplateName(), "true");

    String sdxHost3 = sdxCluster.getHost("host3").getName();

    // export
    ApiRemoteDataContext remoteDataContext = this.dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    MockTestCluster wlc = createDistrox(remoteDataContext);

    // atlas
    DbRole hs2 = wlc.getRole("hive1", "host1", HS2_RT);
    // The two Atlas addresses are joined by a comma, each with a trailing slash, in the same form
    // as the Ranger admin HA URL.
    assertThat(generateConfigs(hs2, "atlas-application.properties"),
            allOf(EvaluatedConfigMatchers.configEquals(String.format("https://%s:3143/,https://%s:3143/", sdxHost2, sdxHost3), "atlas.rest.address"))
    );
  }
}
