/*
 * Builds one JDBC URL property for a service's database. evaluateConfig returns a non-empty
 * override as the URL; otherwise it reads the database type. An embedded type formats a path into
 * the type's URL template. Any other type gets its host and port, either from one host:port
 * parameter or from two separate ones, and formats them with the database name. The public
 * constructors all chain to the private one, which sets either hostPort or host and port and
 * leaves the other null. The value helper turns each parameter into its config-file string, or
 * null.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.DatabaseParamSpecs.DBType;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates the JDBC URL of a service's database from its database parameters: the type, the
 * embedded database's path (Derby), the database name and either a host:port parameter or
 * separate host and port parameters. A non-empty override parameter replaces the built URL; an
 * enabled TLS parameter adds the type's TLS option.
 */
public class JdbcUrlEvaluator extends AbstractConfigEvaluator implements ConfigEvaluator {

  /**
   * Its placeholders are filled in order with protocol, host, port and service name; only the
   * Oracle TLS case uses it.
   */
  private static final String ORACLE_TLS_URL_FORMAT =
      "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=%s)(HOST=%s)(PORT=%s))"
      + "(CONNECT_DATA=(SERVICE_NAME=%s)))";
  private static final String ORACLE_TLS_PROTOCOL = "tcps";

  private final ParamSpec<DBType> databaseType;
  private final ParamSpec<?> embeddedPath;
  private final ParamSpec<?> databaseName;
  private final ParamSpec<?> hostPort;
  private final ParamSpec<?> host;
  private final ParamSpec<?> port;
  private final ParamSpec<?> urlOverride;
  private final ParamSpec<?> enableTls;
  private final String embeddedPathSuffix;

  /** With a host:port parameter. */
  public JdbcUrlEvaluator(Set<? extends Enum<?>> typesToEmitFor,
      RangeMap<Release, String> versionToPropertyName, ParamSpec<DBType> databaseType,
      ParamSpec<?> embeddedPath, ParamSpec<?> databaseName, ParamSpec<?> hostPort) {
    // An empty suffix leaves the embedded path unchanged.
    this(typesToEmitFor, versionToPropertyName, databaseType, embeddedPath, databaseName,
        hostPort, "");
  }

  /**
   * With a host:port parameter; the suffix is appended to the embedded database's path.
   */
  public JdbcUrlEvaluator(Set<? extends Enum<?>> typesToEmitFor,
      RangeMap<Release, String> versionToPropertyName, ParamSpec<DBType> databaseType,
      ParamSpec<?> embeddedPath, ParamSpec<?> databaseName, ParamSpec<?> hostPort,
      String embeddedPathSuffix) {
    // Host, port, override and TLS are null. The default branch then takes the host:port path, no
    // override applies, and TLS stays off, since value returns null and parseBoolean(null) is
    // false.
    this(typesToEmitFor, versionToPropertyName, databaseType, embeddedPath, databaseName,
        hostPort, null, null, null, null, embeddedPathSuffix);
  }

  /** With separate host and port parameters. */
  public JdbcUrlEvaluator(Set<? extends Enum<?>> typesToEmitFor,
      RangeMap<Release, String> versionToPropertyName, ParamSpec<DBType> databaseType,
      ParamSpec<?> embeddedPath, ParamSpec<?> databaseName, ParamSpec<?> host,
      ParamSpec<?> port) {
    this(typesToEmitFor, versionToPropertyName, databaseType, embeddedPath, databaseName, host,
        port, null);
  }

  /** With separate host and port parameters and a parameter overriding the whole URL. */
  public JdbcUrlEvaluator(Set<? extends Enum<?>> typesToEmitFor,
      RangeMap<Release, String> versionToPropertyName, ParamSpec<DBType> databaseType,
      ParamSpec<?> embeddedPath, ParamSpec<?> databaseName, ParamSpec<?> host,
      ParamSpec<?> port, ParamSpec<?> urlOverride) {
    this(typesToEmitFor, versionToPropertyName, databaseType, embeddedPath, databaseName, host,
        port, urlOverride, null);
  }

  /** As above, with a boolean parameter that turns on TLS to the database. */
  public JdbcUrlEvaluator(Set<? extends Enum<?>> typesToEmitFor,
      RangeMap<Release, String> versionToPropertyName, ParamSpec<DBType> databaseType,
      ParamSpec<?> embeddedPath, ParamSpec<?> databaseName, ParamSpec<?> host,
      ParamSpec<?> port, ParamSpec<?> urlOverride, ParamSpec<?> enableTls) {
    // With hostPort null, the default branch reads host and port as separate parameters.
    this(typesToEmitFor, versionToPropertyName, databaseType, embeddedPath, databaseName, null,
        host, port, urlOverride, enableTls, "");
  }

  private JdbcUrlEvaluator(Set<? extends Enum<?>> typesToEmitFor,
      RangeMap<Release, String> versionToPropertyName, ParamSpec<DBType> databaseType,
      ParamSpec<?> embeddedPath, ParamSpec<?> databaseName, ParamSpec<?> hostPort,
      ParamSpec<?> host, ParamSpec<?> port, ParamSpec<?> urlOverride, ParamSpec<?> enableTls,
      String embeddedPathSuffix) {
    super(typesToEmitFor, versionToPropertyName);
    this.databaseType = databaseType;
    this.embeddedPath = embeddedPath;
    this.databaseName = databaseName;
    this.hostPort = hostPort;
    this.host = host;
    this.port = port;
    this.urlOverride = urlOverride;
    this.enableTls = enableTls;
    // Turning a null suffix into an empty one keeps the concatenation in the embedded branch from
    // appending the text "null".
    this.embeddedPathSuffix = Strings.nullToEmpty(embeddedPathSuffix);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, role, rh, configs);

    // The override is checked before the database type, so it takes effect even when no type is
    // set.
    String override = value(ctx, urlOverride);
    if (!Strings.isNullOrEmpty(override)) {
      return ImmutableList.of(new EvaluatedConfig(propertyName, override));
    }

    DBType type = ConfigEvaluatorHelpers.getParamSpecValue(ctx, databaseType);
    if (type == null) {
      throw new ConfigGenException("No database type for " + propertyName);
    }
    String url;
    String hostName;
    String portNumber;
    switch (type) {
      case DERBY:
      case SQLITE3:
        // The embedded template takes a single argument, the path with the suffix appended; for
        // example, path "/var/db" with suffix "/meta" gives "/var/db/meta".
        url = String.format(type.getJdbcUrl(), value(ctx, embeddedPath) + embeddedPathSuffix);
        return ImmutableList.of(new EvaluatedConfig(propertyName, url));
      default:
        if (hostPort != null) {
          String hp = value(ctx, hostPort);
          // The split is at the last colon, so "db1:3306" gives host "db1" and port "3306". A
          // value with no colon is all host and has a null port; a null value leaves both host and
          // port null.
          int colon = hp == null ? -1 : hp.lastIndexOf(':');
          hostName = colon < 0 ? hp : hp.substring(0, colon);
          portNumber = colon < 0 ? null : hp.substring(colon + 1);
        } else {
          hostName = value(ctx, host);
          portNumber = value(ctx, port);
        }
        break;
    }
    // Without a port the address is the host alone, such as "db1"; with one it is "db1:3306".
    String address = portNumber == null ? hostName : hostName + ":" + portNumber;
    String name = value(ctx, databaseName);
    // The non-embedded template is filled with the address first and the database name second.
    url = String.format(type.getJdbcUrl(), address, name);

    // parseBoolean accepts only "true", in any case, so an absent or unset TLS parameter leaves
    // the URL as built.
    if (Boolean.parseBoolean(value(ctx, enableTls))) {
      switch (type) {
        case MYSQL:
          url = url + "&useSSL=true";
          break;
        case POSTGRESQL:
          url = url + "?ssl=true";
          break;
        case ORACLE:
          // For Oracle the whole URL is replaced with a descriptor form that names the tcps
          // protocol, host and port separately.
          url = String.format(ORACLE_TLS_URL_FORMAT, ORACLE_TLS_PROTOCOL, hostName, portNumber,
              name);
          break;
        // Other database types get no TLS option.
        default:
          break;
      }
    }
    return ImmutableList.of(new EvaluatedConfig(propertyName, url));
  }

  /** The config file string of a parameter's value in the context; null if unset or absent. */
  private static <T> String value(ConfigEvaluationContext ctx, ParamSpec<T> ps)
      throws ConfigGenException {
    // A null spec stands for a parameter this instance was not given, such as the override, TLS,
    // hostPort or host/port.
    if (ps == null) {
      return null;
    }
    T v = ConfigEvaluatorHelpers.getParamSpecValue(ctx, ps);
    // The spec's own toConfigFileString produces the text written for the value.
    return v == null ? null : ps.toConfigFileString(v);
  }
}
