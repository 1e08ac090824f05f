/*
 * Moves the single row of the SETTINGS table into a new SCM config container as CONFIGS rows, then
 * stamps the schema version. upgrade creates the container and its base revision, then
 * migrateScmSettings walks the row's columns, matches each to a Setting constant and uses its
 * SettingEquality to drop values equal to a default. New ids are the current maximum plus one,
 * read through getLastID. Every statement runs through runQuery or runUpdate on the caller's
 * connection, and the same steps run for MySQL, PostgreSQL and Oracle.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.dbutil.DbUpgrade;
import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.dbutils.DbUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrateDbMasterSettingsToDbConfigs
  implements DbUpgrade
{
  private static final Logger LOG;
  /**
   * Set in the static block at the end of the class and read by the Setting constructors.
   */
  private static SettingEquality STRING_EQUALITY;
  private static SettingEquality OBJECT_EQUALITY;
  private static SettingEquality BOOLEAN_EQUALITY;
  
  /**
   * One constant per SETTINGS column that may be migrated, named as the upper-cased column, with
   * the values that count as default and the comparison used for them.
   */
  private static enum Setting
  {
    HEARTBEAT_INTERVAL(new Object[] { Long.valueOf(15L) }), 
    MISSED_HB_CONCERNING(new Object[] { Long.valueOf(5L) }), 
    MISSED_HB_BAD(new Object[] { Long.valueOf(10L) }), 
    

    PASSWORD_HASH(new Object[] { "" }), 
    PASSWORD_SALT(new Object[] { Long.valueOf(0L) }), 
    

    /**
     * Boolean settings compare through BOOLEAN_EQUALITY, so a stored 0 or 1 matches false or true.
     */
    WEB_TLS(BOOLEAN_EQUALITY, new Object[] { Boolean.valueOf(false) }), 
    AGENT_TLS(BOOLEAN_EQUALITY, new Object[] { Boolean.valueOf(false) }), 
    NEED_AGENT_VALIDAITON(BOOLEAN_EQUALITY, new Object[] { Boolean.valueOf(false) }), 
    /**
     * Paths and the licence key compare with equals rather than by string form.
     */
    KEYSTORE_PATH(MigrateDbMasterSettingsToDbConfigs.OBJECT_EQUALITY, new Object[] { "" }), 
    KEYSTORE_PASSWORD(new Object[] { "" }), 
    TRUSTSTORE_PATH(MigrateDbMasterSettingsToDbConfigs.OBJECT_EQUALITY, new Object[] { "" }), 
    TRUSTSTORE_PASSWORD(new Object[] { "" }), 
    HTTP_PORT(new Object[] { Integer.valueOf(7180) }), 
    HTTPS_PORT(new Object[] { Integer.valueOf(7183) }), 
    AGENT_PORT(new Object[] { Integer.valueOf(7182) }), 
    SECURITY_REALM(new Object[] { "HADOOP.COM" }), 
    

    ALLOW_USAGE_DATA(BOOLEAN_EQUALITY, new Object[] { Boolean.valueOf(true) }), 
    LICENSE_KEY(MigrateDbMasterSettingsToDbConfigs.OBJECT_EQUALITY, new Object[] { "" }), 
    PHONE_HOME(BOOLEAN_EQUALITY, new Object[] { Boolean.valueOf(true) }), 
    USING_HELP_FROM_CCP(BOOLEAN_EQUALITY, new Object[] { Boolean.valueOf(false) }), 
    LICENSE_FIRST_APPLIED(BOOLEAN_EQUALITY, new Object[] { Boolean.valueOf(false) }), 
    

    LDAP_URL(new Object[] { "" }), 
    NT_DOMAIN(new Object[] { "" }), 
    LDAP_DN_PATTERN(new Object[] { "" }), 
    
    /**
     * A value equal to any listed default is left out, so both "en" and "en_US" count as the
     * default locale.
     */
    LOCALE(new Object[] { "en", "en_US" }), 
    LDAP_TYPE(new Object[] { "ACTIVE_DIRECTORY", "" }), 
    AUTH_BACKEND_ORDER(new Object[] { "DB_ONLY", "" }), 
    CUSTOM_HEADER_COLOR(new Object[] { "BLACK", "" }), 
    
    ENABLE_API_DEBUG(BOOLEAN_EQUALITY, new Object[] { Boolean.valueOf(false) }), 
    
    SYSTEM_IDENTIFIER(new Object[] { "default" }), 
    
    EVENTS_WIDGET_SEARCH_ON_LOAD(BOOLEAN_EQUALITY, new Object[] { Boolean.valueOf(true) }), 
    
    LDAP_USER_GROUPS(new Object[] { "" }), 
    LDAP_ADMIN_GROUPS(new Object[] { "" }), 
    LDAP_USER_SEARCH_BASE(new Object[] { "" }), 
    LDAP_USER_SEARCH_FILTER(new Object[] { "" }), 
    LDAP_GROUP_SEARCH_BASE(new Object[] { "" }), 
    LDAP_GROUP_SEARCH_FILTER(new Object[] { "" }), 
    LDAP_BIND_DN(new Object[] { "" }), 
    LDAP_BIND_PW(new Object[] { "" }), 
    
    PUBLIC_CLOUD_STATUS(new Object[] { "UNKNOWN" }), 
    
    GEN_KEYTAB_SCRIPT(new Object[] { "" });
    
    private final MigrateDbMasterSettingsToDbConfigs.SettingEquality equality;
    private final Object[] defaultValues;
    
    /**
     * Without an explicit comparison a setting compares by string form, so the Long default 15
     * matches an Integer 15 or the text "15".
     */
    private Setting(Object... defaultValues) { this(MigrateDbMasterSettingsToDbConfigs.STRING_EQUALITY, defaultValues); }
    

    private Setting(MigrateDbMasterSettingsToDbConfigs.SettingEquality equality, Object... defaultValues) {
      this.equality = equality;
      this.defaultValues = defaultValues;
    }
    
    /**
     * Returns null when the value matches a default, so nothing is stored, or else the value to
     * store. A null column is first read as the empty string, so a null against a default of "" is
     * dropped. Each comparison either returns null, ending the loop, or the value in the form the
     * next default is tested against. Example for LOCALE: "en_US" passes "en" unchanged, then
     * matches "en_US" and gives null; "fr" passes both and is returned.
     */
    private Object shouldMigrate(Object o) {
      Object val;
      if (o == null) {
        val = "";
      } else {
        val = o;
      }
      for (Object defVal : this.defaultValues) {
        val = this.equality.equals(defVal, val);
        if (val == null) {
          break;
        }
      }
      return val;
    }
  }
  
  /**
   * Reads a result set while runQuery still holds its statement open; the set can't be used after
   * run returns.
   */
  private static abstract interface ResultsRunnable
  {
    public abstract void run(ResultSet paramResultSet)
      throws SQLException;
  }
  
  /**
   * Returns null when the column value equals the default, else the value to store, which may be a
   * normalized form of it.
   */
  private static abstract interface SettingEquality
  {
    public abstract Object equals(Object paramObject1, Object paramObject2);
  }
  
  /**
   * Binds params in order to the 1-based placeholders with setObject; the caller closes the
   * statement.
   */
  private PreparedStatement prepareStatement(Connection con, String sql, Object... params)
    throws SQLException
  {
    PreparedStatement stmt = con.prepareStatement(sql);
    int i = 1;
    for (Object param : params) {
      stmt.setObject(i++, param);
    }
    return stmt;
  }
  
  /**
   * An SQLException from preparing, executing or the callback becomes a RuntimeException, and the
   * statement is closed in every case, which also closes its result set.
   */
  private void runQuery(Connection con, ResultsRunnable r, String sql, Object... params)
  {
    PreparedStatement stmt = null;
    try {
      stmt = prepareStatement(con, sql, params);
      ResultSet rs = stmt.executeQuery();
      r.run(rs);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    } finally {
      DbUtils.closeQuietly(stmt);
    }
  }
  
  /**
   * Same error handling as runQuery; the updated row count is ignored.
   */
  private void runUpdate(Connection con, String sql, Object... params) {
    PreparedStatement stmt = null;
    try {
      stmt = prepareStatement(con, sql, params);
      stmt.executeUpdate();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    } finally {
      DbUtils.closeQuietly(stmt);
    }
  }
  
  /**
   * Returns the largest id in the column, for callers to add one. An empty table still yields one
   * row holding SQL NULL, which getInt reads as 0, so the first new id is 1.
   */
  private int getLastID(Connection con, String table, String idCol)
  {
    String sql = String.format("select max(%s) from %s", new Object[] { idCol, table });
    final AtomicInteger result = new AtomicInteger();
    runQuery(con, new ResultsRunnable() {
      public void run(ResultSet rs) throws SQLException {
        if (!rs.next()) return;
        result.set(rs.getInt(1));
      }
    }, sql);
    return result.get();
  }
  

  /**
   * The column need_agent_validaiton maps to the config name need_agent_validation; every other
   * column name is used as it is.
   */
  private String getConfigName(String columnName)
  {
    if (columnName.equals("need_agent_validaiton")) {
      return "need_agent_validation";
    }
    return columnName;
  }
  
  /**
   * Inserts a visible revision with the next free REVISION_ID and the current time in
   * milliseconds, then makes it the container's current revision, replacing the one set before.
   */
  private int createConfigRevision(Connection con, int containerID, String msg)
  {
    int newRevisionID = getLastID(con, "CONFIG_REVISIONS", "REVISION_ID") + 1;
    runUpdate(con, "insert into CONFIG_REVISIONS (REVISION_ID, CREATED_INSTANT, MESSAGE, VISIBLE, CONFIG_CONTAINER_ID) values (?, ?, ?, 1, ?)", new Object[] { Integer.valueOf(newRevisionID), Long.valueOf(new Instant().getMillis()), msg, Integer.valueOf(containerID) });
    runUpdate(con, "update CONFIG_CONTAINERS set CONFIG_REVISION_ID=? where CONFIG_CONTAINER_ID=?", new Object[] { Integer.valueOf(newRevisionID), Integer.valueOf(containerID) });
    return newRevisionID;
  }
  
  /**
   * Adds an SCM container with lock version 1 and the next free id; the base revision follows so
   * the container has a current revision before any settings are added.
   */
  private int createConfigContainer(Connection con) {
    int newContainerID = getLastID(con, "CONFIG_CONTAINERS", "CONFIG_CONTAINER_ID") + 1;
    runUpdate(con, "insert into CONFIG_CONTAINERS (CONFIG_CONTAINER_ID, OPTIMISTIC_LOCK_VERSION, CONFIG_TYPE) values (?, 1, 'SCM')", new Object[] { Integer.valueOf(newContainerID) });
    

    createConfigRevision(con, newContainerID, "Base revision");
    return newContainerID;
  }
  

  /**
   * Only the first row of SETTINGS is read; with no rows nothing is migrated and nothing is
   * logged.
   */
  private void migrateScmSettings(final Connection con, final int newContainerID)
  {
    runQuery(con, new ResultsRunnable() {
      public void run(ResultSet rs) throws SQLException {
        if (!rs.next()) return;
        MigrateDbMasterSettingsToDbConfigs.LOG.info("Migrating DbMasterSettings into DbConfigs");
        
        // -1 means not created yet: the import revision and the first config id are made only once
        // a value differs from its default, so with all defaults the container keeps only its base
        // revision.
        int newRevisionID = -1;
        int nextConfigID = -1;
        
        Set<MigrateDbMasterSettingsToDbConfigs.Setting> settings = EnumSet.allOf(MigrateDbMasterSettingsToDbConfigs.Setting.class);
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          // Lower-casing makes column names match Setting names after upper-casing, whatever case
          // the database reports.
          String colName = md.getColumnName(i).toLowerCase();
          if ((!colName.equals("settings_id")) && 
            (!colName.equals("optimistic_lock_version")))
          {
            MigrateDbMasterSettingsToDbConfigs.Setting s;
            try
            {
              s = MigrateDbMasterSettingsToDbConfigs.Setting.valueOf(colName.toUpperCase());
              // Removing from the set marks the setting as seen; a second column of the same name
              // fails the check, and that IllegalArgumentException is caught below like an unknown
              // name, so the column is logged and skipped.
              Preconditions.checkArgument(settings.remove(s));
            } catch (IllegalArgumentException e) {
              MigrateDbMasterSettingsToDbConfigs.LOG.warn("Can't find setting with name {}, skipping", colName);
              continue;
            }
            

            Object o = rs.getObject(i);
            MigrateDbMasterSettingsToDbConfigs.LOG.info("Considering setting {} ({})", colName, o == null ? "null" : o.getClass().getName());
            
            // A boolean column holding neither 0, 1, true nor false, including a null read as the
            // empty string, throws IllegalStateException here and ends the migration.
            o = s.shouldMigrate(o);
            if (o != null)
            {
              if (newRevisionID == -1) {
                MigrateDbMasterSettingsToDbConfigs.LOG.info("Lazily creating new config revision");
                newRevisionID = MigrateDbMasterSettingsToDbConfigs.this.createConfigRevision(con, newContainerID, "Imported from DbMasterSettings");
                // Config ids start one past the largest existing CONFIG_ID and go up by one per
                // stored setting.
                nextConfigID = MigrateDbMasterSettingsToDbConfigs.this.getLastID(con, "CONFIGS", "CONFIG_ID") + 1;
              }
              
              MigrateDbMasterSettingsToDbConfigs.LOG.info("Value differs from default, migrating");
              

              // The value is bound as shouldMigrate returned it, so a boolean setting is stored as
              // the string true or false.
              MigrateDbMasterSettingsToDbConfigs.this.runUpdate(con, "insert into CONFIGS (CONFIG_ID, ATTR, VALUE, REVISION_ID, CONFIG_CONTAINER_ID) values (?, ?, ?, ?, ?)", new Object[] { Integer.valueOf(nextConfigID++), MigrateDbMasterSettingsToDbConfigs.this.getConfigName(colName), o, Integer.valueOf(newRevisionID), Integer.valueOf(newContainerID) });
            }
          } }
        // Settings still in the set had no column in the row; they are only logged and get no
        // config.
        if (!settings.isEmpty()) MigrateDbMasterSettingsToDbConfigs.LOG.warn("Didn't find all expected settings (missing {})", settings);
      }
    }, "SELECT * FROM SETTINGS");
  }
  


  /**
   * The container must exist before settings reference it, and the schema version is set only
   * after both steps finished without an exception.
   */
  private void upgrade(Connection con)
  {
    int newContainerID = createConfigContainer(con);
    migrateScmSettings(con, newContainerID);
    runUpdate(con, "update SCHEMA_VERSION set VERSION=04105");
  }
  
  /**
   * Each database runs the same statements.
   */
  public void upgradeMySQL(Connection con)
  {
    upgrade(con);
  }
  
  public void upgradePostgreSQL(Connection con)
  {
    upgrade(con);
  }
  
  public void upgradeOracle(Connection con)
  {
    upgrade(con);
  }
  
  static
  {
    LOG = LoggerFactory.getLogger(MigrateDbMasterSettingsToDbConfigs.class);
    
    // Compares string forms, so the Long default 0 of PASSWORD_SALT matches a column holding 0 as
    // an integer or as text.
    STRING_EQUALITY = new SettingEquality()
    {
      public Object equals(Object defaultValue, Object o) {
        Preconditions.checkNotNull(defaultValue);
        Preconditions.checkNotNull(o);
        return defaultValue.toString().equals(o.toString()) ? null : o;
      }
    };
    
    // Compares with equals, so a value matches only a default equal to it, such as the empty
    // string for KEYSTORE_PATH.
    OBJECT_EQUALITY = new SettingEquality()
    {
      public Object equals(Object defaultValue, Object o) {
        Preconditions.checkNotNull(defaultValue);
        Preconditions.checkNotNull(o);
        return defaultValue.equals(o) ? null : o;
      }
    };
    
    // Maps 1 and 0 to true and false, accepts true and false in any case, and returns the
    // normalized string when it differs from the default. Example: an AGENT_TLS column holding 1
    // becomes "true", which differs from false and is stored as "true".
    BOOLEAN_EQUALITY = new SettingEquality()
    {
      public Object equals(Object defaultValue, Object o) {
        Preconditions.checkNotNull(defaultValue);
        Preconditions.checkNotNull(o);
        String val = o.toString().toLowerCase();
        if (val.equals("1")) {
          val = "true";
        } else if (val.equals("0")) {
          val = "false";
        } else if ((!val.equals("true")) && 
          (!val.equals("false"))) {
          throw new IllegalStateException("Unexpected value " + val + "; expected boolean value");
        }
        

        return MigrateDbMasterSettingsToDbConfigs.STRING_EQUALITY.equals(defaultValue, val);
      }
    };
  }
}
