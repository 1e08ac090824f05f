package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.model.ModelConfiguration;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.wellerix.enterprise.dbutil.DbCommonBaseTest;
import com.wellerix.enterprise.util.EntityManagerFactoryHelper;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * One factory for the whole test class; each test wipes the database afterwards, so tests must not
 * rely on rows left by earlier ones.
 */
public abstract class DbBaseTest {
  private static final String PERSISTENCE_CONTEXT = "persist";
  private static EntityManagerFactory emf;

  private List<String> previouslyLoadedBundles = null;

  @BeforeClass
  public static void setup() {
    Map<String, String> properties = Maps.newHashMap();
    // Persist properties go in last and so override model properties that share a key.
    properties.putAll(ModelConfiguration.getJPAProperties());
    properties.putAll(PersistConfiguration.getJPAProperties());

    emf = DbCommonBaseTest.createEMF(PERSISTENCE_CONTEXT, properties);

    // Reset config containers and heartbeat state.
    DbTestUtils.resetConfigContainers(emf);
    HeartbeatStore.getInstance().clear();
    // Stopped so that background coalescing does not run against the test database.
    CMEventCoalescer.getInstance().stop();  // stop the default coalescer
  }

  @AfterClass
  public static void cleanup() {
    emf = null;
  }

  @Before
  public void initTranslator() {
    // The bundles that were loaded are kept so teardownTranslator can put them back after this
    // test swaps in English messages.
    previouslyLoadedBundles = Translator.reset();
    Translator.initializeMessages(SupportedLocale.ENGLISH);
  }

  // Clean up code for resources that were set up in initTranslator().
  @After
  public void teardownTranslator() {
    Translator.reset();
    if (previouslyLoadedBundles != null) {
      Translator.initializeMessages(SupportedLocale.ENGLISH, previouslyLoadedBundles);
    }
  }

  /**
   * Gets the entity manager factory for DB tests
   */
  protected EntityManagerFactory getEntityManagerFactory() {
    return emf;
  }

  /**
   * Gets the entity manager that can be used in a test.
   */
  protected EntityManager getEntityManager() {
    // A new manager on each call; the caller has to close it.
    return emf.createEntityManager();
  }

  /**
   * Removes all entities from the database.
   */
  @After
  public void removeAllEntities() {
    EntityManagerFactoryHelper.cleanDatabase();
    // Config containers are made again after the wipe because DAO tests such as
    // DbConfigContainerDAO2Test expect them to exist.
    DbTestUtils.resetConfigContainers(emf);
  }
}
