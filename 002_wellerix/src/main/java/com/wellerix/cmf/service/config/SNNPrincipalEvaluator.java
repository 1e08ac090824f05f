package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns a (Kerberos) principal into a mapping between configuration name and value.
 */
public class SNNPrincipalEvaluator extends AbstractGenericConfigEvaluator {

  /**
   * Maps each principal type to its corresponding configuration property.
   */
  private static final Map<String, String> PRINC_TO_PROP =
        ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
          "dfs.secondary.namenode.kerberos.principal",
          KerberosAuthentication.KERBEROS_HOST_PRINCIPAL,
          "dfs.secondary.namenode.kerberos.https.principal",
          KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,
          "dfs.secondary.namenode.kerberos.internal.spnego.principal");
  private static final String SNN_TYPE =
      HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name();

  private final String instanceOverride;

  /**
   * Constructor.
   *
   * @param roleTypesToEmitFor only generate configuration for the specified
   * role types (see {@link AbstractGenericConfigEvaluator})
   * @param instanceOverride a custom instance name to override the default
   * secondary NameNode's service name.
   */
  public SNNPrincipalEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
                               String instanceOverride) {
    // Generates configs only for the given role types.
    super(roleTypesToEmitFor, null);
    this.instanceOverride = instanceOverride;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
          ConfigEvaluationContext context,
          String propertyName) throws ConfigGenException {
    ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();
    DbRole role = context.getRole();
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();

    // If there's no secondary NameNode in the service, don't worry about
    // Kerberos. Or, if we're looking at a NameNode, use the info from the
    // matching secondary NameNode in the service, if there's one.
    DbRole princRole = null;
    HdfsConnector hdfsConnector =
        sdp.getServiceHandlerRegistry().createServiceConnector(
            HdfsConnector.TYPE, service);

    String roleType = role.getRoleType();
    // This evaluator handles only NameNode and secondary NameNode roles; any other role type is
    // rejected.
    Preconditions.checkArgument(roleType.equals(
        HdfsServiceHandler.RoleNames.NAMENODE.name()) ||
          roleType.equals(SNN_TYPE));

    if (roleType.equals(SNN_TYPE)) {
      princRole = role;
    } else {
      Set<DbRole> snns = service.getRolesWithType(SNN_TYPE);
      // With CDH3 services exactly one secondary NameNode must exist, and the NameNode takes its
      // principals from it.
      if (service.getServiceVersion().sameMajor(CdhReleases.CDH3_0_0)) {
        Preconditions.checkState(snns.size() == 1);
        princRole = Iterables.getOnlyElement(snns);
      } else {
        String nameService = hdfsConnector.
            getNameNodeRoleHandler().getNameservice(role);

        // With a nameservice, the secondary NameNode of that nameservice is used; without one, an
        // arbitrary secondary NameNode of the service is picked if there is any.
        if (nameService != null) {
          princRole = hdfsConnector.getSecondaryNameNode(nameService);
        } else if (!snns.isEmpty()) {
          princRole = snns.iterator().next();
        }
      }
    }

    // Without a matching secondary NameNode, no principal configs are emitted and an empty list is
    // returned.
    if (princRole != null) {
      RoleHandler princRoleHandler =
          hdfsConnector.getSecondaryNameNodeRoleHandler();
      Map<String, String> princs =
          princRoleHandler.getRequiredPrincipals(princRole, instanceOverride);
      for (Map.Entry<String, String> princType : PRINC_TO_PROP.entrySet()) {
        // Principal types the role doesn't require are skipped, so the output may hold fewer than
        // three entries.
        if (princs.containsKey(princType.getKey())) {
          evaluatedConfigs.add(
              new EvaluatedConfig(princType.getValue(),
                  princs.get(princType.getKey())));
        }
      }
    }
    return evaluatedConfigs;
  }
}
