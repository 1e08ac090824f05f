package com.wellerix.enterprise.dbutil;

import com.wellerix.enterprise.util.EntityManagerFactoryHelper;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.boot.archive.scan.internal.ScanResultImpl;
import org.hibernate.boot.archive.scan.spi.Scanner;
import org.hibernate.cfg.AvailableSettings;

/**
 * Creates the entity manager factories of tests. The persistence unit is
 * named by the system property com.wellerix.testPersistence.unit (by default
 * the in-memory unit "TestingHSQLDB"); system properties
 * com.wellerix.testPersistenceProperties.{key} override JPA properties.
 */
public class DbCommonBaseTest {
  public static final String UNIT_PROPERTY = "com.wellerix.testPersistence.unit";
  public static final String CONTEXT_PROPERTY = "com.wellerix.testPersistence.context";
  public static final String PROPERTIES_PREFIX = "com.wellerix.testPersistenceProperties.";
  public static final String DEFAULT_UNIT = "TestingHSQLDB";

  private DbCommonBaseTest() {
  }

  /**
   * The persistence unit for the tests of a context ("model", "persist",
   * "web").
   */
  public static String getDefaultPersistenceUnit(String context) {
    return System.getProperty(UNIT_PROPERTY, DEFAULT_UNIT);
  }

  /**
   * A factory for the tests of the context, with the properties and the
   * overrides of the system properties; it is emptied by
   * {@link EntityManagerFactoryHelper#cleanDatabase()}.
   */
  public static EntityManagerFactory createEMF(String context, Map<String, String> properties) {
    Map<String, Object> props = Maps.newHashMap(properties);
    // The units name their mapping files: a scan of the unit's root (the class directory) only
    // read each of its 12,000 class files again, about 2 s of every test class's start.
    props.put(AvailableSettings.SCANNER, (Scanner) (environment, options, parameters) ->
        new ScanResultImpl(ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of()));
    for (String key : System.getProperties().stringPropertyNames()) {
      if (key.startsWith(PROPERTIES_PREFIX)) {
        props.put(key.substring(PROPERTIES_PREFIX.length()), System.getProperty(key));
      }
    }
    String ctx = System.getProperty(CONTEXT_PROPERTY, context);
    EntityManagerFactory emf = Persistence.createEntityManagerFactory(
        getDefaultPersistenceUnit(ctx), props);
    EntityManagerFactoryHelper.register(emf);
    return emf;
  }
}
