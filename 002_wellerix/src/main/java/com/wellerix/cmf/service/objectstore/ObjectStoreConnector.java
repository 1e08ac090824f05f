package com.wellerix.cmf.service.objectstore;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes a Cloudera Manager service that provides information about an Object Store
 * external accounts used for bootstrapping and data storage.
 *
 * <p> Typically this connector will provide information on the server side, where there is
 * a notion of the cluster being bootstrapped. On the client side, information about
 * accounts for client operations is retrieved through the appropriate HDFS connector.
 */
public interface ObjectStoreConnector extends ServiceConnector {

  /**
   * This shared type is used to look up, create and check support for object store connectors.
   */
  ServiceConnectorType<ObjectStoreConnector> CONNECTOR_TYPE = ServiceConnectorType
      .create(ObjectStoreConnector.class);

  /**
   * @return the account to use, or null if the cluster is not bootstrapped with an account
   */
  @Nullable
  DbExternalAccount getAccount();

  /**
   * @param context the context for which to localize account information.
   * @return Account to use for the dependent Object Store service, using the
   *         ConfigContext to localize the external account as necessary.
   */
  @Nullable
  DbExternalAccount getAccount(ConfigEvaluationContext context);

  /**
   * Key distribution policy we'd like to use for keys.
   */
  @Nullable
  KeyDistributionPolicy getKeyDistributionPolicy();

  /**
   * Generates the configs necessary to talk to the service.
   *
   * @param context The context containing the necessary information about the dependent
   *        service and cluster.
   */
  @Nonnull
  List<EvaluatedConfig> generateConfigs(ConfigEvaluationContext context) throws ConfigGenException;

  /**
   * @return true if the dependent Object Store service requires security services.
   */
  boolean isSecurityServiceRequired();
}
