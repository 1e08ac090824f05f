package com.wellerix.server.web.cmf.conn;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.ExternalLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.LabelDescriptionAndLink;
import com.wellerix.server.web.common.Link;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains utility services (e.g., accessor methods for configuration, shared logic,
 * methods for constructing connection strings, etc.) for generating a set of Connection Strings
 * - applicable for a particular Hive/Impala service - for use by a connection client.
 * This class delegates extraction of config-values required for Connection String Generation to an Extractor class
 * (i.e HiveConfigExtractor or ImpalaConfigExtractor).
 *
 * <p>
 * Currently, the supported patterns of connection strings are:
 * <ul>
 * <li>JDBC
 * <li>Impala shell
 * <li>Apache-friendly JDBC
 * </ul>
 */
public class ConnectionStringGenerator {

  // Enum representing various types/mechanisms of authentication that are provided by Hive/Impala
  private enum AuthType {
    /**
     * No authentication.
     */
    PLAIN,

    /**
     * Only username is provided.
     */
    USERNAME,

    /**
     * Username and password are provided.
     */
    USER_PWD,

    /**
     * Kerberos; applicable for Hive/Impala when Kerberos is enabled.
     */
    KERBEROS,

    /**
     * LDAP mechanism of authentication
     */
    LDAP
  }

  /**
   * Exactly one of ImpalaConfigExtractor or HiveConfigExtractor, chosen by the service type in the
   * constructor.
   */
  private final ConfigExtractorForConnectionStringGenerator extractor;

  private final boolean usingKerberos;
  private final String kerberosRealm;
  private final AuthType authType;
  private final String truststoreType;

  /**
   * Kerberos takes precedence over LDAP; USERNAME and USER_PWD are never returned, so their
   * branches below are reached only if this changes.
   */
  private AuthType getAuthType() {
    if (usingKerberos) {
      return AuthType.KERBEROS;
    } else if (extractor.usingLDAP) {
      return AuthType.LDAP;
    } else {
      return AuthType.PLAIN;
    }
  }

  public ConnectionStringGenerator(CmfEntityManager cmfEM, ServiceHandlerRegistry shr, DbService service) {
    final String serviceType = service.getServiceType();
    final boolean isImpala = "IMPALA".equals(serviceType);
    final boolean isHive = "HIVE".equals(serviceType);

    // Any service type other than IMPALA or HIVE is rejected with IllegalArgumentException before
    // any config is read.
    Preconditions.checkArgument(isImpala || isHive);

    usingKerberos = shr.get(service).requiresCredentials(cmfEM, service);
    kerberosRealm = ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM, cmfEM.getScmConfigProvider());

    // Retrieve the HDFS service so that its SSL client truststore location can be used
    List<DbService> hdfsCandidates = cmfEM.findServicesInClusterByType(service.getCluster(), "HDFS");
    DbService dfsService = null;
    if (hdfsCandidates != null && !hdfsCandidates.isEmpty()) {
      // When the cluster has several HDFS services, the first one returned is used; with none,
      // dfsService stays null and the extractor must handle that.
      dfsService = hdfsCandidates.iterator().next();
    }
    truststoreType = ScmHandler.getScmConfigValue(ScmParams.KEYSTORE_TYPE, cmfEM.getScmConfigProvider()).getString();
    extractor = isImpala ? new ImpalaConfigExtractor(service, dfsService) : new HiveConfigExtractor(service, dfsService);
    // Must run after extractor is assigned, since getAuthType reads extractor.usingLDAP.
    authType = getAuthType();
  }

  String constructImpalaJdbcUrl() {
    return constructClouderaJdbcUrl("impala");
  }

  String constructHiveJdbcUrl() {
    return constructClouderaJdbcUrl("hive2");
  }

  /**
   * Construct the JDBC URL based on the specified subprotocol - which can be 'impala' or 'hive2'.
   *
   * This method adds support for various security mechanisms into the JDBC URL, such as:
   * <ul>
   * <li>Kerberos
   * <li>SSL
   * </ul>
   *
   * @param protocol Should be either impala or hive2.
   * @return JDBC URL for the specified protocol.
   */
  private String constructClouderaJdbcUrl(String protocol) {
    StringBuilder sb = new StringBuilder("jdbc:");
    sb.append(protocol).append("://");

    addHostPortAndDB(sb);

    // Add the SSL, Authentication details, etc.
    // USERNAME and USER_PWD are not selected by getAuthType, but are handled here for completeness.
    sb.append(";AuthMech=");
    // Numeric AuthMech codes: PLAIN 0, Kerberos 1, USERNAME 2, USER_PWD and LDAP 3.
    switch (authType) {
    case PLAIN:
      sb.append("0");
      break;
    case USERNAME:
      sb.append("2");
      break;
    case USER_PWD:
    case LDAP:
      sb.append("3");
      break;
    case KERBEROS:
      sb.append("1");
      break;
    }

    // Handle the configs specific to Kerberos, if it's enabled
    if (AuthType.KERBEROS.equals(authType)) {
      sb.append(";KrbHostFQDN=");

      // The load balancer value may include a port, for example "lb.example:21050", and is
      // appended as is.
      final String loadBalancer = extractor.getLoadBalancer();
      if (StringUtils.isNotBlank(loadBalancer)) {
        sb.append(loadBalancer);
      } else {
        sb.append(extractor.daemonHost);
      }

      sb.append(";KrbRealm=").append(kerberosRealm);
      if (StringUtils.isNotBlank(extractor.kerberosServicePrincipal)) {
        sb.append(";KrbServiceName=").append(extractor.kerberosServicePrincipal);
      }
    }

    if (extractor.usingSSL) {
      sb.append(";SSL=1");
      if (StringUtils.isNotBlank(extractor.sslTruststoreFile)) {
        sb.append(";SSLTrustStore=").append(extractor.sslTruststoreFile);
      }
      if (StringUtils.isNotBlank(truststoreType)) {
        sb.append(";TrustStoreType=").append(truststoreType);
      }
    }

    return sb.toString();
  }

  /**
   * Construct the Impala shell command to connect to the Impala daemon.
   *
   * @return Impala shell command.
   */
  String constructImpalaShellCommand() {
    StringBuilder sb = new StringBuilder("impala-shell");

    // Specify the 'host:port' of the impalad node to connect to
    sb.append(" -i ");
    final String loadBalancer = extractor.getLoadBalancer();
    if (StringUtils.isNotBlank(loadBalancer)) {
      // If the load balancer value is set, it already includes the port
      sb.append(loadBalancer);
    } else if (ImpalaParams.IMPALAD_BEESWAX_PORT.getDefaultValueNoVersion().equals(extractor.beeswaxPort)) {
      // Don't include the port if it's just the default number
      sb.append(extractor.daemonHost);
    } else {
      // For example, daemonHost "node1" and beeswaxPort 21001 give "-i node1:21001".
      sb.append(extractor.daemonHost).append(":").append(extractor.beeswaxPort);
    }

    // Add (an optional) default-database, username, and authentication details
    if (StringUtils.isNotBlank(extractor.getDefaultDatabase())) {
      sb.append(" -d ").append(extractor.getDefaultDatabase());
    }

    if (AuthType.USERNAME.equals(authType)) {
      // Note: If authType is PLAIN, then no username and password can be provided to the shell command.
      sb.append(" -u ").append(extractor.getUsername());
    }
    if (AuthType.USER_PWD.equals(authType)) {
      sb.append(" -u ").append(extractor.getUsername());
    }
    if (AuthType.KERBEROS.equals(authType)) {
      // The trailing space leaves a separator before the optional "-s" flag.
      sb.append(" -k ");
      // Specify servicename only if a non-default service principal is used
      if (!"impala".equals(extractor.kerberosServicePrincipal) && StringUtils.isNotBlank(extractor.kerberosServicePrincipal)) {
        sb.append("-s ").append(extractor.kerberosServicePrincipal);
      }
    }
    if (AuthType.LDAP.equals(authType)) {
      sb.append(" -l -u ").append(extractor.getUsername());
    }

    // Add SSL flag, if defined
    if (extractor.usingSSL) {
      sb.append(" --ssl");

      // Include the sslTruststorePEM file path, if defined
      if (StringUtils.isNotBlank(extractor.sslTruststorePEM)) {
        sb.append(" --ca_cert=").append(extractor.sslTruststorePEM);
      }
    }

    return sb.toString();
  }

  /**
   * Construct the JDBC URL using the Apache Hive connection url format.
   *
   * <p>
   * Kerberos details will be inserted in if Kerberos is enabled, and the same applies
   * for SSL-specific details.
   *
   * @return Apache-friendly JDBC URL
   */
  String constructApacheHiveJdbcUrl() {
    StringBuilder sb = new StringBuilder("jdbc:hive2://");

    addHostPortAndDB(sb);

    // Include authentication details, if username/password or Kerberos is being used
    if (AuthType.USER_PWD.equals(authType)) {
      sb.append(";auth=noSasl");
    }
    if (AuthType.KERBEROS.equals(authType)) {
      // We need to specify the service principal and the host of the
      // daemon (could potentially be a load-balancer) as well

      if (StringUtils.isNotBlank(extractor.kerberosServicePrincipal)) {
        // Produces "principal=<name>/<host>@<realm>", for example "principal=hive/node1@REALM".
        sb.append(";principal=").append(extractor.kerberosServicePrincipal).append("/");
      }

      // Use the load-balancer (instead of the daemon host), if it's defined
      // and the value will already include the port.
      final String loadBalancer = extractor.getLoadBalancer();
      if (StringUtils.isNotBlank(loadBalancer)) {
        sb.append(loadBalancer);
      } else {
        sb.append(extractor.daemonHost);
      }

      sb.append("@").append(kerberosRealm);
    }

    if (extractor.usingSSL) {
      sb.append(";ssl=true");
      if (StringUtils.isNotBlank(extractor.sslTruststoreFile)) {
        sb.append(";sslTrustStore=").append(extractor.sslTruststoreFile);
      }
      if (StringUtils.isNotBlank(truststoreType)) {
        sb.append(";TrustStoreType=").append(truststoreType);
      }
    }

    return sb.toString();
  }

  /** Add host, port, and database details to a StringBuilder
   * For example, for a {@code connectionString} string-builder, the following string will be added
   * to the string-builder:
   * {@code host:port/DBName}
   * If a load-balancer and port has been configured for the service, then the load-balancer
   * address will be used instead of standalone daemon-host and port.
   */
  private void addHostPortAndDB(StringBuilder connectionString) {
    // Construct the host:port string to include the host and port of the daemon node to connect to
    // Use the load-balancer (instead of the daemon host), if it's defined
    if (StringUtils.isNotBlank(extractor.loadBalancerAndPort)) {
      connectionString.append(extractor.loadBalancerAndPort);
    } else {
      // With no hosts, daemonHost is "", so the result starts with ":port", for example
      // ":10000/default".
      connectionString.append(extractor.daemonHost).append(":").append(extractor.daemonPort);
    }
    // The slash is always added, so a blank database still gives "host:port/".
    connectionString.append("/");
    if (StringUtils.isNotBlank(extractor.getDefaultDatabase())) {
      connectionString.append(extractor.getDefaultDatabase());
    }
  }

  List<LabelDescriptionAndLink> getImpalaConnectionStringNotes() {
    List<LabelDescriptionAndLink> result = Lists.newLinkedList();

    // The note is shown only when SSL is on but no JKS truststore path is known, pointing the user
    // to a placeholder path and the PEM file.
    if (extractor.usingSSL && StringUtils.isBlank(extractor.sslTruststoreFile)) {
      String sslTruststoreFile = "/path-to/sslTruststoreFile.jks";
      Link link = new ExternalLink(I18n.t("label.learnMore"),
              CmfPath.Help.getOpenSSLJKSHelpUrl("concept_ifh_sdl_rp"));
      link.setClazz("small");

      result.add(new LabelDescriptionAndLink(I18n.t("message.jdbc.notes.ssljks.title"),
          I18n.t("message.jdbc.notes.ssljks.desc", sslTruststoreFile, extractor.sslTruststorePEM), link));
    }
    return result;
  }

  List<LabelDescriptionAndLink> getHiveConnectionStringNotes() {
    // Hive currently has no notes; the list is immutable, and callers only read it.
    return ImmutableList.of();
  }
}
