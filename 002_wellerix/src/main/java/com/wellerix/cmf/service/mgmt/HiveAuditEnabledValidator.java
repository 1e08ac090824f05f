/*
 * Validator that reports an error when any HIVE service does not have navigator collection
 * enabled. It only runs at ROLE scope and only when the SCM telemetry flag is TRUE; otherwise it
 * returns no validations. Services are scanned in the order the entity manager returns them. The
 * first service whose setting extracts as anything other than TRUE produces a single error.
 * Services whose setting fails to parse are skipped.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;

/**
 * Validator to ensure that no HIVE service has navigator collection disabled
 */
public class HiveAuditEnabledValidator extends AbstractValidator {

  private ServiceDataProvider sdp;

  public HiveAuditEnabledValidator(ServiceDataProvider sdp) {
    super(false, "hive_audit_enabled_validator");
    this.sdp = sdp;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // Service-level and other scopes yield an empty result, so the check is reported only once per
    // role validation.
    if (context.getLevel() != Enums.ConfigScope.ROLE) {
      return Collections.emptyList();
    }
    
    //If telemetry is not enabled, no validations are to be done
    if(Boolean.TRUE != sdp.getScmParamTrackerStore().get(ScmParams.ENABLE_SIGMA_TELEMETRY)) {
      return Collections.emptyList();
    }

    // Uses the entity manager bound to the current context rather than one passed in.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    for (DbService service : cmfEM.findServicesByType("HIVE")) {
      try {
        // A false or null extracted value falls through to the error return below, ending the loop
        // at that service.
        if(Boolean.TRUE == HiveParams.NAVIGATOR_COLLECTION_ENABLED.extract(service)) {
          continue;
        }
        return ImmutableList.of(
            Validation.error(context, MessageWithArgs.of("message.hiveAuditEnabledValidator.failure")));
      } catch (ParamParseException e) {
        // Services whose setting cannot be parsed are skipped
      }
    }
    // Also reached when there are no HIVE services at all, so an empty cluster passes.
    return ImmutableList.of(
        Validation.check(context, MessageWithArgs.of("message.hiveAuditEnabledValidator.success")));
  }
}
