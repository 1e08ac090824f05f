package com.wellerix.cmf.service.config.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseInterceptor;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.StalenessEventListener;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import org.hibernate.collection.spi.PersistentCollection;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ProcessStalenessInterceptorTest extends BaseTest {

  private ProcessStalenessInterceptor psi;

  @Mock
  private ServiceHandlerRegistry mockSHR;

  @Mock
  private DbRole mockRole;

  @Mock
  private PersistentCollection mockCollection;

  @Mock
  private StalenessEventListener mockListener;

  private DbConfig config;

  @Before
  public void setUp() {
    DbService service = new DbService("s1", "t1");
    when(mockRole.getService()).thenReturn(service);
    when(mockCollection.getOwner()).thenReturn(service);

    // The config belongs to the mocked role, whose service is the real "s1" service.
    config = new DbConfig(mockRole, "", "");

    // There is a ServiceHandlerRegistry in the superclass, but for stubbing it
    // would be nice to have a mock.
    psi = new ProcessStalenessInterceptor(mockSHR, emf);
    psi.addListener(mockListener);
    // Registration is global and static, so tearDown must remove the interceptor or later tests
    // see its triggers.
    DatabaseInterceptor.addInterceptor(psi);
  }

  @After
  public void tearDown() {
    DatabaseInterceptor.removeInterceptor(psi);
  }

  @Test
  public void testDontFireOnNonFlushDirtyReasons() {
    psi.intercept(config, null, array("v1"), array("v2"), sarray("value"),
        DatabaseInterceptor.Reason.SAVE);
    psi.intercept(config, null, array("v1"), array("v2"), sarray("value"),
        DatabaseInterceptor.Reason.DELETE);
    // Only FLUSHDIRTY sets the flag; SAVE and DELETE leave it false even when values change.
    assertFalse(psi.getTriggerCheck());
  }

  @Test
  public void testDontFireOnNonAnnotated() {
    // This property isn't annotated with ProcessStalenessAttribute
    psi.intercept(config, null, array("v1"), array("v2"), sarray("attr"),
        DatabaseInterceptor.Reason.FLUSHDIRTY);

    // A collection fires only when the last segment of its role names an annotated property;
    // "activeCommands" is not one.
    when(mockCollection.getRole()).thenReturn("blah.activeCommands");
    psi.intercept(mockCollection, DatabaseInterceptor.Reason.FLUSHDIRTY);

    assertFalse(psi.getTriggerCheck());
  }

  @Test
  public void testFireOnEntity() {
    // "valueForDb" is the one DbConfig property registered as a trigger, as testAnnotations
    // confirms.
    psi.intercept(config, null, array("v1"), array("v2"), sarray("valueForDb"),
        DatabaseInterceptor.Reason.FLUSHDIRTY);
    assertTrue(psi.getTriggerCheck());
  }

  @Test
  public void testFireOnCollection() {
    // Only the part after the last dot is matched, so the "blah" prefix does not matter.
    when(mockCollection.getRole()).thenReturn("blah.configsForDb");
    psi.intercept(mockCollection, DatabaseInterceptor.Reason.FLUSHDIRTY);
    assertTrue(psi.getTriggerCheck());
  }

  @Test
  public void testTriggerCommandOnce() {
    // Set the flag
    psi.intercept(config, null, array("v1"), array("v2"), sarray("valueForDb"),
        DatabaseInterceptor.Reason.FLUSHDIRTY);
    // Should have no effect
    psi.intercept(config, null, array("v1"), array("v2"), sarray("valueForDb"),
        DatabaseInterceptor.Reason.FLUSHDIRTY);
    when(mockCollection.getRole()).thenReturn("blah.configsForDb");
    psi.intercept(mockCollection, DatabaseInterceptor.Reason.FLUSHDIRTY);
    psi.intercept(mockCollection, DatabaseInterceptor.Reason.FLUSHDIRTY);
    assertTrue(psi.getTriggerCheck());

    CmfEntityManager mockCmfEM = mock(CmfEntityManager.class);
    // The current entity manager is thread-wide state; the old one is restored in finally so a
    // failed call cannot leak the mock into other tests.
    CmfEntityManager oldCmfEM = CmfEntityManager.currentCmfEntityManager();
    CmfEntityManager.setCurrentCmfEntityManager(mockCmfEM);
    try {
      // Actually kick off the command
      psi.beforeTransactionCompletion();
    } finally {
      CmfEntityManager.setCurrentCmfEntityManager(oldCmfEM);
    }
    // Four intercepts set the flag but exactly one global command is expected, because the flag is
    // a boolean, not a count.
    verify(mockSHR).executeGlobalCommand(
        eq("ProcessStalenessCheckCommand"), any(BasicCmdArgs.class));
    verify(mockCmfEM).flush();
    // The trigger flag is still set after beforeTransactionCompletion; only
    // afterTransactionCompletion clears it.
    assertTrue(psi.getTriggerCheck());

    // Another afterCommit (or rollback) should reset the state.
    psi.afterTransactionCompletion(true);
    assertFalse(psi.getTriggerCheck());
  }

  /**
   * Returns an array containing the argument.
   *
   * @param o The single item in the array.
   */
  private Object[] array(Object o) {
    return new Object[] { o };
  }

  /**
   * Returns an array containing the argument.
   *
   * @param s The single item in the array.
   */
  private String[] sarray(String s) {
    return new String[] { s };
  }

  /**
   * This runs in a rollback transaction so the count query itself leaves no changes behind.
   */
  private void assertNumGlobalCommands(final int expected) {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        assertEquals(expected,
            cmfEM.getCommandDao().getGlobalActiveCommands().size());
      }
    });
  }

  /**
   * Returns the current number of global active commands.
   *
   */
  private int getNumGlobalCommands() {
    // A one-element array lets the anonymous class write the result, since captured locals must be
    // final.
    final int[] size = new int[1];
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        size[0] = cmfEM.getCommandDao().getGlobalActiveCommands().size();
      }
    });
    return size[0];
  }

  @Test
  public void testInterceptInRealTransaction() {
    // 1. Remove the mock interceptor
    DatabaseInterceptor.removeInterceptor(psi);

    // 2. Add an interceptor that uses the superclass's registry.
    ProcessStalenessInterceptor realPSI =
        new ProcessStalenessInterceptor(shr, emf);
    DatabaseInterceptor.addInterceptor(realPSI);

    // The test compares against this baseline instead of zero, because other tests may leave
    // global commands in the database.
    int startingNumGlobalCommands = getNumGlobalCommands();

    try {
      // 3. Add a host, cluster and release in a transaction and make sure no
      // command is started.
      runInTransaction(new RunnableWithCmfEM() {
        public void run(CmfEntityManager cmfEM) {
          final DbHost host = new DbHost("1", "name", "1.1.1.1", "/rack1");
          cmfEM.persistHost(host);

          // Creating new hosts, clusters and releases is a save rather than a flush-dirty, so no
          // command is expected.
          DbCluster cluster = new DbCluster("c1", 4L);
          cmfEM.persistCluster(cluster);

          // This change is made on an entity persisted in the same transaction, and numCores is
          // not a trigger property, so no command follows.
          host.setNumCores(4L);

          DbRelease release = new DbRelease("CDH", "4.4");
          cmfEM.persistRelease(release);
        }
      });

      assertNumGlobalCommands(startingNumGlobalCommands);

      // 4. Activated the CDH release and make sure a command is started
      runInTransaction(new RunnableWithCmfEM() {
        public void run(CmfEntityManager cmfEM) {
          DbRelease release = cmfEM.findReleaseByProductVersion("CDH", "4.4");
          DbCluster cluster = cmfEM.findClusterByName("c1");

          // activatedReleases is a trigger collection on DbCluster, so the commit starts exactly
          // one command.
          cluster.addActivatedRelease(release);
        }
      });
      assertNumGlobalCommands(startingNumGlobalCommands + 1);

      // 5. Update the host twice, flushing in between, and make sure there is
      // another global command.
      runInTransaction(new RunnableWithCmfEM() {
        public void run(CmfEntityManager cmfEM) {
          DbHost host = cmfEM.findHostByHostName("name");
          host.setName("newName");
          // Both edits are flush-dirty on trigger properties, yet only one command is expected
          // because the flag is cleared only when the transaction completes.
          cmfEM.flush();
          host.setAddress("1.2.3.4");
        }
      });
      assertNumGlobalCommands(startingNumGlobalCommands + 2);
    } finally {
      // The real interceptor starts real global commands, so it must be removed even if an
      // assertion fails.
      DatabaseInterceptor.removeInterceptor(realPSI);
    }
  }

  private DbExternalAccount createExternalAccount(String name) {
    DbExternalAccount account = new DbExternalAccount();
    account.setName(name);
    account.setType(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    account.setDisplayName(name + "_display_name");
    account.setCreatedInstant(Instant.now());
    account.setLastModifiedInstant(Instant.now());
    return account;
  }

  /**
   * Test whether structural changes to DbExternalAccount via the config cause
   * global commands to be started.
   */
  @Test
  public void testDbExternalAccountStaleness() {
    // Remove the mock interceptor and add one that uses the superclass's
    // registry, as in testInterceptInRealTransaction().
    DatabaseInterceptor.removeInterceptor(psi);
    ProcessStalenessInterceptor realPSI =
        new ProcessStalenessInterceptor(shr, emf);
    DatabaseInterceptor.addInterceptor(realPSI);

    // Check the start state of the global command count.
    int startingNumGlobalCommands = getNumGlobalCommands();

    try {
      // Create and persist two external accounts.
      runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbExternalAccount account1 = createExternalAccount("account1");
          cmfEM.persistEntity(account1);

          DbExternalAccount account2 = createExternalAccount("account2");
          cmfEM.persistEntity(account2);
        }
      });
      // Persisting new accounts is a save, so the count stays at the baseline.
      assertNumGlobalCommands(startingNumGlobalCommands);

      // Create a new config and add it to one of them. This should trigger one
      // global command.
      runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbExternalAccount account = cmfEM.findExternalAccountByName("account1");
          DbConfig config = new DbConfig(account, "acct_attr", "acct_value");
          account.addConfig(config);
          // The flush makes the configsForDb collection change visible to the interceptor before
          // commit.
          cmfEM.flush();
        }
      });
      assertNumGlobalCommands(startingNumGlobalCommands + 1);

      // Do a similar thing to the other external account, and assert that a
      // global command is started.
      runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbExternalAccount account = cmfEM.findExternalAccountByName("account2");
          DbConfig config = new DbConfig(account, "acct_attr", "acct_value");
          account.addConfig(config);
          cmfEM.flush();
        }
      });
      // Each transaction that changes a trigger property adds its own command, so the count
      // reaches baseline plus two.
      assertNumGlobalCommands(startingNumGlobalCommands + 2);
    } finally {
      // Remove the interceptor so that it doesn't end up spawning global
      // commands on other unit tests.
      DatabaseInterceptor.removeInterceptor(realPSI);
    }
  }

  @Test
  public void testAnnotations() {
    // The map is keyed by entity class and holds the property names that mark processes as
    // possibly stale.
    Multimap<Class<?>, String> triggerProps = psi.getTriggerProperties();

    // Some spot-checks
    assertEquals(ImmutableSet.of("cdhVersionForDb", "activatedReleases"),
        triggerProps.get(DbCluster.class));
    assertEquals(ImmutableSet.of("valueForDb"), triggerProps.get(DbConfig.class));
    assertEquals(ImmutableSet.of("cluster", "hostId", "name", "address", "rackId"),
        triggerProps.get(DbHost.class));

    // Some spot-checks
    assertEquals(ImmutableSet.of("configsForDb"), triggerProps.get(DbService.class));
    assertEquals(ImmutableSet.of("roles"), triggerProps.get(DbRoleConfigGroup.class));
    assertEquals(ImmutableSet.of("mergedKeytab"), triggerProps.get(DbRole.class));
    assertEquals(ImmutableSet.of("configsForDb"), triggerProps.get(DbConfigContainer.class));
    // DbExternalAccount reports configsForDb just like DbService, so both get staleness checks
    // through their config collections.
    assertEquals(ImmutableSet.of("configsForDb"), triggerProps.get(DbExternalAccount.class));
  }

  @Test
  public void testStalenessEventListeners() {
    // Rollback.
    psi.intercept(config, null, array("v1"), array("v2"), sarray("valueForDb"),
        DatabaseInterceptor.Reason.FLUSHDIRTY);
    // After a rollback the listeners are never told, even though a trigger was seen.
    psi.afterTransactionCompletion(false);
    verifyZeroInteractions(mockListener);
    // Nothing is dirty.
    psi.afterTransactionCompletion(true);
    verifyZeroInteractions(mockListener);
    // Commit.
    psi.intercept(config, null, array("v1"), array("v2"), sarray("valueForDb"),
        DatabaseInterceptor.Reason.FLUSHDIRTY);
    psi.afterTransactionCompletion(true);
    // Only a commit after a trigger property changed notifies the listener, and it does so once.
    verify(mockListener).possibleStalenessDetected();
  }
}
