package com.wellerix.enterprise.dbutil;

import java.util.Locale;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

/**
 * The database products that the programs can store their data in.
 */
public enum DbType {
  POSTGRESQL("postgresql", "PostgreSQL", "org.postgresql.Driver",
      "org.hibernate.dialect.PostgreSQL82Dialect", new PostgresqlHandler()),
  MYSQL("mysql", "MySQL", "com.mysql.jdbc.Driver",
      "org.hibernate.dialect.MySQL5InnoDBDialect", new MySqlHandler()),
  ORACLE("oracle", "Oracle", "oracle.jdbc.OracleDriver",
      "org.hibernate.dialect.Oracle10gDialect",
      new DatabaseHandler("jdbc:oracle:thin:@", 1521L, true) {
        @Override
        public String getJdbcUrl(String hostPort, String dbName) {
          // Oracle names a service after the host and port.
          return "jdbc:oracle:thin:@//" + hostPort + "/" + dbName;
        }

        @Override
        public String addOffsetLimitClause(String sql, int offset, int limit) {
          return sql + " OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
        }
      }),
  /**
   * An in-memory database in the program's own JVM, for tests and trials
   * (served by H2): its schema is made from the entities, not versioned.
   */
  HSQL("hsql", "In-memory", "org.h2.Driver", "org.hibernate.dialect.H2Dialect",
      new DatabaseHandler("jdbc:h2:mem:", null, false) {
        @Override
        public String getJdbcUrl(String hostPort, String dbName) {
          return "jdbc:h2:mem:" + dbName;
        }
      }),
  /** Embedded Derby; only services (Hive's metastore) use it, never these programs. */
  DERBY("derby", "Derby", "org.apache.derby.jdbc.EmbeddedDriver",
      "org.hibernate.dialect.DerbyTenSevenDialect",
      new DatabaseHandler("jdbc:derby:", null, false) {
        @Override
        public String getJdbcUrl(String hostPort, String dbName) {
          return "jdbc:derby:" + dbName + ";create=true";
        }
      }),
  /** A SQLite file; only services (Hue) use it, never these programs. */
  SQLITE3("sqlite3", "SQLite", "org.sqlite.JDBC", null,
      new DatabaseHandler("jdbc:sqlite:", null, false) {
        @Override
        public String getJdbcUrl(String hostPort, String dbName) {
          return "jdbc:sqlite:" + dbName;
        }
      });

  private final String dbPropertiesValue;
  private final String displayName;
  private final String jdbcDriver;
  private final String dialect;
  private final DatabaseHandler dbHandler;

  private DbType(String dbPropertiesValue, String displayName, String jdbcDriver,
      String dialect, DatabaseHandler dbHandler) {
    this.dbPropertiesValue = dbPropertiesValue;
    this.displayName = displayName;
    this.jdbcDriver = jdbcDriver;
    this.dialect = dialect;
    this.dbHandler = dbHandler;
  }

  /** The value of the type in db.properties and in service configurations. */
  public String getDbPropertiesValue() {
    return dbPropertiesValue;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getJdbcDriver() {
    return jdbcDriver;
  }

  /** The Hibernate dialect class for the database. */
  public String getDialect() {
    return dialect;
  }

  public DatabaseHandler getDbHandler() {
    return dbHandler;
  }

  public boolean isPostgreSQL() {
    return this == POSTGRESQL;
  }

  public boolean isMySQL() {
    return this == MYSQL;
  }

  public boolean isOracle() {
    return this == ORACLE;
  }

  public boolean isHSQL() {
    return this == HSQL;
  }

  /**
   * The type whose property value (or name) is the string, ignoring case.
   *
   * @throws IllegalArgumentException for an unknown type.
   */
  public static DbType getDbTypeFromPropertyValue(String value) {
    if (value != null) {
      for (DbType t : values()) {
        if (t.dbPropertiesValue.equalsIgnoreCase(value.trim())
            || t.name().equalsIgnoreCase(value.trim())) {
          return t;
        }
      }
    }
    throw new IllegalArgumentException("Unknown database type: " + value);
  }

  /** The type from its JSON form, a string that may still carry its quotes. */
  public static DbType fromJson(String json) {
    if (json == null) {
      return null;
    }
    String s = json.trim();
    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
      s = s.substring(1, s.length() - 1);
    }
    return getDbTypeFromPropertyValue(s);
  }

  /**
   * The type of the database behind the factory, from its JDBC URL (or, if
   * it has none, its dialect).
   */
  public static DbType getDatabaseType(EntityManagerFactory emf) {
    Map<String, Object> props = emf.getProperties();
    Object url = props.get("javax.persistence.jdbc.url");
    if (url == null) {
      url = props.get("hibernate.connection.url");
    }
    if (url != null) {
      String u = url.toString().toLowerCase(Locale.ENGLISH);
      if (u.startsWith("jdbc:postgresql")) {
        return POSTGRESQL;
      } else if (u.startsWith("jdbc:mysql") || u.startsWith("jdbc:mariadb")) {
        return MYSQL;
      } else if (u.startsWith("jdbc:oracle")) {
        return ORACLE;
      } else if (u.startsWith("jdbc:h2") || u.startsWith("jdbc:hsqldb")) {
        return HSQL;
      } else if (u.startsWith("jdbc:derby")) {
        return DERBY;
      }
    }
    Object dialect = props.get("hibernate.dialect");
    if (dialect != null) {
      String d = dialect.toString().toLowerCase(Locale.ENGLISH);
      for (DbType t : values()) {
        if (d.contains(t.dbPropertiesValue) || d.equals(t.dialect.toLowerCase(Locale.ENGLISH))) {
          return t;
        }
      }
      if (d.contains("h2")) {
        return HSQL;
      }
    }
    throw new IllegalStateException("Cannot tell the database type from " + url);
  }

  /** Whether audit tables can be split into partitions on this database. */
  public static boolean canHandlePartitioning(DbType type) {
    return type == POSTGRESQL || type == MYSQL || type == ORACLE;
  }
}
