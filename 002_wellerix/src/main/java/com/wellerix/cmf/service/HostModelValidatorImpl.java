/*
 * Runs every configured validator, in list order, against a single validation context and gathers
 * all results into one new collection per call. One overload builds the context from a host; the
 * other builds it from the provider's config container.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.config.ConfigSpec;

import java.util.List;

/**
 * ModelValidator for hosts.
 */
public class HostModelValidatorImpl extends AbstractModelValidator
  implements HostModelValidator {

  /**
   * Package-private, so HostHandler in this package creates it with the host config spec and its
   * list of extra validators.
   */
  HostModelValidatorImpl(ConfigSpec cs, List<Validator> validators) {
    super(cs, validators);
  }

  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr, DbHost host) {
    ValidationCollection vc = new ValidationCollection();

    for (Validator mv : getValidators()) {
      // Each validator runs through the inherited validate helper, and every result is added to
      // the same collection, so validators do not stop each other.
      vc.add(validate(shr, mv, ValidationContext.of(host)));
    }
    return vc;
  }

  @Override
  public ValidationCollection validateModel(ServiceHandlerRegistry shr,
                                            DbConfigContainerConfigProvider hostsConfigProvider) {
    ValidationCollection vc = new ValidationCollection();

    for (Validator mv : getValidators()) {
      // The context is the container level rather than one host. Validators such as
      // HostLowercaseValidator that only act on host-scope contexts return nothing here.
      vc.add(validate(shr, mv,
                      ValidationContext.of(hostsConfigProvider.getConfigContainer())));
    }
    return vc;
  }
}
