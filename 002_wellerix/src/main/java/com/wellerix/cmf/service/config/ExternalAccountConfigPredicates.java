package com.wellerix.cmf.service.config;

import com.wellerix.cmf.externalAccounts.S3GuardParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ObjectStoreUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.google.common.base.Objects;

import java.util.Map;

/**
 * A class containing {@link ConfigEvaluationPredicate}s for external accounts.
 */
public class ExternalAccountConfigPredicates {

    /**
     * Returns a {@link ConfigEvaluationPredicate} that returns {@code true} if the given {@link ParamSpec} evaluates
     * to some expected value.
     *
     * @param expectedValue    The value that the {@link ParamSpec} should take in order for the predicate to return
     *                         {@code true}.
     * @return The predicate.
     */
    public static <T> ConfigEvaluationPredicate paramEvaluatesToValue(final ParamSpec<T> param, final T expectedValue) {
        // A new evaluation context is built on every check. A parse failure is rethrown as
        // ConfigGenException, so config generation stops instead of treating the check as false.
        return new ConfigEvaluationPredicate() {
            @Override
            public boolean checkCondition(ServiceDataProvider sdp, DbService service,
                                          DbRole role, RoleHandler rh, Map<String, Object> configs)
                    throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
                ConfigEvaluationContext context = ConfigEvaluationContext.of(sdp, service, role, rh, configs);
                T actualValue = null;
                try {
                    // The account is handed to extract even when it is null; whether that works
                    // depends on the ParamSpec.
                    actualValue = param.extract(ObjectStoreUtils.getAccount(context));
                    return Objects.equal(expectedValue, actualValue);
                } catch (ParamParseException e) {
                    throw new ConfigGenException(e);
                }
            }
        };
    }

    /**
     * Returns a {@link ConfigEvaluationPredicate} that returns {@code true} when a service
     * has an {@link ObjectStoreConnector} dependency on an external account of the {@code AWS} category that also
     * has {@code S3Guard} enabled on it.
     */
    public static ConfigEvaluationPredicate s3GuardEnabledForObjectStore() {
        return new ConfigEvaluationPredicate() {
            @Override
            public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
                                          RoleHandler rh, Map<String, Object> configs)
                    throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
                ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
                // Uses the entity manager bound to the current thread, so this must run inside an
                // active entity manager scope.
                CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
                ObjectStoreConnector objectorStoreConn = DependencyUtils
                        .createDependencyConnectorFromChain(service, shr, em, ObjectStoreConnector.CONNECTOR_TYPE);
                // No object store dependency, or one without an account, means S3Guard is treated
                // as not enabled.
                if (objectorStoreConn != null && objectorStoreConn.getAccount() != null) {
                    DbExternalAccount account = objectorStoreConn.getAccount();
                    // S3Guard applies only to AWS accounts; any other category returns false
                    // before extract is called.
                    if (account.getType()
                            .getCategory() != DbExternalAccountCategory.AWS) {
                        return false;
                    }

                    try {
                        return S3GuardParams.ENABLED.extract(account);
                    } catch (ParamParseException e) {
                        // Unlike paramEvaluatesToValue, a parse failure here is rethrown unchecked
                        // rather than as a ConfigGenException.
                        throw new RuntimeException(e);
                    }
                } else {
                    return false;
                }
            }
        };
    }
}
