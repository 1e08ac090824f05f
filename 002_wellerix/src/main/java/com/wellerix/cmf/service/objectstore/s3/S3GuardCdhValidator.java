/*
 * Warns when S3 Guard is switched on in the external account behind an object-store service but
 * the cluster's CDH release is not in the supported set. The connector supplies the account and
 * the validation context supplies the cluster release. The result is either one warning linking to
 * the dialog for the enabled parameter, or an empty list.
 */
package com.wellerix.cmf.service.objectstore.s3;

import com.wellerix.cmf.externalAccounts.S3GuardParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.objectstore.AbstractObjectStoreValidator;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.Link;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * A service validator which issues a warning if the feature is enabled, but the CDH version is not supported.
 */
public class S3GuardCdhValidator extends AbstractObjectStoreValidator {

    @VisibleForTesting
    static final String MSG_WARN = "message.s3guard.validator.unsupported_cdh.warning";

    public S3GuardCdhValidator() {
        // Unlike the S3 security and required-fields validators, this one passes true as the first
        // argument to the base validator.
        super(true, "s3guard_unsupported_cdh_validator");
    }

    @Override
    protected Collection<Validation> validate(ServiceHandlerRegistry shr, ObjectStoreConnector connector, ValidationContext context) {
        DbExternalAccount account = connector.getAccount();
        // With no account attached there is nothing to compare, so the result is empty rather than
        // a warning.
        if (account == null) {
            return ImmutableList.of();
        }

        try {
            Release cdhVersion = context.getCluster().getCdhVersion();
            boolean supported = S3GuardParams.SUPPORTED_CDH.contains(cdhVersion);
            boolean enabled = S3GuardParams.ENABLED.extract(account);
            // Both conditions must hold. For example, enabled=true on an unsupported release gives
            // one warning, while enabled=false gives none whatever the release is.
            if (enabled && !supported) {
                Link link = EntityLinkHelper.getLinkForDialogWithParamSpec(account, S3GuardParams.ENABLED);
                return ImmutableList.of(Validation.warning(context, MessageWithArgs.of(MSG_WARN), link));
            }
        } catch (ParamParseException e) {
            // A failure to parse the enabled flag is not turned into a validation result. It is
            // rethrown unchecked, naming the template of the parameter that could not be read.
            throw new RuntimeException("Cannot read external account config " + S3GuardParams.ENABLED.getTemplateName(), e);
        }
        return ImmutableList.of();
    }
}
