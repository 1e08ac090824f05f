package com.wellerix.enterprise.dbutil;

import com.wellerix.enterprise.ORMProperties;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.Session;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database chores: schema versions and upgrades, host and port strings,
 * queries with long IN lists.
 */
public class DbUtil {
  private static final Logger LOG = LoggerFactory.getLogger(DbUtil.class);

  /** At most this many values in one IN clause (Oracle's limit). */
  static final int MAX_IN_CLAUSE_VALUES = 1000;

  /**
   * Upgrade steps are named "{version}_{description}.sql" (an SQL script) or
   * "{version}_{description}.upgrade" (holding the name of a {@link DbUpgrade}
   * class).
   */
  private static final Pattern SCRIPT_NAME = Pattern.compile("^(\\d+)_.*\\.(sql|upgrade)$");

  private static final Pattern SAFE_NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_.]*$");

  private DbUtil() {
  }

  /** Runs the work on a JDBC connection of the factory, in a transaction of its own. */
  private static <T> T doWork(EntityManagerFactory emf, ReturningWork<T> work) {
    EntityManager em = emf.createEntityManager();
    try {
      em.getTransaction().begin();
      T ret = em.unwrap(Session.class).doReturningWork(work);
      em.getTransaction().commit();
      return ret;
    } finally {
      if (em.getTransaction().isActive()) {
        em.getTransaction().rollback();
      }
      em.close();
    }
  }

  private static boolean tableExists(Connection c, String table) throws SQLException {
    DatabaseMetaData md = c.getMetaData();
    for (String name : Arrays.asList(table, table.toUpperCase(), table.toLowerCase())) {
      try (ResultSet rs = md.getTables(null, null, name, null)) {
        if (rs.next()) {
          return true;
        }
      }
    }
    return false;
  }

  private static int readVersion(Connection c, String table) throws SQLException {
    if (!tableExists(c, table)) {
      return 0;
    }
    checkSafeName(table);
    try (Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT VERSION FROM " + table)) {
      return rs.next() ? rs.getInt(1) : 0;
    }
  }

  /** The version recorded in the table; 0 if there is no such table or row. */
  public static int getSchemaVersion(EntityManagerFactory emf, final String table) {
    return doWork(emf, new ReturningWork<Integer>() {
      @Override
      public Integer execute(Connection c) throws SQLException {
        return readVersion(c, table);
      }
    });
  }

  public static void upgradeSchema(EntityManagerFactory emf, String versionTable,
      String schemaDirProperty) throws Exception {
    upgradeSchema(emf, SchemaVersionInfo.builder().add(versionTable).build(),
        schemaDirProperty, null);
  }

  public static void upgradeSchema(EntityManagerFactory emf, SchemaVersionInfo info,
      String schemaDirProperty) throws Exception {
    upgradeSchema(emf, info, schemaDirProperty, null);
  }

  /**
   * Brings the schema to the latest version: runs, in order, the scripts of
   * the directory named by the system property whose version is above the
   * one recorded, and records each version reached. Without a directory
   * there is nothing to run.
   *
   * @param serviceName for the log; may be null.
   */
  public static void upgradeSchema(EntityManagerFactory emf, final SchemaVersionInfo info,
      String schemaDirProperty, String serviceName) throws Exception {
    String dirName = System.getProperty(schemaDirProperty);
    if (dirName == null || !new File(dirName).isDirectory()) {
      LOG.info("{}: no schema directory ({}={}); schema left as it is",
          new Object[] {serviceName == null ? "Schema" : serviceName,
              schemaDirProperty, dirName});
      return;
    }
    final SortedMap<Integer, File> scripts = Maps.newTreeMap();
    File[] files = new File(dirName).listFiles();
    for (File f : files == null ? new File[0] : files) {
      Matcher m = SCRIPT_NAME.matcher(f.getName());
      if (m.matches()) {
        scripts.put(Integer.parseInt(m.group(1)), f);
      }
    }
    int current = doWork(emf, new ReturningWork<Integer>() {
      @Override
      public Integer execute(Connection c) throws SQLException {
        int version = 0;
        for (String table : info.getTables()) {
          version = Math.max(version, readVersion(c, table));
        }
        return version;
      }
    });
    final DbType dbType = DbType.getDatabaseType(emf);
    for (Map.Entry<Integer, File> e : scripts.tailMap(current + 1).entrySet()) {
      final int version = e.getKey();
      String text = Files.toString(e.getValue(), StandardCharsets.UTF_8);
      final DbUpgrade step = e.getValue().getName().endsWith(".upgrade")
          ? (DbUpgrade) Class.forName(text.trim()).getConstructor().newInstance()
          : null;
      final List<String> statements = step == null
          ? splitStatements(text) : java.util.Collections.<String>emptyList();
      LOG.info("Upgrading schema from version {} to {} with {}",
          new Object[] {current, version, e.getValue()});
      doWork(emf, new ReturningWork<Void>() {
        @Override
        public Void execute(Connection c) throws SQLException {
          try (Statement s = c.createStatement()) {
            for (String sql : statements) {
              s.execute(sql);
            }
          }
          if (step != null) {
            runStep(step, dbType, c);
          }
          writeVersion(c, info.getTable(version), version);
          return null;
        }
      });
      current = version;
    }
  }

  private static void runStep(DbUpgrade step, DbType type, Connection c) {
    switch (type) {
      case MYSQL:
        step.upgradeMySQL(c);
        break;
      case POSTGRESQL:
        step.upgradePostgreSQL(c);
        break;
      case ORACLE:
        step.upgradeOracle(c);
        break;
      default:
        throw new IllegalStateException("No upgrade steps for " + type);
    }
  }

  private static void writeVersion(Connection c, String table, int version)
      throws SQLException {
    Preconditions.checkState(table != null, "No version table for version %s", version);
    checkSafeName(table);
    try (Statement s = c.createStatement()) {
      if (!tableExists(c, table)) {
        s.execute("CREATE TABLE " + table + " (VERSION INTEGER NOT NULL)");
      }
    }
    try (PreparedStatement update = c.prepareStatement(
        "UPDATE " + table + " SET VERSION = ?")) {
      update.setInt(1, version);
      if (update.executeUpdate() == 0) {
        try (PreparedStatement insert = c.prepareStatement(
            "INSERT INTO " + table + " (VERSION) VALUES (?)")) {
          insert.setInt(1, version);
          insert.executeUpdate();
        }
      }
    }
  }

  /** The statements of a script: separated by ";" at a line end; "--" lines are comments. */
  static List<String> splitStatements(String script) {
    List<String> ret = Lists.newArrayList();
    StringBuilder sb = new StringBuilder();
    for (String line : script.split("\r?\n")) {
      String t = line.trim();
      if (t.isEmpty() || t.startsWith("--")) {
        continue;
      }
      if (t.endsWith(";")) {
        sb.append(t, 0, t.length() - 1);
        ret.add(sb.toString().trim());
        sb.setLength(0);
      } else {
        sb.append(t).append('\n');
      }
    }
    if (sb.toString().trim().length() > 0) {
      ret.add(sb.toString().trim());
    }
    return ret;
  }

  /**
   * Runs the query with the values bound to the parameter of its IN clause,
   * in slices small enough for every database, and joins the results.
   */
  public static <T> List<T> executeQueryWithInClause(TypedQuery<T> query, String parameter,
      Collection<?> values) {
    List<T> ret = Lists.newArrayList();
    for (List<?> slice : Iterables.partition(values, MAX_IN_CLAUSE_VALUES)) {
      query.setParameter(parameter, slice);
      ret.addAll(query.getResultList());
    }
    return ret;
  }

  /**
   * Runs the update or delete with the values bound to the parameter of its
   * IN clause, in slices small enough for every database.
   *
   * @return the number of rows changed.
   */
  public static int executeQueryWithInClause(Query query, String parameter,
      Collection<?> values) {
    int ret = 0;
    for (List<?> slice : Iterables.partition(values, MAX_IN_CLAUSE_VALUES)) {
      query.setParameter(parameter, slice);
      ret += query.executeUpdate();
    }
    return ret;
  }

  /**
   * Makes sure a name put into a query (a table, column or property name)
   * is a plain identifier.
   *
   * @throws IllegalArgumentException otherwise.
   */
  public static void checkSafeName(String name) {
    Preconditions.checkArgument(name != null && SAFE_NAME.matcher(name).matches(),
        "Not a safe name: %s", name);
  }

  /** The host part of "host:port". */
  public static String getHostFromHostPort(String hostPort) {
    if (hostPort == null) {
      return null;
    }
    int colon = hostPort.lastIndexOf(':');
    return colon < 0 ? hostPort : hostPort.substring(0, colon);
  }

  /** The port of "host:port"; the database's default port when none is given. */
  public static Long getPortFromHostPort(String hostPort, DbType type) {
    if (hostPort != null) {
      int colon = hostPort.lastIndexOf(':');
      if (colon >= 0) {
        return Long.valueOf(hostPort.substring(colon + 1).trim());
      }
    }
    return type.getDbHandler().getDefaultPort();
  }

  /** "host:port", with the database's default port filled in. */
  public static String getHostPort(String hostPort, DbType type) {
    Long port = getPortFromHostPort(hostPort, type);
    String host = getHostFromHostPort(hostPort);
    return port == null ? host : host + ":" + port;
  }

  /** Whether the MySQL server offers the InnoDB engine. */
  public static boolean isInnoDbEnabled(EntityManagerFactory emf) {
    return doWork(emf, new ReturningWork<Boolean>() {
      @Override
      public Boolean execute(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SHOW ENGINES")) {
          while (rs.next()) {
            String support = rs.getString("Support");
            if ("InnoDB".equalsIgnoreCase(rs.getString("Engine"))
                && ("YES".equalsIgnoreCase(support) || "DEFAULT".equalsIgnoreCase(support))) {
              return true;
            }
          }
          return false;
        }
      }
    });
  }

  /** The tables of the current MySQL database, by storage engine. */
  public static Multimap<String, String> getMySQLTableEngineTypes(EntityManagerFactory emf) {
    return doWork(emf, new ReturningWork<Multimap<String, String>>() {
      @Override
      public Multimap<String, String> execute(Connection c) throws SQLException {
        Multimap<String, String> ret = ArrayListMultimap.create();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(
            "SELECT ENGINE, TABLE_NAME FROM information_schema.TABLES "
            + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'BASE TABLE'")) {
          while (rs.next()) {
            ret.put(rs.getString(1), rs.getString(2));
          }
        }
        return ret;
      }
    });
  }

  /** The entity classes of the factory and their tables. */
  public static Map<Class<?>, String> getClassToTableMap(EntityManagerFactory emf) {
    SessionFactoryImplementor sf = emf.unwrap(SessionFactoryImplementor.class);
    Map<Class<?>, String> ret = Maps.newHashMap();
    for (EntityPersister persister : sf.getMetamodel().entityPersisters().values()) {
      if (persister instanceof AbstractEntityPersister && persister.getMappedClass() != null) {
        ret.put(persister.getMappedClass(), ((AbstractEntityPersister) persister).getTableName());
      }
    }
    return ret;
  }

  /** The query of the tables' names and sizes, per database. */
  private static String tableSizeQuery(DbType type) {
    switch (type) {
      case POSTGRESQL:
        return "SELECT relname, pg_total_relation_size(relid) FROM pg_catalog.pg_statio_user_tables";
      case MYSQL:
        return "SELECT table_name, data_length + index_length FROM information_schema.tables "
            + "WHERE table_schema = DATABASE()";
      case ORACLE:
        return "SELECT segment_name, SUM(bytes) FROM user_segments "
            + "WHERE segment_type = 'TABLE' GROUP BY segment_name";
      case HSQL:
        return "SELECT TABLE_NAME, ROW_COUNT_ESTIMATE FROM INFORMATION_SCHEMA.TABLES "
            + "WHERE TABLE_SCHEMA = 'PUBLIC'";
      default:
        return null;
    }
  }

  /**
   * The sizes of the tables of the program's database; rows without any
   * value are left out.
   */
  public static List<TableInfo> getCMTablesSizeInfo(EntityManagerFactory emf) {
    List<TableInfo> ret = Lists.newArrayList();
    String sql = tableSizeQuery(DbType.getDatabaseType(emf));
    if (sql == null) {
      return ret;
    }
    EntityManager em = emf.createEntityManager();
    try {
      for (Object row : em.createNativeQuery(sql).getResultList()) {
        Object[] cols = (Object[]) row;
        if (cols[0] == null && cols[1] == null) {
          continue;
        }
        ret.add(new TableInfo(cols[0] == null ? null : cols[0].toString(),
            cols[1] == null ? null : ((Number) cols[1]).longValue()));
      }
    } finally {
      em.close();
    }
    return ret;
  }

  /**
   * The users of the embedded PostgreSQL server, read with its
   * administrator's account.
   */
  public static Set<String> fetchEmbeddedDbUsers(ORMProperties admin) {
    String url = admin.getType().getDbHandler().getJdbcUrl(admin.getHost(), admin.getName());
    Set<String> ret = Sets.newHashSet();
    try (Connection c = DriverManager.getConnection(url, admin.getUser(), admin.getPassword());
        Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("SELECT usename FROM pg_catalog.pg_user")) {
      while (rs.next()) {
        ret.add(rs.getString(1));
      }
    } catch (SQLException e) {
      throw new RuntimeException("Cannot list the users of the embedded database " + admin, e);
    }
    return ret;
  }
}
