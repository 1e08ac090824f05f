/*
 * Base class for the handlers of each external account type. A subclass passes its parameter specs
 * to the constructor and supplies its type, display name and description. Validation, the config
 * spec and the validator list are all delegated to one model validator, which is built from those
 * specs when the handler is constructed.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.ParamSpec;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public abstract class ExternalAccountTypeHandler implements
    ExternalAccountModelValidator {

  /**
   * The two account types are held as enum names, so they can be checked against string type
   * values rather than enum constants.
   */
  public static ImmutableSet<String> SUPPORTED_TYPES_FOR_COMMANDS = ImmutableSet.of(
      DbExternalAccountType.AWS_ACCESS_KEY_AUTH.name(),
      DbExternalAccountType.AWS_IAM_ROLES_AUTH.name()
  );
  
  private ExternalAccountModelValidator externalAccountModelValidator;
  
  protected ExternalAccountTypeHandler(Set<ParamSpec<?>> paramSpecs) {
    // The config spec comes only from the subclass's parameter specs, with an empty second set and
    // a null third argument, and no extra validators are registered.
    this.externalAccountModelValidator = new ExternalAccountModelValidatorImpl(
        new ConfigSpecImpl(paramSpecs, Collections.emptySet(), null),
        Collections.<Validator>emptyList());
  }
  
  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr, DbExternalAccount externalAccount) {
    return externalAccountModelValidator.validateModel(shr, externalAccount);
  }

  @Override
  public ConfigSpec getConfigSpec() {
    return externalAccountModelValidator.getConfigSpec();
  }

  @Override
  public Collection<Validator> getValidators() {
    return externalAccountModelValidator.getValidators();
  }
  
  public abstract DbExternalAccountType getType();
  
  public abstract String getDisplayName();
  
  public abstract String getDescription();
}
