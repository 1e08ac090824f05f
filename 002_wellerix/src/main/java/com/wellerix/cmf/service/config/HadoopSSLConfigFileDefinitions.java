/*
 * Defines the generators for the ssl-server.xml and ssl-client.xml files of HDFS, MapReduce, YARN,
 * HBase and the management services. Each generator is a fixed list of evaluators that name the
 * keystore or truststore type, path and passwords, followed by a safety valve. Server files are
 * wrapped in a conditional on hadoopSSLEnabled, while the HDFS, MapReduce and YARN client files
 * are not. The private factory methods share one evaluator layout across services and differ only
 * in the parameters they read.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

public class HadoopSSLConfigFileDefinitions {
  /**
   * Builds a fresh predicate on each call. At check time, the predicate looks up the service's
   * handler in the registry and asks DependencyUtils, using the current CmfEntityManager, whether
   * Hadoop SSL is enabled for that service.
   */
  public static ConfigEvaluationPredicate hadoopSSLEnabled() {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
          DbRole role, RoleHandler rh, Map<String, Object> configs)
          throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
        return DependencyUtils.hadoopSSLEnabledForService(service,
            shr.get(service), shr,
            CmfEntityManager.currentCmfEntityManager());
      }
    };
  }

  /**
   * HBase reads its own keystore parameters rather than the core ones. Its condition and keystore
   * type entry mirror those in makeCoreSSLServerXML, minus the cipher entry.
   */
  private static final List<ConfigEvaluator> HBASE_SSL_SERVER = ImmutableList
      .of(ConditionalEvaluator
          .builder()
          .checkCondition(hadoopSSLEnabled())
          .evaluators(
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
                  ScmParams.KEYSTORE_TYPE,
                  "ssl.server.keystore.type"),
              new AutoTLSPathParamSpecEvaluator(
                  HadoopSSLParams.HBASE_SSL_SERVER_KEYSTORE_LOCATION),
              new AutoTLSPasswordParamSpecEvaluator(
                  HadoopSSLParams.HBASE_SSL_SERVER_KEYSTORE_PASSWORD),
              new AutoTLSPasswordParamSpecEvaluator(
                  HadoopSSLParams.HBASE_SSL_SERVER_KEYSTORE_KEYPASSWORD),
              new XMLSafetyValveEvaluator(
                  HadoopSSLParams.HBASE_SSL_SERVER_SAFETY_VALVE)).build());

  /**
   * These fields call static factory methods instead of reading static lists of this class, so
   * their place among the static fields does not matter. HBASE_SSL_SERVER_XML and
   * MGMT_SSL_CLIENT_XML, by contrast, must stay below the lists they wrap, or they would receive
   * null.
   */
  public static final XMLConfigFileGenerator HDFS_SSL_SERVER_XML = makeCoreSSLServerXML(
      HadoopSSLParams.HDFS_SSL_SERVER_SAFETY_VALVE);
  /**
   * Unlike the server file, the HDFS client file is built without an SSL condition around its
   * entries.
   */
  public static final XMLConfigFileGenerator HDFS_SSL_CLIENT_XML = makeHdfsSSLClientXML("ssl-client.xml");

  public static final XMLConfigFileGenerator MR1_SSL_SERVER_XML = makeCoreSSLServerXML(
      HadoopSSLParams.MR1_SSL_SERVER_SAFETY_VALVE);
  public static final XMLConfigFileGenerator MR1_SSL_CLIENT_XML = makeCoreSSLClientXML(
      HadoopSSLParams.MR1_SSL_CLIENT_SAFETY_VALVE);

  public static final XMLConfigFileGenerator YARN_SSL_SERVER_XML = makeCoreSSLServerXML(
      HadoopSSLParams.YARN_SSL_SERVER_SAFETY_VALVE);
  public static final XMLConfigFileGenerator YARN_SSL_CLIENT_XML = makeCoreSSLClientXML(
      HadoopSSLParams.YARN_SSL_CLIENT_SAFETY_VALVE);

  public static final XMLConfigFileGenerator HBASE_SSL_SERVER_XML = new XMLConfigFileGenerator(
      HBASE_SSL_SERVER, "ssl-server.xml");

  // MGMT SSL Config File Definitions
  private static final List<ConfigEvaluator> MGMT_SSL_CLIENT = ImmutableList
      .of(ConditionalEvaluator
          .builder()
          .expectedValue(
              HadoopSSLParams.MGMT_SSL_CLIENT_TRUSTSTORE_LOCATION,
              null)
          .alternateEvaluators(
              ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
                  ScmParams.KEYSTORE_TYPE,
                  "ssl.client.truststore.type"),
              new AutoTLSPathParamSpecEvaluator(
                  HadoopSSLParams.MGMT_SSL_CLIENT_TRUSTSTORE_LOCATION),
              new AutoTLSPasswordParamSpecEvaluator(
                  HadoopSSLParams.MGMT_SSL_CLIENT_TRUSTSTORE_PASSWORD, false),
              new HardcodedConfigEvaluator(
                  "ssl.client.truststore.reload.interval",
                  "10000"),
              new XMLSafetyValveEvaluator(
                  HadoopSSLParams.MGMT_SSL_CLIENT_SAFETY_VALVE)).build());

  public static final XMLConfigFileGenerator MGMT_SSL_CLIENT_XML = new XMLConfigFileGenerator(
      MGMT_SSL_CLIENT, "ssl-client.xml");


  /**
   * Public so that callers can choose the output name. The MapReduce and YARN variants always
   * write ssl-client.xml and read the core truststore parameters instead.
   */
  public static XMLConfigFileGenerator makeHdfsSSLClientXML(String outputFileName) {
    return makeSSLClientXML(HadoopSSLParams.HDFS_SSL_CLIENT_TRUSTSTORE_LOCATION,
        HadoopSSLParams.HDFS_SSL_CLIENT_TRUSTSTORE_PASSWORD,
        HadoopSSLParams.HDFS_SSL_CLIENT_SAFETY_VALVE, outputFileName);
  }

  private static XMLConfigFileGenerator makeCoreSSLClientXML(ParamSpec<String> safetyValvePS) {
    return makeSSLClientXML(HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION,
        HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_PASSWORD, safetyValvePS, "ssl-client.xml");
  }

  private static XMLConfigFileGenerator makeSSLClientXML(PathParamSpec truststoreLocationPS,
      PasswordParamSpec truststorePasswordPS, ParamSpec<String> safetyValvePS,
      String outputFileName) {
    // The type entry reuses the shared keystore type parameter under the client truststore name.
    // The reload interval is fixed at 10000 rather than read from configuration.
    List<ConfigEvaluator> sslClient = ImmutableList.of(
      ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
          ScmParams.KEYSTORE_TYPE, "ssl.client.truststore.type"),
      new AutoTLSPathParamSpecEvaluator(truststoreLocationPS),
      new AutoTLSPasswordParamSpecEvaluator(truststorePasswordPS, false),
      new HardcodedConfigEvaluator(
          "ssl.client.truststore.reload.interval",
         "10000"),
      new XMLSafetyValveEvaluator(safetyValvePS));
    return new XMLConfigFileGenerator(sslClient, outputFileName);
  }

  // Builds the ssl-server.xml shared by the core Hadoop services, emitted only when SSL is enabled.
  private static XMLConfigFileGenerator makeCoreSSLServerXML(ParamSpec<String> safetyValve) {
    // Core services share the keystore location, password and cipher parameters. Only the safety
    // valve differs per service, so the three server files differ only in that last entry.
    List<ConfigEvaluator> coreSSLServer = ImmutableList.of(
      ConditionalEvaluator
          .builder()
          .checkCondition(hadoopSSLEnabled())
          .evaluators(ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
              ScmParams.KEYSTORE_TYPE, "ssl.server.keystore.type"),
              new AutoTLSPathParamSpecEvaluator(
                  HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION),
              new AutoTLSPasswordParamSpecEvaluator(
                  HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD),
              new AutoTLSPasswordParamSpecEvaluator(
                  HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD),
              new TLSCipherConfigEvaluator(HadoopSSLParams.CORE_SSL_SERVER_CIPHERS,
                  TLSCipherConfigEvaluator.Flavor.JAVA_EXCLUDE, null),
              new XMLSafetyValveEvaluator(safetyValve)).build());
    return new XMLConfigFileGenerator(coreSSLServer, "ssl-server.xml");
  }
}
