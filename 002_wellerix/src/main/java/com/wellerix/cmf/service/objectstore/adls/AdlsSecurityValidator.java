/*
 * Checks whether ADLS credentials can be distributed under the chosen policy. When the connector's
 * key distribution policy is SECURE and the cluster is not Kerberized, it returns one error naming
 * the humanized service type; otherwise it returns an empty list.
 */
package com.wellerix.cmf.service.objectstore.adls;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.objectstore.AbstractObjectStoreValidator;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Validator to check whether Kerberos is enabled if the ADLS
 * credentials are distributed with the secure key distribution policy.
 */
public class AdlsSecurityValidator extends AbstractObjectStoreValidator {

  /**
   * Message key for the error, exposed to tests so they can match the produced message.
   */
  @VisibleForTesting
  static final String KERBEROS_ERROR_KEY = "message.objectstore.validator.kerberos.error";

  public AdlsSecurityValidator() {
    super(false, "adls_security_validator");
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
                                            ObjectStoreConnector connector, ValidationContext context) {
    KeyDistributionPolicy policy = connector.getKeyDistributionPolicy();
    // Both conditions must hold. Any non-SECURE policy passes whatever the Kerberos state.
    if (policy == KeyDistributionPolicy.SECURE && !isKerberized(shr, context)) {
      // The service type is looked up only to make the error message readable.
      String serviceType = context.getService().getServiceType();
      return ImmutableList.of(
          Validation.error(context, MessageWithArgs.of(KERBEROS_ERROR_KEY,
            Humanize.humanizeServiceType(serviceType))));
    }
    return ImmutableList.of();
  }
}
