package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Config files of the ZooKeeper Server role: zoo.cfg, log4j.properties, jaas.conf, the log event
 * whitelist and the JMX files (password, access, TLS properties and Java security properties).
 */
public class ZookeeperConfigFileDefinitions {

  /**
   * True when the server's JMX agent uses TLS; the JMX TLS property files are written only then.
   */
  public static final ConfigEvaluationPredicate JMX_TLS_ENABLED_PREDICATE =
      ConditionalEvaluator.paramEvaluatesToValue(ZooKeeperParams.JMX_TLS_ENABLED, Boolean.TRUE);

  private static final String SASL_AUTH_PROVIDER =
      "org.apache.zookeeper.server.auth.SASLAuthenticationProvider";

  private static final String NETTY_SERVER_CNXN_FACTORY =
      "org.apache.zookeeper.server.NettyServerCnxnFactory";

  /**
   * zoo.cfg. The ports, directories and limits come from the server's parameters, the
   * server.N=host:quorumPort:electionPort lines from the service's quorum peers.
   */
  public static final List<ConfigEvaluator> ZOO_CFG = ImmutableList.<ConfigEvaluator>of(
      // Timing of the quorum: a tick of 2 s, followers get 10 ticks to connect and sync and may
      // lag 5 ticks behind the leader. A quorum of more than one server needs all three.
      new HardcodedConfigEvaluator("tickTime", "2000"),
      new HardcodedConfigEvaluator("initLimit", "10"),
      new HardcodedConfigEvaluator("syncLimit", "5"),
      new ParamSpecEvaluator<>(ZooKeeperParams.DATA_DIR),
      new ParamSpecEvaluator<>(ZooKeeperParams.DATA_LOG_DIR),
      new ParamSpecEvaluator<>(ZooKeeperParams.CLIENT_PORT),
      new ParamSpecEvaluator<>(ZooKeeperParams.MAX_SESSION_TIMEOUT),
      new ParamSpecEvaluator<>(ZooKeeperParams.AUTOPURGE_INTERVAL),
      // Peers of the ensemble, one server.N line each.
      new ZKQuorumPeersEvaluator(),
      ConditionalEvaluator.builder()
          .expectedValue(ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, Boolean.TRUE)
          .evaluators(
              new HardcodedConfigEvaluator("authProvider.1", SASL_AUTH_PROVIDER),
              // Clients of all hosts authenticate as the same user.
              new HardcodedConfigEvaluator("kerberos.removeHostFromPrincipal", "true"),
              new HardcodedConfigEvaluator("kerberos.removeRealmFromPrincipal", "true"))
          .build(),
      ConditionalEvaluator.builder()
          .expectedValue(ZooKeeperParams.ZOOKEEPER_QUORUM_AUTH_ENABLE_SASL, Boolean.TRUE)
          .evaluators(
              new ParamSpecEvaluator<>(ZooKeeperParams.ZOOKEEPER_QUORUM_AUTH_ENABLE_SASL),
              new HardcodedConfigEvaluator("quorum.auth.learnerRequireSasl", "true"),
              new HardcodedConfigEvaluator("quorum.auth.serverRequireSasl", "true"),
              new HardcodedConfigEvaluator("quorum.auth.learner.loginContext", "QuorumLearner"),
              new HardcodedConfigEvaluator("quorum.auth.server.loginContext", "QuorumServer"),
              new KerberosPrincEvaluator(null, "ZOOKEEPER",
                  ZooKeeperServiceHandler.RoleNames.SERVER,
                  ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
                      "quorum.auth.kerberos.servicePrincipal"),
                  "_HOST"))
          .build(),
      // TLS client connections go to the secure client port, through the Netty connection factory.
      ConditionalEvaluator.builder()
          .expectedValue(ZooKeeperParams.ZOOKEEPER_TLS_ENABLED, Boolean.TRUE)
          .evaluators(
              new ParamSpecEvaluator<>(ZooKeeperParams.SECURE_CLIENT_PORT),
              new HardcodedConfigEvaluator("serverCnxnFactory", NETTY_SERVER_CNXN_FACTORY),
              new AutoTLSPathParamSpecEvaluator(ZooKeeperParams.ZOOKEEPER_TLS_KEYSTORE,
                  "ssl.keyStore.location"),
              new AutoTLSPasswordParamSpecEvaluator(ZooKeeperParams.ZOOKEEPER_TLS_KEYSTORE_PASSWORD,
                  "ssl.keyStore.password"),
              new AutoTLSPathParamSpecEvaluator(ZooKeeperParams.ZOOKEEPER_TLS_TRUSTSTORE,
                  "ssl.trustStore.location"),
              new AutoTLSPasswordParamSpecEvaluator(
                  ZooKeeperParams.ZOOKEEPER_TLS_TRUSTSTORE_PASSWORD, "ssl.trustStore.password"))
          .build());

  /**
   * The server's start options set zookeeper.log.dir and zookeeper.log.file; the rolling file
   * appender reads log.dir and log.file.
   */
  private static final Map<String, String> ADDITIONAL_LOG4J_PROPERTIES =
      ImmutableMap.<String, String>builder()
          .put("log.dir", "${zookeeper.log.dir}")
          .put("log.file", "${zookeeper.log.file}")
          .build();

  /**
   * log4j.properties; the root level and appender come from ZOO_LOG4J_PROP through
   * zookeeper.root.logger.
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES =
      ImmutableList.<ConfigEvaluator>of(Log4JEvaluator.builder()
          .addConfigs(ADDITIONAL_LOG4J_PROPERTIES)
          .rootLoggerPropertyName("zookeeper.root.logger")
          .build());

  /**
   * JAAS section template; the single %s is the server's Kerberos principal. The keytab is the
   * relative "zookeeper.keytab" written beside it.
   */
  private static final String JAAS_SECTION_TEMPLATE =
      "%s {\n" +
      "  com.sun.security.auth.module.Krb5LoginModule required\n" +
      "  useKeyTab=true\n" +
      "  useTicketCache=false\n" +
      "  storeKey=true\n" +
      "  keyTab=\"zookeeper.keytab\"\n" +
      "  principal=\"%%s\";\n" +
      "};";

  private static ConfigEvaluator jaasSection(String sectionName) {
    return new CombinedEvaluator(
        /* roleTypesToEmitFor */ null,
        ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME,
        String.format(JAAS_SECTION_TEMPLATE, sectionName),
        new KerberosPrincEvaluator(
            /* roleTypesToEmitFor */ null,
            "ZOOKEEPER",
            ZooKeeperServiceHandler.RoleNames.SERVER,
            ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "unused"),
            /* domain bind pattern */ null));
  }

  /**
   * jaas.conf: the "Server" section when Kerberos is on, and the quorum sections when the servers
   * authenticate each other through SASL.
   */
  public static final ConfigEvaluator ZK_JAAS_CONF_EVALUATOR =
      new CombinedEvaluator(
          null,
          ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME,
          Joiner.on('\n'),
          false /* not required */,
          ConditionalEvaluator.builder()
              .expectedValue(ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, Boolean.TRUE)
              .evaluators(jaasSection("Server"))
              .build(),
          ConditionalEvaluator.builder()
              .expectedValue(ZooKeeperParams.ZOOKEEPER_QUORUM_AUTH_ENABLE_SASL, Boolean.TRUE)
              .evaluators(jaasSection("QuorumServer"), jaasSection("QuorumLearner"))
              .build());

  /**
   * Log event whitelist of the server (event-filter-rules.json).
   */
  public static final ConfigEvaluator ZOOKEEPER_SERVER_WHITELIST_EVALUATOR =
      new ParamSpecEvaluator<>(ZooKeeperParams.ZOOKEEPER_SERVER_LOG_WHITELIST);

  /**
   * jmxremote.password: one "user password" line for the read-only and the read-write user.
   * Written only when JMX authentication is on.
   */
  public static final ConfigEvaluator ZOOKEEPER_SERVER_JMX_USER_PASSWD_EVALUATOR =
      ConditionalEvaluator.builder()
          .expectedValue(ZooKeeperParams.ENABLE_JMX_AUTHENTICATION, Boolean.TRUE)
          .evaluators(
              new JmxUserEvaluator(ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READONLY_USER,
                  ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READONLY_USER_PASSWORD, null),
              new JmxUserEvaluator(ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER,
                  ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER_PASSWORD, null))
          .build();

  /**
   * jmxremote.access: the read-only user gets "readonly", the read-write user "readwrite".
   */
  public static final ConfigEvaluator ZOOKEEPER_SERVER_JMX_USER_ACCESS_EVALUATOR =
      ConditionalEvaluator.builder()
          .expectedValue(ZooKeeperParams.ENABLE_JMX_AUTHENTICATION, Boolean.TRUE)
          .evaluators(
              new JmxUserEvaluator(ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READONLY_USER, null,
                  "readonly"),
              new JmxUserEvaluator(ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READWRITE_USER, null,
                  "readwrite"))
          .build();

  /**
   * jmxremote.properties.key, the file named by com.sun.management.jmxremote.ssl.config.file:
   * the key and trust stores of the JMX TLS connections.
   */
  public static final ConfigEvaluator ZOOKEEPER_SERVER_JMX_PROPERTIES_EVALUATOR =
      new NestedEvaluator(
          new AutoTLSPathParamSpecEvaluator(ZooKeeperParams.ZOOKEEPER_TLS_KEYSTORE,
              "javax.net.ssl.keyStore"),
          new AutoTLSPasswordParamSpecEvaluator(ZooKeeperParams.ZOOKEEPER_TLS_KEYSTORE_PASSWORD,
              "javax.net.ssl.keyStorePassword"),
          new AutoTLSPathParamSpecEvaluator(ZooKeeperParams.ZOOKEEPER_TLS_TRUSTSTORE,
              "javax.net.ssl.trustStore"),
          new AutoTLSPasswordParamSpecEvaluator(ZooKeeperParams.ZOOKEEPER_TLS_TRUSTSTORE_PASSWORD,
              "javax.net.ssl.trustStorePassword"));

  /**
   * zookeeper_java.security, passed as java.security.properties: the stores above are JKS files,
   * while newer JVMs default to PKCS12.
   */
  public static final ConfigEvaluator ZOOKEEPER_SERVER_SECURITY_CONFIG =
      new HardcodedConfigEvaluator("keystore.type", "jks");

  /**
   * Emits one JMX user line: the user name as the key and either its password (password file) or
   * a fixed access level (access file). An unset user name emits nothing.
   */
  private static class JmxUserEvaluator extends AbstractConfigEvaluator {
    private final ParamSpec<String> user;
    private final ParamSpec<String> password;
    private final String access;

    JmxUserEvaluator(ParamSpec<String> user, ParamSpec<String> password, String access) {
      super(null, null);
      this.user = user;
      this.password = password;
      this.access = access;
    }

    @Override
    protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
        DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
        throws ConfigGenException {
      String userName = user.extract(configs);
      List<EvaluatedConfig> result = Lists.newArrayList();
      if (Strings.isNullOrEmpty(userName)) {
        return result;
      }
      if (password == null) {
        result.add(new EvaluatedConfig(userName, access));
      } else {
        result.add(EvaluatedConfig.builder(userName, Strings.nullToEmpty(password.extract(configs)))
            .sensitive(true).build());
      }
      return result;
    }
  }
}
