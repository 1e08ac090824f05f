/*
 * A 6.0.0 pre-upgrade validation for the "CDSW" service type. It looks up the service handler
 * registered for that type at this handler's version. If that handler's supported release range
 * contains the service's current version, it adds an error for the service. A missing handler, or
 * a version outside the range, yields an empty collection.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Range;

/**
 * Ensures that CDSW upgrades aren't possible if the current version is such
 * that CDSW no longer supports upgrades from that version.
 */
@RegisteredVersion("6.0.0")
public class CdswNotSupported60 extends AbstractUpgradeHandler {

  /**
   * Message key used for the error; the service's display name is its single argument.
   */
  @VisibleForTesting
  static final String ERROR_MSG_KEY = "message.upgrade.notSupported.cdsw";

  private final ServiceDataProvider sdp;

  CdswNotSupported60(ServiceDataProvider sdp) {
    super("CDSW");
    this.sdp = sdp;
  }

  @Override
  public ValidationCollection getPreUpgradeValidations(DbService service,
      CmfEntityManager em) {
    ValidationCollection validations = new ValidationCollection();

    // The lookup uses the version this handler is registered for, not the service's current
    // version.
    ServiceHandler futureSH = sdp.getServiceHandlerRegistry().get(
        service.getServiceType(), getRegisteredVersion());
    // With no handler for that type and version, no validation is added and the upgrade is not
    // blocked.
    if (futureSH != null) {
      Range<Release> supportedReleaseRange = futureSH.getSupportedReleaseRange();
      if (supportedReleaseRange.contains(service.getServiceVersion())) {
        MessageWithArgs msg = MessageWithArgs.of(ERROR_MSG_KEY, service.getDisplayName());
        // The error is tied to the service, so it is reported against that service.
        validations.add(Validation.error(ValidationContext.of(service), msg));
      }
    }

    return validations;
  }
}
