package com.wellerix.enterprise.dbpartition;

import com.wellerix.enterprise.AbstractWrappedEntityManager;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.hibernate.Session;
import org.hibernate.jdbc.ReturningWork;

/**
 * An entity manager for tables split into partitions (see
 * {@link PartitionDesignator}): it knows which partitions exist.
 */
public abstract class PartitionEntityManager extends AbstractWrappedEntityManager {

  protected PartitionEntityManager(EntityManagerFactory emf) {
    super(emf);
  }

  /** The partitions (tables) of the entity class that exist, in upper case. */
  protected Set<String> getAllAvailablePartitions(Class<?> clazz) {
    final String prefix = PartitionDesignator.baseTable(clazz) + "_";
    return em.unwrap(Session.class).doReturningWork(new ReturningWork<Set<String>>() {
      @Override
      public Set<String> execute(Connection c) throws SQLException {
        Set<String> ret = Sets.newHashSet();
        try (ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
          while (rs.next()) {
            String name = rs.getString("TABLE_NAME").toUpperCase(Locale.ENGLISH);
            if (name.startsWith(prefix)) {
              ret.add(name);
            }
          }
        }
        return ret;
      }
    });
  }

  /** Runs a statement (DDL) in the open transaction. */
  void executeUpdate(String sql) {
    em.createNativeQuery(sql).executeUpdate();
  }

  /** The partitions of the set that exist. */
  protected Set<String> filterUnavailablePartitions(Class<?> clazz, Set<String> partitions) {
    Set<String> available = getAllAvailablePartitions(clazz);
    Set<String> ret = Sets.newLinkedHashSet();
    for (String p : partitions) {
      if (available.contains(p.toUpperCase(Locale.ENGLISH))) {
        ret.add(p);
      }
    }
    return ret;
  }
}
