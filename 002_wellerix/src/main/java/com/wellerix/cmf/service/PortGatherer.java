/*
 * Builds a sorted table of ports. gather walks every handler in the registry and pulls port
 * parameters from each service config spec and from each of its role specs. It then adds the host
 * handler spec, the SCM handler spec and a fixed set of hardcoded entries. getPortInfo keeps only
 * inbound PortNumberParamSpec parameters and turns each one into a PortInfo, with placeholders for
 * missing values. The combined list is sorted by a reflection-based comparator. PortInfo.toString
 * renders one row as a pipe-delimited line.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.dbutil.PostgresqlHandler;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;

import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Generates a list of ports by iterating through all managed service handlers.
 *
 */
public class PortGatherer {

  private final ServiceHandlerRegistry shr;

  public PortGatherer(ServiceHandlerRegistry shr) {
    this.shr = shr;
  }

  /**
   * Information about a single port.
   */
  public static class PortInfo {
    private final String component;
    private final String role;
    private final String name;
    private final String description;
    private final String defaultPort;
    private final String propertyName;

    public PortInfo(
        String component,
        String role,
        String name,
        String description,
        String defaultPort,
        String propertyName) {
      // All six fields are required, and a null argument throws NullPointerException. This is why
      // getPortInfo substitutes "(none)" for missing defaults and property names.
      this.component = Preconditions.checkNotNull(component);
      this.role = Preconditions.checkNotNull(role);
      this.name = Preconditions.checkNotNull(name);
      this.description = Preconditions.checkNotNull(description);
      this.defaultPort = Preconditions.checkNotNull(defaultPort);
      this.propertyName = Preconditions.checkNotNull(propertyName);
    }

    public String getComponent() {
      return component;
    }

    public String getRole() {
      return role;
    }

    public String getName() {
      return name;
    }

    public String getDescription() {
      return description;
    }

    public String getDefaultPort() {
      return defaultPort;
    }

    public String getPropertyName() {
      return propertyName;
    }

    @Override
    public String toString() {
      Formatter f = new Formatter();
      try {
        // The widths are minimums, not limits: longer values widen their cell and break column
        // alignment.
        f.format(
            "| %30s | %25s | %60s | %100s | %6s | %50s |",
            component, role, name, description, defaultPort, propertyName);
        return f.toString();
      } finally {
        f.close();
      }
    }

    private static final Comparator<PortInfo> COMPARATOR =
        new Comparator<PortInfo>() {
          @Override
          public int compare(PortInfo o1, PortInfo o2) {
            // Compares PortInfo's instance fields through reflection rather than by a fixed key.
            // Adding or removing a field therefore changes the sort order. The static COMPARATOR
            // itself is excluded.
            return CompareToBuilder.reflectionCompare(o1, o2);
          }
        };
  }

  /**
   * Generates a list of port information.
   */
  public List<PortInfo> gather() {
    List<PortInfo> results = Lists.newArrayList();

    // Loop through all service handlers.
    for (ServiceHandler sh : shr.getAll()) {
      // Handle service-level parameters.
      String service = Humanize.humanizeServiceType(sh.getServiceType());
      // A handler whose service version is -1 gets the bare humanized name; any other gets " - "
      // and its version appended.
      if (sh.getServiceVersion().longValue() != -1L) {
        service += " - " + sh.getVersion() + "";
      }
      // "(none)" fills the role column for service-level rows, which belong to no role.
      results.addAll(getPortInfo(sh.getVersion(), service, "(none)", sh.getConfigSpec()));

      // Handle role-level parameters.
      for (RoleHandler rh : sh.getRoleHandlers()) {
        String role = Humanize.humanizeRoleType(rh.getRoleName());
        results.addAll(getPortInfo(sh.getVersion(), service, role, rh.getConfigSpec()));
      }
    }

    // Handle host-related port configuration
    results.addAll(
        getPortInfo(CmReleases.MGMT, "All hosts", "(none)", shr.getHostHandler().getConfigSpec()));

    // Handle SCM-related port configuration
    results.addAll(
        getPortInfo(CmReleases.MGMT, "Cloudera Manager Server", "CM Server", shr.getScmHandler().getConfigSpec()));

    // These ports have no param spec, so getPortInfo cannot find them; they are appended by hand.
    results.addAll(getHardcodedPorts());

    // Sorting happens after all sources are merged, so hardcoded rows interleave with gathered
    // ones.
    Collections.sort(results, PortInfo.COMPARATOR);
    return results;
  }

  /**
   * The release is passed because defaults and property names are looked up per release. Host and
   * SCM specs use CmReleases.MGMT.
   */
  private List<PortInfo> getPortInfo(Release serviceVersion, String component, String role,
      ConfigSpec cs) {
    List<PortInfo> results = Lists.newArrayList();

    for (ParamSpec<?> ps : cs.getParams()) {
      if (ps instanceof PortNumberParamSpec) {
        PortNumberParamSpec portPS = (PortNumberParamSpec) ps;
        // Only get ports that we open.
        if (portPS.isOutbound()) {
          continue;
        }
        // A null default becomes "(none)". A null or empty property name is also replaced by
        // "(none)", because PortInfo rejects null.
        String defVal = ps.getDefaultValue(serviceVersion) == null ? "(none)" : ps.getDefaultValue(serviceVersion).toString();
        String propName = Strings.isNullOrEmpty(ps.getPropertyName(serviceVersion)) ? "(none)" : ps.getPropertyName(serviceVersion);
        results.add(
            new PortInfo(component, role, ps.getDisplayName(), ps.getDescription(), defVal, propName));
      }
    }

    return results;
  }

  /**
   * Each entry is fixed text, except that the embedded database port is read from
   * PostgresqlHandler.EMBEDDED_DB_PORT.
   */
  private List<PortInfo> getHardcodedPorts() {
    List<PortInfo> results = Lists.newArrayList();
    results.add(
        new PortInfo(
            "HDFS - CDH 3.0.0",
            "DataNode",
            "Thrift Plugin Port",
            "The port where the DataNode's Thrift server is listening (hardcoded)",
            "0",
            "dfs.thrift.datanode.address"));

    results.add(
                new PortInfo(
                    "Oozie - CDH 3.0.0",
                    "Oozie Server",
                    "Oozie Admin Port",
                    "The admin port Oozie server runs (hardcoded)",
                    "8005",
                    "(none)"));

    results.add(
            new PortInfo(
                "Cloudera Manager Server",
                "Embedded Database",
                "Database Listen Port",
                "Port where the embedded PostgreSQL database is listening (if configured)",
                PostgresqlHandler.EMBEDDED_DB_PORT.toString(),
                "(none)"));

    results.add(
            new PortInfo(
                "Cloudera Manager Agent",
                "(none)",
                "HTTP Debug Port",
                "HTTP server used to retrieve agent debug information",
                "9000",
                "(none)"));

    return results;
  }
}
