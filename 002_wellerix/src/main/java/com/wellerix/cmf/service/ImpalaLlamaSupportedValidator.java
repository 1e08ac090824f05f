/*
 * Produces one validation result for an Impala service, based on whether it has a Llama role and
 * on the service version. The validate method takes the first Llama role, if any. With a Llama
 * role, it reports an error when the version passes the CDH5_10_0 check and a warning otherwise.
 * Without one, it reports a success check. Message keys come from the nested enum, and none of
 * them take arguments.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;

/**
 * Validates whether the Impala service has Llama role.
 * Impala with Llama role is not compatible with CDH5.10 and later, which is reported as an error.
 * In CDH < 5.10, Llama role is unsupported and only a warning is reported.
 */
public class ImpalaLlamaSupportedValidator extends AbstractValidator {


  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    WARNING_LLAMA_UNSUPPORTED("WarningLlamaUnsupported"),
    ERROR_LLAMA_REMOVED("ErrorLlamaRemoved"),
    SUCCESS("Success");
    private final String keySuffix;


    I18nKeys(String keySuffix) {
      this.keySuffix = keySuffix;
    }

    @Override
    public String getKey() {
      // The suffix is appended with no separator, so SUCCESS yields
      // "message.impalaLlamaSupportedValidator.validationSuccess".
      return "message.impalaLlamaSupportedValidator.validation" + keySuffix;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public ImpalaLlamaSupportedValidator() {
    super(true, "impala_llama_supported_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    DbService impalaSvc = context.getService();
    // The null default turns an empty role set into a null role instead of an exception. Only the
    // presence of a role matters, so two Llama roles give the same result as one.
    DbRole llamaRole = Iterables.getFirst(impalaSvc.getRolesWithType(ImpalaServiceHandler.RoleNames.LLAMA.name()), null);
    Validation validation;
    if (llamaRole != null) {
      if (impalaSvc.getServiceVersion().atLeast(CdhReleases.CDH5_10_0)) {
        validation = Validation.error(
            context,
            MessageWithArgs.of(I18nKeys.ERROR_LLAMA_REMOVED));
      } else {
        validation = Validation.warning(
            context,
            MessageWithArgs.of(I18nKeys.WARNING_LLAMA_UNSUPPORTED));
      }
    } else {
      validation = Validation.check(
          context,
          MessageWithArgs.of(I18nKeys.SUCCESS));
    }
    // Each branch assigns exactly one validation, so the collection always holds one element.
    return Collections.singleton(validation);
  }
}
