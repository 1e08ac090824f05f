/*
 * Tests that the event redirect controller turns a stored event into the right redirect URL for
 * each event category and code. Class setup builds one controller whose service locator is a
 * Mockito mock; its query proxy answers every query with whatever MOCK_RESULTS holds at call time.
 * Each test stages one event through getEventURL, calls handleAlertsRedirect and compares the
 * RedirectView URL with an expected string. Setup also persists a cluster, host, services, role,
 * user and command, makes config changes that create revisions, and caches their database ids and
 * revision ids in static fields. Tests build their expected URLs from these fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class EventRedirectControllerTest extends BaseTest {
  private static final String HOST = "mytesthost";
  private static final String HDFS_SERVICE_NAME = "myhdfsservicename";
  /**
   * Name of the persisted DATANODE role; tests put it in the ROLE attribute to reach that role's
   * pages.
   */
  private static String ROLE_NAME = "myrolename";
  private static final String MR_SERVICE_NAME = "mymrservicename";
  /**
   * Id passed to handleAlertsRedirect. The mocked proxy ignores the query, so any id returns the
   * staged result. The HBase canary results test expects this id at the end of its URL.
   */
  private static final String FAKE_EVENT_ID = "foo";

  /**
   * One controller shared by every test, created in class setup. Despite the name, it is a real
   * controller; only its service locator is mocked.
   */
  private static EventRedirectController MOCK_CONTROLLER = null;

  /**
   * Result the mocked query proxy returns. It must be set through setupMockResult before
   * handleAlertsRedirect runs, or the proxy returns the previous test's result, or null before any
   * test has set it.
   */
  private static EventStoreQueryAPI.QueryResult MOCK_RESULTS = null;

  /**
   * Database ids filled at the end of class setup from the controller's own finders. Each stays
   * null if its lookup returns null, and expected URLs would then contain the text "null".
   */
  private static Long HOST_ID = null;
  private static Long MR_SERVICE_ID = null;
  private static Long HDFS_SERVICE_ID = null;
  private static Long ROLE_ID = null;

  private static final String USER_PASSWORD_HASH = "a1b2c3";

  /**
   * Id of the persisted test command; the command event test expects it in the details URL.
   */
  private static Long COMMAND_ID = null;

  /**
   * Current revision ids of the HDFS service and the hosts config container, stored as strings
   * because events carry them as REVISION attribute text.
   */
  private static String SERVICE_REVISION = null;
  private static String HOST_REVISION = null;
  /**
   * Port written into the host heartbeat's agent URL before each test and expected back in the
   * HBase log-context URL.
   */
  private static final int PORT = 54321;

  /**
   * Replaces the staged result with one that holds only this event, so each call overwrites
   * whatever an earlier test staged.
   */
  private void setupMockResult(Event event) {
    MOCK_RESULTS = new EventStoreQueryAPI.QueryResult(
        1,
        Arrays.asList(event));
  }

  /**
   * Static accessor so the anonymous Answer can read MOCK_RESULTS when it is invoked rather than
   * when it is stubbed.
   */
  static EventStoreQueryAPI.QueryResult mockResult() {
    return MOCK_RESULTS;
  }

  @BeforeClass
  public static void setupEventRedirectControllerTests()
      throws MgmtServiceLocatorException, IOException {
    MOCK_CONTROLLER = new EventRedirectController();
    // Wires the controller to the entity manager factory and other providers inherited from the
    // base test.
    MOCK_CONTROLLER.initialize(emf, sdp, cp);

    EventStoreQueryAPI mockProxy = Mockito.mock(EventStoreQueryAPI.class);
    // thenAnswer defers the read to each doQuery call. thenReturn(mockResult()) would fix the
    // value, still null here, at stubbing time, and later staging would have no effect.
    Mockito.when(mockProxy.doQuery(Matchers.<EventQuery>any()))
        .thenAnswer(new Answer<EventStoreQueryAPI.QueryResult>() {
          @Override
          public EventStoreQueryAPI.QueryResult answer(InvocationOnMock invocation) throws Throwable {
      return mockResult();
    }
        });
    MgmtServiceLocator serviceLocator = Mockito.mock(MgmtServiceLocator.class);
    Mockito.when(serviceLocator.getEventStoreQueryProxy()).thenReturn(mockProxy);
    // The controller reaches the event store through this locator, so it sees only the mocked
    // proxy.
    MOCK_CONTROLLER.setServiceLocator(serviceLocator);

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The hosts config container is persisted before the host is linked to it and before the
        // host config below is added.
        DbConfigContainer container = cmfEM.getHostsConfigProvider().getConfigContainer();
        cmfEM.persistConfigContainer(container);
        DbCluster cluster = new DbCluster("Cluster 1",
            CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        cmfEM.persistCluster(cluster);
        // HOST is used as both host id and host name, so lookups by id and by name both find this
        // host.
        DbHost host = new DbHost(HOST, HOST, "1.2.3.4", "/default");
        host.setConfigContainer(container);
        cmfEM.persistHost(host);
        cmfEM.persistHost(host);

        // create services and roles
        DbService hdfsService = new DbService(HDFS_SERVICE_NAME, "HDFS");
        hdfsService.setCluster(cluster);
        // Only the HDFS service is attached to the cluster and gets the role config group and
        // role, so role URLs resolve to HDFS_SERVICE_ID.
        cmfEM.persistService(hdfsService);

        DbService mrService =  new DbService(MR_SERVICE_NAME, "MAPREDUCE");
        cmfEM.persistService(mrService);

        DbUser user = new DbUser("test", USER_PASSWORD_HASH, 1L);
        cmfEM.persistUser(user);

        // Initial host config value. The third transaction changes it to value2 to give the
        // container a revision.
        DbConfig config = new DbConfig(host, "key", "value");
        container.addConfig(config);
        cmfEM.flush();

        DbRoleConfigGroup group = new DbRoleConfigGroup("HDFS", "config_group_name");
        group.setService(hdfsService);
        cmfEM.persistRoleConfigGroup(group);

        DbRole role = new DbRole(ROLE_NAME, "DATANODE");
        role.setService(hdfsService);
        role.setHost(host);
        role.setRoleConfigGroup(group);
        cmfEM.persistRole(role);

        DbCommand command = CommandUtils.createCommand("Test command");
        cmfEM.persistCommand(command);
        // The id is read after persistCommand, which is where the test expects it to be assigned.
        COMMAND_ID = command.getId();
      }
    });

    // generate service revisions
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName(HDFS_SERVICE_NAME);
        // getOnlyElement throws unless the service has exactly one role config group, the one
        // created in the first transaction.
        DbRoleConfigGroup group = Iterables.getOnlyElement(hdfs.getRoleConfigGroups());
        // One service-level config and one group-level config, added in their own transaction so
        // the service gets a revision after its creation.
        hdfs.addConfig(new DbConfig(hdfs, "k1", "v1"));
        hdfs.addConfig(new DbConfig(hdfs, group, "k2", "v2"));
      }
    });

    // generate host revisions
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The host is looked up by id here and by name in before; both work because id and name
        // are the same string.
        DbHost host = cmfEM.findHostByHostId(HOST);
        DbConfigContainer container = cmfEM.getHostsConfigProvider().getConfigContainer();
        DbConfig config = container.getConfigContainerConfig(host, "key");
        // Changing the existing value from value to value2 creates the host config revision read
        // below as HOST_REVISION.
        config.setValue("value2");
      }
    });

    // This transaction only reads. The ids are copied into static strings before it ends, so the
    // rollback discards nothing the tests need.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName(HDFS_SERVICE_NAME);
        DbConfigContainer container = cmfEM.getHostsConfigProvider().getConfigContainer();
        DbRevisionDao dao = cmfEM.getRevisionDao();
        // Revision ids are read after all committing transactions, so they reflect the last
        // changes made above.
        SERVICE_REVISION = dao.getCurrentRevision(hdfs).getRev().getId().toString();
        HOST_REVISION = dao.getCurrentRevision(container).getRev().getId().toString();
      }
    });

    // get ids
    DbHost host = MOCK_CONTROLLER.findHostByHostID(HOST);
    if (host != null) {
      HOST_ID = host.getId();
    }

    DbService service = MOCK_CONTROLLER.findServiceByName(HDFS_SERVICE_NAME);
    if (service != null) {
      HDFS_SERVICE_ID =  service.getId();
    }

    service = MOCK_CONTROLLER.findServiceByName(MR_SERVICE_NAME);
    if (service != null) {
      MR_SERVICE_ID = service.getId();
    }

    DbRole role = MOCK_CONTROLLER.findRoleByName(ROLE_NAME);
    if (role != null) {
      ROLE_ID = role.getId();
    }
  }

  /**
   * Runs before each test. It attaches a heartbeat to the test host so the controller can take the
   * agent port from it when building log-context URLs.
   */
  @Before
  public void before() {
    // Takes an entity manager and a host name, finds the host by name and gives it a heartbeat
    // whose status holds an agent URL.
    BiConsumer<CmfEntityManager, String> setHb =
        (final CmfEntityManager em, final String h) -> {
          final DbHost host = em.findHostByHostName(h);
          HostStatus status = new HostStatus();
          // With PORT 54321 the agent URL is foobar:54321/; the HBase compaction test expects
          // port=54321.
          status.setAgentUrl("foobar:" + PORT + "/");
          DbHostHeartbeat heartbeat = new DbHostHeartbeat();
          heartbeat.setHostStatus(status);
          host.setHeartbeat(heartbeat);
        };

    // bummer we can't pass em into our test
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        setHb.accept(em, HOST);
      }
    });
  }

  /**
   * Helper method that returns the redirect URL generated for the given event.
   */
  private String getEventURL(Event event) {
    // Staging must come first, because handleAlertsRedirect fetches the event through the mocked
    // proxy. The cast fails with ClassCastException if the controller returns any other view type.
    setupMockResult(event);
    ModelAndView answer = MOCK_CONTROLLER.handleAlertsRedirect(FAKE_EVENT_ID);
    RedirectView view = (RedirectView)answer.getView();
    return view.getUrl();
  }

  /**
   * Helper method that runs given event test data and checks result against given url.
   */
  private void runTest(final Event event, final String expectedRedirect) {
    Assert.assertEquals ("Invalid URL redirect generated",
        expectedRedirect,
        getEventURL(event));
  }

  // Default
  @Test
  public void testDefaultView() {
    // Events with no category context land on the services status page, with a one-hour window
    // ending at the event time: 3600000 ms back from 123456789 gives startTime=119856789, and
    // endTime and markerTime are both 123456789.
    runTest(new SimpleEvent("An event without context", new Date(123456789)),
        "/cmf/services/status?startTime=" + (123456789 - 3600000) + "&endTime=123456789&markerTime=123456789");
  }

  @Test
  public void testGenericAuditEvent() {
    // An audit event with no service, role, host, command or event code falls back to the same
    // status page and window as the default case.
    runTest(new SimpleEvent("User 'foo' did 'blah'", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.name())
            .build()),
        "/cmf/services/status?startTime=" + (123456789 - 3600000) + "&endTime=123456789&markerTime=123456789");
  }

  @Test
  public void testServiceHealthEvent() {
    // Every code in SERVICE_CODES, paired with the MR service name, must lead to that service's
    // status page, addressed by its database id.
    for (EventCode event : EventRedirectController.SERVICE_CODES) {
      runTest(new SimpleEvent("Service became good or bad or unknown or whatever",
          new Date(123456789),
          new EventAttributeMapBuilder()
              .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
              .put(EventAttribute.EVENTCODE, event.name())
              .put(EventAttribute.SERVICE, MR_SERVICE_NAME)
              .build()),
          "/cmf/services/" + MR_SERVICE_ID + "/status" +
              "?startTime=" + (123456789 - 3600000) + "&endTime=123456789&markerTime=123456789");
    }
  }

  @Test
  public void testServiceHealthEventWithNameservice() {
    // The NAMESERVICE attribute is appended as a key parameter after markerTime; the rest of the
    // URL matches the plain service case.
    for (EventCode event : EventRedirectController.SERVICE_CODES) {
      runTest(new SimpleEvent("Service became good or bad or unknown or whatever",
          new Date(123456789),
          new EventAttributeMapBuilder()
              .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
              .put(EventAttribute.EVENTCODE, event.name())
              .put(EventAttribute.SERVICE, MR_SERVICE_NAME)
              .put(EventAttribute.NAMESERVICE, "mynameservice")
              .build()),
          "/cmf/services/" + MR_SERVICE_ID + "/status" +
              "?startTime=" + (123456789 - 3600000) + "&endTime=123456789" +
              "&markerTime=123456789&key=mynameservice");
    }
  }

  @Test
  public void testRoleHealthEvent() {
    // Role health codes resolve the role by name and build a path from its service id, HDFS here,
    // and the role id.
    for (EventCode event : EventRedirectController.ROLE_CODES) {
      runTest(new SimpleEvent("Role became good or bad or unknown or whatever",
                              new Date(123456789),
                              new EventAttributeMapBuilder()
                                .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
                                .put(EventAttribute.EVENTCODE, event.name())
                                .put(EventAttribute.ROLE, ROLE_NAME)
                                .build()),
              "/cmf/services/" + HDFS_SERVICE_ID + "/instances/" + ROLE_ID + "/status" +
                  "?startTime=" + (123456789-3600000) + "&endTime=123456789&markerTime=123456789");
    }
  }

  @Test
  public void testHostHealthEvent() {
    // Host health codes resolve the host and expect its numeric database id in the path, not the
    // host id string put in HOST_IDS.
    for (EventCode event : EventRedirectController.HOST_CODES) {
      runTest(new SimpleEvent("Host became good or bad or unknown or whatever",
                              new Date(123456789),
                              new EventAttributeMapBuilder()
                                .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
                                .put(EventAttribute.EVENTCODE, event.name())
                                .put(EventAttribute.HOSTS, HOST)
                                .put(EventAttribute.HOST_IDS, HOST)
                                .build()),
              "/cmf/hardware/hosts/" + HOST_ID + "/status" +
                  "?startTime=" + (123456789 - 3600000) + "&endTime=123456789&markerTime=123456789");
    }
  }

  @Test
  public void testLogEvent() {
    // The log search query is the event message wrapped in \Q and \E and URL-encoded: %5C is a
    // backslash, %3A a colon, and + a space. The window is five minutes either side of the event:
    // 123156789 to 123756789.
    runTest(new SimpleEvent("IndexOutOfBoundsException: -1", new Date(123456789),
                            new EventAttributeMapBuilder()
                              .put(EventAttribute.CATEGORY, EventCategory.LOG_MESSAGE.name())
                              .put(EventAttribute.HOSTS, "localhost")
                              .put(EventAttribute.LOG_LEVEL, "WARN")
                              .put(EventAttribute.ROLE_TYPE, "TASKTRACKER")
                              .put(EventAttribute.SERVICE, "mapreduce1")
                              .build()),
            new StringBuilder()
            .append("/cmf/process/all/logs/search")
            .append("?query=%5CQIndexOutOfBoundsException%3A+-1%5CE")
            .append("&hostNames=localhost")
            .append("&logLevel=WARN")
            .append("&roleTypes=TASKTRACKER")
            .append("&serviceNames=mapreduce1")
            .append("&startTime=")
            .append(Long.toString(123456789 - 300000))
            .append("&endTime=")
            .append(Long.toString(123456789 + 300000))
            .append("&searchOnLoad=true")
            .toString());
  }

  @Test
  public void testCommandEvent() {
    // A COMMAND_ID attribute leads to the command details page without time parameters, even
    // though the category is AUDIT_EVENT.
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.name())
            .put(EventAttribute.COMMAND_ID, Long.toString(COMMAND_ID))
            .build()),
        "/cmf/command/" + COMMAND_ID + "/details");
  }

  @Test
  public void testRoleAuditEvent() {
    // Role audit events go to the role history page. Its time window and currentMode=false are in
    // the fragment after #, not in the query string.
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.name())
            .put(EventAttribute.ROLE, ROLE_NAME)
            .build()),
        "/cmf/services/" + HDFS_SERVICE_ID +
            "/instances/" + ROLE_ID + "/history" +
            "#startTime=" + (123456789 - 3600000) +
            "&endTime=123456789&markerTime=123456789&currentMode=false");
  }

  @Test
  public void testServiceAuditEvent() {
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.name())
            .put(EventAttribute.SERVICE, HDFS_SERVICE_NAME)
            .build()),
        "/cmf/services/" + HDFS_SERVICE_ID +
            "/history" +
            "#startTime=" + (123456789 - 3600000) +
            "&endTime=123456789&markerTime=123456789&currentMode=false");
  }

  @Test
  public void testServiceConfigRevisionEvent() {
    // The ajaxUrl value is the encoded path
    // /cmf/services/{id}/config/revisions/diff?id={revision}, where %2F is a slash, %3F a question
    // mark and %3D an equals sign. Long.parseLong throws if SERVICE_REVISION was not set.
    String expectedServiceConfigRevisionDiffUrl =
        "/cmf/services/" + HDFS_SERVICE_ID + "/config/revisions?ajaxUrl=" +
            "%2Fcmf%2Fservices%2F" + HDFS_SERVICE_ID + "%2Fconfig%2Frevisions%2Fdiff" +
                "%3Fid%3D" + Long.parseLong(SERVICE_REVISION);
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.name())
            .put(EventAttribute.EVENTCODE, EventCode.EV_REVISION_CREATED.name())
            .put(EventAttribute.SERVICE, HDFS_SERVICE_NAME)
            .put(EventAttribute.REVISION, SERVICE_REVISION)
            .build()),
        expectedServiceConfigRevisionDiffUrl);
  }

  @Test
  public void testUserAuditEvent() {
    // A user-created event goes straight to the users page without time parameters.
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.name())
            .put(EventAttribute.EVENTCODE, EventCode.EV_USER_CREATED.name())
            .build()),
        "/cmf/users");
  }

  @Test
  public void testHostConfigRevisionEvent() {
    // With EV_REVISION_CREATED and no SERVICE attribute, the revision is treated as a hosts config
    // revision, and the diff URL has no host id in its path.
    String expectedHostConfigRevisionDiffUrl =
        "/cmf/hardware/hosts/config/revisions?ajaxUrl=" +
            "%2Fcmf%2Fhardware%2Fhosts%2Fconfig%2Frevisions%2Fdiff%3Fid%3D" + Long.parseLong(HOST_REVISION);
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.name())
            .put(EventAttribute.EVENTCODE, EventCode.EV_REVISION_CREATED.name())
            .put(EventAttribute.REVISION, HOST_REVISION)
            .build()),
        expectedHostConfigRevisionDiffUrl);
  }

  @Test
  public void testHostAuditEvent() {
    // Host audit events go to the host history page, using the same fragment window as role and
    // service history.
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.name())
            .put(EventAttribute.HOSTS, HOST)
            .put(EventAttribute.HOST_IDS, HOST)
            .build()),
        "/cmf/hardware/hosts/" + HOST_ID + "/history" +
            "#startTime=" + (123456789 - 3600000) +
            "&endTime=123456789&markerTime=123456789&currentMode=false");
  }

  @Test
  public void testHealthCheckNonexistentService() {
    // An unknown service name gives an error redirect. The display name is the error argument when
    // present; the second case shows the raw service name used when no display name is set.
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
            .put(EventAttribute.EVENTCODE, EventCode.EV_SERVICE_HEALTH_CHECK_GOOD.name())
            .put(EventAttribute.SERVICE, "gobbledygook")
            .put(EventAttribute.SERVICE_DISPLAY_NAME, "gobbledygook2")
            .build()),
        "/cmf/services/status?redirectErrorKey=message.serviceNotFound&redirectErrorArg=gobbledygook2");
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
            .put(EventAttribute.EVENTCODE, EventCode.EV_SERVICE_HEALTH_CHECK_GOOD.name())
            .put(EventAttribute.SERVICE, "gobbledygook")
            .build()),
        "/cmf/services/status?redirectErrorKey=message.serviceNotFound&redirectErrorArg=gobbledygook");
  }

  @Test
  public void testHealthCheckNonexistentRole() {
    // Same rule for roles: ROLE_DISPLAY_NAME wins over ROLE as the error argument, and ROLE is
    // used when no display name is present.
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
            .put(EventAttribute.EVENTCODE, EventCode.EV_ROLE_HEALTH_CHECK_GOOD.name())
            .put(EventAttribute.ROLE, "gobbledygook")
            .put(EventAttribute.ROLE_DISPLAY_NAME, "gobbledygook2")
            .build()),
        "/cmf/services/status?redirectErrorKey=message.roleNotFound&redirectErrorArg=gobbledygook2");
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
            .put(EventAttribute.EVENTCODE, EventCode.EV_ROLE_HEALTH_CHECK_GOOD.name())
            .put(EventAttribute.ROLE, "gobbledygook")
            .build()),
        "/cmf/services/status?redirectErrorKey=message.roleNotFound&redirectErrorArg=gobbledygook");
  }

  @Test
  public void testHealthCheckNonexistentHost() {
    // For an unknown host the error argument is the HOST_IDS value, gobbledygook2, not the HOSTS
    // value.
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
            .put(EventAttribute.EVENTCODE, EventCode.EV_HOST_HEALTH_CHECK_GOOD.name())
            .put(EventAttribute.HOSTS, "gobbledygook")
            .put(EventAttribute.HOST_IDS, "gobbledygook2")
            .build()),
        "/cmf/services/status?redirectErrorKey=message.hostNotFound&redirectErrorArg=gobbledygook2");
  }

  @Test
  public void testHBaseRegionHealthCanaryResultsEvent() {
    // Canary results link to a results page named by the requested event id, foo, not by any event
    // attribute.
    runTest(new SimpleEvent("Test content", new Date(123456789),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.HBASE.name())
            .put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS.name())
            .put(EventAttribute.HOSTS, HOST)
            .build()),
        "/cmf/hbaseRegionHealthResults/foo");
  }

  // Check for handlers for all event categories
  @Test
  public void testEventCategoryCoverage() {
    // Every EventCategory value must have an entry in the controller's handlers map. Missing ones
    // are collected so a failure lists all of them at once.
    List<EventCategory> failed = Lists.newArrayList();
    for (EventCategory category : EventCategory.values()) {
      EventRedirectController.EventCategoryHandler handler = MOCK_CONTROLLER.handlers.get(category);
      if (handler == null) {
        failed.add(category);
      }
    }
    Assert.assertEquals("Catgories not handled: " + failed, 0, failed.size());
  }

  @Test
  public void testSystemEventRedirect() {
    // System events always go to the parcel status page. The URL has no time part, so the current
    // time as event date cannot affect the result.
    Event event =
        new SimpleEvent("Test",
                        new Date(System.currentTimeMillis()),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.SYSTEM.name())
            .build());
    runTest(event, "/cmf/parcel/status");
  }

  @Test
  public void testHBaseEventRedirect() {
    // The compaction event names only the role. The controller must find its service, role type
    // and host, and the port from the heartbeat set in before. The path
    // /var/log/hadoop-hdfs/hadoop-cmf-{service}-DATANODE-{host}.log.out is URL-encoded, and the
    // raw event time 12345 is the timestamp.
    final long timestamp = 12345L;
    Event event =
        new SimpleEvent("Test event", new Date(timestamp),
            new EventAttributeMapBuilder()
                .put(EventAttribute.CATEGORY, EventCategory.HBASE.name())
                .put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_COMPACTION_REGION_STARTED.name())
                .put(EventAttribute.ROLE, ROLE_NAME)
                .build());
    runTest(event,
        new StringBuilder()
            .append("/cmf/process/all/logs/context?path=")
            .append("%2Fvar%2Flog%2Fhadoop-hdfs%2Fhadoop-cmf-")
            .append(HDFS_SERVICE_NAME)
            .append("-")
            .append("DATANODE")
            .append("-")
            .append(HOST)
            .append(".log.out&roleId=")
            .append(ROLE_ID)
            .append("&host=")
            .append(HOST)
            .append("&port=")
            .append(PORT)
            .append("&timestamp=")
            .append(timestamp).toString());
  }

  @Test
  public void testHbckEventRedirect() {
    // hbck report events lead to a status page error saying hbck was removed, with no time
    // parameters.
    Event event =
        new SimpleEvent("Test event", new Date(System.currentTimeMillis()),
            new EventAttributeMapBuilder()
                .put(EventAttribute.CATEGORY, EventCategory.HBASE.name())
                .put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_HBCK_REPORT.name())
                .build());
    runTest(event,
        "/cmf/services/status?redirectErrorKey=message.hbckRemoved");
  }

  @Test
  public void testHbckSlowRunEventRedirect() {
    // A slow hbck run gets the same removed-hbck redirect; its service and duration attributes do
    // not change the URL.
    final long durationMs = 10L;
    final Date eventDate = new Date(durationMs);
    Event event =
        new SimpleEvent("Test event", eventDate,
            new EventAttributeMapBuilder()
                .put(EventAttribute.CATEGORY, EventCategory.HBASE.name())
                .put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_HBCK_SLOW_RUN.name())
                .put(EventAttribute.SERVICE, HDFS_SERVICE_NAME)
                .put(EventAttribute.DURATION_MS, Long.toString(durationMs))
                .build());
    runTest(event,
        "/cmf/services/status?redirectErrorKey=message.hbckRemoved");
  }

  @Test
  public void testHBaseSlowRunEventRedirect() {
    // For a canary slow run the window spans the run: startTime is the event time minus the
    // duration, 10 - 10 = 0, and endTime is 10. The loop covers a single code.
    final long durationMs = 10L;
    final Date eventDate = new Date(durationMs);
    for (EventCode event : new EventCode[] { EventCode.EV_HBASE_REGION_HEALTH_CANARY_SLOW_RUN }) {
      Event evt = new SimpleEvent("Test event", eventDate,
          new EventAttributeMapBuilder()
              .put(EventAttribute.CATEGORY, EventCategory.HBASE.name())
              .put(EventAttribute.EVENTCODE, event.name())
              .put(EventAttribute.SERVICE, HDFS_SERVICE_NAME)
              .put(EventAttribute.DURATION_MS, Long.toString(durationMs))
              .build());
      runTest(evt, "/cmf/services/" + HDFS_SERVICE_ID +
          "/status?startTime=" + (eventDate.getTime() - durationMs) +
          "&endTime=" + eventDate.getTime() + "&currentMode=false");
    }
  }
}
