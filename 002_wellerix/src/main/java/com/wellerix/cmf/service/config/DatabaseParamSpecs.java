/*
 * Builds the parameter specs that describe a service's database settings, and turns chosen
 * settings into JDBC connection strings. DBType pairs each supported engine with a driver class
 * name and a URL template. Most factory methods here fill one spec builder (enum, string, port,
 * host-port, path or password) with the i18n prefix config.database.<templateName> and the shared
 * database display group. Shorter overloads wrap their arguments into the all-versions range and
 * AutoConfigWizard.NONE, then delegate, so the builder methods hold the actual settings. At run
 * time, constructJdbcURL and getJdbcDriver resolve a stored type string through getDBType and
 * DBType's fields.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.Set;

/**
 * Utility class for common database parameters.
 */
public class DatabaseParamSpecs {
  /**
   * Each constant holds a JDBC driver class name and a String.format template. DERBY and SQLITE3
   * take one %s, a directory; MYSQL, POSTGRESQL and ORACLE take two, host:port and then database
   * name.
   */
  public static enum DBType {
    @EnumParamSpec.EnumParamLiteral(descriptionKey = "Derby", configValue = "derby")
    DERBY("org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:%s;create=true"),

    @EnumParamSpec.EnumParamLiteral(descriptionKey = "MySQL", configValue = "mysql")
    MYSQL("com.mysql.jdbc.Driver",
        "jdbc:mysql://%s/%s?useUnicode=true&characterEncoding=UTF-8"),

    @EnumParamSpec.EnumParamLiteral(descriptionKey = "PostgreSQL", configValue = "postgresql")
    POSTGRESQL("org.postgresql.Driver", "jdbc:postgresql://%s/%s"),

    @EnumParamSpec.EnumParamLiteral(descriptionKey = "SQLite3", configValue = "sqlite3")
    SQLITE3("org.sqlite.JDBC", "jdbc:sqlite:%s"),

    @EnumParamSpec.EnumParamLiteral(descriptionKey = "Oracle", configValue = "oracle")
    ORACLE("oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@//%s/%s");

    private final String jdbcDriver;
    private final String jdbcUrl;
    private final String configName;

    private DBType(String jdbcDriver, String jdbcUrl) {
      this.jdbcDriver = jdbcDriver;
      this.jdbcUrl = jdbcUrl;
      // Computed by EnumParamSpec from this constant during enum initialisation; getDBType
      // compares stored config strings against this value.
      configName = EnumParamSpec.getEnumConfigFileString(this);
    }

    public String getJdbcDriver() {
      return jdbcDriver;
    }

    public String getJdbcUrl() {
      return jdbcUrl;
    }

    public String getConfigName() {
      return configName;
    }
  }

  /**
   * Display-group key shared by every database spec below except the JDBC URL override, which uses
   * the advanced group instead.
   */
  public static final String DATABASE_DISPLAY_GROUP =
      "config.common.database.display_group";

  /**
   * Finds the type by a linear, case-sensitive scan of configName, so there is no fallback type. A
   * null argument fails with NullPointerException on the equals call, and an unmatched one with
   * IllegalArgumentException.
   */
  public static DBType getDBType(String configName) {
    for (DBType dbType : DBType.values()) {
      if (configName.equals(dbType.getConfigName())) {
        return dbType;
      }
    }
    throw new IllegalArgumentException("DB Type " + configName + " is unknown.");
  }

  /**
   * Same as the next overload with no auto-config wizard; the range map decides which types are
   * offered in which release ranges.
   */
  public static EnumParamSpec<DBType> databaseType(String templateName,
      String propertyName, RangeMap<Release, Set<DBType>> versionedValidValues,
      DBType defaultValue) {
    return databaseType(templateName, propertyName, versionedValidValues,
        defaultValue, AutoConfigWizard.NONE);
  }

  public static EnumParamSpec<DBType> databaseType(String templateName,
      String propertyName, RangeMap<Release, Set<DBType>> versionedValidValues,
      DBType defaultValue, AutoConfigWizard autoConfigWizard) {
    return databaseTypeBuilder(templateName, propertyName, versionedValidValues,
        defaultValue, autoConfigWizard).build();
  }

  public static EnumParamSpec<DBType> databaseType(String templateName,
      String propertyName, Set<DBType> validValues, DBType defaultValue,
      AutoConfigWizard autoConfigWizard) {
    return databaseTypeBuilder(templateName, propertyName, validValues,
        defaultValue, autoConfigWizard).build();
  }

  /**
   * Wraps a flat set into a one-entry range map over all service versions, so the same types are
   * valid in every release.
   */
  public static EnumParamSpec.Builder<?, DBType> databaseTypeBuilder(String templateName,
      String propertyName, Set<DBType> validValues, DBType defaultValue,
      AutoConfigWizard autoConfigWizard) {
    return databaseTypeBuilder(templateName, propertyName,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, validValues),
        defaultValue, autoConfigWizard);
  }

  /**
   * Returns the builder unbuilt so callers can add settings before build. The whole range map
   * becomes the valid values, and its ranges also become the supported versions.
   */
  public static EnumParamSpec.Builder<?, DBType> databaseTypeBuilder(String templateName,
      String propertyName, RangeMap<Release, Set<DBType>> versionedValidValues,
      DBType defaultValue, AutoConfigWizard autoConfigWizard) {
    EnumParamSpec.Builder<?, DBType> builder = EnumParamSpec.builder(DBType.class)
        .i18nKeyPrefix("config.database." + templateName)
        .templateName(templateName)
        .defaultValue(defaultValue)
        .validValues(versionedValidValues)
        .autoConfigWizard(autoConfigWizard)
        .displayGroupKey(DATABASE_DISPLAY_GROUP)
        .label(ParamSpecLabel.DB_TYPE)
        .exportAsVariable(true);
    // Only the range keys are kept here; which types each range allows reaches the builder through
    // validValues above.
    Set<Range<Release>> supportedVersions = versionedValidValues.asMapOfRanges().keySet();
    // With a property name, the ranges are recorded against that property; with null, the ranges
    // are recorded alone.
    if (propertyName != null) {
      builder.supportedVersions(propertyName, supportedVersions);
    } else {
      builder.supportedVersions(supportedVersions);
    }
    return builder;
  }

  public static EnumParamSpec<DBType> databaseType(String templateName,
      String propertyName, Set<DBType> validValues, DBType defaultValue) {
    return databaseType(templateName, propertyName,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, validValues),
        defaultValue);
  }

  /**
   * Passes null as the property name, so the spec names no property and is supported in all
   * versions.
   */
  public static EnumParamSpec<DBType> databaseType(String templateName,
      Set<DBType> validValues, DBType defaultValue) {
    return databaseType(templateName, null,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, validValues),
        defaultValue);
  }

  /**
   * Uses no auto-config wizard and covers all service versions.
   */
  public static StringParamSpec databaseName(String templateName, String propertyName,
      String defaultValue, boolean isRequired) {
    return databaseName(templateName, propertyName, defaultValue, isRequired,
        AutoConfigWizard.NONE);
  }

  public static StringParamSpec databaseName(String templateName, String propertyName,
      String defaultValue, boolean isRequired, AutoConfigWizard autoConfigWizard) {
    return databaseNameBuilder(templateName, propertyName, defaultValue, isRequired,
        autoConfigWizard).build();
  }

  public static StringParamSpec.Builder<?> databaseNameBuilder(String templateName,
      String propertyName, String defaultValue, boolean isRequired,
      AutoConfigWizard autoConfigWizard) {
    return databaseNameBuilder(templateName, propertyName, defaultValue,
        ImmutableSet.of(Constants.SERVICE_ALL_VERSIONS_RANGE), isRequired, autoConfigWizard);
  }

  /**
   * Applies the given version ranges first and then, only when propertyName is non-null, the
   * property name. Callers without a property name get the ranges alone.
   */
  public static StringParamSpec.Builder<?> databaseNameBuilder(String templateName,
      String propertyName, String defaultValue, Set<Range<Release>> versions,
      boolean isRequired, AutoConfigWizard autoConfigWizard) {
    StringParamSpec.Builder<?> builder = StringParamSpec.builder()
        .i18nKeyPrefix("config.database." + templateName)
        .templateName(templateName)
        .defaultValue(defaultValue)
        .supportedVersions(versions)
        .required(isRequired)
        .autoConfigWizard(autoConfigWizard)
        .displayGroupKey(DATABASE_DISPLAY_GROUP)
        .label(ParamSpecLabel.DB_NAME)
        .exportAsVariable(true);
    if (propertyName != null) {
      builder = builder.supportedVersions(propertyName);
    }
    return builder;
  }

  /**
   * Passes null as the property name.
   */
  public static StringParamSpec databaseName(String templateName, String defaultValue,
      boolean isRequired) {
    return databaseName(templateName, null, defaultValue, isRequired);
  }

  public static StringParamSpec databaseHost(String templateName, String propertyName,
      boolean isRequired) {
    return databaseHost(templateName, propertyName, isRequired, AutoConfigWizard.NONE);
  }

  public static StringParamSpec databaseHost(String templateName, String propertyName,
      boolean isRequired, AutoConfigWizard autoConfigWizard) {
    return databaseHostBuilder(templateName, propertyName, isRequired, autoConfigWizard).build();
  }

  /**
   * Defaults the host to localhost. This builder takes no version ranges, so supported versions
   * are set only when propertyName is non-null.
   */
  public static StringParamSpec.Builder<?> databaseHostBuilder(String templateName,
      String propertyName, boolean isRequired, AutoConfigWizard autoConfigWizard) {
    StringParamSpec.Builder<?> builder = StringParamSpec.builder()
        .i18nKeyPrefix("config.database." + templateName)
        .templateName(templateName)
        .defaultValue("localhost")
        .required(isRequired)
        .autoConfigWizard(autoConfigWizard)
        .displayGroupKey(DATABASE_DISPLAY_GROUP)
        .label(ParamSpecLabel.DB_HOST)
        .exportAsVariable(true);
    if (propertyName != null) {
      builder = builder.supportedVersions(propertyName);
    }
    return builder;
  }

  public static StringParamSpec databaseHost(String templateName, boolean isRequired) {
    return databaseHost(templateName, null, isRequired);
  }

  public static PortNumberParamSpec databasePort(String templateName, String propertyName,
      long defaultValue, boolean isRequired) {
    return databasePort(templateName, propertyName, defaultValue, isRequired,
        AutoConfigWizard.NONE);
  }

  public static PortNumberParamSpec databasePort(String templateName, String propertyName,
      long defaultValue, boolean isRequired, AutoConfigWizard autoConfigWizard) {
    return databasePortBuilder(templateName, propertyName, defaultValue, isRequired,
        autoConfigWizard).build();
  }

  /**
   * Starts from PortNumberParamSpec.builderForOutboundPort; the default port comes from the
   * caller, one per engine. As with the host, supported versions are set only when propertyName is
   * non-null.
   */
  public static PortNumberParamSpec.Builder<?> databasePortBuilder(String templateName,
      String propertyName, long defaultValue, boolean isRequired,
      AutoConfigWizard autoConfigWizard) {
    PortNumberParamSpec.Builder<?> builder = PortNumberParamSpec.builderForOutboundPort()
        .i18nKeyPrefix("config.database." + templateName)
        .templateName(templateName)
        .defaultValue(defaultValue)
        .required(isRequired)
        .autoConfigWizard(autoConfigWizard)
        .displayGroupKey(DATABASE_DISPLAY_GROUP)
        .label(ParamSpecLabel.DB_PORT)
        .exportAsVariable(true);
    if (propertyName != null) {
      builder = builder.supportedVersions(propertyName);
    }
    return builder;
  }

  public static PortNumberParamSpec databasePort(String templateName, long defaultValue,
      boolean isRequired) {
    return databasePort(templateName, null, defaultValue, isRequired);
  }

  public static HostPortParamSpec.Builder<?> databaseHostPortBuilder(String templateName,
      boolean isRequired, AutoConfigWizard autoConfigWizard) {
    return databaseHostPortBuilder(templateName, isRequired,
        ImmutableSet.of(Constants.SERVICE_ALL_VERSIONS_RANGE),
        autoConfigWizard);
  }

  /**
   * A single host:port field defaulting to localhost. It takes no property name, only version
   * ranges; the shorter overload passes the all-versions range.
   */
  public static HostPortParamSpec.Builder<?> databaseHostPortBuilder(String templateName,
      boolean isRequired, Set<Range<Release>> versions,
      AutoConfigWizard autoConfigWizard) {
    return HostPortParamSpec.builder()
        .templateName(templateName)
        .i18nKeyPrefix("config.database." + templateName)
        .defaultValue("localhost")
        .required(isRequired)
        .supportedVersions(versions)
        .displayGroupKey(DATABASE_DISPLAY_GROUP)
        .autoConfigWizard(autoConfigWizard)
        .label(ParamSpecLabel.DB_HOST)
        .exportAsVariable(true);
  }

  public static HostPortParamSpec databaseHostPort(String templateName, boolean isRequired,
      Set<Range<Release>> versions, AutoConfigWizard autoConfigWizard) {
    return databaseHostPortBuilder(templateName, isRequired, versions, autoConfigWizard)
        .build();
  }

  public static HostPortParamSpec databaseHostPort(String templateName,
      boolean isRequired, AutoConfigWizard autoConfigWizard) {
    return databaseHostPortBuilder(templateName, isRequired, autoConfigWizard).build();
  }

  /**
   * Defaults the directory mode to octal 0755, decimal 493: owner read, write and execute; group
   * and others read and execute.
   */
  public static PathParamSpec databaseDir(String templateName, String propertyName,
      String defaultValue, boolean isRequired, AutoConfigWizard autoConfigWizard,
      boolean isMonitoredDirectory) {
    return databaseDir(templateName, propertyName, defaultValue, isRequired,
        0755, autoConfigWizard, isMonitoredDirectory);
  }

  public static PathParamSpec databaseDir(String templateName, String propertyName,
      String defaultValue, boolean isRequired, int mode,
      AutoConfigWizard autoConfigWizard, boolean isMonitoredDirectory) {
    ImmutableRangeSet<Release> versionedRequired;
    // Turns the boolean into a range set. True means required across the all-versions range; false
    // gives an empty set, required in no release.
    if (isRequired) {
      versionedRequired = ImmutableRangeSet.of(Constants.SERVICE_ALL_VERSIONS_RANGE);
    } else {
      versionedRequired = ImmutableRangeSet.of();
    }
    return databaseDir(templateName, propertyName, defaultValue, versionedRequired,
        mode, autoConfigWizard, isMonitoredDirectory);
  }

  /**
   * This factory never calls label or exportAsVariable, unlike the others. It marks the path as
   * LOCAL_DATA_DIR, passes isMonitoredDirectory through and builds immediately instead of
   * returning a builder.
   */
  public static PathParamSpec databaseDir(String templateName, String propertyName,
      String defaultValue, ImmutableRangeSet<Release> versionedRequired, int mode,
      AutoConfigWizard autoConfigWizard, boolean isMonitoredDirectory) {
    PathParamSpec.Builder<?> builder = PathParamSpec.builder()
        .i18nKeyPrefix("config.database." + templateName)
        .templateName(templateName)
        .defaultValue(defaultValue)
        .required(versionedRequired)
        .autoConfigWizard(autoConfigWizard)
        .displayGroupKey(DATABASE_DISPLAY_GROUP)
        .mode(mode)
        .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
        .isMonitoredDirectory(isMonitoredDirectory);
    if (propertyName != null) {
      builder = builder.supportedVersions(propertyName);
    }
    return builder.build();
  }

  /**
   * Passes null as the property name.
   */
  public static PathParamSpec databaseDir(String templateName, String defaultValue,
      boolean isRequired,  AutoConfigWizard autoConfigWizard, boolean isMonitoredDirectory) {
    return databaseDir(templateName, null, defaultValue, isRequired, autoConfigWizard,
        isMonitoredDirectory);
  }

  /**
   * The argument order here is defaultValue before propertyName, the reverse of databaseName.
   * Swapping the two Strings still compiles.
   */
  public static StringParamSpec databaseUser(String templateName, String defaultValue,
      String propertyName, boolean isRequired, AutoConfigWizard autoConfigWizard) {
    return databaseUserBuilder(
        templateName, defaultValue,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName),
        isRequired, autoConfigWizard).build();
  }

  /**
   * Uses no auto-config wizard.
   */
  public static StringParamSpec databaseUser(String templateName, String defaultValue,
      RangeMap<Release, String> versionedPropertyNames, boolean isRequired) {
    return databaseUser(templateName, defaultValue, versionedPropertyNames, isRequired,
        AutoConfigWizard.NONE);
  }

  public static StringParamSpec databaseUser(String templateName, String defaultValue,
      RangeMap<Release, String> versionedPropertyNames, boolean isRequired,
      AutoConfigWizard autoConfigWizard) {
    return databaseUserBuilder(templateName, defaultValue,
        versionedPropertyNames, isRequired, autoConfigWizard).build();
  }

  /**
   * The range map ties each release range to the property name used in it, so one user spec can
   * carry a different property name per range.
   */
  public static StringParamSpec.Builder<?> databaseUserBuilder(
      String templateName, String defaultValue,
      RangeMap<Release, String> versionedPropertyNames, boolean isRequired,
      AutoConfigWizard autoConfigWizard) {
    return StringParamSpec.builder()
        .i18nKeyPrefix("config.database." + templateName)
        .templateName(templateName)
        .supportedVersions(versionedPropertyNames)
        .defaultValue(defaultValue)
        .required(isRequired)
        .autoConfigWizard(autoConfigWizard)
        .displayGroupKey(DATABASE_DISPLAY_GROUP)
        .label(ParamSpecLabel.DB_USER)
        .exportAsVariable(true);
  }

  /**
   * Same argument order as above: defaultValue before propertyName.
   */
  public static StringParamSpec databaseUser(String templateName, String defaultValue,
      String propertyName, boolean isRequired) {
    return databaseUserBuilder(templateName, defaultValue, propertyName, isRequired,
            AutoConfigWizard.NONE).build();
  }

  /**
   * Wraps the single property name into the all-versions range.
   */
  public static StringParamSpec.Builder<?> databaseUserBuilder(
      String templateName, String defaultValue, String propertyName,
      boolean isRequired, AutoConfigWizard autoConfigWizard) {
    return databaseUserBuilder(templateName, defaultValue,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName),
        isRequired, autoConfigWizard);
  }

  public static PasswordParamSpec databasePassword(String templateName,
      RangeMap<Release, String> versionedPropertyNames, boolean isRequired) {
    return databasePassword(templateName, versionedPropertyNames, isRequired,
        AutoConfigWizard.NONE);
  }

  public static PasswordParamSpec databasePassword(String templateName,
      RangeMap<Release, String> versionedPropertyNames, boolean isRequired,
      AutoConfigWizard autoConfigWizard) {
    return databasePasswordBuilder(templateName, versionedPropertyNames, isRequired,
        autoConfigWizard).build();
  }

  /**
   * Built like the user spec, keyed by per-range property names, with the DB_PASSWORD label.
   */
  public static PasswordParamSpec.Builder<?> databasePasswordBuilder(
      String templateName, RangeMap<Release, String> versionedPropertyNames,
      boolean isRequired, AutoConfigWizard autoConfigWizard) {
    return PasswordParamSpec.builder()
        .i18nKeyPrefix("config.database." + templateName)
        .templateName(templateName)
        .supportedVersions(versionedPropertyNames)
        .required(isRequired)
        .defaultValue("")
        .autoConfigWizard(autoConfigWizard)
        .displayGroupKey(DATABASE_DISPLAY_GROUP)
        .label(ParamSpecLabel.DB_PASSWORD)
        .exportAsVariable(true);
  }

  /**
   * Wraps the single property name into the all-versions range and uses no auto-config wizard.
   */
  public static PasswordParamSpec databasePassword(String templateName,
      String propertyName, boolean isRequired) {
    return databasePassword(templateName,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName),
        isRequired);
  }

  public static PasswordParamSpec.Builder<?> databasePasswordBuilder(
      String templateName, String propertyName, boolean isRequired,
      AutoConfigWizard autoConfigWizard) {
    return databasePasswordBuilder(templateName,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName),
        isRequired, autoConfigWizard);
  }

  /**
   * Override for the whole connection string. It has a fixed prefix and template name instead of
   * the per-template ones, and serviceLabel fills the display name and description arguments.
   * Values are checked against the pattern jdbc:.*.
   */
  public static StringParamSpec.Builder<?> databaseJdbcURLBuilder(String serviceLabel) {
    return StringParamSpec.builder()
        .i18nKeyPrefix("config.common.database.jdbc_url_override")
        .templateName("jdbc_url_override")
        .displayNameArguments(serviceLabel)
        .descriptionArguments(serviceLabel)
        .displayGroupKey("config.common.advanced.display_group")
        .label(ParamSpecLabel.DB_JDBC_URL_OVERRIDE)
        .conformRegex("jdbc:.*");
  }

  /**
   * Builds a connection string from the stored type string; the TLS flag adds the engine-specific
   * option for the networked engines.
   */
  public static String constructJdbcURL(String dbType, String dbDir,
      String dbName, String dbHostPort, boolean dbEnableTLS) {
    // Passes when dbDir is non-null, or when dbHostPort and dbName are both non-null; otherwise it
    // throws IllegalArgumentException before the type lookup.
    Preconditions.checkArgument(dbDir != null ||
        (dbHostPort != null && dbName != null));
    // An unknown or null dbType throws here, so the switch below sees only DBType constants.
    DBType db = getDBType(dbType);
    String jdbcUrl = db.getJdbcUrl();
    switch (db) {
      // The file-based engines use only dbDir and ignore dbName, dbHostPort and dbEnableTLS. For
      // example, derby with data/db gives jdbc:derby:data/db;create=true.
      case DERBY:
        return String.format(jdbcUrl, dbDir);
      case SQLITE3:
        return String.format(jdbcUrl, dbDir);
      case MYSQL:
        return String.format(jdbcUrl, dbHostPort, dbName) +
            (dbEnableTLS ? "&useSSL=" + Boolean.toString(true) : "");
      case POSTGRESQL:
        return String.format(jdbcUrl, dbHostPort, dbName) +
            (dbEnableTLS ? "?ssl=" + Boolean.toString(true) : "");
      case ORACLE:
        // Splits at the first colon only. A dbHostPort without a colon gives a one-element array,
        // and the TLS branch then throws ArrayIndexOutOfBoundsException on hostPort[1].
        String[] hostPort = dbHostPort.split(":", 2);
        // With TLS, a full descriptor is built so the protocol can be set to tcps. For example,
        // db1:1521 and orcl give
        // jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcps)(HOST=db1)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=orcl))).
        // Without TLS, the enum's short form gives jdbc:oracle:thin:@//db1:1521/orcl.
        return dbEnableTLS ?
            String.format("jdbc:oracle:thin:@(DESCRIPTION=" +
                    "(ADDRESS=(PROTOCOL=%s)(HOST=%s)(PORT=%s))" +
                    "(CONNECT_DATA=(SERVICE_NAME=%s)))",
                "tcps", hostPort[0], hostPort[1], dbName) :
            String.format(jdbcUrl, dbHostPort, dbName);
    }
    // Reached only by a DBType constant that has no case above, because strings matching no type
    // already failed in getDBType. It also gives the method a return path the compiler accepts.
    throw new IllegalArgumentException("DB Type " + dbType + " is unknown.");
  }

  public static String constructJdbcURL(String dbType, String dbDir,
      String dbName, String dbHost, long dbPort, boolean dbEnableTLS) {
    // Joins host and port as host:port; for example, db1 and 5432 give db1:5432. A null host
    // becomes the text null:5432, so dbHostPort is never null on this path.
    return constructJdbcURL(dbType, dbDir, dbName,
        String.format("%s:%d", dbHost, dbPort), dbEnableTLS);
  }

  /**
   * Returns the driver class name for a stored type string; unknown or null strings fail as in
   * getDBType.
   */
  public static String getJdbcDriver(String dbType) {
    return getDBType(dbType).getJdbcDriver();
  }
}
