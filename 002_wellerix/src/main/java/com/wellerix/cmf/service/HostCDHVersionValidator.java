package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.Collections;

/**
 * A validator that warns when the CDH version of a role's host doesn't match
 * the major version of the role's service.
 */
public class HostCDHVersionValidator extends AbstractValidator {

  /**
   * The first flag passed to the base validator is true; the id is shared by every role this
   * validator checks.
   */
  public HostCDHVersionValidator() {
    super(true, "cdh_version_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // Only role-level validation applies
    if (context.getLevel() != Enums.ConfigScope.ROLE) {
      return Collections.emptyList();
    }
    DbRole role = context.getRole();
    Release serviceVersion = role.getService().getServiceVersion();
    // MGMT services are skipped
    if (serviceVersion.equals(CmReleases.MGMT)) {
      return Collections.emptyList();
    }
    // Key Trustee Server roles are skipped
    if (role.getService().getServiceType().equals(
        "KEYTRUSTEE_SERVER")) {
      return Collections.emptyList();
    }
    // Heartbeat may not be present, so warn if we can't validate
    DbHostHeartbeat hb = role.getHost().getHeartbeat();
    // Without a heartbeat the host version is unknown; this is a warning, not an error, so
    // validation does not fail.
    if (hb == null) {
      return Collections.singleton(Validation.warning(context,
          MessageWithArgs.of("message.hostCDHVersionValidationNoHeartbeat")));
    }
    // Compare the host's CDH version with the service's major version
    Enums.HostCDHVersion hostVersion = hb.getHostCDHVersion();
    // Only the major version is compared, e.g. service 5.x against a host reporting the version
    // mapped from major 5; minor differences never warn.
    Validation v = HostUtils.getHostCDHVersion(serviceVersion.major()) != hostVersion
        ? Validation.warning(context, MessageWithArgs.of("message.hostCDHVersionValidationFailure",
            hostVersion.name(), Long.toString(serviceVersion.major())))
        : Validation.check(context, MessageWithArgs.of("message.hostCDHVersionValidationSuccess",
            hostVersion.name()));
    return Collections.singleton(v);
  }

}
