/*
 * Validation runs in three gates before any keytab check: the scope must be ROLE, the role's
 * service handler must require credentials, and the role handler must be non-gateway and require
 * credentials. Only a role passing all three gets a result, which is exactly one error or one
 * check.
 */
package com.wellerix.cmf.security;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.Collections;

/**
 * Checks that a role which needs Kerberos credentials has its merged keytab. Roles of services
 * that do not use Kerberos, and gateway roles, are not checked.
 */
public class SecurityValidator extends AbstractValidator {

  /**
   * Message keys become "message.securityValidator." plus the suffix; numArgs is the argument
   * count each message expects.
   */
  public enum I18nKeys implements I18nKey {
    MISSING_KEYTAB("missingKeytab", 1),
    KEYTAB_PRESENT("keytabPresent", 0);

    private final String suffix;
    private final int numArgs;

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return "message.securityValidator." + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  public SecurityValidator() {
    super(false, "security_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // Cluster- and service-scope validations get an empty result here.
    if (context.getLevel() != Enums.ConfigScope.ROLE) {
      return Collections.emptyList();
    }
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbRole role = context.getRole();
    ServiceHandler sh = shr.get(role.getService());
    // The service-level test runs first, so the role handler is looked up only for services that
    // need credentials.
    if (!sh.requiresCredentials(cmfEM, role.getService())) {
      return Collections.emptyList();
    }
    RoleHandler rh = sh.getRoleHandler(role.getRoleType());
    // The instanceof test short-circuits, so requiresCredentials is never asked of a gateway role
    // handler.
    if (rh instanceof AbstractGatewayRoleHandler || !rh.requiresCredentials(cmfEM, role)) {
      return Collections.emptyList();
    }
    // A null merged keytab gives an error whose one argument is the role's display name.
    if (role.getMergedKeytab() == null) {
      return Collections.singletonList(Validation.error(context,
          MessageWithArgs.of(I18nKeys.MISSING_KEYTAB, role.getDisplayName())));
    }
    return Collections.singletonList(Validation.check(context,
        MessageWithArgs.of(I18nKeys.KEYTAB_PRESENT)));
  }
}
