/*
 * Declares the Hadoop web server TLS settings as static, immutable role sets and parameter specs,
 * each spec built through an SSLParams builder and finished with build(). The four per-service
 * role sets are merged into ALL_HADOOP_SSL_ROLES and also passed to the safety valves, which tie a
 * file name to the roles that receive it. Specs labelled TLS_AUTO are the ones
 * HandlerUtil.computeAutoTlsChangesForConfigSpec switches on or points at the generated TLS files.
 * HadoopSSLValidator groups the keystore specs into its required lists. Static initializers run in
 * text order, so each role set must stay above every field that reads it.
 */
package com.wellerix.cmf.service;

import com.google.common.collect.ImmutableSet;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.TLSCipherParamSpec;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;

import java.util.Set;

/**
 * TLS/SSL settings of the Hadoop web servers, written to ssl-server.xml and ssl-client.xml. The
 * CORE_* specs are shared by HDFS, MapReduce and YARN; HBase and the management service have
 * their own, and each service has its own safety valves for the two files.
 */
public class HadoopSSLParams {

  /** The HDFS roles whose web servers serve HTTPS when Hadoop SSL is enabled. */
  public static final Set<HdfsServiceHandler.RoleNames> HDFS_SSL_SERVER_ROLES = ImmutableSet.of(
      HdfsServiceHandler.RoleNames.NAMENODE, HdfsServiceHandler.RoleNames.DATANODE,
      HdfsServiceHandler.RoleNames.SECONDARYNAMENODE, HdfsServiceHandler.RoleNames.JOURNALNODE);

  /**
   * Private, yet still read by ALL_HADOOP_SSL_ROLES and the MapReduce server safety valve; both
   * are declared below it, so they see the filled set.
   */
  private static final Set<MapReduceServiceHandler.RoleNames> MR1_SSL_SERVER_ROLES =
      ImmutableSet.of(MapReduceServiceHandler.RoleNames.JOBTRACKER,
          MapReduceServiceHandler.RoleNames.TASKTRACKER);

  /** The YARN roles whose web servers serve HTTPS when Hadoop SSL is enabled. */
  public static final Set<YarnServiceHandler.RoleNames> YARN_SSL_SERVER_ROLES = ImmutableSet.of(
      YarnServiceHandler.RoleNames.RESOURCEMANAGER, YarnServiceHandler.RoleNames.NODEMANAGER,
      YarnServiceHandler.RoleNames.JOBHISTORY);

  /**
   * The set is typed Enum<?> once merged, so HBase's MASTER stays distinct from any same-named
   * constant of another service's role enum.
   */
  private static final Set<HbaseServiceHandler.RoleNames> HBASE_SSL_SERVER_ROLES =
      ImmutableSet.of(HbaseServiceHandler.RoleNames.MASTER,
          HbaseServiceHandler.RoleNames.REGIONSERVER);

  /** Every role that serves HTTPS when Hadoop SSL is enabled for its service. */
  public static final Set<Enum<?>> ALL_HADOOP_SSL_ROLES = ImmutableSet.<Enum<?>>builder()
      .addAll(HDFS_SSL_SERVER_ROLES)
      .addAll(MR1_SSL_SERVER_ROLES)
      .addAll(YARN_SSL_SERVER_ROLES)
      .addAll(HBASE_SSL_SERVER_ROLES)
      .build();

  /** Whether the HDFS, MapReduce and YARN web servers use HTTPS (hadoop.ssl.enabled). */
  public static final BooleanParamSpec CORE_HADOOP_SSL_ENABLED = SSLParams.sslEnabledBuilder(
      "Hadoop")
      .templateName("hdfs_hadoop_ssl_enabled")
      .supportedVersions("hadoop.ssl.enabled")
      .label(ParamSpecLabel.TLS_AUTO)
      .build();

  /**
   * With the password and key password below, this forms
   * HadoopSSLValidator.CORE_REQUIRED_SSL_SERVICE_PARAMS; a blank value is an error once core
   * Hadoop SSL is on.
   */
  public static final PathParamSpec CORE_SSL_SERVER_KEYSTORE_LOCATION =
      SSLParams.serverJksKeystorePathBuilder("Hadoop")
          .supportedVersions("ssl.server.keystore.location")
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  /**
   * Being a PasswordParamSpec labelled TLS_AUTO, auto-TLS sets it to the generated-files
   * placeholder, as it does the path specs.
   */
  public static final PasswordParamSpec CORE_SSL_SERVER_KEYSTORE_PASSWORD =
      SSLParams.serverJksKeystorePasswordBuilder("Hadoop")
          .supportedVersions("ssl.server.keystore.password")
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  /**
   * Checked like the store password: unset, empty or whitespace-only, after falling back to the
   * default, counts as missing.
   */
  public static final PasswordParamSpec CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD =
      SSLParams.serverJksKeystoreKeyPasswordBuilder("Hadoop")
          .supportedVersions("ssl.server.keystore.keypassword")
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  /** The cipher suites the Hadoop web servers accept (ssl.server.exclude.cipher.list). */
  public static final TLSCipherParamSpec CORE_SSL_SERVER_CIPHERS = SSLParams.tlsCipherBuilder()
      .templateName("ssl_server_ciphers")
      .build();

  /**
   * The validator reports this location as missing only when the truststore password below is set
   * and this is blank.
   */
  public static final PathParamSpec CORE_SSL_CLIENT_TRUSTSTORE_LOCATION =
      SSLParams.clientJksTruststorePathBuilder("Hadoop")
          .supportedVersions("ssl.client.truststore.location")
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  /**
   * A set password with a blank location gives an error; a blank password needs no location.
   */
  public static final PasswordParamSpec CORE_SSL_CLIENT_TRUSTSTORE_PASSWORD =
      SSLParams.clientJksTruststorePasswordBuilder("Hadoop")
          .supportedVersions("ssl.client.truststore.password")
          .label(ParamSpecLabel.TLS_AUTO)
          .build();

  /** The HDFS clients' truststore, written to the HDFS client's ssl-client.xml. */
  public static final PathParamSpec HDFS_SSL_CLIENT_TRUSTSTORE_LOCATION =
      SSLParams.clientJksTruststorePathBuilder("HDFS")
          .supportedVersions("ssl.client.truststore.location")
          .build();

  /**
   * Without the TLS_AUTO label, auto-TLS leaves the HDFS client truststore unchanged, and the
   * validator does not check it.
   */
  public static final PasswordParamSpec HDFS_SSL_CLIENT_TRUSTSTORE_PASSWORD =
      SSLParams.clientJksTruststorePasswordBuilder("HDFS")
          .supportedVersions("ssl.client.truststore.password")
          .build();

  /** Whether the HBase web servers use HTTPS (hadoop.ssl.enabled in the HBase configuration). */
  public static final BooleanParamSpec HBASE_HADOOP_SSL_ENABLED = SSLParams.sslEnabledBuilder(
      "HBase")
      .templateName("hbase_hadoop_ssl_enabled")
      .supportedVersions("hadoop.ssl.enabled")
      .build();

  /**
   * HBase keystore specs carry no TLS_AUTO label, so HBase SSL is configured only by hand; they
   * form HBASE_REQUIRED_SSL_SERVICE_PARAMS.
   */
  public static final PathParamSpec HBASE_SSL_SERVER_KEYSTORE_LOCATION =
      SSLParams.serverJksKeystorePathBuilder("HBase")
          .supportedVersions("ssl.server.keystore.location")
          .build();

  /**
   * Required only when HBASE_HADOOP_SSL_ENABLED is true for a release that supports it.
   */
  public static final PasswordParamSpec HBASE_SSL_SERVER_KEYSTORE_PASSWORD =
      SSLParams.serverJksKeystorePasswordBuilder("HBase")
          .supportedVersions("ssl.server.keystore.password")
          .build();

  /**
   * Missing while HBase SSL is on gives one error naming this spec's display name.
   */
  public static final PasswordParamSpec HBASE_SSL_SERVER_KEYSTORE_KEYPASSWORD =
      SSLParams.serverJksKeystoreKeyPasswordBuilder("HBase")
          .supportedVersions("ssl.server.keystore.keypassword")
          .build();

  /** The truststore the management roles use to reach the Hadoop web servers over HTTPS. */
  public static final PathParamSpec MGMT_SSL_CLIENT_TRUSTSTORE_LOCATION =
      SSLParams.clientJksTruststorePathBuilder("Management Service")
          .supportedVersions("ssl.client.truststore.location")
          .label(ParamSpecLabel.TLS_AUTO)
          .authority("ROLE_ADMIN")
          .build();

  /**
   * Paired with the location above; both carry TLS_AUTO, so auto-TLS fills both for the management
   * roles.
   */
  public static final PasswordParamSpec MGMT_SSL_CLIENT_TRUSTSTORE_PASSWORD =
      SSLParams.clientJksTruststorePasswordBuilder("Management Service")
          .supportedVersions("ssl.client.truststore.password")
          .label(ParamSpecLabel.TLS_AUTO)
          .authority("ROLE_ADMIN")
          .build();

  /**
   * Arguments are service, template name, target file and the roles whose generated ssl-server.xml
   * takes the valve's text.
   */
  public static final ParamSpec<String> HDFS_SSL_SERVER_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("HDFS", "hdfs_ssl_server_safety_valve",
          "ssl-server.xml", HDFS_SSL_SERVER_ROLES);

  /**
   * Only the HDFS gateway role gets this client valve.
   */
  public static final ParamSpec<String> HDFS_SSL_CLIENT_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("HDFS", "hdfs_ssl_client_safety_valve",
          "ssl-client.xml", ImmutableSet.of(HdfsServiceHandler.RoleNames.GATEWAY));

  /**
   * Reuses the private MapReduce server role set, so the valve reaches the same roles as the
   * merged set.
   */
  public static final ParamSpec<String> MR1_SSL_SERVER_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("MapReduce", "mapreduce_ssl_server_safety_valve",
          "ssl-server.xml", MR1_SSL_SERVER_ROLES);

  /**
   * Only the MapReduce gateway role gets this client valve.
   */
  public static final ParamSpec<String> MR1_SSL_CLIENT_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("MapReduce", "mapreduce_ssl_client_safety_valve",
          "ssl-client.xml", ImmutableSet.of(MapReduceServiceHandler.RoleNames.GATEWAY));

  /**
   * Covers the ResourceManager, NodeManager and JobHistory roles.
   */
  public static final ParamSpec<String> YARN_SSL_SERVER_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("YARN", "yarn_ssl_server_safety_valve",
          "ssl-server.xml", YARN_SSL_SERVER_ROLES);

  /**
   * Only the YARN gateway role gets this client valve.
   */
  public static final ParamSpec<String> YARN_SSL_CLIENT_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("YARN", "yarn_ssl_client_safety_valve",
          "ssl-client.xml", ImmutableSet.of(YarnServiceHandler.RoleNames.GATEWAY));

  /**
   * HBase has no client valve here; only the server file is covered.
   */
  public static final ParamSpec<String> HBASE_SSL_SERVER_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("HBase", "hbase_ssl_server_safety_valve",
          "ssl-server.xml", HBASE_SSL_SERVER_ROLES);

  /**
   * values() takes every management role, so a role type added to that enum receives this file
   * too.
   */
  public static final ParamSpec<String> MGMT_SSL_CLIENT_SAFETY_VALVE =
      CommonParamSpecs.serviceSafetyValve("Management Service",
          "ssl_client_safety_valve", "ssl-client.xml",
          ImmutableSet.copyOf(MgmtServiceHandler.RoleNames.values()));

  /**
   * Holds only constants, so the private constructor prevents instances.
   */
  private HadoopSSLParams() {
  }
}
