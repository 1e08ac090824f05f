/*
 * Maps each Kerberos domain to its realm as one evaluated config per domain, with the domain as
 * the name and the realm as the value. The configured domains map to the default realm first. Then
 * the comma-delimited domains of each trusted realm entry map to that entry's realm.
 */
package com.wellerix.cmf.service.config;

import com.google.common.collect.Lists;

import java.util.List;

public class KerberosDomainRealmEvaluator
    extends AbstractGenericConfigEvaluator
    implements ConfigEvaluator, GenericConfigEvaluator {

  private ParamSpecEvaluator<List<String>> domainEval;
  private ParamSpecEvaluator<String> realmEval;
  private ParamSpecEvaluator<String> trustedRealmEval;

  public KerberosDomainRealmEvaluator(
      StringListParamSpec krbDomain,
      ParamSpec<String> realm,
      ParagraphParamSpec trustedRealms) {
    super(null, null);
    domainEval = new ParamSpecEvaluator<>(krbDomain);
    realmEval = new ParamSpecEvaluator<>(realm);
    trustedRealmEval = new ParamSpecEvaluator<>(trustedRealms);
  }

  /**
   * The propertyName argument is not used, because the config names come from the domains.
   */
  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();

    List<String> domainValue = domainEval.getParamSpecValue(context);
    String realmValue = realmEval.getParamSpecValue(context);

    addRealm(domainValue, realmValue, evaluatedConfigs);

    List<KerberosTrustedRealms> trustedRealmValues =
        KerberosTrustedRealms.fromJson(trustedRealmEval.getParamSpecValue(context));

    if (trustedRealmValues != null) {
      for (KerberosTrustedRealms tr : trustedRealmValues) {
        addRealm(
            KerberosTrustedRealms.fromCommaDelimited(tr.getDomain()),
            tr.getRealm(),
            evaluatedConfigs);
      }
    }

    return evaluatedConfigs;
  }

  /**
   * Appends in list order without removing duplicates, so a domain listed twice yields two
   * entries. For example, domains [".a.com", "a.com"] with realm R add .a.com=R and a.com=R. A
   * null domain list adds nothing.
   */
  public static void addRealm(
      List<String> domainValue,
      String realmValue,
      List<EvaluatedConfig> evaluatedConfigs) {
    if (domainValue != null) {
      for (String domain : domainValue) {
        evaluatedConfigs.add(new EvaluatedConfig(domain, realmValue));
      }
    }
  }
}
