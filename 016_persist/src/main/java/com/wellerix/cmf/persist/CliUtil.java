package com.wellerix.cmf.persist;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.google.common.collect.ImmutableList;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Utility class for generating exported cli commands from Cloudera Manager
 * configuration.
 */
public class CliUtil {

  /** The default filename that is suggested for a CLI export. */
  public static final String DEFAULT_FILENAME = "cmf-dump.txt";


  /**
   * Appends the elements as one line, escaping each and quoting those that are
   * empty or contain spaces, '#' or backslashes.
   */
  public static void appendCLI(StringBuilder b, List<String> elements) {
    for (int i = 0; i < elements.size(); i++) {
      String element = StringEscapeUtils.escapeJava(elements.get(i));
      if (element.equals("") || element.matches("^.*( |#|\\\\).*$")) {
        element = '"' + element + '"';
      }
      b.append(element);
      b.append((i+1) == elements.size() ? '\n' : ' ');
    }
  }

  /**
   * Export the CM CLI file for the cluster.
   *
   * @param emf The entity manager factory to read from.
   * @return The CLI file contents.
   */
  public static String exportCLI(EntityManagerFactory emf) throws Exception {
    final CmfEntityManager em = new CmfEntityManager(emf);
    final StringBuilder builder = new StringBuilder();
    builder.append("# Cloudera Service and Configuration Manager Export\n");
    builder.append("# Generated at ");
    builder.append(new Date().toString());
    String hostname = "<unknown>";
    try {
      hostname = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException ex) {
      // ignored
    }
    builder.append(" on ");
    builder.append(hostname);
    builder.append("\n");
    builder.append("# SCM version ");
    builder.append(VersionData.getVersionLongIfSnapshot());
    builder.append("\n");

    try {
      em.beginForRollbackAndReadonly();

      // First export hosts.
      final List<DbHost> hosts = em.findAllHosts();
      for (final DbHost host : hosts) {
        appendCLI(builder, host.toCLI());
      }

      // Export cluster data.
      final List<DbCluster> clusters = em.findAllClusters();
      for (final DbCluster cluster : clusters) {
        appendCLI(builder, cluster.toCLI());
      }

      // Export service and role data.
      final List<DbService> services = em.findAllServices();
      exportCliServices(builder, services);

      // Export the users in the database except the built-in admin user.
      final List<DbUser> users = em.findAllUsers();
      for (final DbUser user : users) {
        if (!user.getName().equals("admin")) {
          appendCLI(builder, user.toCLI());
        }
      }

      // Export the global container configuration.
      final List<DbConfigContainer> containers = em.findAllConfigContainers();
      exportCliContainers(builder, containers);
    } catch (Exception e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
    return builder.toString();
  }

  private static void exportCliServices(final StringBuilder builder,
      final List<DbService> services) {
    for (final DbService service : services) {
      appendCLI(builder, service.toCLI());

      // Export role config group data.
      for (final DbRoleConfigGroup group : service.getRoleConfigGroups()) {
          appendCLI(builder, group.toCLI());

        // Export roles for each group.
        for (final DbRole role : group.getRoles()) {
          appendCLI(builder, role.toCLI());
        }
      }

      // Export the service configuration.
      for (final DbConfig config : service.getImmutableConfigs()) {
        appendCLI(builder, config.toCLI());
      }
    }
  }

  private static void exportCliContainers(final StringBuilder builder,
      final List<DbConfigContainer> containers) {
    for (final DbConfigContainer container : containers) {
      // The server-wide settings are imported again with setsettings.
      boolean settings =
          container.getConfigTypeEnum() == Enums.ConfigContainerType.SCM;
      for (final DbConfig config : container.getImmutableConfigs()) {
        appendCLI(builder, settings
            ? ImmutableList.of("setsettings", config.getAttr(), config.getValueCoercingNull())
            : config.toCLI());
      }
    }
  }
}
