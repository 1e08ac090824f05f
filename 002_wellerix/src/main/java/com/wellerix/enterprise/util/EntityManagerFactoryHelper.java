/*
 * Test helper that remembers registered entity manager factories. On cleanDatabase it deletes the
 * rows of every table in each open HSQL database, except a configured schema version table, then
 * evicts the factory's cache. Closed factories are dropped from the list as they are met, and a
 * non-HSQL database stops the run with an exception. A factory has to be registered before
 * cleanDatabase can reach it.
 */
package com.wellerix.enterprise.util;

import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;

/**
 * Keeps the entity manager factories that tests create, and empties their
 * in-memory databases between tests.
 */
public class EntityManagerFactoryHelper {
  /** The table of the schema version, kept when a database is emptied. */
  public static final String SCHEMA_VERSION_TABLE_PROPERTY =
      "com.wellerix.testPersistence.schemaVersionTable";

  /**
   * Copy-on-write, so cleanDatabase can remove closed factories while it iterates without a
   * ConcurrentModificationException.
   */
  private static final List<EntityManagerFactory> FACTORIES =
      new CopyOnWriteArrayList<EntityManagerFactory>();

  private EntityManagerFactoryHelper() {
  }

  public static void register(EntityManagerFactory emf) {
    FACTORIES.add(emf);
  }

  /**
   * Deletes every row of every table of the registered (open, in-memory)
   * databases but the schema version, and empties their caches.
   */
  public static void cleanDatabase() {
    for (EntityManagerFactory emf : FACTORIES) {
      if (!emf.isOpen()) {
        FACTORIES.remove(emf);
        continue;
      }
      if (!DbType.getDatabaseType(emf).isHSQL()) {
        throw new IllegalStateException("Only in-memory test databases are emptied");
      }
      // When the property is absent, keepTable is null and equalsIgnoreCase(null) is false, so
      // every table is emptied.
      Object keep = emf.getProperties().get(SCHEMA_VERSION_TABLE_PROPERTY);
      final String keepTable = keep == null ? null : keep.toString();
      EntityManager em = emf.createEntityManager();
      try {
        em.getTransaction().begin();
        em.unwrap(Session.class).doWork(new Work() {
          @Override
          public void execute(Connection c) throws SQLException {
            List<String> tables = Lists.newArrayList();
            try (ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", "%",
                new String[] {"TABLE"})) {
              while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
              }
            }
            try (Statement s = c.createStatement()) {
              // Foreign-key checks are switched off so rows can be deleted in any table order,
              // then switched back on.
              s.execute("SET REFERENTIAL_INTEGRITY FALSE");
              for (String table : tables) {
                if (!table.equalsIgnoreCase(keepTable)) {
                  // Double quotes are stripped from the name before it is wrapped in quotes, so it
                  // stays a single exact-case identifier.
                  s.execute("DELETE FROM \"" + table.replace("\"", "") + "\"");
                }
              }
              s.execute("SET REFERENTIAL_INTEGRITY TRUE");
            }
          }
        });
        em.getTransaction().commit();
      } finally {
        // Reached when the work or the commit threw; the transaction is rolled back before the
        // manager is closed.
        if (em.getTransaction().isActive()) {
          em.getTransaction().rollback();
        }
        em.close();
      }
      emf.getCache().evictAll();
    }
  }
}
