package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.service.BaseModelValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ValidationCollection;

/**
 * Validates the model of an external account: its configs against the params of its type.
 */
public interface ExternalAccountModelValidator extends BaseModelValidator {

  ValidationCollection validateModel(ServiceHandlerRegistry shr, DbExternalAccount externalAccount);
}
