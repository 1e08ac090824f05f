/*
 * Warns at the config-container level when agent TLS is not on while some service needs
 * credentials. It reads the agent TLS setting from the context's container. Unless that setting is
 * true, it scans the services through the current thread's CmfEntityManager and asks each
 * service's handler from the registry whether the service requires credentials. Any match gives a
 * single warning naming the agent TLS setting.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * Kerberos credentials travel from the server to the agents: warns when a service uses Kerberos
 * while the agent connections are not encrypted with TLS.
 */
public class KerberosWithTLSValidator extends AbstractValidator {
  static final String MSG_NO_TLS = "message.kerberosWithTLSValidator.noTls";

  public KerberosWithTLSValidator() {
    super(true, "kerberos_with_tls_validator");
  }

  @Override
  public Collection<Validation> validate(final ServiceHandlerRegistry shr,
      ValidationContext context) {
    // Every other scope, or a missing container, gives no validations.
    if (context.getLevel() != com.wellerix.cmf.model.Enums.ConfigScope.CONFIG_CONTAINER
        || context.getConfigContainer() == null) {
      return ImmutableList.of();
    }
    Boolean agentTls =
        ScmHandler.getScmConfigValue(ScmParams.AGENT_TLS, context.getConfigContainer());
    // Only an explicit true skips the scan; null and false both go on.
    if (Boolean.TRUE.equals(agentTls)) {
      return ImmutableList.of();
    }
    final CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<DbService> kerberized = cmfEM.findAllServicesMatchingFilter(new Predicate<DbService>() {
      @Override
      public boolean apply(DbService service) {
        ServiceHandler sh = shr.get(service);
        // Services with no registered handler never match.
        return sh != null && sh.requiresCredentials(cmfEM, service);
      }
    });
    // One warning is raised however many services match.
    if (!kerberized.isEmpty()) {
      return ImmutableList.of(Validation.warning(context, MessageWithArgs.of(MSG_NO_TLS,
          ScmParams.AGENT_TLS.getDisplayName())));
    }
    return ImmutableList.of();
  }
}
