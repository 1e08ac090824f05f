package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ExternalAccountParamSpec;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.adls.AdlsObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.adls.AdlsParams;
import com.wellerix.cmf.service.objectstore.s3.S3ObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.s3.S3Params;
import com.wellerix.server.web.cmf.wizard.service.ClusterHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helpers for locating a service's object store connector and its account and credentials.
 */
public class ObjectStoreUtils {
  private ObjectStoreUtils() {
    // Utility class
  }
  /**
   * Constructs a predicate that returns true if the specified service
   * or one of its dependencies has a object store dependency of the specified type.
   * If the type is null, then any object store connector will match.
   */
  public static ConfigEvaluationPredicate hasDependencyConnector(
      final String serviceType) {
    return new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
          RoleHandler rh, Map<String, Object> configs)
          throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
        ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        // The connector comes from the service's dependency chain, so a match can come from a
        // service the given service depends on.
        ObjectStoreConnector objectStoreConn = DependencyUtils
          .createDependencyConnectorFromChain(service, shr, em,
                                              ObjectStoreConnector.CONNECTOR_TYPE);

        if (objectStoreConn== null) {
          return false;
        }

        if (serviceType == null) {
          return true;
        }

        // The match is against the type of the service that backs the connector, not the type of
        // the service being evaluated.
        return serviceType.equals(objectStoreConn.getService().getServiceType());
      }
    };
  }

  /**
   * Return the account associated with the specified context, or null if none is found.
   *
   * @param context the context to use.
   */
  @Nullable
  public static DbExternalAccount getAccount(ConfigEvaluationContext context) {
    ServiceHandlerRegistry shr = context.getSdp().getServiceHandlerRegistry();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // This is the dependency connector associated with the service
    ObjectStoreConnector objectStoreConn = DependencyUtils
        .createDependencyConnectorFromChain(context.getService(), shr, em,
            ObjectStoreConnector.CONNECTOR_TYPE);
    // With no connector in the chain there is no account; otherwise the connector decides which
    // account applies to the context.
    if (objectStoreConn == null) {
      return null;
    }
    // Get the appropriate account
    return objectStoreConn.getAccount(context);
  }

  /**
   * @param sh the handler to use
   * @return all account types allowed by the handler for object stores.
   */
  public static List<DbExternalAccountType> getAllowedAccountTypes(ServiceHandler sh) {
    ExternalAccountParamSpec accountPS =
        (ExternalAccountParamSpec)sh.getConfigSpec().getParam("cloud_account");
    // Fails fast when the handler has no "cloud_account" param, instead of dereferencing null.
    Preconditions.checkNotNull(accountPS, "Cannot find account paramSpec: cloud_account");
    return accountPS.getAccountTypes();
  }

  /**
   * Get the object store connector of the first HDFS service in the specified
   * cluster.
   *
   * @param shr the service handler registry to use
   * @param cluster the cluster to test the connector within
   * @return the connector (or null if not found)
   */
  public static ObjectStoreConnector getActiveConnector(
      ServiceHandlerRegistry shr,
      DbCluster cluster) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Only the first HDFS service is examined; other HDFS services in the cluster are ignored.
    DbService hdfs = ClusterHelper.getFirstHdfsServiceInCluster(em, cluster);
    if (hdfs == null) {
      return null;
    }
    return DependencyUtils.createDependencyConnectorFromChain(
        hdfs, shr, em, ObjectStoreConnector.CONNECTOR_TYPE);
  }

  /**
   * @param cluster the cluster to use
   * @return the service handlers implementing the object store connector type for a given cluster
   */
  @Nonnull
  public static Set<ServiceHandler> getObjectStoreServiceHandlers(ServiceHandlerRegistry shr,
      DbCluster cluster) {
    // Always a new, mutable set, empty when no handler supports the connector type for this
    // cluster's CDH version.
    Set<ServiceHandler> handlers = Sets.newHashSet();
    // Requires a current entity manager.
    CmfEntityManager.currentCmfEntityManager();
    ConnectorContext connectorCxt = ConnectorContext.of(cluster);

    for (ServiceHandler sh : shr.getAllByVersion(cluster.getCdhVersion())) {
      if (sh.supportsConnectorType(ObjectStoreConnector.CONNECTOR_TYPE, connectorCxt)) {
        handlers.add(sh);
      }
    }
    return handlers;
  }

  /**
   * @param sh the handler to use
   * @param account the account to test against.
   * @return true if the specified account is supported by this handler
   */
  public static boolean supportsAccount(ServiceHandler sh, DbExternalAccount account) {
    // A null connector context is passed here, unlike the cluster-specific context used in
    // getObjectStoreServiceHandlers.
    Preconditions.checkArgument(sh.supportsConnectorType(ObjectStoreConnector.CONNECTOR_TYPE, null));
    Preconditions.checkNotNull(account);
    ExternalAccountParamSpec accountPS =
      (ExternalAccountParamSpec)sh.getConfigSpec().getParam("cloud_account");
    // Support is decided by account name being among the param's valid values for the handler's
    // version, not by account type.
    return accountPS.getValidValues(sh.getVersion()).contains(account.getName());
  }

  /**
   * If the account is specified, return the credential-specific configuration for
   * the given account (if supported).
   * <p>
   * If the account is null, return an empty list.
   *
   * @param service the service to use
   * @param account the account to test against (if any)
   * @param ctx the config evaluation context
   * @return credentials for this account, or an empty list if none
   */
  public static List<EvaluatedConfig> getCredentialsConfig(
      DbService service,
      DbExternalAccount account,
      ConfigEvaluationContext ctx) throws ConfigGenException {
    if (account == null) {
      return ImmutableList.of();
    }
    ObjectStoreConnector conn;
    // The connector is chosen by account type. Its account param is written into the context
    // configs before generateConfigs runs, because the connector reads it from there. Other
    // account types give an empty list.
    switch (account.getType()) {
      case AWS_ACCESS_KEY_AUTH:
        conn = new S3ObjectStoreConnector(service, null);
        // put additional params necessary for S3.
        ctx.getConfigs().put(S3Params.ACCOUNT.getTemplateName(), account.getName());
        break;
      case ADLS_AD_SVC_PRINC_AUTH:
        conn = new AdlsObjectStoreConnector(service, null);
        // put additional params necessary for ADLS.
        ctx.getConfigs().put(AdlsParams.ACCOUNT.getTemplateName(), account.getName());
        break;
      default:
        return ImmutableList.of();
    }
    // Retrieve the credential configurations from the connector
    return conn.generateConfigs(ctx);
  }
}
