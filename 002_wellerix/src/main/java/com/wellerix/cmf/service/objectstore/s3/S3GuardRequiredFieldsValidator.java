/*
 * Reports one error for each configured parameter that lacks a usable value while S3 Guard is
 * enabled on the account behind an object-store service. validate reads the enabled flag and, only
 * when it is true, hands off to validateRequiredParams. That method walks the set given to the
 * constructor and asks isValid about each entry. With S3 Guard off or no account attached, the
 * result is empty.
 */
package com.wellerix.cmf.service.objectstore.s3;

import com.wellerix.cmf.externalAccounts.S3GuardParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.objectstore.AbstractObjectStoreValidator;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.Link;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;

/**
 * A service validator which issues an error if the S3 Guard feature is enabled and
 * the given S3 Guard field does not have a value.
 */
public class S3GuardRequiredFieldsValidator extends AbstractObjectStoreValidator {

    @VisibleForTesting
    static final String MSG_REQUIRED = "message.s3guard.validator.requiredValue";

    /**
     * Parameters that must be filled in while S3 Guard is on, supplied by the creator. The S3
     * service handler passes only the DB region.
     */
    private final ImmutableSet<? extends ParamSpec<?>> requiredParams;

    public S3GuardRequiredFieldsValidator(ImmutableSet<? extends ParamSpec<?>> requiredParams) {
        // Unlike the CDH validator, this one passes false as the first argument to the base
        // validator.
        super(false, "s3guard_required_fields_validator");
        this.requiredParams = requiredParams;
    }

    @Override
    protected Collection<Validation> validate(ServiceHandlerRegistry shr, ObjectStoreConnector connector, ValidationContext context) {
        DbExternalAccount account = connector.getAccount();
        if (account == null) {
            return ImmutableList.of();
        }

        try {
            boolean enabled = S3GuardParams.ENABLED.extract(account);
            if (enabled) {
                return validateRequiredParams(context, account);
            }
        } catch (ParamParseException e) {
            throw new RuntimeException("Cannot read external account config " + S3GuardParams.ENABLED.getTemplateName(), e);
        }
        return ImmutableList.of();
    }

    /**
     * Builds one error per failing parameter, in the set's iteration order. Each error carries the
     * parameter's display name and a link to its dialog. An empty set or all-valid parameters give
     * an empty list.
     */
    private List<Validation> validateRequiredParams(ValidationContext context, DbExternalAccount account) throws ParamParseException {

        ImmutableList.Builder<Validation> invalids = ImmutableList.builder();
        for (ParamSpec<?> ps : requiredParams) {
            if (!isValid(ps, account)) {
                Link link = EntityLinkHelper.getLinkForDialogWithParamSpec(account, ps);
                invalids.add(Validation.error(context, MessageWithArgs.of(MSG_REQUIRED, ps.getDisplayName()), link));
            }
        }
        return invalids.build();
    }

    /**
     * A value left equal to the parameter's default for the account's config release counts as
     * unset, as does a null value. For example, with default "x", a stored "x" is invalid and a
     * stored "y" is valid.
     */
    private <T> boolean isValid(ParamSpec<T> ps, DbExternalAccount account) throws ParamParseException {
        T currentValue = ps.extract(account);
        T defaultValue = ps.getDefaultValue(account.getConfigRelease());
        if (defaultValue != null && currentValue.equals(defaultValue)) {
            return false;
        }
        return currentValue != null;
    }
}
