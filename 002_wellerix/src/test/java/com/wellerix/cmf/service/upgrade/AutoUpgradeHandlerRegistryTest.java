/*
 * Exercises the auto-upgrade handler registry against a real database: how handlers sort by
 * registered version, how they group into a version-keyed map, and which of them
 * performAutoUpgrades runs for a given persisted version. Each upgrade test first stores a
 * starting version and builds the map with buildHandlersMap from handlers given in reverse or
 * shuffled order. It then runs the pass and inspects three results: the shared order list that
 * each test handler appends itself to, the version left in the database, and the diagnostics
 * events written. Setup resets the version table to one row at the latest version and captures the
 * CM GUID that the diagnostics checks compare against.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.CmDataUpgradeDiagnosticsEventDetails;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DiagnosticsUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbDiagnosticsEventDao;
import com.wellerix.cmf.persist.DbVersionDao;
import com.wellerix.cmf.persist.DbVersionDaoTest.TestDbVersionDao;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.AbstractBaseTest.RunnableWithCmfEM;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.ClusterUsage;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AutoUpgradeHandlerRegistryTest extends BaseTest {

  /**
   * Version the setup writes, the version a completed upgrade pass is expected to leave persisted,
   * and the "to" version in every expected diagnostics event.
   */
  private static final String LATEST_VERSION = VersionData.getVersion();
  /**
   * Thrown by Handler6Throws and compared with both the caught exception message and the failure
   * diagnostics message, so all three stay in step.
   */
  private static final String ERROR_MSG = "Handler 6 upgrade exception test";

  // the CM guid at the time of before tests, for use in diagnostics tests
  private static String CM_GUID = null;

  @Before
  public void populateCmVersion() {
    // Runs in a committed transaction so that later transactions in each test read the single
    // version row it leaves.
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        TestDbVersionDao versionDao =
          new TestDbVersionDao(cmfEM.getVersionDao());
        // For setups where there isn't built in support for schema versions we
        // create the schema versions in the database ourselves.
        if (!DbType.getDatabaseType(emf).getDbHandler()
            .supportsSchemaVersions()) {
          // Without this table, the delete and insert below would have nothing to act on; cleanup
          // drops it again under the same condition.
          versionDao.createTable();
        }
        // Clearing first means exactly one row exists after the insert, which the count assertion
        // checks and which Handler5DeleteVersion later expects when it deletes.
        versionDao.deleteAllRows();
        versionDao.insertOneRowLatestVersion();
        assertEquals(LATEST_VERSION, versionDao.getVersion());
        assertEquals(1L, versionDao.countRows());

        // Kept in a static field because the anonymous class cannot assign a local; the
        // diagnostics checks compare each event's GUID to it.
        CM_GUID = scmDbValueStore.getCMGUID();
      }
    });
  }

  @After
  public void cleanup() {
    // Restore the license state and node limit that tests may have changed
    mockLicenseDataProvider.setState(LicenseData.State.LICENSED);
    // Undoes testAutoUpgradeBlockedByNodeLimit, which sets the state to UNLICENSED and the limit
    // to -1; otherwise later tests could be refused by the license check.
    LicenseData.setC6FreeNodeLimit(Integer.MAX_VALUE);
    // Same condition as in populateCmVersion, so the table is dropped only when the setup created
    // it.
    if (!DbType.getDatabaseType(emf).getDbHandler().supportsSchemaVersions()) {
      runInTransaction(new RunnableWithCmfEM() {
        public void run(CmfEntityManager cmfEM) {
          cmfEM.createNativeQuery("drop table CM_VERSION").executeUpdate();
        }
      });
    }
    cleanDatabase();
  }

  @Test
  public void testOrderAutoUpgradeHandlers() {
    AutoUpgradeHandler handler1 = mockAutoUpgradeHandler("4.5.0.1");
    AutoUpgradeHandler handler2 = mockAutoUpgradeHandler("4.5.1");
    AutoUpgradeHandler handler3 = mockAutoUpgradeHandler("4.6.2");
    AutoUpgradeHandler handler4 = mockAutoUpgradeHandler("5.0.0");

    List<AutoUpgradeHandler> toSort = Lists.newArrayList(handler3, handler1,
        handler4, handler2);
    Collections.sort(toSort, auhr.getVersionComparator());

    assertEquals(handler1, toSort.get(0));
    assertEquals(handler2, toSort.get(1));
    assertEquals(handler3, toSort.get(2));
    assertEquals(handler4, toSort.get(3));
  }

  /**
   * Minimal real handler whose upgrade records itself in a shared list, letting tests assert which
   * handlers ran and in what sequence; subclasses differ only in class name and version string, or
   * override upgrade to add a side effect.
   */
  private static class TestAutoUpgradeHandler implements AutoUpgradeHandler {
    private final VersionString version;
    private final List<Object> order;

    private TestAutoUpgradeHandler(String version, List<Object> order) {
      this.version = VersionString.of(version);
      this.order = order;
    }

    public String getHandlerId() {
      // Uses the canonical name of the runtime subclass, so each Handler class yields its own id.
      return getClass().getCanonicalName();
    }

    @Override
    public VersionString getRegisteredVersion() {
      return version;
    }

    public String getRevisionMessage(CmfEntityManager em) {
      return toString();
    }

    public void upgrade(UpgradeCmfEntityManager em, ServiceDataProvider sdp) {
      // add to order, if we've been given one to add to
      if (null != order) {
        order.add(this);
      }
    }

    @Override
    public String toString() {
      // Includes the subclass name and version so assertion failures on order lists identify each
      // handler.
      return getClass().getName() + " (" + version + ")";
    }
  }

  /**
   * Handler1 to Handler3 share 4.0.0 so tests can check that handlers with equal versions are
   * ordered by class name.
   */
  private static class Handler1 extends TestAutoUpgradeHandler {
    Handler1(List<Object> order) {
      super("4.0.0", order);
    }
  }

  private static class Handler2 extends TestAutoUpgradeHandler {
    Handler2(List<Object> order) {
      super("4.0.0", order);
    }
  }

  private static class Handler3 extends TestAutoUpgradeHandler {
    Handler3(List<Object> order) {
      super("4.0.0", order);
    }
  }

  private static class Handler4 extends TestAutoUpgradeHandler {
    Handler4(List<Object> order) {
      super("4.0.0.1", order);
    }
  }

  private static class Handler5 extends TestAutoUpgradeHandler {
    Handler5(List<Object> order) {
      // Written as 4.02.0; testConstructAutoUpgradeMap expects it under the 4.2.0 key beside
      // Handler6 and Handler7, so VersionString treats both spellings as one version.
      super("4.02.0", order);
    }
  }

  /**
   * Deletes the version row mid-upgrade so testFailBetweenAutoUpgrades can show the deletion is
   * not kept once a later handler of the same version fails.
   */
  private static class Handler5DeleteVersion extends TestAutoUpgradeHandler {
    Handler5DeleteVersion(List<Object> order) {
      super("4.2.0", order);
    }

    @Override
    public void upgrade(UpgradeCmfEntityManager em, ServiceDataProvider sdp) {
      // Records itself first, so the order list shows it ran even though its work is later undone.
      super.upgrade(em, sdp);
      TestDbVersionDao versionDao =
          new TestDbVersionDao(em.getVersionDao());
      int numDeleted = versionDao.deleteAllRows();
      // A failed assertion here throws from inside the upgrade, so the pass only continues if
      // exactly one version row existed at this point.
      assertEquals(1L, numDeleted);
    }
  }

  private static class Handler6 extends TestAutoUpgradeHandler {
    Handler6(List<Object> order) {
      super("4.2.0", order);
    }
  }

  private static class Handler6Throws extends TestAutoUpgradeHandler {
    Handler6Throws(List<Object> order) {
      super("4.2.0", order);
    }

    @Override
    public void upgrade(UpgradeCmfEntityManager em, ServiceDataProvider sdp) {
      // Records itself before throwing, so the test can see the handler was reached before the
      // failure.
      super.upgrade(em, sdp);
      throw new RuntimeException(ERROR_MSG);
    }
  }

  private static class Handler7 extends TestAutoUpgradeHandler {
    Handler7(List<Object> order) {
      super("4.2.0", order);
    }
  }

  @Test
  public void testConstructAutoUpgradeMap() {
    // construct & shuffle the instances
    SortedMap<VersionString, SortedSet<AutoUpgradeHandler>> handlers;
    // Handlers come out of order and with null lists; the map must sort versions as keys and
    // handlers within each key.
    handlers = auhr.buildHandlersMap(ImmutableList.of(
        (AutoUpgradeHandler) new Handler5(null),
        (AutoUpgradeHandler) new Handler3(null),
        (AutoUpgradeHandler) new Handler6(null),
        (AutoUpgradeHandler) new Handler1(null),
        (AutoUpgradeHandler) new Handler2(null),
        (AutoUpgradeHandler) new Handler7(null),
        (AutoUpgradeHandler) new Handler4(null)
        ));

    // verify that the versions are ordered
    List<VersionString> orderedKeys = Lists.newArrayList(handlers.keySet());
    // Seven handlers collapse to three keys, because 4.0.0 and 4.2.0 (counting the 4.02.0
    // spelling) each hold three.
    assertEquals(3, orderedKeys.size());
    assertEquals(
        Lists.newArrayList(
            VersionString.of("4.0.0"),
            VersionString.of("4.0.0.1"),
            VersionString.of("4.2.0")),
        orderedKeys);

    // verify that for each version, the handlers are in class name order
    List<AutoUpgradeHandler> handlersForVersion;
    handlersForVersion = Lists.newArrayList(handlers.get(VersionString.of("4.0.0")));
    assertEquals(3, handlersForVersion.size());
    assertEquals(Handler1.class, handlersForVersion.get(0).getClass());
    assertEquals(Handler2.class, handlersForVersion.get(1).getClass());
    assertEquals(Handler3.class, handlersForVersion.get(2).getClass());
    handlersForVersion = Lists.newArrayList(handlers.get(VersionString.of("4.0.0.1")));
    assertEquals(1, handlersForVersion.size());
    assertEquals(Handler4.class, handlersForVersion.get(0).getClass());
    handlersForVersion = Lists.newArrayList(handlers.get(VersionString.of("4.2.0")));
    assertEquals(3, handlersForVersion.size());
    assertEquals(Handler5.class, handlersForVersion.get(0).getClass());
    assertEquals(Handler6.class, handlersForVersion.get(1).getClass());
    assertEquals(Handler7.class, handlersForVersion.get(2).getClass());
  }

  @Test
  public void testPerformAllAutoUpgrades() {
    // 0-SNAPSHOT sorts below every handler version, so all seven handlers are expected to run.
    persistAutoUpgradeVersion("0-SNAPSHOT");

    // create all the instances
    List<Object> order = Lists.newArrayList();
    Handler1 handler1 = new Handler1(order);
    Handler2 handler2 = new Handler2(order);
    Handler3 handler3 = new Handler3(order);
    Handler4 handler4 = new Handler4(order);
    Handler5 handler5 = new Handler5(order);
    Handler6 handler6 = new Handler6(order);
    Handler7 handler7 = new Handler7(order);
    SortedMap<VersionString, SortedSet<AutoUpgradeHandler>> handlers;
    handlers = auhr.buildHandlersMap(ImmutableList.of(
        (AutoUpgradeHandler)handler7,
        (AutoUpgradeHandler)handler6,
        (AutoUpgradeHandler)handler5,
        (AutoUpgradeHandler)handler4,
        (AutoUpgradeHandler)handler3,
        (AutoUpgradeHandler)handler2,
        (AutoUpgradeHandler)handler1
        ));
    // Building the map must not call upgrade on any handler.
    assertTrue(order.isEmpty());

    // perform upgrades on them
    auhr.performAutoUpgrades(emf, sdp, handlers);

    // verify they were executed in the correct order
    assertEquals(
        Lists.newArrayList(
            handler1,
            handler2,
            handler3,
            handler4,
            handler5,
            handler6,
            handler7),
        order);

    // verify that persisted version has been updated
    checkPersistedVersionIsLatest();

    // Expects one START event from 0-SNAPSHOT and one SUCCESS event counting 7 handlers, with the
    // success event's from version given as the string 4.02.0.
    checkDiagnosticsEventsSuccessCase("4.02.0", 7, "0-SNAPSHOT");
  }

  @Test
  public void testPerformSomeAutoUpgrades() {
    persistAutoUpgradeVersion("4.0.0.1");
    VersionString v4001 = VersionString.of("4.0.0.1");
    List<Object> order = Lists.newArrayList();
    Handler1 handler1 = new Handler1(order);
    Handler2 handler2 = new Handler2(order);
    Handler3 handler3 = new Handler3(order);
    Handler4 handler4 = new Handler4(order);
    Handler5 handler5 = new Handler5(order);
    Handler6 handler6 = new Handler6(order);
    Handler7 handler7 = new Handler7(order);
    // These checks pin the premise: handlers 1 to 3 are below the stored version, handler4 equals
    // it and handlers 5 to 7 are above it.
    assertTrue(v4001.compareTo(handler1.getRegisteredVersion()) > 0);
    assertTrue(v4001.compareTo(handler2.getRegisteredVersion()) > 0);
    assertTrue(v4001.compareTo(handler3.getRegisteredVersion()) > 0);
    assertEquals(v4001, handler4.getRegisteredVersion());
    assertTrue(v4001.compareTo(handler5.getRegisteredVersion()) < 0);
    assertTrue(v4001.compareTo(handler6.getRegisteredVersion()) < 0);
    assertTrue(v4001.compareTo(handler7.getRegisteredVersion()) < 0);
    SortedMap<VersionString, SortedSet<AutoUpgradeHandler>> handlers;
    handlers = auhr.buildHandlersMap(ImmutableList.of(
        (AutoUpgradeHandler)handler7,
        (AutoUpgradeHandler)handler6,
        (AutoUpgradeHandler)handler5,
        (AutoUpgradeHandler)handler4,
        (AutoUpgradeHandler)handler3,
        (AutoUpgradeHandler)handler2,
        (AutoUpgradeHandler)handler1
        ));
    assertTrue(order.isEmpty());

    // perform upgrades on them
    auhr.performAutoUpgrades(emf, sdp, handlers);

    // verify they were executed in the correct order
    assertEquals(
        Lists.newArrayList(
            handler5,
            handler6,
            handler7),
        order);

    // verify that persisted version has been updated
    checkPersistedVersionIsLatest();

    checkDiagnosticsEventsSuccessCase("4.02.0", 3, "4.0.0.1");
  }

  @Test
  public void testPerformNoAutoUpgrades() {
    // When versions are the same, and no substantive work is needed,
    // we expect no work to be done. In particular, no entries should
    // be written to CM_VERSION, even if it's just the same version
    // written again.
    final long[] lastUpdateHolder = new long[1];
    // A one-element array carries the timestamp out of the anonymous class, whose captured locals
    // must be final.
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        TestDbVersionDao versionDao =
          new TestDbVersionDao(cmfEM.getVersionDao());
        // Stores the latest version and snapshots its last-updated time; if the pass rewrote the
        // row, the comparison at the end would see a different time.
        versionDao.updateVersion(LATEST_VERSION);
        lastUpdateHolder[0] = versionDao.getLastUpdated().getMillis();
      }
    });
    VersionString latestVersion = VersionString.of(LATEST_VERSION);

    // create all the instances
    List<Object> order = Lists.newArrayList();
    Handler1 handler1 = new Handler1(order);
    Handler3 handler3 = new Handler3(order);
    Handler5 handler5 = new Handler5(order);
    Handler7 handler7 = new Handler7(order);
    // Every handler is below the latest version, so none should run.
    assertTrue(latestVersion.compareTo(handler1.getRegisteredVersion()) > 0);
    assertTrue(latestVersion.compareTo(handler3.getRegisteredVersion()) > 0);
    assertTrue(latestVersion.compareTo(handler5.getRegisteredVersion()) > 0);
    assertTrue(latestVersion.compareTo(handler7.getRegisteredVersion()) > 0);
    SortedMap<VersionString, SortedSet<AutoUpgradeHandler>> handlers;
    handlers = auhr.buildHandlersMap(ImmutableList.of(
        (AutoUpgradeHandler)handler7,
        (AutoUpgradeHandler)handler5,
        (AutoUpgradeHandler)handler3,
        (AutoUpgradeHandler)handler1
        ));
    assertTrue(order.isEmpty());

    // perform the no work upgrade pass
    auhr.performAutoUpgrades(emf, sdp, handlers);

    // verify that none were executed
    assertTrue(order.isEmpty());

    // verify that persisted version is still the latest
    checkPersistedVersionIsLatest();

    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        TestDbVersionDao versionDao =
          new TestDbVersionDao(cmfEM.getVersionDao());
        // An unchanged timestamp shows the pass wrote nothing to the version table.
        assertEquals(lastUpdateHolder[0], versionDao.getLastUpdated().getMillis());
      }
    });
  }

  @Test
  public void testFailBetweenAutoUpgrades() {
    // start at version "4"
    persistAutoUpgradeVersion("4");

    // construct the instances
    VersionString v4 = VersionString.of("4");
    List<Object> order = Lists.newArrayList();
    Handler1 handler1 = new Handler1(order); // 4.0.0
    Handler2 handler2 = new Handler2(order); // 4.0.0
    Handler3 handler3 = new Handler3(order); // 4.0.0
    Handler4 handler4 = new Handler4(order); // 4.0.0.1
    Handler5DeleteVersion handler5DeleteVersion = new Handler5DeleteVersion(order); // 4.2.0
    Handler6Throws handler6Throws = new Handler6Throws(order); // 4.2.0
    Handler7 handler7 = new Handler7(order); // 4.2.0
    // VersionString treats 4 and 4.0.0 as equal, so handlers 1 to 3 count as applied and are
    // skipped; handlers 4 to 7 are above it.
    assertEquals(v4, handler1.getRegisteredVersion());
    assertEquals(v4, handler2.getRegisteredVersion());
    assertEquals(v4, handler3.getRegisteredVersion());
    assertTrue(v4.compareTo(handler4.getRegisteredVersion()) < 0);
    assertTrue(v4.compareTo(handler5DeleteVersion.getRegisteredVersion()) < 0);
    assertTrue(v4.compareTo(handler6Throws.getRegisteredVersion()) < 0);
    assertTrue(v4.compareTo(handler7.getRegisteredVersion()) < 0);
    assertTrue(handler4.getRegisteredVersion().compareTo(handler5DeleteVersion.getRegisteredVersion()) < 0);
    assertEquals(handler5DeleteVersion.getRegisteredVersion(), handler6Throws.getRegisteredVersion());
    assertEquals(handler5DeleteVersion.getRegisteredVersion(), handler7.getRegisteredVersion());
    SortedMap<VersionString, SortedSet<AutoUpgradeHandler>> handlers;
    // Within 4.2.0, class-name order gives Handler5DeleteVersion, Handler6Throws, Handler7, so the
    // delete runs before the throw and handler7 is never reached.
    handlers = auhr.buildHandlersMap(ImmutableList.of(
        (AutoUpgradeHandler)handler7,
        (AutoUpgradeHandler)handler6Throws,
        (AutoUpgradeHandler)handler5DeleteVersion,
        (AutoUpgradeHandler)handler4,
        (AutoUpgradeHandler)handler3,
        (AutoUpgradeHandler)handler2,
        (AutoUpgradeHandler)handler1
        ));
    assertTrue(order.isEmpty());

    // perform the failure upgrade pass
    try {
      // The handler's RuntimeException is expected to come out of the pass with its message
      // unchanged.
      auhr.performAutoUpgrades(emf, sdp, handlers);
      // Reached only if the pass returned normally, which fails the test.
      fail("should have thrown exception");
    } catch (RuntimeException e) {
      // verify that we got the right exception out
      assertEquals(ERROR_MSG, e.getMessage());
    }

    // verify that handlers were executed in the correct order until the failure
    assertEquals(
        Lists.newArrayList(
            handler4,
            handler5DeleteVersion,
            handler6Throws),
        order);

    // verify that persisted version has not been deleted
    assertEquals(handler4.getRegisteredVersion(), getPersistedAutoUpgradeVersion());

    checkDiagnosticsEventsFailureCase();
  }

  @Test
  public void testAutoUpgradeBlockedByNodeLimit() {
    persistAutoUpgradeVersion("4.0.0.1");
    VersionString v4001 = VersionString.of("4.0.0.1");
    // With the state UNLICENSED and the free node limit at -1, performAutoUpgrades is expected to
    // refuse with the insufficient-license message; cleanup restores both settings.
    mockLicenseDataProvider.setState(LicenseData.State.UNLICENSED);
    LicenseData.setC6FreeNodeLimit(-1);

    // construct the instances
    List<Object> order = Lists.newArrayList();
    Handler7 handler7 = new Handler7(order); // 4.2.0
    assertTrue(v4001.compareTo(handler7.getRegisteredVersion()) < 0);
    SortedMap<VersionString, SortedSet<AutoUpgradeHandler>> handlers;
    handlers = auhr.buildHandlersMap(ImmutableList.of(
        (AutoUpgradeHandler)handler7));
    assertTrue(order.isEmpty());

    try {
      auhr.performAutoUpgrades(emf, sdp, handlers);
      // Reached only if no MessageException was thrown, which fails the test.
      assertTrue(false);
    } catch(MessageException e) {
      // The translated message is matched as a substring of the exception message.
      assertTrue(e.getMessage().contains(I18n.t(ClusterUsage.getInsufficientLicenseMsg())));
    }
  }

  /**
   * Mockito mock named after its version so assertion failures identify it; only
   * getRegisteredVersion is stubbed.
   */
  private static AutoUpgradeHandler mockAutoUpgradeHandler(String version) {
    AutoUpgradeHandler ret = mock(AutoUpgradeHandler.class, "Mock AutoUpgradeHandler with version " + version);
    when(ret.getRegisteredVersion()).thenReturn(VersionString.of(version));
    return ret;
  }

  /**
   * Commits the starting version in its own transaction before the upgrade pass reads it.
   */
  private void persistAutoUpgradeVersion(final String newVersion) {
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        cmfEM.getVersionDao().updateVersion(newVersion);
      }
    });
  }

  /**
   * The array carries the value out of the anonymous class; the read runs in a rolled-back
   * transaction so it changes nothing.
   */
  private VersionString getPersistedAutoUpgradeVersion() {
    final String[] retHolder = new String[1];
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        retHolder[0] = cmfEM.getVersionDao().getVersion();
      }
    });
    return VersionString.of(retHolder[0]);
  }

  /**
   * Read-only check in a rolled-back transaction, used after passes that should end at the latest
   * version.
   */
  private void checkPersistedVersionIsLatest() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbVersionDao versionDao = cmfEM.getVersionDao();
        assertEquals(LATEST_VERSION, versionDao.getVersion());
      }
    });
  }

  /**
   * Checks that a successful pass wrote exactly one START and one SUCCESS event, with the given
   * from versions and handler count.
   */
  private void checkDiagnosticsEventsSuccessCase(final String successFromVersion,
                                                 final int numOfSuccessfulHandlers,
                                                 final String startFromVersion) {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbDiagnosticsEventDao diagnosticsEventDao = cmfEM.getDiagnosticsEventDao();
        // Reads up to 100 events; the assertion below requires exactly two.
        List<DbDiagnosticsEvent> events = diagnosticsEventDao.getEvents(-1L, -1L, 0, 100);

        boolean foundStartEvent = false;
        boolean foundSuccessEvent = false;

        assertEquals(2, events.size());
        for (DbDiagnosticsEvent event : events) {
          // Events are classified by the phase name they contain; the flags make each phase appear
          // exactly once, and any other event fails the test.
          if (event.getEventName().contains(Enums.DiagnosticsEventPhase.SUCCESS.toString())) {
            assertEquals(DiagnosticsUtils.constructDiagnosticsEventName(Enums.DiagnosticsEventType.CM_DATA_UPGRADE,
                Enums.DiagnosticsEventPhase.SUCCESS), event.getEventName());
            assertEquals("NONE", event.getEventType());
            // Success details run from successFromVersion to LATEST_VERSION, with the handler
            // count passed as a string argument.
            assertEquals(CmDataUpgradeDiagnosticsEventDetails.of(Enums.DiagnosticsEventPhase.SUCCESS,
                successFromVersion,
                LATEST_VERSION,
                CM_GUID,
                MessageWithArgs.of("Auto Upgrades completed. Performed {0} Auto Upgrades.",
                    String.valueOf(numOfSuccessfulHandlers))),
                event.getDetailsInternal());
            assertFalse(foundSuccessEvent); // should be only one in this test case.
            foundSuccessEvent = true;
          } else if (event.getEventName().contains(Enums.DiagnosticsEventPhase.START.toString())) {
            assertEquals(DiagnosticsUtils.constructDiagnosticsEventName(Enums.DiagnosticsEventType.CM_DATA_UPGRADE,
                Enums.DiagnosticsEventPhase.START), event.getEventName());
            assertEquals("NONE", event.getEventType());
            // Start details carry the stored starting version and no messages.
            assertEquals(CmDataUpgradeDiagnosticsEventDetails.of(Enums.DiagnosticsEventPhase.START,
                startFromVersion,
                LATEST_VERSION,
                CM_GUID,
                new MessageWithArgs[]{}),
                event.getDetailsInternal());
            assertFalse(foundStartEvent); // should be only one in this test case.
            foundStartEvent = true;
          } else {
            assertTrue(String.format("Unexpected event: %s", event.getEventName()), false);
          }
        }

        // Verify that the success and start events were detected.
        assertTrue(foundSuccessEvent);
        assertTrue(foundStartEvent);
      }
    });
  }

  private void checkDiagnosticsEventsFailureCase() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbDiagnosticsEventDao diagnosticsEventDao = cmfEM.getDiagnosticsEventDao();
        List<DbDiagnosticsEvent> events = diagnosticsEventDao.getEvents(-1L, -1L, 0, 100);

        // The checks below rely on the returned order: the failure event at index 0 and the start
        // event at index 1.
        assertEquals(2, events.size());

        DbDiagnosticsEvent event = events.get(0);
        assertEquals(DiagnosticsUtils.constructDiagnosticsEventName(Enums.DiagnosticsEventType.CM_DATA_UPGRADE,
            Enums.DiagnosticsEventPhase.FAILURE), event.getEventName());
        assertEquals("NONE", event.getEventType());
        assertEquals(CmDataUpgradeDiagnosticsEventDetails.of(Enums.DiagnosticsEventPhase.FAILURE,
            "4.0.0.1",
            LATEST_VERSION, // to version
            CM_GUID,
            MessageWithArgs.of("Auto upgrades for version {0} failed due to: {1}", "4.2.0", ERROR_MSG)),
            event.getDetailsInternal());

        event = events.get(1);
        assertEquals(DiagnosticsUtils.constructDiagnosticsEventName(Enums.DiagnosticsEventType.CM_DATA_UPGRADE,
            Enums.DiagnosticsEventPhase.START), event.getEventName());
        assertEquals("NONE", event.getEventType());
        // The start event keeps the originally stored value 4 as its from version.
        assertEquals(CmDataUpgradeDiagnosticsEventDetails.of(Enums.DiagnosticsEventPhase.START,
            "4",
            LATEST_VERSION,
            CM_GUID,
            new MessageWithArgs[]{}),
            event.getDetailsInternal());
      }
    });
  }
}
