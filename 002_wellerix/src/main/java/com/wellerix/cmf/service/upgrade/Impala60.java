/*
 * Adds one pre-upgrade check for 6.0.0 by passing the service and its Sentry-enabled parameter to
 * UpgradeUtils. It returns that collection of validations unchanged.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

/**
 * Handler for Impala 6.0 upgrades.
 */
@RegisteredVersion("6.0.0")
public class Impala60 extends AbstractUpgradeHandler {
  protected Impala60() {
    super("IMPALA");
  }

  @Override
  public ValidationCollection getPreUpgradeValidations(DbService service, CmfEntityManager em) {
    return UpgradeUtils.validateSentryPolicyFileAuthorization(service, ImpalaParams.SENTRY_ENABLED);
  }
}
