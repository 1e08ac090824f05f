package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.persistence.EntityManagerFactory;

/**
 * Knows the tables of the program's entities, once the program has
 * initialized it with its entity manager factory.
 */
public class DatabaseManager {
  private static volatile Map<Class<?>, String> classToTable = null;

  private DatabaseManager() {
  }

  /** Reads the table of every entity of the factory. */
  public static void initialize(EntityManagerFactory emf) {
    classToTable = ImmutableMap.copyOf(DbUtil.getClassToTableMap(emf));
  }

  /** The table of the entity class. */
  public static String classToTable(Class<?> clazz) {
    Map<Class<?>, String> map = classToTable;
    Preconditions.checkState(map != null, "DatabaseManager is not initialized");
    String table = map.get(clazz);
    Preconditions.checkArgument(table != null, "Not an entity: %s", clazz);
    return table;
  }
}
