/*
 * Exercises YarnDao against a mocked nozzle, mocked or real database executors, and real
 * LevelDB-backed YARN summary and details stores that are rebuilt in a fresh temp directory before
 * each test. setupTest resets the static partition-manager state, creates both stores and scripts
 * two clusters through the test CLI, each with an HDFS and a YARN service; tearDown then clears
 * the database. createYarnDao wires a DAO whose nozzle answers filter-metadata requests from a
 * given application manager. testKillApplication instead builds a TestYarnDao over the
 * CLI-populated sdp and a real DatabaseExecutor, so service names resolve and audit rows can be
 * counted. The class only runs on Linux because init assumes it.
 */
package com.wellerix.server.web.cmf.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.yarn.YarnClient;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.MetricSchemaResourceTest;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.cmon.firehose.LDBWorkDetailsStore;
import com.wellerix.cmon.firehose.LDBWorkStoreFactory;
import com.wellerix.cmon.firehose.MockNozzleClient;
import com.wellerix.cmon.firehose.TestImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataRequest;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.cmon.tstore.leveldb.LDBResourceManager;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.cmon.tstore.leveldb.LDBYarnUsageManager;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.MockEventPublisher;
import com.wellerix.server.web.cmf.CancelWorkResponse;
import com.wellerix.server.web.cmf.work.WorkDaoResponse;
import com.wellerix.server.web.cmf.yarn.components.YarnDao;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.AvroRemoteException;
import org.apache.commons.lang.SystemUtils;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Test functions in YarnDao
 * 
 */
public class YarnDaoTest extends BaseTest {

  /**
   * Static and reassigned by every setupTest, so createTestApplicationManager must only be called
   * after setupTest has run for the current test.
   */
  protected static LDBWorkSummaryStore<YarnApplication, AvroYarnApplication> summaryStore;
  private static LDBWorkDetailsStore<AvroYarnApplicationDetails> detailsStore;
  private static File baseTestDirectory;

  /**
   * Replaced on every createYarnDao call, so these fields always hold the mocks of the most
   * recently built DAO.
   */
  private static DatabaseExecutor mockDbExecutor = null;
  private static ServiceDataProvider mockSdp = null;

  /**
   * Builds a manager over the current per-test summary and details stores, with a mocked
   * time-series store and usage manager; it reads the static store fields, so both must already be
   * assigned.
   */
  private YarnApplicationManager
    createTestApplicationManager() {
    final TimeSeriesStore tsStore = mock(TimeSeriesStore.class);
    return new YarnApplicationManager(
        tsStore,
        summaryStore,
        detailsStore,
        TestImpalaQueryManager.getMockScmProxy(),
        mock(LDBYarnUsageManager.class));
  }

  @BeforeClass
  public static void init() {
    // Assume rather than assert: on other operating systems JUnit reports the tests as skipped
    // instead of failed.
    Assume.assumeTrue(SystemUtils.IS_OS_LINUX);
  }

  @Before
  public void setupTest() throws IOException {
    // Ensures tests start on a clean slate.
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    // The global start time and both forcePartitionManagement calls below use instant 0, so every
    // store is set up from the same fixed time rather than the wall clock.
    LDBPartitionManager.setGlobalStartTime(new Instant(0));
    // A new temp directory per test keeps the stores from reading data written by an earlier test;
    // nothing here deletes it afterwards.
    baseTestDirectory = Files.createTempDir();

    // create the YARN stores
    summaryStore =
      LDBWorkStoreFactory.createYarnWorkSummaryStore(
          baseTestDirectory.getAbsolutePath(),
          YarnCounterDescription.getDefaultCounterDescriptions());
    summaryStore.forcePartitionManagement(new Instant(0));

    detailsStore =
      LDBWorkStoreFactory.createYarnWorkDetailsStore(baseTestDirectory.getAbsolutePath());
    detailsStore.forcePartitionManagement(new Instant(0));

    // Runs against the base class's sdp: four hosts on two racks, cluster cdh4 with hdfs1 and
    // yarn1 on foo and bar, and cluster cdh5 with hdfs2 and yarn2 on baz and quux. Each YARN
    // service is linked to its HDFS through hdfs_service, and testKillApplication depends on the
    // names yarn1 and yarn2 existing.
    TestUtils.interpretCli(sdp, Lists.<String>newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 1.1.1.2 /default",
        "createhost baz baz 1.1.1.3 /rack2",
        "createhost quux quux 1.1.1.4 /rack2",

        "createcluster cdh4 6",
        "createcluster cdh5 5",

        // HDFS in cdh4
        "createservice hdfs1 HDFS cdh4",
        "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
        // master and slave NNs on different hosts.
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",

        // YARN in cdh4
        "createservice yarn1 YARN cdh4",
        "createrole rm1 yarn1 foo RESOURCEMANAGER",
        "createrole jh1 yarn1 foo JOBHISTORY",
        "createrole nm1 yarn1 foo NODEMANAGER",
        "createrole nm2 yarn1 bar NODEMANAGER",
        "createconfig hdfs_service hdfs1 yarn1",
        "createconfig yarn_hadoop_mapreduce_version 1.2.3.4.5-{version} yarn1",

        // HDFS in cdh5
        "createservice hdfs2 HDFS cdh5",
        "createconfig dfs_name_dir_list /foo hdfs2 NAMENODE",
        // master and slave NNs on different hosts.
        "createrole nn2 hdfs2 baz NAMENODE",
        "createrole sbn2 hdfs2 quux NAMENODE",
        "createrole dn2 hdfs2 quux DATANODE",

        // YARN in cdh5
        "createservice yarn2 YARN cdh5",
        "createrole rm2 yarn2 baz RESOURCEMANAGER",
        "createrole jh2 yarn2 baz JOBHISTORY",
        "createrole nm3 yarn2 baz NODEMANAGER",
        "createrole nm4 yarn2 quux NODEMANAGER",
        "createconfig hdfs_service hdfs2 yarn2"
    ));
  }

  @After
  public void tearDown() {
    // Clears the database after each test, so the next setupTest's CLI script starts from an empty
    // model.
    cleanDatabase();
  }

  /**
   * Static and public so other tests can build the same DAO. The anonymous nozzle answers
   * getYarnFilterMetadata with appManager.getMetadata(), which lets getFilterMetadata reflect that
   * manager's attributes. The locator stub matches only the exact arguments NOZZLE_WITH_YARN_DATA
   * and true; any other call returns Mockito's default null.
   */
  public static YarnDao createYarnDao(final YarnApplicationManager appManager)
    throws Exception
  {
    NozzleIPC nozzle = new MockNozzleClient(0L) {
      @Override
      public GetFilterMetadataResponse
        getYarnFilterMetadata(GetFilterMetadataRequest request)
        throws AvroRemoteException {
        return appManager.getMetadata();
      }
    };
    MgmtServiceLocator mgmtServiceLocator = mock(MgmtServiceLocator.class);
    Mockito.when(mgmtServiceLocator.getNozzleIPC(YarnDao.NOZZLE_WITH_YARN_DATA,
        true)).thenReturn(nozzle);

    mockDbExecutor = mock(DatabaseExecutor.class);
    mockSdp = mock(ServiceDataProvider.class);

    // Every read-only task run through this executor returns WorkListSetting.ALL, whatever the
    // task is.
    doReturn(MonitoringParams.WorkListSetting.ALL)
        .when(mockDbExecutor).execReadonlyTask(any(DatabaseTask.class));

    // Receives mockSdp rather than the CLI-populated sdp, so this DAO does not see the hosts and
    // services created in setupTest.
    return new YarnDao(
        mockSdp,
        mgmtServiceLocator,
        mockDbExecutor,
        mock(EventPublishClientFactory.class),
        SupportedLocale.ENGLISH, currentUserMgr);
  }


  /**
   * Replaces the publish client factory with one whose getPublishAPI returns a new
   * MockEventPublisher on each call, so the events that kill operations publish go to that mock.
   */
  private static class TestYarnDao extends YarnDao {
    public TestYarnDao(
        ServiceDataProvider serviceDataProvider,
        MgmtServiceLocator mgmtServiceLocator,
        DatabaseExecutor databaseExecutor,
        CurrentUserManager currentUserMgr) {
      super(serviceDataProvider,
          mgmtServiceLocator,
          databaseExecutor,
          new EventPublishClientFactory() {
            @Override
            public EventStorePublishAPI getPublishAPI() {
              return new MockEventPublisher();
            }
          },
          SupportedLocale.ENGLISH,
        currentUserMgr);
    }
  }
  /**
   * Test killApplication and verify that the audit was recorded.
   *
   * Also verifies that the rest method invokes the appropriate YarnClient API
   * method.
   */
  @Test
  public void
    testKillApplication() throws Exception {

    final YarnApplicationManager manager = createTestApplicationManager();
    // A real executor over the test emf is used here, so audit rows that killApplication writes
    // are visible to getNumAudits.
    DatabaseExecutor dbExecutor = new DatabaseExecutor(emf);

    NozzleIPC nozzle = new MockNozzleClient(0L) {};

    AvroYarnApplicationDetails detailsCdh4 = createMockDetails(
        "application_12345678", "yarn1");
    AvroYarnApplicationDetails detailsCdh5 = createMockDetails(
        "application_23456789", "yarn2");
    // Registers one running application per YARN service: application_12345678 under yarn1 and
    // application_23456789 under yarn2.
    manager.updateExecutingApplications("yarn1",
        Arrays.asList(detailsCdh4), false);
    manager.updateExecutingApplications("yarn2",
        Arrays.asList(detailsCdh5), false);

    MgmtServiceLocator locator = mock(MgmtServiceLocator.class);
    Mockito.when(locator.getNozzleIPC(YarnDao.NOZZLE_WITH_YARN_DATA, true))
        .thenReturn(nozzle);

    // Built over the CLI-populated sdp, so the service names yarn1 and yarn2 can be resolved.
    YarnDao dao = new TestYarnDao(sdp, locator, dbExecutor, currentUserMgr);

    YarnClient client = mock(YarnClient.class);
    final List<String> appIdsCalledWith = Lists.newArrayList();
    // The mocked client records each application id it is asked to kill instead of contacting
    // YARN, so the test can see exactly which ids reached it.
    doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        String appId = (String) invocation.getArguments()[0];
        appIdsCalledWith.add(appId);
        return null;
      }
    }).when(client).killApplication(Matchers.anyString());

    // Baseline for the audit count, which is compared after each kill attempt.
    int initialAuditCount = getNumAudits();
    // The mocked context must be undone in the finally block, or later tests would still see it.
    CdhContext context = AbstractCdhContextTest.mockContext();
    try {
      CdhHadoopObjectFactory factory = Mockito.mock(CdhHadoopObjectFactory.class);
      Mockito.when(context.getHadoopFactory()).thenReturn(factory);
      // Any configuration map yields the same client, so kills on both yarn1 and yarn2 land on
      // this one mock.
      Mockito.when(factory.createYarnClient(Matchers.<ImmutableMap>anyObject()))
          .thenReturn(client);

      // An id paired with the wrong service name must produce an error, add no audit row and never
      // reach the client, which is checked after both mismatched calls.
      CancelWorkResponse response = dao.killApplication("application_12345678", "not_right_service_name");
      assertTrue(response.hasErrorsOrWarnings());
      assertEquals(initialAuditCount, getNumAudits());

      response = dao.killApplication("application_23456789", "not_right_service_name");
      assertTrue(response.hasErrorsOrWarnings());
      assertEquals(initialAuditCount, getNumAudits());

      assertEquals(0, appIdsCalledWith.size());

      // The matching id and service pair succeeds with exactly one new audit row and exactly one
      // client call, carrying that id.
      response = dao.killApplication("application_12345678", "yarn1");
      assertFalse(response.hasErrorsOrWarnings());
      assertEquals(initialAuditCount + 1, getNumAudits());

      assertEquals(1, appIdsCalledWith.size());
      assertEquals("application_12345678", appIdsCalledWith.get(0));

      // Clearing the list makes the next size check count only the yarn2 call.
      appIdsCalledWith.clear();

      response = dao.killApplication("application_23456789", "yarn2");
      assertFalse(response.hasErrorsOrWarnings());
      // The audit count is cumulative, so after two successful kills it is the baseline plus 2.
      assertEquals(initialAuditCount + 2, getNumAudits());
      assertEquals(1, appIdsCalledWith.size());
      assertEquals("application_23456789", appIdsCalledWith.get(0));
    } finally {
      AbstractCdhContextTest.unmockContext();
    }
  }

  /**
   * Get the number of audit records recorded.
   */
  private int getNumAudits() {
    // Counts audits inside a rollback read-only transaction; the finally block closes the manager
    // even if the query throws.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      return cmfEM.findAllAudits().size();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Create a mock details object to be added to the YarnApplicationManager
   * state.
   *
   * @param appId the YARN application ID
   * @param serviceName the YARN service name
   * @return the details object
   */
  private AvroYarnApplicationDetails createMockDetails(String appId, String serviceName) {
    // Only the id, the service name and the RUNNING state are stubbed; every other getter returns
    // Mockito's defaults.
    AvroYarnApplication application = mock(AvroYarnApplication.class);
    Mockito.when(application.getId()).thenReturn(appId);
    Mockito.when(application.getServiceName()).thenReturn(serviceName);
    Mockito.when(application.getRmAppState()).thenReturn("RUNNING");

    AvroYarnApplicationDetails details = mock(AvroYarnApplicationDetails.class);
    Mockito.when(details.getApplication()).thenReturn(application);
    return details;
  }

  /**
   * Verifies that the proper set of results get returned for query 'the
   * perfect beast'.
   */
  @Test
  public void testThePerfectBeast() throws Exception {

    final YarnApplicationManager appManager = createTestApplicationManager();
    final YarnDao dao = createYarnDao(appManager);
    // The query runs from time 0 to now for service yarn-1; the test expects 500 executing items
    // with no warnings or errors.
    WorkDaoResponse<YarnApplication> queryResponse =
        dao.findExecutingWorkItems("select the perfect beast", 0, new Instant()
            .getMillis(), 0, 1000, I18n.getLocale().toString(), null, "yarn-1");
    assertEquals(500, queryResponse.getItems().size());
    assertEquals(0, queryResponse.getWarnings().size());
    assertEquals(0, queryResponse.getErrors().size());

    // The completed-work query takes two more arguments, an empty list and null, and is expected
    // to return 125 items.
    queryResponse =
      dao.findCompletedWorkItems("select the perfect beast", 0, new Instant()
          .getMillis(), 0, 1000, I18n.getLocale().toString(), null, "yarn-1",
          ImmutableList.of(), null);
    assertEquals(125, queryResponse.getItems().size());
    assertEquals(0, queryResponse.getWarnings().size());
    assertEquals(0, queryResponse.getErrors().size());

    // Continuation info and histograms are checked only on the completed-work response.
    assertNotNull(queryResponse.getEncodedContinuationInfo());
    assertNotNull(queryResponse.getHistograms());
    assertTrue(queryResponse.getHistograms().getHistograms().size() > 4);

    AvroHistogram firstHistogram =
      queryResponse.getHistograms().getHistograms().get(0);
    // The first histogram must have 11 bins and the one at index 3 must have 12, so index 11 below
    // is its last bin.
    assertEquals(11, firstHistogram.getBins().size());

    AvroHistogram numericHistogram =
      queryResponse.getHistograms().getHistograms().get(3);
    assertEquals(12, numericHistogram.getBins().size());

    // Non-null start and end for first bin
    assertNotNull(
        numericHistogram.getBins().get(0).getStartPointInclusive());
    // Both bounds of the first and last numeric bins must be set.
    assertNotNull(
        numericHistogram.getBins().get(0).getEndPointExclusive());

    // Non-null start and end for last "bin"
    assertNotNull(
        numericHistogram.getBins().get(11).getStartPointInclusive());
    assertNotNull(
        numericHistogram.getBins().get(11).getEndPointExclusive());
  }

  @Test
  public void testYarnApplicationMetadata() throws Exception {
    final YarnApplicationManager appManager = createTestApplicationManager();
    // The DAO's nozzle override routes the metadata request to appManager.getMetadata().
    final YarnDao dao = createYarnDao(appManager);

    ImmutableList<AvroFilterMetadata> filterMetadata =
        dao.getFilterMetadata(I18n.getLocale().toString());

    boolean found = false;
    for (AvroFilterMetadata metadata : filterMetadata) {
      // application_duration must carry this exact English description and the MILLISECONDS filter
      // type; found makes the test fail if the attribute is missing entirely.
      if (metadata.getName().equals("application_duration")) {
        assertEquals(
            "How long YARN took to execute this application. Called " +
                "'application_duration' in searches.",
            metadata.getDescription());
        assertEquals(AvroFilterType.MILLISECONDS,
            metadata.getFilterType());
        found = true;
      }

      // The "new_*" attempt attributes keep an upper-case "NEW" in their
      // display names.
      if (metadata.getName().equals("new_map_attempts")
          || metadata.getName().equals("new_reduce_attempts")
          || metadata.getName().equals("new_tasks_attempts")) {
        // For each attribute, normalizeTitle must leave its display name unchanged, except for the
        // three new_* attempt names, where the expected value is the display name with NEW
        // replaced by New.
        assertEquals(MetricSchemaResourceTest.normalizeTitle(metadata.getDisplayName()),
                     metadata.getDisplayName().replace("NEW", "New"));
      } else {
        assertEquals(MetricSchemaResourceTest.normalizeTitle(metadata.getDisplayName()),
                     metadata.getDisplayName());
      }
    }
    assertTrue(found);
  }
}
