package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.service.AbstractModelValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigSpec;

import java.util.List;

/**
 * Runs every validator of an external account type, its params included, against one account and
 * merges their results into one collection.
 */
public class ExternalAccountModelValidatorImpl extends AbstractModelValidator
    implements ExternalAccountModelValidator {

  ExternalAccountModelValidatorImpl(ConfigSpec cs, List<Validator> validators) {
    super(cs, validators);
  }

  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr,
      DbExternalAccount externalAccount) {
    ValidationCollection vc = new ValidationCollection();
    for (Validator v : getValidators()) {
      vc.add(validate(shr, v, ValidationContext.of(externalAccount)));
    }
    return vc;
  }
}
