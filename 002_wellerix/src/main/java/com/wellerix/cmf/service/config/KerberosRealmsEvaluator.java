package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ClusterConfigFileDefinitions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Evaluator for Kerberos realm definitions, including the configured trusted realms.
 */
public class KerberosRealmsEvaluator extends AbstractGenericConfigEvaluator implements
    ConfigEvaluator, GenericConfigEvaluator {

  private ParamSpecEvaluator<String> realmEval;
  private ParamSpecEvaluator<String> kdcHostEval;
  private ParamSpecEvaluator<String> adminHostEval;
  private ParamSpecEvaluator<List<String>> krbDomainEval;
  private KrbSafetyValveEvaluator krbSafetyValveEval;
  private ParamSpecEvaluator<String> trustedRealmEval;

  /**
   * Creates a KerberosRealmsEvaluator with evaluators for the realm, host, admin host, domain,
   * safety valve, and trusted realms. The final list is created based on the evaluated structure.
   */
  public KerberosRealmsEvaluator(ParamSpec<String> realm, ParamSpec<String> kdcHost, ParamSpec<String> adminServerHost,
      StringListParamSpec krbDomain, ParagraphParamSpec krbSafetyValve, ParagraphParamSpec trustedRealms) {
    // Realm entries are built per realm as below rather than from a single versioned property.
    super(null, null);
    this.realmEval = new ParamSpecEvaluator<>(realm);
    this.kdcHostEval = new ParamSpecEvaluator<>(kdcHost);
    this.adminHostEval = new ParamSpecEvaluator<>(adminServerHost);
    this.krbDomainEval = new ParamSpecEvaluator<>(krbDomain);
    this.krbSafetyValveEval = new KrbSafetyValveEvaluator(krbSafetyValve);
    this.trustedRealmEval = new ParamSpecEvaluator<>(trustedRealms);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName)
    throws ConfigGenException {

    // Get evaluated values
    String realmValue = realmEval.getParamSpecValue(context);
    String kdcHostValue = kdcHostEval.getParamSpecValue(context);
    String adminHostValue = adminHostEval.getParamSpecValue(context);
    List<String> krbDomainValue = krbDomainEval.getParamSpecValue(context);

    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();

    addRealm(realmValue, kdcHostValue, adminHostValue, krbDomainValue, evaluatedConfigs,
          krbSafetyValveEval.evaluateConfig(context));

    // An empty trusted realms value parses to null, so only the main realm is emitted.
    List<KerberosTrustedRealms> trustedRealmValues =
        KerberosTrustedRealms.fromJson(trustedRealmEval.getParamSpecValue(context));

    if (trustedRealmValues != null) {
      for (KerberosTrustedRealms tr : trustedRealmValues) {
        // Trusted realms take no safety valve; their domain string is split on commas.
        addRealm(tr.getRealm(), tr.getHost(), tr.getAdminHost(),
            KerberosTrustedRealms.fromCommaDelimited(tr.getDomain()), evaluatedConfigs, null);
      }
    }
    return evaluatedConfigs;
  }

  /**
   * Common function for generating config entries for realms.
   */
  public static void addRealm(String realmValue, String kdcHostValue, String adminHostValue,
        List<String> domainValue, List<EvaluatedConfig> evaluatedConfigs, List<EvaluatedConfig> realmSafetyValve) {

    // Add realm name
    addEvaluatedConfig(evaluatedConfigs, realmValue, "{");

    // Add KDC
    addEvaluatedConfig(evaluatedConfigs, ClusterConfigFileDefinitions.KerberosRealm.KDC.getPropertyName(),
        kdcHostValue);

    // Add Admin Server
    // If not set, the admin server is filled in with the KDC host value
    addEvaluatedConfig(evaluatedConfigs,
          ClusterConfigFileDefinitions.KerberosRealm.ADMIN_SERVER.getPropertyName(),
          adminHostValue == null ? kdcHostValue : adminHostValue);

    // Add Domain
    String domain = null;
    if ((domainValue != null) && (!domainValue.isEmpty())) {
      // we take the first one as the default
      domain = domainValue.get(0);
    }
    if (!StringUtils.isEmpty(domain)) {
      addEvaluatedConfig(evaluatedConfigs,
          ClusterConfigFileDefinitions.KerberosRealm.DEFAULT_DOMAIN.getPropertyName(), domain);
    }

    // Add Realm Safety Valve if present
    if (realmSafetyValve != null) {
      // Safety valve entries go inside the braces so they belong to this realm.
      evaluatedConfigs.addAll(realmSafetyValve);
    }

    // Add Closing Brace
    // Indication that this realm definition is complete
    addEvaluatedConfig(evaluatedConfigs, "}", "unused");
  }

  /**
   * Utility method for creating an evaluated config and adding it to the list of evaluated configs.
   */
  private static void addEvaluatedConfig(List<EvaluatedConfig> evaluatedConfigs, String propertyName,
      String propertyValue) {
    evaluatedConfigs.add(new EvaluatedConfig(propertyName, propertyValue));
  }
}
