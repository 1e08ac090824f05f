/*
 * Raises an error when an object-store service using an access-key AWS account calls for secure
 * key distribution but the cluster is not Kerberized. The connector supplies the account, its key
 * distribution policy and the service's config release. Missing accounts and IAM-role accounts are
 * skipped. The error message names the service type in human-readable form.
 */
package com.wellerix.cmf.service.objectstore.s3;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.objectstore.AbstractObjectStoreValidator;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * A validator for validating the Kerberization status of the cluster  when
 * using S3.
 */
public class S3SecurityValidator extends AbstractObjectStoreValidator {

    /**
     * Message key for the Kerberos error, package-visible so tests can compare against it.
     */
    @VisibleForTesting
    static final String KERBEROS_ERROR_KEY = "message.objectstore.validator" +
            ".kerberos.error";

    public S3SecurityValidator() {
        super(false, "s3_security_validator");
    }

    @Override
    protected Collection<Validation> validate(ServiceHandlerRegistry shr,
                                              ObjectStoreConnector connector,
                                              ValidationContext context) {
        CmfEntityManager.currentCmfEntityManager();
        // If our account type is IAM-based, no need to secure service
        DbExternalAccount account = connector.getAccount();
        // A missing account also yields an empty result.
        if (account == null || account.getType() ==
                DbExternalAccountType.AWS_IAM_ROLES_AUTH) {
            return ImmutableList.of();
        }

        KeyDistributionPolicy policy = connector.getKeyDistributionPolicy();
        // Up to the first connector-mode release, a missing policy defaults
        // to SECURE.
        Release release = connector.getService().getConfigRelease();
        // For example, at or below the lower endpoint a null policy becomes SECURE. Above it, null
        // stays null and no error follows, since only SECURE triggers the Kerberos check.
        if (release.atMost(
                ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED.lowerEndpoint())) {
            policy = policy == null ? KeyDistributionPolicy.SECURE : policy;
        }
        // isKerberized is consulted only when the policy is SECURE. Any other policy passes
        // without an error.
        if (policy == KeyDistributionPolicy.SECURE && !isKerberized(shr,
                context)) {
            String name = context.getService().getServiceType();
            return ImmutableList.of(Validation.error(context,
                    MessageWithArgs.of(KERBEROS_ERROR_KEY,
                            Humanize.humanizeServiceType(name))));
        }

        return ImmutableList.of();
    }
}
