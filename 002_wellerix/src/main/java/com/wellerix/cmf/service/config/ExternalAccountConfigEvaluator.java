package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.service.ObjectStoreUtils;
import com.google.common.base.Preconditions;

/**
 * A {@link ParamSpecEvaluator} that enforces the existence of an external account before
 * looking up the value behind a {@link ParamSpec}.
 */
public class ExternalAccountConfigEvaluator<T> extends ParamSpecEvaluator<T> {
    public ExternalAccountConfigEvaluator(ParamSpec<T> paramSpec) {
        super(paramSpec);
    }

    /**
     * The account must already exist; a missing one fails with IllegalStateException rather than a
     * ConfigGenException.
     */
    @Override
    protected T getParamSpecValue(ConfigEvaluationContext ctx) throws ConfigGenException {
        DbExternalAccount account = ObjectStoreUtils.getAccount(ctx);
        Preconditions.checkState(account != null);
        try {
            return getParamSpec().extract(account);
        } catch (ParamParseException e) {
            throw new ConfigGenException(e);
        }
    }
}
