/*
 * Checks ImpalaDao's listing, filtering, profile lookup, visibility restriction, statement
 * trimming and query cancellation. Each test builds an ImpalaQueryManager on per-test work stores
 * and feeds it agent profile updates. It then wraps the manager in a DAO whose mocked
 * MgmtServiceLocator hands out a MockNozzleClient that forwards calls to that manager. setupTest
 * creates fresh stores in a temp directory and a host, cluster, Impala service and IMPALAD role
 * through CLI commands, and teardown removes them again, so every test starts from the same state.
 * Cancel tests use TestImpalaDao, which records the CancelQueryTask it builds so its connection
 * and Kerberos fields can be asserted. Tests that switch the current user or the static visibility
 * default restore both in a finally block.
 */
package com.wellerix.server.web.cmf.impala.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.model.Work.WorkListSetting;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmon.MetricSchemaResourceTest;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.firehose.AbstractWorkManager.WorkVisibilitySettings;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.ImpalaQueryUtils;
import com.wellerix.cmon.firehose.LDBWorkDetailsStore;
import com.wellerix.cmon.firehose.LDBWorkStoreFactory;
import com.wellerix.cmon.firehose.MockNozzleClient;
import com.wellerix.cmon.firehose.TestImpalaQueryManager;
import com.wellerix.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataRequest;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.wellerix.cmon.firehose.nozzle.GetWorkRequest;
import com.wellerix.cmon.firehose.nozzle.GetWorkResponse;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.cmon.tstore.leveldb.LDBResourceManager;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.MockEventPublisher;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.CancelWorkResponse;
import com.wellerix.server.web.cmf.impala.ImpalaGetProfileResponse;
import com.wellerix.server.web.cmf.impala.ProfileFormat;
import com.wellerix.server.web.cmf.impala.components.ImpalaDao.CancelQueryTask;
import com.wellerix.server.web.cmf.work.WorkDaoResponse;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.avro.AvroRemoteException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.thrift.TException;
import org.bouncycastle.util.encoders.Base64;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * The fields sdp, emf, shr and currentUserMgr and the method cleanDatabase are inherited, not
 * declared here; setupTest and the DAO factories depend on them being ready before each test.
 */
public class ImpalaDaoTest extends BaseTest {
  /**
   * Static but rebuilt in setupTest before every test and closed in teardown, so each test sees a
   * fresh store; createTestQueryManager reads it, so it must only be called after setupTest.
   */
  protected static LDBWorkSummaryStore<ImpalaQuery, AvroImpalaQuery> impalaStore;
  /**
   * Holds runtime profiles for the query manager; recreated alongside impalaStore in the same temp
   * directory each test.
   */
  private static LDBWorkDetailsStore<AvroImpalaRuntimeProfile> profilesStore;
  /**
   * New temp directory per test holding both stores; teardown deletes it recursively.
   */
  private static File baseTestDirectory;

  @BeforeClass
  public static void init() {
    // A failed assumption in @BeforeClass makes JUnit skip every test in the class on non-Linux
    // systems instead of failing them.
    assumeTrue(SystemUtils.IS_OS_LINUX);
    // Loads English messages so that localized strings asserted below, such as the filter error
    // text and "Unknown profile.", match exactly.
    Translator.initializeMessages(SupportedLocale.ENGLISH);
  }

  /**
   * Unlike createImpalaDao, this uses a real DatabaseExecutor on emf, so cancelQuery can read the
   * service configuration and write audit rows; the flag chooses between a mocked and a real
   * Impala client.
   */
  private TestImpalaDao createTestImpalaDao(boolean userMockImpalaClient) {
    DatabaseExecutor dbExecutor = new DatabaseExecutor(emf);
    TestImpalaDao dao = new TestImpalaDao(sdp, createMockMgmtServiceLocator(),
        dbExecutor, currentUserMgr, userMockImpalaClient);
    return dao;
  }

  /**
   * Seeds a fresh query manager with exactly one executing query, id "123:456" on myHost, so
   * cancelQuery has something to cancel; only getImpalaQueryProfiles is forwarded to the manager,
   * other nozzle calls keep MockNozzleClient's behaviour.
   */
  private MgmtServiceLocator createMockMgmtServiceLocator() {
    final ImpalaQueryManager queryManager = createTestQueryManager();
    NozzleIPC nozzle = new MockNozzleClient(0) {
      public GetImpalaQueryProfilesResponse getImpalaQueryProfiles(GetImpalaQueryProfilesRequest request)
          throws AvroRemoteException {
        return queryManager.getRuntimeProfilesWithQueries(request);
      }
    };
    // Start time is 10 000 ms before now and the end time is null, which makes the profile an
    // executing rather than a completed query.
    AgentAvroImpalaRuntimeProfile executingProfile = TestImpalaQueryManager
        .createQueryUpdate(new Instant().minus(10000).getMillis(), null, "123:456");
    List<AgentAvroImpalaRuntimeProfile> executing = ImmutableList.of(executingProfile);    
    // The host name passed here must match the host created by setupTest's CLI commands, since
    // cancel tests expect task.hostname to be "myHost".
    queryManager.updateQueries(TestImpalaQueryManager
        .createQueryUpdate(executing, ImmutableList.<AgentAvroImpalaRuntimeProfile>of()), "myHost");

    MgmtServiceLocator mgmtServiceLocator = mock(MgmtServiceLocator.class);
    // Only this exact argument pair is stubbed; a lookup with any other arguments gets Mockito's
    // default null.
    when(mgmtServiceLocator.getNozzleIPC(ImpalaDao.NOZZLE_WITH_IMPALA_DATA, true))
        .thenReturn(nozzle);
    return mgmtServiceLocator;
  }

  /**
   * Counts audit rows inside a read-only transaction that is rolled back, giving a baseline so
   * testCancelQuery can assert that exactly one audit row was added.
   */
  private int getInitialAuditCount() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      return cmfEM.findAllAudits().size();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * The time-series store is a bare mock; the summary and details stores are the ones set up for
   * the current test.
   */
  private ImpalaQueryManager createTestQueryManager() {
    return new ImpalaQueryManager(mock(TimeSeriesStore.class), impalaStore,
        profilesStore, TestImpalaQueryManager.getMockScmProxy());
  }

  @Before
  public void setupTest() throws IOException {
    // Resets shared static partition-manager state so that partitions left by an earlier test do
    // not leak in; global start time 0 matches the forcePartitionManagement(new Instant(0)) calls
    // below.
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    LDBPartitionManager.setGlobalStartTime(new Instant(0));
    baseTestDirectory = Files.createTempDir();

    impalaStore = LDBWorkStoreFactory.createImpalaWorkSummaryStore(baseTestDirectory.getAbsolutePath());
    impalaStore.forcePartitionManagement(new Instant(0));

    profilesStore = LDBWorkStoreFactory
          .createImpalaWorkDetailsStore(baseTestDirectory.getAbsolutePath());
    profilesStore.forcePartitionManagement(new Instant(0));

    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost myHost myHost 1.2.3.1 /default",
            "createcluster cluster1 6",
            "createservice IMPALA-TEST-SERVICE IMPALA cluster1",
            "createrole impala-role IMPALA-TEST-SERVICE myHost IMPALAD"));
    // Looks up the real handler for the new service and keeps it in impalaSh, so it can be put
    // back after mockKerberosSetting registers a spy.
    CmfEntityManager cmfEM = new CmfEntityManager(sdp.getEntityManagerFactory());
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService dbSvc = cmfEM.findServiceByName("IMPALA-TEST-SERVICE");
      impalaSh = (ImpalaServiceHandler) shr.get(dbSvc);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Unspied handler for IMPALA-TEST-SERVICE; testCancelQuery's helper re-adds it in its finally
   * block to undo mockKerberosSetting.
   */
  private ImpalaServiceHandler impalaSh;
  
  /**
   * Registers a spy of the handler whose requiresCredentials always returns true, so the DAO
   * treats the service as Kerberos-secured and fills in principal fields on the cancel task.
   */
  private void mockKerberosSetting() {
    ImpalaServiceHandler mockSh = Mockito.spy(impalaSh);
    doReturn(true).when(mockSh).requiresCredentials(any(CmfEntityManager.class),
        any(DbService.class));
    shr.add(mockSh);
  }
  
  /**
   * Sets the IMPALAD load balancer on impala-role to "load-balancer-host:1234"; the secured cancel
   * test then expects the principal host to be just the host part, "load-balancer-host".
   */
  private void mockLoadBalancerSetting() {
    TestUtils.createConfig(emf, sdp, 
        ImpalaParams.IMPALAD_LOAD_BALANCER.getTemplateName(), "load-balancer-host:1234", 
        "IMPALA-TEST-SERVICE", "impala-role");
  }

  @After
  public void teardown() throws IOException {
    // Stops partition management before closing so no background work touches the directory
    // deleted on the next line.
    if (impalaStore != null) {
      impalaStore.stopPartitionManagement();
      impalaStore.close();
    }
    FileUtils.deleteDirectory(baseTestDirectory);
    // Removes the CLI-created host, cluster, service and role from the database so the next
    // setupTest can create them again under the same names.
    cleanDatabase();
  }

  /**
   * Static so testQueryRestriction can re-stub it after createImpalaDao returns; every
   * createImpalaDao call replaces it with a new mock.
   */
  private static DatabaseExecutor mockDbExecutor = null;
  /**
   * Builds a DAO whose nozzle serves executing work, completed work, filter metadata and profiles
   * straight from queryManager, so later updateQueries calls are visible without rebuilding the
   * DAO. The final argument 5 equals queryMaxLength in testQueryTrimming, which expects listed
   * statements cut to that length.
   */
  public static ImpalaDao createImpalaDao(final ImpalaQueryManager queryManager) throws Exception {
    NozzleIPC nozzle = new MockNozzleClient(0) {
      public GetWorkResponse getExecutingWork(GetWorkRequest request) throws AvroRemoteException {
        return ImpalaQueryUtils.getExecutingImpalaQueries(queryManager, request);
      }

      @Override
      public GetWorkResponse getCompletedWork(GetWorkRequest request) throws AvroRemoteException {
        return ImpalaQueryUtils.getCompletedImpalaQueries(queryManager, request);
      }

      public GetFilterMetadataResponse getImpalaFilterMetadata(GetFilterMetadataRequest request)
          throws AvroRemoteException {
        return queryManager.getMetadata();
      }

      public GetImpalaQueryProfilesResponse getImpalaQueryProfiles(GetImpalaQueryProfilesRequest request)
          throws AvroRemoteException {
        return queryManager.getRuntimeProfilesWithQueries(request);
      }
    };
    ServiceDataProvider serviceDataProvider = mock(ServiceDataProvider.class);
    when(serviceDataProvider.getOperationsManager()).thenReturn(mock(OperationsManager.class));
    MgmtServiceLocator mgmtServiceLocator = mock(MgmtServiceLocator.class);
    when(mgmtServiceLocator.getNozzleIPC(ImpalaDao.NOZZLE_WITH_IMPALA_DATA, true))
        .thenReturn(nozzle);
    mockDbExecutor = mock(DatabaseExecutor.class);
    // Every read-only database task returns WorkListSetting.ALL, so listings are unrestricted
    // unless a test re-stubs this mock.
    doReturn(MonitoringParams.WorkListSetting.ALL)
      .when(mockDbExecutor).execReadonlyTask((DatabaseTask) any());
    SslHelper sslHelper = mock(SslHelper.class);
    return new ImpalaDao(serviceDataProvider, mgmtServiceLocator,
        mockDbExecutor, mock(EventPublishClientFactory.class), SupportedLocale.ENGLISH,
        currentUserMgr, sslHelper, 5);
  }

  @Test
  public void testNoFilterNoQueries() throws Exception {
    ImpalaQueryManager queryManager = createTestQueryManager();
    ImpalaDao dao = createImpalaDao(queryManager);
    // Arguments are an empty filter, a time range from 0 to now, offset 0, limit 1000, the locale,
    // the service name and a null final argument; with no queries fed in, items, errors and
    // warnings are all empty.
    WorkDaoResponse<ImpalaQuery> response = dao.findExecutingWorkItems("", 0L, new Instant().getMillis(),
        0, 1000, I18n.getLocale().toString(), "IMPALA-TEST-SERVICE", null);
    assertEquals(0, response.getItems().size());
    assertEquals(0, response.getErrors().size());
    assertEquals(0, response.getWarnings().size());

    // The completed variant takes the same leading arguments plus an empty list and a null
    // continuation string.
    response = dao.findCompletedWorkItems("", 0L, new Instant().getMillis(),
        0, 1000, I18n.getLocale().toString(), "IMPALA-TEST-SERVICE", null, ImmutableList.<String>of(), null);
    assertEquals(0, response.getItems().size());
    assertEquals(0, response.getErrors().size());
    assertEquals(0, response.getWarnings().size());
  }

  /**
   * Feeds 10 executing and 10 completed queries; query i starts 10000*i ms before now, and
   * completed ones end 9000*i ms before now, e.g. i=3 starts at now-30 s and ends at now-27 s.
   */
  @Test
  public void testNoFilterWithQueries() throws Exception {
    ImpalaQueryManager queryManager = createTestQueryManager();
    List<AgentAvroImpalaRuntimeProfile> executing = Lists.newArrayList();
    List<AgentAvroImpalaRuntimeProfile> completed = Lists.newArrayList();
    Instant now = new Instant();
    for (int i = 0; i < 10; i++) {
      AgentAvroImpalaRuntimeProfile completedProfile = TestImpalaQueryManager
          .createQueryUpdate(now.minus(10000 * i).getMillis(),
              now.minus(9000 * i).getMillis(), "id-completed-" + i);
      completed.add(completedProfile);
      AgentAvroImpalaRuntimeProfile executingProfile = TestImpalaQueryManager
          .createQueryUpdate(now.minus(10000 * i).getMillis(),
              null, "id-executing-" + i);
      executing.add(executingProfile);
    }
    queryManager.updateQueries(TestImpalaQueryManager
        .createQueryUpdate(executing, completed), "myHost");
    ImpalaDao dao = createImpalaDao(queryManager);
    WorkDaoResponse<ImpalaQuery> response = dao.findExecutingWorkItems("", 0L,
        new Instant().getMillis(), 0, 1000, I18n.getLocale().toString(), 
        "IMPALA-TEST-SERVICE", null);
    assertEquals(10, response.getItems().size());
    assertEquals(0, response.getErrors().size());
    assertEquals(0, response.getWarnings().size());
    for (int i = 0; i < 10; i++) {
      // Executing items come back oldest start first: item 0 is id-executing-9, started 90 s ago,
      // and item 9 is id-executing-0, started at now.
      assertEquals("id-executing-" + (9-i), response.getItems().get(i).getQueryId());
      assertEquals("IMPALA-TEST-SERVICE", response.getItems().get(i).getServiceName());
    }

    response = dao.findCompletedWorkItems("", 0L, new Instant().getMillis(), 0, 1000, 
        I18n.getLocale().toString(), "IMPALA-TEST-SERVICE", null, 
        ImmutableList.<String>of(), null);
    assertEquals(10, response.getItems().size());
    assertEquals(0, response.getErrors().size());
    assertEquals(0, response.getWarnings().size());
    for (int i = 0; i < 10; i++) {
      // Completed items come back in the opposite order: item 0 is id-completed-0, the most
      // recent, and item 9 is id-completed-9.
      assertEquals("id-completed-" + i, response.getItems().get(i).getQueryId());
    }
  }

  @Test
  public void testErrorHandling() throws Exception {
    ImpalaQueryManager queryManager = createTestQueryManager();
    ImpalaDao dao = createImpalaDao(queryManager);
    // query_duration needs a time value such as 5s, so 'str' is rejected with exactly one error
    // and no items; the message shows the parsed clause with double quotes followed by the raw
    // filter text.
    WorkDaoResponse<ImpalaQuery> response = dao.findExecutingWorkItems("query_duration = 'str'", 0L,
        new Instant().getMillis(), 0, 1000, I18n.getLocale().toString(), "IMPALA-TEST-SERVICE",
        null);
    assertEquals(0, response.getItems().size());
    assertEquals(0, response.getWarnings().size());
    assertEquals(1, response.getErrors().size());
    assertEquals("Invalid filter value in 'query_duration = \"str\"', 'str' must be specified in time format (for example, 5s). 'query_duration = 'str''",
        response.getErrors().get(0));

    response = dao.findCompletedWorkItems("query_duration = 'str'", 0L,
        new Instant().getMillis(), 0, 1000, I18n.getLocale().toString(), "IMPALA-TEST-SERVICE",
        null,  ImmutableList.<String>of(), null);
    assertEquals(0, response.getItems().size());
    assertEquals(0, response.getWarnings().size());
    assertEquals(1, response.getErrors().size());
    assertEquals("Invalid filter value in 'query_duration = \"str\"', 'str' must be specified in time format (for example, 5s). 'query_duration = 'str''",
        response.getErrors().get(0));
  }

  /**
   * No queries are fed to the manager here; the 500 executing and 125 completed items and the
   * single profile all come from what the query manager and ImpalaQueryUtils return for this
   * particular filter and id text.
   */
  @Test
  public void testThePerfectBeast() throws Exception {
    ImpalaQueryManager queryManager = createTestQueryManager();
    ImpalaDao dao = createImpalaDao(queryManager);

    // Test executing queries.
    WorkDaoResponse<ImpalaQuery> queryResponse =
      dao.findExecutingWorkItems("select the perfect beast", 0L, new Instant().getMillis(),
          0, 1000, I18n.getLocale().toString(), "IMPALA-TEST-SERVICE", null);
    assertEquals(500, queryResponse.getItems().size());
    assertEquals(0, queryResponse.getWarnings().size());
    assertEquals(0, queryResponse.getErrors().size());

    // Test completed queries.
    queryResponse = dao.findCompletedWorkItems("select the perfect beast", 0L, new Instant().getMillis(),
        0, 1000, I18n.getLocale().toString(), "IMPALA-TEST-SERVICE", null, ImmutableList.<String>of(), null);
    assertEquals(125, queryResponse.getItems().size());
    assertEquals(0, queryResponse.getWarnings().size());
    assertEquals(0, queryResponse.getErrors().size());

    // Sanity check on the histograms
    assertNotNull(queryResponse.getEncodedContinuationInfo());
    assertNotNull(queryResponse.getHistograms());
    // Requires at least five histograms; the first has 11 bins, and the one at index 3 has 12
    // bins, with both bounds set on its first and last bin.
    assertTrue(queryResponse.getHistograms().getHistograms().size() > 4);
    AvroHistogram firstHistogram = queryResponse.getHistograms().getHistograms().get(0);
    assertEquals(11, firstHistogram.getBins().size());
    AvroHistogram numericHistogram = queryResponse.getHistograms().getHistograms().get(3);
    assertEquals(12, numericHistogram.getBins().size());
    assertNotNull(numericHistogram.getBins().get(0).getStartPointInclusive());
    assertNotNull(numericHistogram.getBins().get(0).getEndPointExclusive());
    assertNotNull(numericHistogram.getBins().get(12 - 1).getStartPointInclusive());
    assertNotNull(numericHistogram.getBins().get(12 - 1).getEndPointExclusive());

    // Test that applying a continuation yields no further continuation info
    queryResponse = dao.findCompletedWorkItems("select the perfect beast", 0L, new Instant().getMillis(),
        0, 1000, I18n.getLocale().toString(), "IMPALA-TEST-SERVICE", null, ImmutableList.<String>of(),
        "currentContinuation=4");
    assertNull(queryResponse.getEncodedContinuationInfo());

    // Test work details for the query.
    GetImpalaQueryProfilesResponse detailsResponse =
        dao.getQueryProfiles(ImmutableList.of("select the perfect beast"));
    assertEquals(1, detailsResponse.getProfiles().size());
    assertEquals(1, detailsResponse.getQueries().size());

    // Test that work details ignore fragment ids.
    detailsResponse = dao.getQueryProfiles(ImmutableList.of("select the perfect beast:DEFAULT_QUERY"));
    assertEquals(1, detailsResponse.getProfiles().size());
    assertEquals(1, detailsResponse.getQueries().size());

    // Attributes on the query should not be empty.
    assertFalse(detailsResponse.getQueries().values().iterator().next().getSyntheticAttributes().isEmpty());
  }

  /**
   * Checks that rows_produced is offered as a NUMBER filter with its English description, and that
   * every display name already equals its normalizeTitle form.
   */
  @Test
  public void testImpalaQueryMetadata() throws Exception {
    ImpalaQueryManager queryManager = createTestQueryManager();
    ImpalaDao dao = createImpalaDao(queryManager);
    ImmutableList<AvroFilterMetadata> filterMetadata =
        dao.getFilterMetadata(I18n.getLocale().toString());

    boolean found = false;
    for (AvroFilterMetadata metadata : filterMetadata) {
      if (metadata.getName().equals("rows_produced")) {
        assertEquals("The number of rows produced by the query. Called 'rows_produced' in searches.",
            metadata.getDescription());
        assertEquals(AvroFilterType.NUMBER, metadata.getFilterType());
        found = true;
      }
      // Runs for every metadata entry, not only rows_produced.
      assertEquals(MetricSchemaResourceTest.normalizeTitle(metadata.getDisplayName()), metadata.getDisplayName());
    }
    assertTrue(found);
  }

  /**
   * An empty id list and an unknown id both return a non-null response whose query and profile
   * maps are empty.
   */
  @Test
  public void testDetailsNoQueries() throws Exception {
    ImpalaQueryManager queryManager = createTestQueryManager();
    ImpalaDao dao = createImpalaDao(queryManager);

    GetImpalaQueryProfilesResponse details = dao.getQueryProfiles(Lists.<String>newArrayList());
    assertNotNull(details);
    assertTrue(details.getQueries().isEmpty());
    assertTrue(details.getProfiles().isEmpty());

    details = dao.getQueryProfiles(ImmutableList.of("blah"));
    assertNotNull(details);
    assertTrue(details.getQueries().isEmpty());
    assertTrue(details.getProfiles().isEmpty());
  }

  /**
   * Feeds ten completed queries id0..id9 while running as root with DEFAULT_FOR_MISSING set to
   * ALL, then fetches all of them by id.
   */
  @Test
  public void testDetails() throws Exception {
    // These tests need an admin user.
    String username = currentUserMgr.getUsername();
    // DEFAULT_FOR_MISSING is a static field, so the old value is saved and restored in finally to
    // keep other tests unaffected.
    Work.WorkListSetting defaultForMissing = WorkVisibilitySettings.DEFAULT_FOR_MISSING;
    try {
      currentUserMgr.setUsername("root");
      WorkVisibilitySettings.DEFAULT_FOR_MISSING = WorkListSetting.ALL;

      ImpalaQueryManager queryManager = createTestQueryManager();
      List<String> ids = Lists.newArrayList();
      List<AgentAvroImpalaRuntimeProfile> updates = Lists.newArrayList();
      Instant now = new Instant();
      for (int i = 0; i < 10; i++) {
        String id = "id" + i;
        ids.add(id);
        AgentAvroImpalaRuntimeProfile profile = TestImpalaQueryManager
            .createQueryUpdate(now.minus(10000 * i).getMillis(),
                now.minus(9000 * i).getMillis(), id);
        updates.add(profile);
      }

      queryManager.updateQueries(TestImpalaQueryManager
          .createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), updates), "myHost");
      ImpalaDao dao = createImpalaDao(queryManager);

      // First, get all the queries and make sure the right profiles are there.
      GetImpalaQueryProfilesResponse details = dao.getQueryProfiles(ids);
      assertNotNull(details);
      assertEquals(ids.size(), details.getQueries().size());
      assertEquals(ids.size(), details.getProfiles().size());
      for (int i = 0; i < ids.size(); i++) {
        AvroImpalaQuery query = details.getQueries().get("id" + i);
        assertNotNull(query);
        // Start/end times are compared at second precision.
        assertEquals(now.minus(10000 * i).getMillis() / 1000*1000, query.getStartTimeMillis()
            .longValue());
        assertEquals(now.minus(9000 * i).getMillis() / 1000*1000, query.getEndTimeMillis()
            .longValue());
      }
    } finally {
      currentUserMgr.setUsername(username);
      WorkVisibilitySettings.DEFAULT_FOR_MISSING = defaultForMissing;
    }
  }

  /**
   * Queries 0 to 2 belong to "randomName" and 3 to 9 to the current user, so USER_ONLY must return
   * 7 items while NONE returns none.
   */
  @Test
  public void testQueryRestriction() throws Exception {
    ImpalaQueryManager queryManager = createTestQueryManager();
    // The DAO is built before the updates are fed in; this works because its nozzle reads the
    // manager on every call.
    ImpalaDao dao = createImpalaDao(queryManager);

    List<AgentAvroImpalaRuntimeProfile> completed = Lists.newArrayList();
    Instant now = new Instant();
    for (int i = 0; i < 10; i++) {
      AgentAvroImpalaRuntimeProfile completedProfile = TestImpalaQueryManager
          .createQueryUpdate(now.minus(10000 * i).getMillis(),
              now.minus(9000 * i).getMillis(), "id-completed-" + i,
                  i > 2 ? currentUserMgr.getUsername() : "randomName");
      completed.add(completedProfile);
    }

    queryManager.updateQueries(TestImpalaQueryManager
        .createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), completed), "myHost");

    // Re-stubs the static mock created by createImpalaDao, so the DAO now receives NONE as the
    // work-list setting.
    doReturn(MonitoringParams.WorkListSetting.NONE)
      .when(mockDbExecutor).execReadonlyTask((DatabaseTask) any());
    WorkDaoResponse<ImpalaQuery> response = dao.findCompletedWorkItems("", 0L,
        now.getMillis(), 0, 10, "en", "IMPALA-TEST-SERVICE", null, ImmutableList.<String>of(), null);
    assertEquals(0, response.getItems().size());
    assertEquals(0, response.getErrors().size());
    assertEquals(0, response.getWarnings().size());

    doReturn(MonitoringParams.WorkListSetting.USER_ONLY)
      .when(mockDbExecutor).execReadonlyTask((DatabaseTask) any());
    response = dao.findCompletedWorkItems("", 0L,
        now.getMillis(), 0, 10, "en", "IMPALA-TEST-SERVICE", null, ImmutableList.<String>of(), null);
    // Seven of the ten queries, i=3 to 9, carry the current user's name, and the limit of 10 does
    // not cut any of them off.
    assertEquals(7, response.getItems().size());
    assertEquals(0, response.getErrors().size());
    assertEquals(0, response.getWarnings().size());
  }

  /**
   * DAO subclass whose event publisher hands out a MockEventPublisher and that records the last
   * cancel task it builds; it can also swap in a mocked Impala client.
   */
  private static class TestImpalaDao extends ImpalaDao {

    /**
     * Overwritten on every createTask call; tests read it right after cancelQuery to check the
     * host, port and security fields used.
     */
    CancelQueryTask lastTask;
    boolean useMockImpalaClient;

    public TestImpalaDao(ServiceDataProvider serviceDataProvider,
        MgmtServiceLocator mgmtServiceLocator, DatabaseExecutor databaseExecutor,
        CurrentUserManager currentUserMgr, boolean userMockImpalaClient) {
      super(serviceDataProvider, mgmtServiceLocator, databaseExecutor, new EventPublishClientFactory() {
        @Override
        public EventStorePublishAPI getPublishAPI() {
          return new MockEventPublisher();
        }
      }, SupportedLocale.ENGLISH, currentUserMgr, mock(SslHelper.class), 10000);
      // The field is set after super returns, so createImpalaClient sees the flag only once the
      // constructor has finished.
      this.useMockImpalaClient = userMockImpalaClient;
    }

    @Override
    GenericServiceCdhClient createImpalaClient(ServiceDataProvider sdp, DbService service) {
      if (useMockImpalaClient) {
        return Mockito.mock(GenericServiceCdhClient.class);
      } else {
        return super.createImpalaClient(sdp, service);
      }
    }

    @Override
    CancelQueryTask createTask(String apiQueryIdFormat, String hostname, int beeswaxPort,
        boolean secured, boolean sslEnabled, SslHelper sslHelper,
        String impalaPrincipalServiceName, String impalaPrincipalHostName) {
      // Delegates building the task unchanged and keeps a reference to it.
      lastTask = super.createTask(apiQueryIdFormat, hostname, beeswaxPort, secured, sslEnabled,
          sslHelper, impalaPrincipalServiceName, impalaPrincipalHostName);
      return lastTask;
    }
  }

  /**
   * Cancels the seeded query "123:456" through the real client path. The task must target
   * myHost:21000 with no Kerberos principal and no SSL, one audit row must be added, and the
   * response must carry exactly one error.
   */
  @Test
  public void testCancelQuery() throws IOException, TException {
    // These tests need an admin user.
    String username = currentUserMgr.getUsername();
    Work.WorkListSetting defaultForMissing = WorkVisibilitySettings.DEFAULT_FOR_MISSING;
    try {
      currentUserMgr.setUsername("root");
      WorkVisibilitySettings.DEFAULT_FOR_MISSING = WorkListSetting.ALL;

      TestImpalaDao dao = createTestImpalaDao(false);
      int initialAuditCount = getInitialAuditCount();

      // Cancel the query with a mocked CDH context.
      CancelWorkResponse response;
      // Installs a mocked CDH context for the real client created when the flag is false.
      AbstractCdhContextTest.mockContext();
      try {
        response = dao.cancelQuery("123:456", "IMPALA-TEST-SERVICE");
      } finally {
        // Remove the mock context so that other tests work as well
        AbstractCdhContextTest.unmockContext();
      }

      CancelQueryTask task = dao.lastTask;
      assertEquals("myHost", task.hostname);
      assertEquals(21000, task.beeswaxPort);
      assertEquals(null, task.impalaPrincipalServiceName);
      assertEquals(null, task.impalaPrincipalHostName);
      assertFalse(task.secured);
      assertFalse(task.sslEnabled);

      CmfEntityManager cmfEM = new CmfEntityManager(emf);
      try {
        cmfEM.beginForRollbackAndReadonly();
        // cancelQuery writes one audit entry even though its response reports an error.
        assertEquals(initialAuditCount + 1, cmfEM.findAllAudits().size());
      } finally {
        cmfEM.close();
      }
      assertEquals(1, response.getErrors().size());
      assertEquals(0, response.getWarnings().size());

    } finally {
      currentUserMgr.setUsername(username);
      WorkVisibilitySettings.DEFAULT_FOR_MISSING = defaultForMissing;
    }
  }

  /**
   * Runs the helper for three of the four (secured, useLoadBalancer) pairs; each run restores the
   * handler and config it changed before the next.
   */
  @Test
  public void testCancelQueryCombinations() throws Exception {
    // Test combinations of (secured, useLoadBalancer).
    testCancelQuery(true, true);
    testCancelQuery(false, true);
    testCancelQuery(true, false);
  }

  /**
   * Applies the Kerberos spy and the load-balancer config as requested, cancels through a mocked
   * client and checks the task. The principal service is "impala" only when secured, and the
   * principal host is the load-balancer host when one is configured, else myHost.
   */
  private void testCancelQuery(boolean secured, boolean useLoadBalancer) throws Exception {
    // These tests need an admin user.
    String username = currentUserMgr.getUsername();
    Work.WorkListSetting defaultForMissing = WorkVisibilitySettings.DEFAULT_FOR_MISSING;
    try {
      currentUserMgr.setUsername("root");
      WorkVisibilitySettings.DEFAULT_FOR_MISSING = WorkListSetting.ALL;

      if (secured) {
        mockKerberosSetting();
      }
      if (useLoadBalancer) {
        mockLoadBalancerSetting();
      }

      TestImpalaDao dao = createTestImpalaDao(true);
      dao.cancelQuery("123:456", "IMPALA-TEST-SERVICE");

      CancelQueryTask task = dao.lastTask;
      assertEquals("myHost", task.hostname);
      assertEquals(21000, task.beeswaxPort);
      assertEquals(secured, task.secured);
      if (secured) {
        assertEquals("impala", task.impalaPrincipalServiceName);
        String expectedPrincipalHost = useLoadBalancer ? "load-balancer-host" : "myHost";
        assertEquals(expectedPrincipalHost, task.impalaPrincipalHostName);
      } else {
        assertEquals(null, task.impalaPrincipalServiceName);
        assertEquals(null, task.impalaPrincipalHostName);
      }
      assertFalse(task.sslEnabled);
    } finally {
      currentUserMgr.setUsername(username);
      WorkVisibilitySettings.DEFAULT_FOR_MISSING = defaultForMissing;
      // Re-adding the original handler undoes mockKerberosSetting; it is harmless when the spy was
      // never added.
      shr.add(impalaSh);
      if (useLoadBalancer) {
        // Deletes the load-balancer config so a later call with useLoadBalancer false resolves the
        // principal host to myHost again.
        TestUtils.interpretCli(sdp, Lists.newArrayList(
            TestUtils.deleteConfigString(ImpalaParams.IMPALAD_LOAD_BALANCER.getTemplateName(),
                "IMPALA-TEST-SERVICE", "impala-role")));
      }
    }
  }

  @Test
  public void testDownloadEncodedProfile() throws Exception {
    ImpalaQueryManager queryManager = createTestQueryManager();
    ImpalaDao dao = createImpalaDao(queryManager);

    // THRIFT_ENCODED returns the profile as a Base64 string, so it is decoded and parsed back into
    // a Thrift profile tree to prove it round-trips.
    ImpalaGetProfileResponse response =
        dao.getFormattedProfile("select the perfect beast", ProfileFormat.THRIFT_ENCODED);
    TRuntimeProfileTree thrift =
        ImpalaRuntimeProfile.generateThriftProfile(Base64.decode(response.getProfile()));
    assertNotNull(thrift);
  }

  @Test
  public void testUnknownProfile() throws Exception {
    ImpalaQueryManager queryManager = createTestQueryManager();
    ImpalaDao dao = createImpalaDao(queryManager);
    // Forces an English locale so the error text compared below is the English message.
    I18n.setLocale(Locale.ENGLISH);
    ImpalaGetProfileResponse profile = dao.getFormattedProfile("badQueryId", ProfileFormat.THRIFT_ENCODED);
    assertEquals("Unknown profile.", profile.getError());
  }

  /**
   * Both work calls on the nozzle throw, and the DAO must turn each failure into exactly one error
   * with no items and no warnings instead of throwing.
   */
  @Test
  public void testGetQueriesNozzleErrorHandling() throws Exception {
    NozzleIPC nozzle = new MockNozzleClient(0) {
      public GetWorkResponse getExecutingWork(GetWorkRequest request) throws AvroRemoteException {
        throw new RuntimeException("BOOM!");
      }

      @Override
      public GetWorkResponse getCompletedWork(GetWorkRequest request) throws AvroRemoteException {
        throw new RuntimeException("BOOM!");
      }
    };

    ServiceDataProvider serviceDataProvider = mock(ServiceDataProvider.class);
    when(serviceDataProvider.getOperationsManager()).thenReturn(mock(OperationsManager.class));
    MgmtServiceLocator mgmtServiceLocator = mock(MgmtServiceLocator.class);
    when(mgmtServiceLocator.getNozzleIPC(ImpalaDao.NOZZLE_WITH_IMPALA_DATA, true))
        .thenReturn(nozzle);
    mockDbExecutor = mock(DatabaseExecutor.class);
    SslHelper sslHelper = mock(SslHelper.class);
    doReturn(MonitoringParams.WorkListSetting.ALL)
      .when(mockDbExecutor).execReadonlyTask((DatabaseTask) any());
    // The last constructor argument is 10000 here, not the 5 used by createImpalaDao.
    ImpalaDao dao = new ImpalaDao(serviceDataProvider, mgmtServiceLocator, mockDbExecutor,
        mock(EventPublishClientFactory.class), SupportedLocale.ENGLISH, currentUserMgr,
        sslHelper, 10000);

    WorkDaoResponse<ImpalaQuery> response = dao.findExecutingWorkItems("", 0L,
        new Instant().getMillis(), 0, 1000, I18n.getLocale().toString(), "IMPALA-TEST-SERVICE",
        null);
    assertEquals(0, response.getItems().size());
    assertEquals(1, response.getErrors().size());
    assertEquals(0, response.getWarnings().size());
    

    response = dao.findCompletedWorkItems("", 0L, new Instant().getMillis(), 0, 1000,
        I18n.getLocale().toString(), "IMPALA-TEST-SERVICE", null, ImmutableList.<String>of(), null);
    assertEquals(0, response.getItems().size());
    assertEquals(1, response.getErrors().size());
    assertEquals(0, response.getWarnings().size());
  }

  @Test
  public void testQueryTrimming() throws Exception {
    // These tests need an admin user.
    String username = currentUserMgr.getUsername();
    Work.WorkListSetting defaultForMissing = WorkVisibilitySettings.DEFAULT_FOR_MISSING;
    try {
      // Must match the final constructor argument 5 in createImpalaDao, which is what cuts the
      // listed statement.
      int queryMaxLength = 5;
      currentUserMgr.setUsername("root");
      WorkVisibilitySettings.DEFAULT_FOR_MISSING = WorkListSetting.ALL;
  
      ImpalaQueryManager queryManager = createTestQueryManager();
  
      String queryStatement = "select count(*) from test_data a join test_data "
          + "b on a.value = b.value join test_data c on a.value = c.value join "
          + "test_data d on a.value = d.value join test_data e "
          + "on a.value = e.value;";
      int originalQueryLength = queryStatement.length();
  
      List<AgentAvroImpalaRuntimeProfile> completed = Lists.newArrayList();
      Instant now = new Instant();
      {
        AgentAvroImpalaRuntimeProfile completedProfile = TestImpalaQueryManager
            .createQueryUpdateWithStatement(now.minus(10000).getMillis(),
                now.plus(9000).getMillis(), queryStatement);
        completed.add(completedProfile);
      }
  
      queryManager.updateQueries(TestImpalaQueryManager
          .createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), completed), "myHost");
  
      ImpalaDao dao = createImpalaDao(queryManager);
  
      WorkDaoResponse<ImpalaQuery> response = dao.findCompletedWorkItems("", 0L,
          now.getMillis(), 0, 10, "en", "IMPALA-TEST-SERVICE", null, ImmutableList.<String>of(), null);
      // Only one completed query was fed in, so index 0 is that query.
      ImpalaQuery ret = response.getItems().get(0);
      assertEquals(1, response.getItems().size());
      assertEquals(0, response.getErrors().size());
      // The listing returns the statement cut to queryMaxLength characters.
      assertEquals(queryMaxLength, ret.getStatement().length());
  
      GetImpalaQueryProfilesResponse detailsResponse =
          dao.getQueryProfiles(ImmutableList.of(ret.getId()));
      // Fetching the query's details by id returns the untrimmed statement, so trimming applies
      // only to list results.
      assertEquals(originalQueryLength, detailsResponse.getQueries().get(ret.getId()).getStatement()
          .length());
    } finally {
      currentUserMgr.setUsername(username);
      WorkVisibilitySettings.DEFAULT_FOR_MISSING = defaultForMissing;
    }
  }
}
