/*
 * Produces one config entry holding a Kerberos principal for the property named by a principal
 * config entry. Evaluation returns an empty list when the service handler reports that the service
 * needs no credentials. Otherwise it builds a map from principal name to principal from one of
 * three sources: the external principals of a DynamicServiceHandler, the first role of a named
 * peer role type, or the context's own role. It then returns the entry for the configured
 * principal name. A missing peer role or principal name raises ConfigGenException.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AbstractGenericConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.csd.descriptors.generators.KerberosPrincipalConfigEntry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class CsdPrincipalEvaluator extends AbstractGenericConfigEvaluator {
  private final KerberosPrincipalConfigEntry entry;

  public CsdPrincipalEvaluator(KerberosPrincipalConfigEntry entry) {
    // The range map binds the entry's property name to the all-versions range, so the property is
    // generated whatever the service version.
    super(null,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE,
            entry.getPropertyName()));
    this.entry = entry;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName) throws ConfigGenException {
    DbService service = context.getService();
    ServiceHandlerRegistry shr = context.getSdp().getServiceHandlerRegistry();
    ServiceHandler sh = shr.get(service);
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    if (!sh.requiresCredentials(cmfEM, service)) {
      return ImmutableList.of();
    }

    Map<String, String> princs = Maps.newHashMap();
    if (entry.isExternal()) {
      // External entries rely on the service handler being a DynamicServiceHandler; any other
      // handler type fails this cast with ClassCastException.
      DynamicServiceHandler dsh = (DynamicServiceHandler)sh;
      princs = dsh.getExternalPrincipals(service, entry.getInstanceWildcard());
    } else if (entry.getPeerRoleType() != null) {
      // Only the first role of the peer type is used; getFirst yields null when the service has no
      // such role.
      DbRole roleForPrincs = Iterables.getFirst(service.getRolesWithType(entry.getPeerRoleType()), null);
      if (roleForPrincs == null) {
        throw new ConfigGenException("Could not find a role of type " +
            entry.getPeerRoleType() + " for kerberos principal");
      }
      princs = shr.getRoleHandler(roleForPrincs).getRequiredPrincipals(roleForPrincs, entry.getInstanceWildcard());
    } else {
      // This branch relies on the context carrying both a role handler and a role.
      princs = context.getRh().getRequiredPrincipals(context.getRole(), entry.getInstanceWildcard());
    }

    String value = princs.get(entry.getPrincipalName());
    if (value == null) {
      throw new ConfigGenException("No principal found with name " + entry.getPrincipalName());
    }
    EvaluatedConfig ec = new EvaluatedConfig(propertyName, value);
    return ImmutableList.of(ec);
  }
}
